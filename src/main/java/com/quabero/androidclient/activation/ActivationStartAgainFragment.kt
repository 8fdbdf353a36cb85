/*
 * Shows a card for the activation option already in progress and lets the user either continue to
 * phone setup or return to choosing a notification option.
 */
package com.quabero.androidclient.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.activation.ActivationManager
import app.teams.BaseCursorFragment
import com.quabero.androidclient.R
import onboarding.NotifyOption
import onboarding.SetupStep

class ActivationStartAgainFragment : BaseCursorFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.activation_start_again_fragment, container, false)

        val optionHeader = root.findViewById<ActivationSetupNotificationsButton>(R.id.restored_option_card)
        optionHeader.setPillText(getStringOr(R.string.in_progress, "In Progress"))
        optionHeader.setElevated()

        val startedAgain = ActivationManager.loadActivationStep().asStartedAgain()
        // Any saved StartedAgain selection other than OptionOneNotificationCall shows the card as
        // option 2; with no such step, the card keeps its default look.
        if (startedAgain != null && startedAgain.selection != NotifyOption.OptionOneNotificationCall) {
            optionHeader.setUpAsOption2()
        }

        root.findViewById<Button>(R.id.continue_btn)?.setOnClickListener { onContinueClicked(it) }
        root.findViewById<Button>(R.id.other_option_btn)?.setOnClickListener { onOtherOptionClicked(it) }

        return root
    }

    private fun getActivationActivity(): ActivationActivity? {
        return activity as? ActivationActivity
    }

    /**
     * Continues with the in-progress option by going to phone setup; nothing happens when the host
     * is not an ActivationActivity.
     */
    private fun onContinueClicked(view: View?) {
        getActivationActivity()?.navigateTo(SetupStep.SETUP_PHONE)
        return
    }

    private fun onOtherOptionClicked(view: View?) {
        // Goes back to the notification choice instead of continuing.
        getActivationActivity()?.navigateTo(SetupStep.SELECT_NOTIFICATIONS)
        return
    }
}
