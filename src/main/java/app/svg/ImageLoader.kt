package app.svg

import android.app.Activity
import android.graphics.drawable.PictureDrawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.caverock.androidsvg.SVG
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Loads SVG images from a URL into an ImageView. The file is fetched and parsed in the background;
 * the rendered picture is set on the view on the activity's UI thread, and nothing is set once the
 * activity is gone or finishing.
 */
class ImageLoader private constructor() {

    private val client: OkHttpClient by lazy { OkHttpClient() }

    fun with(activity: Activity?): Request {
        return Request(activity)
    }

    inner class Request internal constructor(private val activity: Activity?) {

        fun load(url: String, imageView: ImageView, callback: SvgLoadCallback?) {
            val request = okhttp3.Request.Builder().url(url).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.d(logTag, "SVG request failed for $url: ${e.message}")
                }

                override fun onResponse(call: Call, response: Response) {
                    val drawable = response.use {
                        if (!it.isSuccessful) {
                            Log.d(logTag, "SVG request for $url returned ${it.code}")
                            return
                        }
                        try {
                            val svg = it.body?.byteStream()?.use { stream -> SVG.getFromInputStream(stream) } ?: return
                            PictureDrawable(svg.renderToPicture())
                        } catch (e: Exception) {
                            Log.d(logTag, "SVG could not be parsed for $url: ${e.message}")
                            return
                        }
                    }
                    val target = activity ?: return
                    if (target.isFinishing) return
                    target.runOnUiThread {
                        // Pictures are not drawn by the hardware renderer.
                        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                        imageView.setImageDrawable(drawable)
                        callback?.onSvgLoaded(drawable)
                    }
                }
            })
        }
    }

    companion object {
        private const val logTag = "ImageLoader"
        private val shared: ImageLoader by lazy { ImageLoader() }

        @JvmStatic
        fun getInstance(): ImageLoader {
            return shared
        }
    }
}
