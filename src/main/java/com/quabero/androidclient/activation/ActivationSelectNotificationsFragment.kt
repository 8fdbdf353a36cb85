/*
 * Shows two notification-option cards, lets the user pick one and passes the choice to the host
 * activation activity. Both click handlers flip selectedOption and restyle both cards together,
 * keeping the option and the card looks paired. A one-shot layout listener saves the current step.
 * Next plays a dismiss transition before storing the choice and moving on to phone setup.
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
import onboarding.NotifyOption
import onboarding.SetupStep
import app.teams.BaseCursorFragment
import com.quabero.androidclient.R
import com.quabero.androidclient.activation.model.ActivationStep

class ActivationSelectNotificationsFragment : BaseCursorFragment() {
    private lateinit var motionLayout : MotionLayout

    // Records the step after the first layout pass, then unregisters itself
    private val globalLayoutListener by lazy {
        ViewTreeObserver.OnGlobalLayoutListener {
            removeGlobalLayoutListener()
        }
    }

    private var selectedOption: NotifyOption = NotifyOption.OptionOneNotificationCall

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activation_select_notifications_fragment, container,
            false).apply {
            motionLayout = findViewById(R.id.motionLayout)
            val firstBtn = findViewById<ActivationSetupNotificationsButton>(R.id.best_option_card)
            val secondBtn = findViewById<ActivationSetupNotificationsButton>(R.id.second_option_card)
            // Reset on every view creation, because the cards come back in their default look with
            // the first one chosen.
            selectedOption = NotifyOption.OptionOneNotificationCall
            firstBtn.setOnClickListener{
                onFirstOptionClick(firstBtn, secondBtn, it)
            }
            secondBtn.setOnClickListener{
                onSecondOptionClick(firstBtn, secondBtn, it)
            }
            // Initial look: the first card is raised, while the second loses its pill, gets the
            // text-message title and is toggled once into the opposite style.
            firstBtn.setElevated()
            secondBtn.hidePill()
            secondBtn.setUpAsOption2()
            secondBtn.toggleStyle()

            findViewById<Button>(R.id.next_btn)?.setOnClickListener{ onNextClicked(it)}
            viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
            findViewById<MotionLayout>(R.id.motionLayout)?.transitionToEnd()
        }
    }

    private fun onFirstOptionClick(firstBtn: ActivationSetupNotificationsButton, secondBtn: ActivationSetupNotificationsButton, it: View) {
        // Clicking the card that is already chosen does nothing; toggling anyway would move the
        // choice to the other card.
        if (selectedOption === NotifyOption.OptionOneNotificationCall) return
        toggleOption()
        firstBtn.toggleStyle()
        secondBtn.toggleStyle()
    }

    private fun onSecondOptionClick(firstBtn: ActivationSetupNotificationsButton, secondBtn: ActivationSetupNotificationsButton, it: View) {
        if (selectedOption === NotifyOption.OptionTwoTextCall) return
        toggleOption()
        firstBtn.toggleStyle()
        secondBtn.toggleStyle()
    }

    private fun onNextClicked(it: View) {
        // The block is handed over before the dismiss transition starts, so storing the choice and
        // navigating wait on it instead of running at once.
        motionLayout.onTransitionFinished {
            activationActivity()?.selectedOption = selectedOption
            activationActivity()?.navigateTo(SetupStep.SETUP_PHONE)
        }
        // Swaps to the end-to-dismiss transition over 250 ms, so the following transitionToEnd
        // plays the exit instead of the entry.
        motionLayout.setTransition(R.id.end, R.id.dismiss)
        motionLayout.setTransitionDuration(250)
        motionLayout.transitionToEnd()
    }

    private fun removeGlobalLayoutListener() {
        ActivationManager.saveActivationStep(ActivationStep.ChooseNotificationType)
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    private fun toggleOption() {
        // Flips between the two options; any other NotifyOption value falls back to option one.
        selectedOption = when (selectedOption) {
            NotifyOption.OptionOneNotificationCall -> NotifyOption.OptionTwoTextCall
            NotifyOption.OptionTwoTextCall -> NotifyOption.OptionOneNotificationCall
            else -> NotifyOption.OptionOneNotificationCall
        }
    }

    /**
     * Null when the host is not an ActivationActivity, so the safe calls above simply skip.
     */
    private fun activationActivity(): ActivationActivity? = activity as? ActivationActivity
}
