/*
 * Drives the activation step that offers to add the app to the user's contacts, then moves to
 * setup complete. On the first layout pass it saves the AddContacts step and stops listening. The
 * next button opens a dialog. Allow hands the work to the host activity through its
 * permissionResultListener, and Deny skips it. Every path ends by reversing the motion layout and
 * navigating to SETUP_COMPLETE once the transition finishes.
 */
package com.quabero.androidclient.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import app.activation.ActivationManager
import app.activation.onTransitionFinished
import app.dialogs.ThemedAlertBuilder
import app.teams.BaseCursorFragment
import com.quabero.androidclient.R
import com.quabero.androidclient.activation.model.ActivationStep
import onboarding.SetupStep

class ActivationAddVoContactFragment : BaseCursorFragment() {

    private lateinit var next_btn: Button
    private lateinit var motionLayout : MotionLayout
    /**
     * Returns null when the fragment is hosted by any other activity, so every call made through
     * it is then skipped.
     */
    private fun getActivationActivity(): ActivationActivity? {
        return activity as? ActivationActivity
    }
    private fun requestContactsPermission() {
        getActivationActivity()?.apply {
            // The listener has to be installed before the request, because the activity passes
            // addOrUpdateContact's success flag to it. A success goes straight to setup complete.
            // A failure first shows an error dialog and goes on only when that dialog is
            // dismissed.
            this.permissionResultListener = {
                if (it) {
                    animateToSetupComplete()
                } else {
                    getActivationActivity()?.showDialog(getStringOr(R.string.error, "Error"), getStringOr(R.string.activation_contacts_add_error, "There was an issue adding Alertwise to your contacts. You can try this again later from settings."), onDismiss = {
                        animateToSetupComplete()
                    })
                }
            }

        }
        getActivationActivity()?.requestPermissionWithCallback()
    }

    private fun finishAddContactsStep() {
        // The step is saved as soon as the view is laid out, not when a button is pressed, so a
        // later reactivation resumes at this screen even if the user leaves without choosing.
        ActivationManager.saveActivationStep(ActivationStep.AddContacts)
        // Removing the listener here makes it fire only once, although global layout runs again on
        // every layout pass.
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
    }

    private fun showAddContactsDialog() {
        val activity = getActivationActivity()
        activity?.let {
            val builder = ThemedAlertBuilder(it, R.style.MainDialogTheme)
            builder.setTitle(getStringOr(R.string.add_vo_to_contacts, "Add Alertwise To Contacts"))
                .setMessage(getStringOr(R.string.add_vo_to_contacts_desc, "Add Alertwise to your Contacts so you know when Alertwise is calling or texting you"))
                .setNegativeButton(getStringOr(R.string.deny, "Deny")) { _, _ ->
                    animateToSetupComplete()
                }
                .setPositiveButton(getStringOr(R.string.allow, "Allow")) { _, _ ->
                    requestContactsPermission()
                }
                .setCancelable(false)
            // The dialog was built not cancelable, so its two buttons are the only way out, and
            // both lead to setup complete.
            val dialog = builder.create()

            dialog.setOnShowListener { _ ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ContextCompat.getColor(it, R.color.tealMain))
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(it, R.color.redMain))
            }

            dialog.show()
        }

    }

    private fun animateToSetupComplete() {
        // The callback is registered before the transition starts, so navigation waits until the
        // 500 ms animation has finished.
        motionLayout.onTransitionFinished {
            getActivationActivity()?.navigateTo(SetupStep.SETUP_COMPLETE)
        }
        // Running from the end constraint set to the start set reverses the state that
        // onCreateView moved the layout into.
        motionLayout.setTransition(R.id.end, R.id.start)
        motionLayout.setTransitionDuration(500)
        motionLayout.transitionToEnd()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activation_add_vo_contact_fragment, container, false)
        val motionLayout = view?.findViewById<MotionLayout>(R.id.motionLayout)
        motionLayout?.transitionToEnd()  // prep the layout for the animation
        view?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        this.motionLayout = view.findViewById(R.id.motionLayout)
        this.next_btn = view.findViewById(R.id.next_btn)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindNextButton()
    }

    // on the first layout pass, record the step and stop listening
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener by lazy {
        ViewTreeObserver.OnGlobalLayoutListener {
            finishAddContactsStep()
        }
    }

    private fun bindNextButton() {
        next_btn.setOnClickListener { showAddContactsDialog() }
    }
}
