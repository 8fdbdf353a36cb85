/*
 * Used by ImageLoadCallback as Picasso's completion callback: it reveals the image, hides the
 * placeholder and sizes the view to the bitmap's pixel dimensions.
 */
package app.common

import android.graphics.drawable.BitmapDrawable
import android.view.View
import app.cache.BitmapLoadCallback
import app.incidents.ui.MediaViewHolder

internal class BitmapResponseCallback(private val holder: MediaViewHolder) : BitmapLoadCallback {

    override fun onBitmapLoaded() {
        holder.contentImage.visibility = View.VISIBLE
        holder.placeholderLayout.visibility = View.GONE
        val layoutParams = holder.contentImage.layoutParams
        // The view must already hold a BitmapDrawable here, or this cast throws.
        val drawable = holder.contentImage.drawable as BitmapDrawable
        val bitmap = drawable.bitmap
        layoutParams.height = bitmap.height
        layoutParams.width = bitmap.width
        holder.contentImage.layoutParams = layoutParams
    }

    override fun onError(e: Exception) {
    }
}
