/*
 * Shows a full-screen, non-cancelable summary of a finished session built from a MeetItem: its
 * name, its content in the number field, the start date, the duration, and two participant lines
 * split by title group. Views are inflated in the constructor, so bind, setCaseDate and
 * setCostTime work before or after show. The close button does not dismiss the dialog; it hands
 * the dialog and its context to the CloseCourtListener, which decides what happens next.
 */
package com.zennotec.basic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zennotec.basic.AESOperator;
import com.zennotec.basic.Utils;
import com.zennotec.conference.model.ParticipantSort;
import com.zennotec.moudle.meet.MeetItem;
import com.zennotec.moudle.meet.Participant;
import com.zennotec.yhy.ts.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CloseCourtDialog extends Dialog implements View.OnClickListener {

    private View rootView;

    private TextView caseName;
    private TextView caseNum;
    private TextView caseDate;
    private TextView caseJudge;
    private TextView casePerson;
    private TextView caseCostTime;

    private Button courtClose;

    private CloseCourtListener listener;

    /**
     * Builds the view tree at once, so the setters below find their TextViews ready before
     * onCreate runs.
     */
    public CloseCourtDialog(@NonNull Context context) {
        super(context, R.style.dialog_fullscreen);

        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects feature requests once content is
        // set. With setCancelable(false) the back key cannot close the dialog.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setContentView(rootView);
        this.setCancelable(false);
    }

    private void init() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_close_court, null);

        caseName = rootView.findViewById(R.id.case_name);
        caseNum = rootView.findViewById(R.id.case_num);
        caseDate = rootView.findViewById(R.id.case_date);
        caseJudge = rootView.findViewById(R.id.case_judge);
        casePerson = rootView.findViewById(R.id.case_person);
        caseCostTime = rootView.findViewById(R.id.case_cost_time);

        courtClose = rootView.findViewById(R.id.court_close);
        courtClose.setOnClickListener(this);
    }

    @Override
    public void show() {
        // A show call on a dialog already visible neither re-shows nor resizes it.
        if (!isShowing()) {
            super.show();
            dialogSize();
        }
    }

    /**
     * An empty or null result from Utils.formatTime becomes a zero hours, zero minutes label, so
     * the field is never blank.
     */
    public void setCostTime(Long time) {
        String cost = Utils.formatTime(time);
        if (TextUtils.isEmpty(cost)){
            cost = "0小时0分钟";
        }
        caseCostTime.setText(cost);
    }

    public void setCaseDate(long actualStartTime) {
        // Formats the millisecond timestamp as year-month-day in the device's default time zone.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        caseDate.setText(sd.format(new Date(actualStartTime)));
    }

    public void bind(MeetItem meetItem) {
        caseName.setText(meetItem.getName());
        caseNum.setText(meetItem.getContent());

        List<Participant> list = meetItem.getParticipants();
        // Sorts the list returned by getParticipants in place; that order is the order names
        // appear in both lines.
        Collections.sort(list,new ParticipantSort());

        StringBuffer judge = new StringBuffer();
        StringBuffer persons = new StringBuffer();
        // Title groups 1 and 5 go into the judge line as decrypted names; all others go into the
        // persons line as name plus title in full-width brackets. The full-width semicolon is
        // added only after the first entry, so judges A and B read A；B with no leading separator.
        for(Participant p : list){
            if(p.getTitleGroup() == 1 || p.getTitleGroup() == 5) {
                if (judge.length() == 0) {
                    judge.append(AESOperator.getInstance().decrypt(p.getName()));
                } else {
                    judge.append("；").append(AESOperator.getInstance().decrypt(p.getName()));
                }
            } else {
                if (persons.length() == 0) {
                    persons.append(AESOperator.getInstance().decrypt(p.getName())).append("（").append(p.getTitle()).append("）");
                } else {
                    persons.append("；").append(AESOperator.getInstance().decrypt(p.getName())).append("（").append(p.getTitle()).append("）");
                }
            }
        }
        caseJudge.setText(judge.toString());
        casePerson.setText(persons.toString());
    }


    private void dialogSize() {
        int windowsWidth = Utils.getWindowsWidth();
        int windowsHeight = Utils.getWindowsHeight();
        // Makes windowsWidth the longer side and windowsHeight the shorter, whatever orientation
        // the values were read in.
        if (windowsWidth < windowsHeight) {
            windowsWidth = Utils.getWindowsHeight();
            windowsHeight = Utils.getWindowsWidth();
        }

        WindowManager.LayoutParams p = this.getWindow().getAttributes();
        this.getWindow().getDecorView().setPadding(0, 0, 0, 0);

        if (Utils.isLandscape(getContext())) {
            // Landscape uses 90% of each side, e.g. 1920x1080 gives 1728x972. Portrait sets only
            // the width, 98% of the shorter side, and keeps the style's height.
            p.width = (int) (windowsWidth * 0.9);
            p.height = (int) (windowsHeight * 0.9);
        } else {
            p.width = (int) (windowsHeight * 0.98);
        }

        this.getWindow().setAttributes(p);
    }

    @Override
    public void onClick(View v) {
        // With no listener the click does nothing, and as the dialog is not cancelable it stays
        // open.
        if(listener != null){
            listener.close(this, getContext());
        }
    }

    public void setListener(CloseCourtListener listener){
        this.listener = listener;
    }
}
