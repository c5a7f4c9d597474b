/*
 * Handles confirmation in the material dialog by asking the fragment's presenter to select the
 * material; only when that returns true does it detach itself from the dialog and dismiss it.
 */
package com.zennotec.material

import android.content.Context
import app.core.common.dialog.MaterialDialog
import com.zennotec.moudle.material.Material

class MaterialConfirmListener(private val materialDialog: MaterialDialog, private val fragment: MaterialFragment, private val material: Material) : MaterialDialog.MaterialListener {
    override fun onConfirm(dialog: MaterialDialog, context: Context) {
        if (fragment.presenter.selectMaterial(material)) {
            materialDialog.listener = null
            dialog.dismiss()
        }
    }
}
