/*
 * Shows the activation welcome screen: it inflates the layout, keeps the MotionLayout and three
 * buttons, and plays an entry animation when it resumes. Each button goes through a companion
 * helper into navigateWithTransition. That method plays a 500 ms exit transition, and only when it
 * finishes does the host ActivationActivity move to the chosen SetupStep. Each resume registers
 * the shared layout listener, which saves the Welcome step once and then unregisters itself.
 */
package com.quabero.androidclient.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import app.activation.ActivationManager
import app.activation.onTransitionFinished
import app.common.TimelineRenderer
import app.teams.BaseCursorFragment
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.activation.model.ActivationStep
import onboarding.SetupStep

class ActivationWelcomeFragment : BaseCursorFragment() {

    /**
     * Reset in onCreateView and set true on the first resume, so the 750 ms entry animation plays
     * once per created view and not every time the screen returns to the foreground.
     */
    private var initialTransitionDone: Boolean = false
    private var motionLayout: MotionLayout? = null
    private var newUserButton: AppCompatButton? = null
    private var ssoButton: Button? = null
    private var loginButton: Button? = null

    private fun navigateWithTransition(step: SetupStep, transition: Int = R.id.dismiss) {
        val motionLayout = motionLayout
        if (motionLayout != null) {
            // The callback is registered before the transition starts, so navigation waits for the
            // exit animation. Without a MotionLayout nothing is registered and the calls below are
            // skipped, so a click does not navigate.
            motionLayout.onTransitionFinished {
                getActivationActivity()?.let { activity ->
                    activity.navigateTo(step)
                }
                // Turns off the default activity animation, since the MotionLayout exit transition
                // has already played.
                getActivationActivity()?.overridePendingTransition(0, 0)
            }
        }
        // Runs from the end state to the given dismiss set. NEW_USER passes dismiss_w_alpha; SSO
        // and LOGIN use the default dismiss.
        motionLayout?.setTransition(R.id.end, transition)
        motionLayout?.setTransitionDuration(500)
        motionLayout?.transitionToEnd()
    }

    // Records the welcome step once the layout has been drawn, then unregisters itself.
    private val globalLayoutListener by lazy {
        ViewTreeObserver.OnGlobalLayoutListener {
            removeGlobalLayoutListener()
        }
    }

    companion object {
        private fun onNewUserClick(activationWelcomeFragment: ActivationWelcomeFragment, view: View) {
            activationWelcomeFragment.navigateWithTransition(SetupStep.NEW_USER, R.id.dismiss_w_alpha)
        }

        private fun onSsoClick(activationWelcomeFragment: ActivationWelcomeFragment, view: View) {
            activationWelcomeFragment.navigateWithTransition(SetupStep.SSO)
        }

        private fun onLoginClick(activationWelcomeFragment: ActivationWelcomeFragment, view: View) {
            activationWelcomeFragment.navigateWithTransition(SetupStep.LOGIN)
        }
    }

    private fun bindClickListeners() {
        newUserButton?.setOnClickListener { v -> onNewUserClick(this@ActivationWelcomeFragment, v) }
        ssoButton?.setOnClickListener { v -> onSsoClick(this@ActivationWelcomeFragment, v) }
        loginButton?.setOnClickListener { v -> onLoginClick(this@ActivationWelcomeFragment, v) }
    }

    private fun removeGlobalLayoutListener() {
        ActivationManager.saveActivationStep(com.quabero.androidclient.activation.model.ActivationStep.Welcome)
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun onResume() {
        super.onResume()
        // Converts 80 dp to pixels and applies it as the image's top margin in the start and both
        // dismiss constraint sets. This happens before the entry transition below, so the image
        // keeps that offset in those states.
        if (QuabeRoApplication.getInstance().isNightModeOverride) {
            val start = motionLayout?.getConstraintSet(R.id.start)
            val toEnd = motionLayout?.getConstraintSet(R.id.dismiss)
            val toEndWithAlpha = motionLayout?.getConstraintSet(R.id.dismiss_w_alpha)
            val svgImageMarginPadding = TimelineRenderer.dpToPx(80)
            start?.setMargin(R.id.imageView, ConstraintSet.TOP, svgImageMarginPadding)
            toEnd?.setMargin(R.id.imageView, ConstraintSet.TOP, svgImageMarginPadding)
            toEndWithAlpha?.setMargin(R.id.imageView, ConstraintSet.TOP, svgImageMarginPadding)
        }

        if (!initialTransitionDone) {
            motionLayout?.setTransition(R.id.start, R.id.end)
            motionLayout?.setTransitionDuration(750)
            motionLayout?.transitionToEnd()
        }
        initialTransitionDone = true
        ActivationManager.isInActivation = false
        // The same lazy listener instance is added on every resume and removes itself after its
        // first callback, so the Welcome step is saved again after each resume.
        view?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        getActivationActivity()?.let {
            it.window?.statusBarColor = ContextCompat.getColor(requireContext(), R.color.quabero_black)
        }
        // Cleared for each new view, so a recreated layout replays the entry animation on its next
        // resume.
        initialTransitionDone = false
        val view = inflater.inflate(R.layout.activation_welcome_fragment, container, false)
        motionLayout = view.findViewById(R.id.motionLayout)
        newUserButton = view.findViewById(R.id.new_user_button)
        ssoButton = view.findViewById(R.id.sso_btn)
        loginButton = view.findViewById(R.id.login_btn)
        return view
    }

    /**
     * Returns null when the host is not an ActivationActivity; every caller uses a safe call, so
     * those steps are skipped in that case.
     */
    private fun getActivationActivity() = activity as? ActivationActivity
}
