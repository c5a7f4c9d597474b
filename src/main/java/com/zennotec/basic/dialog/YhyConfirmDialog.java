/*
 * Shows a title, a message and sure and cancel buttons, and forwards each click to an
 * OnDialogClickListener with the dialog and the Context given to the constructor. Unlike the
 * full-screen dialogs it uses the default theme, leaves cancelability at its default and sets only
 * its width when shown. A click never dismisses the dialog here, so the listener has to.
 */
package com.zennotec.basic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennotec.basic.Utils;
import com.zennotec.yhy.ts.R;

public class YhyConfirmDialog extends Dialog implements View.OnClickListener {
    private View rootView;
    private TextView mTitle;
    private TextView mCancel;
    private TextView mSure;
    private TextView mContent;
    /**
     * The constructor's argument, passed unchanged to the listener callbacks.
     */
    private Context context;

    public YhyConfirmDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setContentView(rootView);
    }

    private void init() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.confirm_dialog, null);
        mTitle = rootView.findViewById(R.id.title);
        mContent = rootView.findViewById(R.id.content);

        mSure = rootView.findViewById(R.id.sure);
        mSure.setOnClickListener(this);

        mCancel = rootView.findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);
    }

    /**
     * cancelVisibility is a View visibility constant (VISIBLE, INVISIBLE or GONE).
     */
    public void bindData(int cancelVisibility, String title, String content) {
        mCancel.setVisibility(cancelVisibility);
        mTitle.setText(title);
        mContent.setText(content);
    }

    @Override
    public void onClick(View v) {
        // Routes by view id; the listener must be set, through setListener or the public field,
        // before either button is tapped.
        switch (v.getId()) {
            case R.id.sure:
                listener.clickSure(this, context);
                break;
            case R.id.cancel:
                listener.clickCancel(this, context);
                break;
        }
    }

    public OnDialogClickListener listener;

    @Override
    public void show() {
        if (!isShowing()) {
            super.show();
            dialogSize();
        }
    }

    private void dialogSize() {

        WindowManager.LayoutParams p = this.getWindow().getAttributes();

        // Width comes from Utils.getWindowsWidth with no longer/shorter swap: 60% in landscape and
        // 98% in portrait, so 1920 gives 1152 and 1080 gives 1058. Height stays as the theme sets
        // it.
        if (Utils.isLandscape(getContext())) {
            p.width = (int) (Utils.getWindowsWidth() * 0.6);
        } else {
            p.width = (int) (Utils.getWindowsWidth() * 0.98);
        }

        this.getWindow().setAttributes(p);
    }

    public void setListener(OnDialogClickListener listener) {
        this.listener = listener;
    }
}
