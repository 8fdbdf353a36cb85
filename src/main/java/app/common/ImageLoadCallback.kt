/*
 * Handles the response for a media attachment. It reads Content-Length, then caches and shows the
 * formatted size plus the suffix, and starts a preview load for small files. SVG types go through
 * ImageLoader with SvgResponseCallback, and the rest go through Picasso with a max-width transform
 * and BitmapResponseCallback. Both callbacks reveal the image view once it has loaded.
 * Unsuccessful responses and errors leave the row untouched.
 */
package app.common

import android.app.Activity
import com.androidnetworking.error.ANError
import com.squareup.picasso.Picasso
import com.quabero.androidclient.R
import app.incidents.ui.MediaViewHolder
import app.svg.ImageLoader
import okhttp3.Response
import app.network.ResponseListener

internal class ImageLoadCallback(private val url: String,
                                 private val holder: MediaViewHolder,
                                 private val suffix: String,
                                 private val mimeType: String) : ResponseListener {

    override fun onResponse(response: Response) {
        if (response.isSuccessful) {
            // -1 marks an unknown size. It fails the size > 0 check, so nothing is previewed when
            // the header is missing or can't be parsed.
            var size: Long = -1
            var sizeStr = response.header("Content-Length")
            if (sizeStr.isNullOrEmpty()) {
                sizeStr = response.header("Content-Length")
            }
            if (sizeStr.isNullOrEmpty()) {
                sizeStr = response.header("content-length")
            }
            if (sizeStr?.isNotEmpty() == true) {
                try {
                    size = sizeStr.toLong()
                    TimelineRenderer.sizeCache.put(url, size)
                    holder.imageDetails.text = TimelineRenderer.formatByteSize(size) + suffix
                } catch (e: NumberFormatException) {
                }
            }

            // Only preview images smaller than 3 MB
            if (size > 0L && size < 3 * 1024 * 1024L) {
                // The match ignores case, so types ending in "SVG" or "svg" both go to the SVG
                // loader.
                if (mimeType.endsWith("svg", true)) {
                    val activity = holder.itemView.context as? Activity
                    val instance = ImageLoader.getInstance().with(activity)
                    instance.load(url, holder.contentImage, SvgResponseCallback(holder))
                } else {
                    val creator = Picasso.get().load(url)
                            .placeholder(R.drawable.loading_time)
                            .transform(TimelineRenderer.MaxWidthTransform())
                    creator.into(holder.contentImage, BitmapResponseCallback(holder))
                }
            }
        }
    }

    override fun onError(anError: ANError) {
    }

}
