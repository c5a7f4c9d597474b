/*
 * Resolves img sources in the fragment's meeting-name HTML to drawables from the fragment's
 * resources.
 */
package com.zennotec.closeCourt

import android.graphics.drawable.Drawable
import android.text.Html
import core.common.ui.page.databinding.CloseCourtBinding

class DrawableImageGetter(
    binding: CloseCourtBinding,
    private val fragment:CloseCourtFragment,
    jurys: List<String>,
    participants: List<String>) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable? {
        // The source must be a numeric resource id; any other text throws NumberFormatException.
        val id = Integer.valueOf(source).toInt()
        val d = fragment.context!!.resources.getDrawable(id)
        // Bounds are set to the minimum size so the inline image is not zero-sized.
        d.setBounds(0, 0, d.minimumWidth, d.minimumHeight)
        return d
    }
}
