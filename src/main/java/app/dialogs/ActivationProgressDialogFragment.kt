/*
 * Shows a non-cancelable progress dialog with a message and two Lottie animations that play in
 * sequence. The start animation runs first. Once setDismissCallback sets its repeat count to zero,
 * it finishes, and its listener hides it and plays the end animation. The end animation's listener
 * then dismisses the dialog and runs the stored callback.
 */
package app.dialogs

import android.animation.Animator
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.quabero.androidclient.R

class ActivationProgressDialogFragment(private val activity: Activity, private var message: String) : BaseDialogFragment() {

    private var startAnimationView: LottieAnimationView? = null
    private var endAnimationView: LottieAnimationView? = null

    /**
     * Runs after the dialog dismisses; it stays null until setDismissCallback is called.
     */
    private var dismissCallback: (() -> Unit)? = null

    private val startListener = object : Animator.AnimatorListener{
        override fun onAnimationEnd(animation: Animator) {
            endAnimationView?.visibility = View.VISIBLE
            startAnimationView?.visibility = View.GONE
            endAnimationView?.playAnimation()
        }
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
    }

    private val endListener = object : Animator.AnimatorListener{
        override fun onAnimationEnd(animation: Animator) {
            dismiss()
            dismissCallback?.invoke()
        }

        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = ThemedAlertBuilder(activity, R.style.OakLeafTheme)
        val inflater = activity.layoutInflater
        val activationDialogLayout = inflater.inflate(R.layout.vo_activation_progress_dialog, null)

        startAnimationView = activationDialogLayout.findViewById(R.id.startAnimation)
        startAnimationView?.addAnimatorListener(startListener)

        endAnimationView = activationDialogLayout.findViewById(R.id.endAnimation)
        endAnimationView?.addAnimatorListener(endListener)


       activationDialogLayout.findViewById<TextView>(R.id.message_tv).text = message

        val dialog = builder.create()
        // The view is set on the built dialog with zero spacing on every side. Cancel and outside
        // touch are both off, so only the end animation closes the dialog.
        dialog.setView(activationDialogLayout,0,0,0,0)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    fun setDismissCallback(callback: () -> Unit) {
        this.dismissCallback = callback
        // If onCreateDialog has not run yet, the view is null, so only the callback is stored and
        // the repeat count is left unchanged.
        startAnimationView?.repeatCount = 0
    }

    override fun dismiss() {
        // An IllegalStateException from the base dismiss, such as the fragment manager raises once
        // its state is saved, is ignored here. The end-animation listener therefore still goes on
        // to the callback.
        try {
            super.dismiss()
        }catch (e: IllegalStateException){}
    }

}
