package app.svg

import android.graphics.drawable.PictureDrawable

/**
 * Called on the main thread once ImageLoader has rendered an SVG and set it on the target view.
 */
interface SvgLoadCallback {
    fun onSvgLoaded(svgResource: PictureDrawable)
}
