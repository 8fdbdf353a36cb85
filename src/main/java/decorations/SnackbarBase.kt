package decorations

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference

/**
 * A strip of bars placed in a container of the screen (not a floating Snackbar). makeSnackbar
 * inflates the strip's layout, lets the subclass build itself around it and bind its views; show
 * puts the strip into its container and dismiss takes it out again.
 */
abstract class SnackbarBase(
    protected val snackBarContainer: ViewGroup,
    val snackbarView: View,
    private val callback: SnackbarCallback
) {

    /** How a strip is put into and taken out of its container. */
    interface SnackbarCallback {
        fun onShow(snackbar: SnackbarBase)

        fun onDismiss(snackbar: SnackbarBase)
    }

    /** The screen the strip was made for; cleared when that screen is gone. */
    var activityRef: WeakReference<Activity?> = WeakReference(null)

    /** Puts the strip into its container; the container stays as it is until show. */
    protected fun attachViews() {
        if (snackbarView.parent == null) snackBarContainer.addView(snackbarView)
    }

    /** Finds the strip's views; called once, after the strip is built. */
    protected abstract fun bindViews()

    val isShown: Boolean
        get() = snackbarView.parent === snackBarContainer && snackBarContainer.visibility == View.VISIBLE

    open fun show() {
        callback.onShow(this)
    }

    open fun dismiss() {
        callback.onDismiss(this)
    }

    private class ContainerCallback(private val container: ViewGroup) : SnackbarCallback {
        override fun onShow(snackbar: SnackbarBase) {
            if (snackbar.snackbarView.parent == null) {
                container.addView(snackbar.snackbarView)
            }
            container.visibility = View.VISIBLE
        }

        override fun onDismiss(snackbar: SnackbarBase) {
            container.removeView(snackbar.snackbarView)
        }
    }

    companion object {
        @JvmStatic
        fun makeSnackbar(
            container: ViewGroup,
            layoutRes: Int,
            activity: Activity,
            builder: (ViewGroup, View, Activity, SnackbarCallback) -> SnackbarBase
        ): SnackbarBase {
            val content = LayoutInflater.from(activity).inflate(layoutRes, container, false)
            val snackbar = builder(container, content, activity, ContainerCallback(container))
            snackbar.activityRef = WeakReference(activity)
            snackbar.bindViews()
            return snackbar
        }
    }
}
