package com.zennotec.basic.dialog;

import android.content.Context;

/**
 * Button callbacks of YhyConfirmDialog. The dialog does not dismiss itself; the listener decides.
 * context is the one the dialog was created with.
 */
public interface OnDialogClickListener {
    void clickSure(YhyConfirmDialog dialog, Context context);

    void clickCancel(YhyConfirmDialog dialog, Context context);
}
