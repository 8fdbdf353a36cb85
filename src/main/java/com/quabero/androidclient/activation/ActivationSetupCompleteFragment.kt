/*
 * Runs the final activation screen: it greets the user, plays the entry transition, and after a
 * one-second delay sizes and plays a confetti animation that hides itself when done. Once the view
 * exists the Finished step is saved. The enter button ends activation by clearing the activation
 * flags, posting a device registration request and finishing the host activity.
 */
package com.quabero.androidclient.activation

import android.animation.Animator
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import app.activation.ActivationManager
import app.common.IncidentUiHelper
import app.roster.UserPrefs
import app.session.SocketManager
import app.teams.BaseCursorFragment
import com.airbnb.lottie.LottieAnimationView
import com.quabero.androidclient.R
import com.quabero.androidclient.activation.model.ActivationStep
import com.quabero.androidclient.networking.vomessage.VODeviceRegisterRequest

class ActivationSetupCompleteFragment : BaseCursorFragment() {

    private var confettiAnimation : LottieAnimationView? = null

    private inner class AnimationEndListener : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        /**
         * Removes the confetti view from layout once it has played through.
         */
        override fun onAnimationEnd(animation: Animator) {
            confettiAnimation?.visibility = View.GONE
        }
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }

    private val animationListener = AnimationEndListener()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.activation_setup_complete_fragment, container,
            false
        ).apply {
            findViewById<TextView>(R.id.welcome)?.let {
                // Fills the %s in the welcome format with the user's initials, with a literal
                // format supplied as the fallback.
                val welcomeText = String.format(getStringOr(R.string.welcome_to_vo_w_name,
                    "Welcome to Splunk On-Call %s"),
                    UserPrefs.getUserInitials())
                it.text = welcomeText
            }
            findViewById<MotionLayout>(R.id.motionLayout)?.let {
                it.transitionToEnd()
            }
            // The Handler is bound to the calling thread's looper; confettiAnimation is assigned
            // just below, well before the one-second callback reads it.
            Handler().postDelayed({
               adjustConfettiSize()
            }, 1000L)
            confettiAnimation = findViewById(R.id.confettiAnimation)
            confettiAnimation?.addAnimatorListener(animationListener)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindEnterButton(view)
        ActivationManager.saveActivationStep(ActivationStep.Finished)
    }

    private fun adjustConfettiSize() {
        // Bails out if the view was never found or the fragment has left its activity by the time
        // the delayed call fires.
        val animation = confettiAnimation ?: return
        val activity = activity ?: return
        val layoutParams = animation.layoutParams
        // Three quarters of the screen height, e.g. a height of 1920 px gives 1440.
        layoutParams.height = (IncidentUiHelper.getScreenSize(activity).height.times(.75)).toInt()
        animation.layoutParams = layoutParams
        animation.playAnimation()
    }

    private fun bindEnterButton(view: View) {
        view.findViewById<Button>(R.id.enter_button)?.setOnClickListener {
            ActivationManager.isInActivation = false
            registerDevice()
            activationActivity()?.finish()
        }
    }

    private fun registerDevice() {
        Log.d("ActivationActivity", "registering device now that we have finished activation")
        // The activation flow flag is cleared before the registration request is posted.
        SocketManager.activationFlow = false
        VODeviceRegisterRequest().post()
    }

    private fun activationActivity(): ActivationActivity? = activity as? ActivationActivity

}
