package com.zennotec.basic.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Called when the close button of CloseCourtDialog is pressed. The dialog stays open unless the
 * listener dismisses it or ends the screen.
 */
public interface CloseCourtListener {
    void close(Dialog dialog, Context context);
}
