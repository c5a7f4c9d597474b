/*
 * Shows a full-screen, non-cancelable list of discipline rules fetched from the server each time
 * the dialog is newly shown. show sends a GET request whose DisciplineHttp handler refills
 * contentList from the response and calls bindData, or calls dataErr to swap the scroll area for
 * the error layout. bindData rebuilds contentLay from scratch as a header text, one numbered row
 * per rule and a footer text. The close icon sets the public isCancel flag before dismissing, so
 * callers can tell a user close from other dismissals.
 */
package com.zennotec.basic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.loopj.android.http.RequestParams;
import com.zennotec.basic.Constants;
import com.zennotec.basic.Utils;
import com.zennotec.yhy.ts.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class DisciplineDialog extends Dialog implements View.OnClickListener {
    private View rootView;
    /**
     * Set to true only by the close icon and never reset in this class, so a reused instance keeps
     * true after its first close.
     */
    public boolean isCancel = false;
    private ProgressBar disciplineProgress;
    private ImageView dialogClose;
    private LinearLayout contentLay;
    private ScrollView contentScroll;
    private RelativeLayout errLay;

    private String nums[] = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    /**
     * Filled only by a successful response and read by bindData; the rows are rebuilt from it, not
     * kept in sync.
     */
    private List<String> contentList = new ArrayList<>();
    /**
     * Inflating here means every view field is set before show triggers the request.
     */
    public DisciplineDialog(@NonNull Context context) {
        super(context, R.style.dialog_fullscreen);
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, as Android rejects feature requests after content is set.
        // Being non-cancelable, the dialog ignores the back key and closes through the close icon.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setContentView(rootView);
        this.setCancelable(false);
    }

    private void init() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_discipline, null);
        disciplineProgress = rootView.findViewById(R.id.discipline_Progress);
        dialogClose = rootView.findViewById(R.id.dialog_close);
        dialogClose.setOnClickListener(this);
        errLay = rootView.findViewById(R.id.err_lay);
        contentScroll = rootView.findViewById(R.id.content_scroll);
        contentLay = rootView.findViewById(R.id.content_lay);
    }

    public void bindData() {
        // Removing old children first means a later load replaces the rows instead of appending;
        // the error layout is hidden in case an earlier load failed.
        if (contentLay != null && contentList != null) {
            errLay.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
            contentLay.removeAllViews();

            addOthers(Constants.DISCIPLINE_HEADER);
            for (int i = 0; i < contentList.size(); i++) {
                LinearLayout contentLayout = new LinearLayout(getContext());
                contentLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                contentLayout.setLayoutParams(layoutParams);
                contentLayout.removeAllViews();

                TextView title = new TextView(getContext());
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                title.setLayoutParams(titleParams);
                title.setTextColor(getContext().getResources().getColor(R.color.black));
                title.setTextSize(15);
                // Rows are numbered from 1, so the third rule is labelled with
                // Utils.formatInteger(3) inside full-width brackets.
                title.setText("（" + Utils.formatInteger(i + 1) + "）");
                contentLayout.addView(title);

                TextView contentTv = new TextView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                contentTv.setLayoutParams(params);
                contentTv.setTextColor(getContext().getResources().getColor(R.color.black));
                contentTv.setTextSize(15);
                contentTv.setText(contentList.get(i));
                contentLayout.addView(contentTv);
                contentLay.addView(contentLayout);
            }
            addOthers(Constants.DISCIPLINE_BOTTOM);
        }
    }

    /**
     * Adds one unnumbered line, used for the header and footer constants, in the same black 15sp
     * style as the rule rows.
     */
    private void addOthers(String content) {
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(layoutParams);
        contentLayout.removeAllViews();

        TextView contentTv = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentTv.setLayoutParams(params);
        contentTv.setTextColor(getContext().getResources().getColor(R.color.black));
        contentTv.setTextSize(15);
        contentTv.setText(content);
        contentLayout.addView(contentTv);
        contentLay.addView(contentLayout);
    }

    /**
     * Only switches visibility; contentList and any rows already built are left as they were.
     */
    private void dataErr() {
        errLay.setVisibility(View.VISIBLE);
        contentScroll.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        if (!isShowing()) {
            super.show();
            // The request goes out on every fresh show; a show call on a visible dialog sends
            // nothing and does not resize.
            getDiscipline();
            dialogSize();
        }
    }

    private void dialogSize() {
        int windowsWidth = Utils.getWindowsWidth();
        int windowsHeight = Utils.getWindowsHeight();
        // Makes windowsWidth the longer side and windowsHeight the shorter, so the percentages
        // below apply to fixed sides.
        if (windowsWidth < windowsHeight) {
            windowsWidth = Utils.getWindowsHeight();
            windowsHeight = Utils.getWindowsWidth();
        }

        WindowManager.LayoutParams p = this.getWindow().getAttributes();
        this.getWindow().getDecorView().setPadding(0, 0, 0, 0);

        if (Utils.isLandscape(getContext())) {
            // Landscape uses 90% of each side, e.g. 1920x1080 gives 1728x972. Portrait sets only
            // the width, 98% of the shorter side.
            p.width = (int) (windowsWidth * 0.9);
            p.height = (int) (windowsHeight * 0.9);
        } else {
            p.width = (int) (windowsHeight * 0.98);
        }

        this.getWindow().setAttributes(p);
    }

    @Override
    public void onClick(View v) {
        // Marks the close as user-initiated before dismissing.
        isCancel = true;
        dismiss();
    }

    private void getDiscipline() {
        DisciplineHttp disciplineHttp = new DisciplineHttp();
        String url = "/ots/api/v1/discipline";
        // Each call uses a new DisciplineHttp and empty parameters.
        AsyncHttpHelper.get(url, new RequestParams(), disciplineHttp);
    }

    /**
     * An inner class, so its callbacks reach the dialog's views and contentList directly; onStart
     * shows the progress bar and onFinish hides it.
     */
    public class DisciplineHttp extends AsyncHttpResponseJsonHandler {
        @Override
        public void onStart() {
            super.onStart();

            if(disciplineProgress != null) {
                disciplineProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAsyncFailure(int statusCode, Header[] headers, JSONObject jsonObject, Throwable throwable) {
            dataErr();
        }

        @Override
        public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
            // Only code 200 with a data key counts as success; fastjson's getIntValue reads a
            // missing code as 0, which falls to the error branch. Each array element adds its text
            // field, in order, after the old list is cleared.
            if (jsonObject.getIntValue("code") == 200) {
                if (jsonObject.containsKey("data")) {
                    JSONArray ja = jsonObject.getJSONArray("data");
                    contentList.clear();
                    for (int i = 0; i < ja.size(); i++) {
                        contentList.add(ja.getJSONObject(i).getString("text"));
                    }

                    bindData();
                } else {
                    dataErr();
                }
            } else {
                dataErr();
            }

        }

        @Override
        public void onFinish() {
            super.onFinish();

            if(disciplineProgress != null) {
                disciplineProgress.setVisibility(View.GONE);
            }
        }
    }
}
