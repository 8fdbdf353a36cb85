package app.cache

import com.squareup.picasso.Callback

/**
 * Picasso callback for a bitmap loaded into an ImageView: onBitmapLoaded runs once the bitmap is
 * set on the view, onError when the load fails.
 */
interface BitmapLoadCallback : Callback {

    fun onBitmapLoaded()

    override fun onSuccess() {
        onBitmapLoaded()
    }

    override fun onError(e: Exception)
}
