package app.network

import com.androidnetworking.error.ANError
import okhttp3.Response

/**
 * Result of a request started with ImageRequests: onResponse gets every HTTP response (the caller
 * checks isSuccessful), onError a transport failure. Both run on the main thread.
 */
interface ResponseListener {
    fun onResponse(response: Response)

    fun onError(anError: ANError)
}
