/*
 * Used by ImageLoadCallback for SVG previews. It reveals the image view, hides the placeholder,
 * and caps the width at 295dp while keeping the aspect ratio.
 */
package app.common

import android.graphics.drawable.PictureDrawable
import android.view.View
import app.incidents.ui.MediaViewHolder
import app.svg.SvgLoadCallback

internal class SvgResponseCallback(private val holder: MediaViewHolder) : SvgLoadCallback {

    override fun onSvgLoaded(svgResource: PictureDrawable) {
        holder.contentImage.visibility = View.VISIBLE
        holder.placeholderLayout.visibility = View.GONE
        var width = svgResource.intrinsicWidth
        var height = svgResource.intrinsicHeight
        val layoutParams = holder.contentImage.layoutParams

        // Limit the width to 295dp, keeping the aspect ratio
        if (TimelineRenderer.pxToDp( svgResource.intrinsicWidth) > 295) {
            // For example, 900x450 px on a 3x screen is 300dp, so the width becomes 885 px and the
            // height 0.5 × 885 = 442.5, truncated to 442.
            val ratio = svgResource.intrinsicHeight.toDouble() /
                    svgResource.intrinsicWidth.toDouble()
            width = TimelineRenderer.dpToPx(295)
            height = (ratio * width).toInt()
        }

        layoutParams.height = height
        layoutParams.width =  width
        holder.contentImage.layoutParams = layoutParams
    }
}
