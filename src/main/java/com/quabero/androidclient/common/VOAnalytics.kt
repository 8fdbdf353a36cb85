package com.quabero.androidclient.common

import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quabero.androidclient.QuabeRoApplication
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.api.trace.Tracer
import okhttp3.Call
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Analytics and tracing of the app. Events go to Firebase Analytics, timed spans to the
 * OpenTelemetry API. When Firebase is not set up in this process, events are only logged; the
 * callers never see a failure.
 *
 * A span is started under a name, and a later timed event of the same name reports the time since
 * then. Events are named after their category and action (or name); the label, usually "OK",
 * "ERROR", "TIMEOUT" or an error code, goes along as a parameter.
 */
class VOAnalytics private constructor() {

    private class OpenSpan(val start: Long, val span: Span) {
        @Volatile
        var end: Long = 0L

        fun elapsed(): Long = (if (end > 0L) end else System.currentTimeMillis()) - start
    }

    private val spans = ConcurrentHashMap<String, OpenSpan>()

    private val tracer: Tracer = GlobalOpenTelemetry.getTracer(TRACER_NAME)

    /** Makes the call factory of the app's REST calls. */
    val rumClient = RumClient()

    private val firebase: FirebaseAnalytics?
        get() = try {
            val context = QuabeRoApplication.appContext
            if (FirebaseApp.getApps(context).isEmpty()) null else FirebaseAnalytics.getInstance(context)
        } catch (e: Exception) {
            null
        }

    private fun log(name: String, params: Bundle) {
        LOG.debug("analytics event {} {}", name, params)
        try {
            firebase?.logEvent(eventName(name), params)
        } catch (e: Exception) {
            LOG.debug("analytics event {} not sent: {}", name, e.toString())
        }
    }

    private fun params(category: String?, label: String?, extras: Map<String, *>?): Bundle {
        val bundle = Bundle()
        if (category != null) bundle.putString("category", category)
        if (label != null) bundle.putString("label", label)
        extras?.forEach { (key, value) ->
            when (value) {
                null -> {}
                is Int -> bundle.putLong(key, value.toLong())
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putDouble(key, value.toDouble())
                is Boolean -> bundle.putString(key, value.toString())
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    // Plain events

    fun sendEvent(category: String, action: String, label: String?) {
        log("${category}_$action", params(category, label, null))
    }

    fun sendEventWithParams(category: String, action: String, label: String?, params: Map<String, Any?>?) {
        log("${category}_$action", params(category, label, params))
    }

    fun trackEvent(category: String, action: String, label: String?, params: Map<String, Any?>?) {
        sendEventWithParams(category, action, label, params)
    }

    fun trackEvent(name: String) {
        log(name, Bundle())
    }

    fun logEvent(name: String) {
        log(name, Bundle())
    }

    fun trackButtonPress(name: String) {
        log("button_$name", Bundle())
    }

    fun trackScreen(screenName: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName)
        log(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    fun trackPageView(screenName: String) {
        trackScreen(screenName)
    }

    fun logScreen(screenName: String) {
        trackScreen(screenName)
    }

    /**
     * Tags crash reports and analytics with the signed-in account.
     */
    fun recordCrash(username: String?, companyId: String?, isSso: Boolean, loginMethod: String?) {
        try {
            val context = QuabeRoApplication.appContext
            if (FirebaseApp.getApps(context).isEmpty()) return
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setUserId(username ?: "")
            crashlytics.setCustomKey("company", companyId ?: "")
            crashlytics.setCustomKey("sso", isSso)
            crashlytics.setCustomKey("loginMethod", loginMethod ?: "")
            firebase?.setUserProperty("company", companyId)
        } catch (e: Exception) {
            LOG.debug("crash report identity not set: {}", e.toString())
        }
    }

    // Spans and timed events

    fun startSpan(name: String) {
        startSpanAt(name, System.currentTimeMillis())
    }

    /** Starts the span at the given time (ms since the epoch), replacing an open one of the name. */
    fun startSpanAt(name: String, startMillis: Long) {
        val span = tracer.spanBuilder(name).setStartTimestamp(startMillis, TimeUnit.MILLISECONDS).startSpan()
        spans.put(name, OpenSpan(startMillis, span))?.span?.end()
    }

    /**
     * Ends the span. With keep, its duration stays available to a later timed event or
     * stopSpanAndMeasure of the same name; otherwise it is dropped.
     */
    fun stopSpan(name: String, keep: Boolean) {
        val open = (if (keep) spans[name] else spans.remove(name)) ?: return
        if (open.end == 0L) {
            open.end = System.currentTimeMillis()
            open.span.end(open.end, TimeUnit.MILLISECONDS)
        }
    }

    /** Ends and removes the span and returns its duration in ms; 0 when there is none. */
    fun stopSpanAndMeasure(name: String): Long {
        val open = spans.remove(name) ?: return 0L
        finish(open, null)
        return open.elapsed()
    }

    private fun finish(open: OpenSpan, label: String?) {
        if (open.end == 0L) {
            open.end = System.currentTimeMillis()
            if (label != null && label != "OK") open.span.setStatus(StatusCode.ERROR, label)
            open.span.end(open.end, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Reports the time since startSpan(name) under the category and ends the span. Without a
     * started span the event carries no duration.
     */
    fun sendTimedEvent(name: String, category: String, label: String?) {
        val open = spans.remove(name)
        val extras = HashMap<String, Any?>()
        if (open != null) {
            finish(open, label)
            extras[DURATION_PARAM] = open.elapsed()
        }
        log("${category}_$name", params(category, label, extras))
    }

    /** Reports an event with a duration that was measured elsewhere. */
    fun postTimedEventAt(name: String, category: String, label: String?, durationMillis: Long, extras: Map<String, Any?>?) {
        val all = HashMap<String, Any?>()
        extras?.let { all.putAll(it) }
        all[DURATION_PARAM] = durationMillis
        log("${category}_$name", params(category, label, all))
    }

    fun logPerformanceMetric(category: String, name: String, value: Long, label: String?) {
        postTimedEventAt(name, category, label, value, null)
    }

    // Timers measured across screens

    fun startTimer(name: String) {
        startSpan(name)
    }

    /** When the timer of the name started (ms since the epoch); now when it was not started. */
    fun getStartTime(name: String): Long = spans[name]?.start ?: System.currentTimeMillis()

    /** Reports the outcome of the timer's action together with the time it took so far. */
    fun trackResult(name: String, category: String, label: String?) {
        val open = spans[name]
        val extras = HashMap<String, Any?>()
        if (open != null) extras[DURATION_PARAM] = open.elapsed()
        log("${category}_${name}_result", params(category, label, extras))
    }

    /** Reports the time from startTime until now and ends the timer of the name. */
    fun trackDuration(name: String, category: String, label: String?, startTime: Long, extras: Map<String, Any?>?) {
        spans.remove(name)?.let { finish(it, label) }
        postTimedEventAt(name, category, label, System.currentTimeMillis() - startTime, extras)
    }

    /** Records a checkpoint of a running measurement as a span event. */
    fun addCheckpoint(category: String, name: String, startTime: Long, label: String?) {
        val span = tracer.spanBuilder("$category.$name").setStartTimestamp(startTime, TimeUnit.MILLISECONDS).startSpan()
        span.addEvent(label ?: "checkpoint")
        if (label != null && label != "OK") span.setStatus(StatusCode.ERROR, label)
        span.end()
    }

    /**
     * Measures a piece of work; category and name are the event's category and name. The no-arg
     * form leaves them to be set by the caller.
     */
    class PerformanceTimer @JvmOverloads constructor(
        @JvmField var category: String = "",
        @JvmField var name: String = ""
    ) {
        private val startTime: Long = System.currentTimeMillis()
        private var stopTime: Long = 0L

        /** Stops the timer and returns the stop time (ms since the epoch). */
        fun markStopTime(): Long {
            stopTime = System.currentTimeMillis()
            return stopTime
        }

        /** Stops the timer and returns the time it ran in ms. */
        fun stopAndGetElapsed(): Long = markStopTime() - startTime

        /**
         * Reports the time the timer ran (up to now if not stopped) as a timed event; empty name
         * and category arguments keep the timer's own.
         */
        fun logElapsed(name: String, category: String, label: String?) {
            val end = if (stopTime > 0L) stopTime else System.currentTimeMillis()
            getInstance().postTimedEventAt(
                if (name.isEmpty()) this.name else name,
                if (category.isEmpty()) this.category else category,
                label,
                end - startTime,
                null
            )
        }
    }

    /**
     * Gives the REST client its call factory.
     */
    class RumClient internal constructor() {
        fun newCallFactory(client: OkHttpClient): Call.Factory = client
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(VOAnalytics::class.java)
        private const val TRACER_NAME = "com.quabero.androidclient"
        private const val DURATION_PARAM = "duration_ms"

        @Volatile
        private var instance: VOAnalytics? = null

        @JvmStatic
        fun getInstance(): VOAnalytics =
            instance ?: synchronized(VOAnalytics::class.java) {
                instance ?: VOAnalytics().also { instance = it }
            }

        /**
         * Firebase event names: letters, digits and underscores, starting with a letter, at most
         * 40 characters.
         */
        private fun eventName(name: String): String {
            var n = name.replace(Regex("[^A-Za-z0-9_]"), "_")
            if (n.isEmpty() || !n[0].isLetter()) n = "e_$n"
            return if (n.length > 40) n.substring(0, 40) else n
        }
    }
}
