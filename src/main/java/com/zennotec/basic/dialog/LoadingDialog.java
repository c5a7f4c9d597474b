package com.zennotec.basic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.zennotec.yhy.ts.R;

/**
 * Small busy indicator (a spinning progress bar and a "加载中" text) shown while a request runs.
 * Touching outside does not close it; whether Back closes it is left to setCancelable.
 */
public class LoadingDialog extends Dialog {
    private View rootView;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.LoadingDialogTheme);
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setContentView(rootView);
    }

    private void init() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading, null);
        setCanceledOnTouchOutside(false);
    }
}
