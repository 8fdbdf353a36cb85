package app.imaging

import android.os.Handler
import android.os.Looper
import app.network.ResponseListener
import com.androidnetworking.error.ANError
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Header-only requests for images: TimelineRenderer asks for an image's size (Content-Length)
 * before deciding whether to preview it. The request runs in the background and the listener is
 * called on the main thread.
 */
object ImageRequests {

    private val client: OkHttpClient by lazy { OkHttpClient() }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun create(url: String): Builder {
        return Builder(url)
    }

    class Builder internal constructor(private val url: String) {
        fun build(): ImageRequest {
            return ImageRequest(Request.Builder().url(url).head().build())
        }
    }

    class ImageRequest internal constructor(private val request: Request) {

        /**
         * The response is closed after the listener returns; a HEAD response has no body to read.
         */
        fun execute(listener: ResponseListener) {
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    mainHandler.post { listener.onError(ANError(e)) }
                }

                override fun onResponse(call: Call, response: Response) {
                    mainHandler.post {
                        response.use { listener.onResponse(it) }
                    }
                }
            })
        }
    }
}
