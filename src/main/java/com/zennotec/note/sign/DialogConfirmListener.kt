/*
 * Handles a confirm click by dismissing the dialog and doing nothing else.
 */
package com.zennotec.note.sign

import android.content.Context
import core.app.support.dialog.ConfirmDialog

class DialogConfirmListener : ConfirmDialog.OnConfirmListener{
    override fun onConfirm(dialog: ConfirmDialog, context: Context) {
        dialog.dismiss()
    }
}
