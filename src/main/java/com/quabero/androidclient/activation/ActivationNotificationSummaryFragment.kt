/*
 * Summarises how the user will be contacted. onCreateView takes a phone number from the arguments,
 * then either restores a saved NotificationSummary step or saves a new one built from the current
 * values. It fills the step titles according to the activity's selected option. The next button
 * plays the motion layout back and then moves to ADD_VO_CONTACT.
 */
package com.quabero.androidclient.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import app.activation.ActivationManager
import app.activation.onTransitionFinished
import app.teams.BaseCursorFragment
import com.quabero.androidclient.R
import com.quabero.androidclient.activation.model.ActivationStep
import onboarding.NotifyOption
import onboarding.SetupStep

class ActivationNotificationSummaryFragment : BaseCursorFragment() {

    /**
     * Stays empty unless the KEY_CONTACT_METHOD argument or a saved summary supplies a number.
     */
    private var phoneNumber = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activation_notification_summary_fragment, container, false)

        arguments?.getString("KEY_CONTACT_METHOD")?.also {
            phoneNumber = it
        }

        // restore a previously saved summary step, or save a new one
        val summary = ActivationManager.loadActivationStep().asNotificationSummary()

        // A saved summary wins over the arguments. Its phone number and selection replace both
        // this fragment's value and the activity's selectedOption.
        if (summary != null) {
            phoneNumber = summary.userInfo.phoneNumber
            getActivationActivity()?.selectedOption = summary.userInfo.selection
        } else {
            val phone = phoneNumber
            // The OptionOneNotificationCall fallback is only saved, and selectedOption is left as
            // it was. So when the host has no selection, the when below takes its null branch.
            val selection = getActivationActivity()?.selectedOption
                ?: NotifyOption.OptionOneNotificationCall
            val userInfo = ActivationStep.NotificationSummary.UserInfo(
                phone,
                selection)

            ActivationManager.saveActivationStep(ActivationStep.NotificationSummary(userInfo))
        }

        // For OptionTwoTextCall, both titles carry the phone number. For
        // OptionOneNotificationCall, only the call title carries it.
        when (getActivationActivity()?.selectedOption) {
            NotifyOption.OptionOneNotificationCall -> {
                rootView?.findViewById<TextView>(R.id.step_1_title)?.text =
                    getStringOr(R.string.send_notification_to_phone,
                            "Send a Notification to your Phone")
                rootView?.findViewById<TextView>(R.id.step_2_title)?.text =
                    getStringOr(R.string.call_you_at,
                            "Call you: $phoneNumber").format(phoneNumber)
            }
            NotifyOption.OptionTwoTextCall -> {
                rootView?.findViewById<TextView>(R.id.step_1_title)?.text =
                    getStringOr(R.string.send_text_you_at,
                            "Send a text to: $phoneNumber").format(phoneNumber)
                rootView?.findViewById<TextView>(R.id.step_2_title)?.text =
                    getStringOr(R.string.call_you_at,
                            "Call you: $phoneNumber").format(phoneNumber)
            }
            // Skip leaves a single step, so every step-two view and the separator are made
            // INVISIBLE, which keeps their layout space.
            NotifyOption.OptionThreeSkip -> {
                rootView?.findViewById<TextView>(R.id.step_1_title)?.text =
                    getStringOr(R.string.send_notification_to_phone,
                            "Send a Notification to your Phone")

                // only one step
                rootView?.findViewById<View>(R.id.separator)
                    ?.visibility = View.INVISIBLE
                rootView?.findViewById<ImageView>(R.id.step_2_check_mark)
                    ?.visibility = View.INVISIBLE
                rootView?.findViewById<TextView>(R.id.step_2_title)?.visibility = View.INVISIBLE
                rootView?.findViewById<TextView>(R.id.step_2_subtitle)?.visibility = View.INVISIBLE
            }
            // Reached when there is no ActivationActivity or no selection. The titles then keep
            // their text from the layout.
            null -> {}
        }

        rootView.findViewById<Button>(R.id.next_btn)
            ?.setOnClickListener { onNextClicked(this) }

        rootView.findViewById<MotionLayout>(R.id.motionLayout)?.transitionToEnd()
        return rootView
    }

    private fun getActivationActivity() = activity as? ActivationActivity

    companion object {
        /**
         * The motion layout is looked up from the current view. If the view is gone, navigation
         * happens at once, without the reverse animation.
         */
        private fun onNextClicked(fragment: ActivationNotificationSummaryFragment) =
            with(fragment.view?.findViewById<MotionLayout>(R.id.motionLayout)) {
                if (this != null) {
                    onTransitionFinished { fragment.getActivationActivity()?.navigateTo(SetupStep.ADD_VO_CONTACT) }
                    setTransition(R.id.end, R.id.start)
                    setTransitionDuration(500)
                    transitionToEnd()
                } else {
                    fragment.getActivationActivity()?.navigateTo(SetupStep.ADD_VO_CONTACT)
                }
            }
    }
}
