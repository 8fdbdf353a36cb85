/*
 * Shows the get-notified step of activation. Creating the view marks the new feature intro as seen
 * and plays the motion layout to its end. Each onStart registers a layout listener that saves the
 * GetNotified step on the next layout pass and then removes itself. The next button reverses the
 * animation and moves the activity to SELECT_NOTIFICATIONS only when that transition finishes.
 */
package com.quabero.androidclient.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import androidx.constraintlayout.motion.widget.MotionLayout
import app.activation.ActivationManager
import app.activation.onTransitionFinished
import app.teams.BaseCursorFragment
import com.quabero.androidclient.NewFeatureIntroActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.activation.model.ActivationStep
import onboarding.SetupStep

class ActivationGetNotifiedFragment : BaseCursorFragment() {

    private lateinit var motionLayout: MotionLayout

    /**
     * Lazy so that adding and removing both use the one listener instance, because
     * removeOnGlobalLayoutListener only drops the same reference.
     */
    private val layoutListenerLazy = lazy {
        ViewTreeObserver.OnGlobalLayoutListener { unregisterLayoutListener() }
    }

    private fun getActivationActivity() = activity as? ActivationActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activation_get_notified_fragment,
                container, false)

        motionLayout = rootView.findViewById(R.id.motionLayout)

        rootView.findViewById<Button>(R.id.next_btn)
                ?.setOnClickListener { onNextClicked(this) }

        NewFeatureIntroActivity.markSeen()
        rootView.findViewById<MotionLayout>(R.id.motionLayout)?.transitionToEnd()
        return rootView
    }

    /**
     * Runs on the first layout pass after a start, saves the step and then removes itself. Because
     * onStart adds the listener again, each start saves the step once more.
     */
    private fun unregisterLayoutListener() {
        ActivationManager.saveActivationStep(ActivationStep.GetNotified)
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
    }

    private val layoutListener by layoutListenerLazy

    override fun onStart() {
        super.onStart()
        view?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
    }

    companion object {
        /**
         * Swapping the transition to end→start makes transitionToEnd play the entry animation
         * backwards over 500 ms. Navigation waits for the finish callback.
         */
        private fun onNextClicked(fragment: ActivationGetNotifiedFragment) = with(fragment.motionLayout) {
            onTransitionFinished { fragment.getActivationActivity()?.navigateTo(SetupStep.SELECT_NOTIFICATIONS) }
            setTransition(R.id.end, R.id.start)
            setTransitionDuration(500)
            transitionToEnd()
        }
    }
}
