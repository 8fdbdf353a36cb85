/*
 * Sends Retrofit requests and turns failures into user feedback. Both builders share one Gson
 * instance and one call factory, and both post callbacks to the main looper, so enqueue's handlers
 * can show dialogs directly. enqueue sends network failures and non-2xx responses to showError.
 * showError either shows an error dialog on a live activity or, for HTTP 401, reauthenticates the
 * socket session and restarts at SplashActivity. The caller's callbacks run afterwards in every
 * case.
 */
package app.activation

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import app.dialogs.ThemedAlertBuilder
import app.session.SocketManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.quabero.androidclient.R
import com.quabero.androidclient.SplashActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.common.VOAnalytics
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.json.GenericErrorMessage
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/**
 * Builds the Retrofit clients and reports failed requests to the user.
 */
object RestClient {

    private val loggingOkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    /**
     * This is initialized eagerly when RestClient is first touched, which also forces the lazy
     * OkHttpClient. Every Retrofit built here sends its requests through this factory.
     */
    val callFactory: Call.Factory = VOAnalytics.getInstance().rumClient.newCallFactory(
            loggingOkHttpClient
    )

    val gson: Gson by lazy { GsonBuilder().excludeFieldsWithoutExposeAnnotation().create() }

    private fun showError(activity: Activity?, message: String?, logout: Boolean = false) {
        // The logout path ignores activity and message, so a 401 never shows a dialog.
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context
        // rather than an Activity.
        if (logout) {
            SocketManager.getInstance().reauthenticate()
            val intent = Intent(QuabeRoApplication.appContext, SplashActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            QuabeRoApplication.appContext.startActivity(intent)
        } else {
            if (activity != null) {
                val dialogResItem = if (QuabeRoApplication.getInstance().isDarkThemeActive) {
                    R.style.MainDialogThemeDark
                } else {
                    R.style.MainDialogTheme
                }
                val builder = ThemedAlertBuilder(activity, dialogResItem)
                builder.setTitle(activity.getString(R.string.error))
                builder.setMessage(message)
                builder.setPositiveButton(activity.getString(R.string.dialog_positive_ok)) { dialog, which -> dismissDialog(dialog, which) }
                val dialog = builder.create()
                dialog.setCanceledOnTouchOutside(false)

                val destroyed: Boolean = activity.isDestroyed
                // The dialog is built but not shown if the activity is finishing or already
                // destroyed.
                if (!activity.isFinishing && !destroyed) {
                    dialog.show()
                }
            }
        }
    }

    /**
     * The result always holds exactly one message, so first() on it never throws.
     */
    private fun parseErrors(response: ResponseBody?): ArrayList<String> {
        if (response != null) {
            // Read from a peek of the buffered body, so the caller's callback can still read it
            // with string(); the same text feeds both parse attempts.
            val responseBodyString = response.source().peek().readString(response.contentType()?.charset() ?: Charsets.UTF_8)
            // For example, [{"errors":["Code expired"]}] yields "Code expired", {"error":"Not
            // found"} falls through to yield "Not found", and any other body yields the
            // unknown_error string. Only the first entry of the first object is kept.
            try {
                val ja = JSONArray(responseBodyString)
                return arrayListOf(ja.getJSONObject(0).getJSONArray("errors").getString(0))
            } catch (je: JSONException) {
                try {
                    val js = JSONObject(responseBodyString)
                    return arrayListOf(js.get("error").toString())
                } catch (je: JSONException) {
                    return arrayListOf(QuabeRoApplication.appContext.getString(R.string.unknown_error))
                }
            }
        }

        return arrayListOf(QuabeRoApplication.appContext.getString(R.string.unknown_error))
    }

    /**
     * Connection and timeout problems arrive as IOException and get the no-network text; every
     * other throwable gets the generic text.
     */
    private fun Throwable.errorMessage(): String {
        return if (this is IOException)
            QuabeRoApplication.appContext.getString(R.string.no_network_connection)
        else
            QuabeRoApplication.appContext.getString(R.string.unknown_error)
    }

    /**
     * This has the same setup as createRetrofit but targets the delivery endpoint.
     */
    fun createDeliveryRetrofit(): Retrofit {
        return Retrofit.Builder()
                .baseUrl(RestUtil.getEndPointDelivery())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callFactory(callFactory)
                .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
                .build()
    }

    fun createRetrofit(): Retrofit {
        return Retrofit.Builder()
                .baseUrl(RestUtil.getEndPoint())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callFactory(callFactory)
                .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
                .build()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * A caller-supplied message replaces both the throwable's text and the server's error text in
     * the dialog.
     */
    fun <T> enqueue(
            activity: Activity?,
            call: retrofit2.Call<T>,
            complete: (retrofit2.Call<T>, Response<T>) -> Unit,
            error: (retrofit2.Call<T>, Throwable) -> Unit,
            message: String? = null) {
        call.enqueue(object : Callback<T> {

            override fun onFailure(call: retrofit2.Call<T>, t: Throwable) {
                showError(activity, message ?: t.errorMessage())
                error(call, t)
            }

            override fun onResponse(call: retrofit2.Call<T>, response: Response<T>) {
                // complete is still called for non-2xx responses after the error is reported, so
                // it must check isSuccessful itself. After a 401 it runs while SplashActivity is
                // being started.
                if (!response.isSuccessful) {
                    val error = GenericErrorMessage()
                    // Both codes hold the HTTP status, and a status of 401 selects the logout path
                    // of showError.
                    error.setErrorCode(response.code())
                    error.setResponseCode(response.code())
                    error.setErrors(parseErrors(response.errorBody()))
                    showError(activity, message ?: error.getErrors().first(), error.getErrorCode() == 401)
                }
                complete(call, response)
            }
        })
    }
}
