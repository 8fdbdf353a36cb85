/*
 * Collects a label and a value, checks them, and sends them as a new contact method for a user,
 * then refreshes the host screen's list. onAttach remembers the host only if it is a
 * ContactMethodActivity. onSubmitClick reads both fields, validates them, and disables the submit
 * button while the request runs. Both the response callback and the failure callback turn the
 * button back on. The dialog closes only on a response without an error body; every other outcome
 * shows a toast and leaves the entered text in place for another try.
 */
package app.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.activation.QuabeRoContacts
import app.common.InputValidator
import app.common.KeyboardVisibility
import app.roster.UserPrefs
import com.quabero.androidclient.ContactMethodActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.rest.Method

/**
 * A DialogFragment that presents the user with a UI for creating a new contact method
 */
class ContactMethodDialogFragment : BaseDialogFragment() {

    /**
     * Stays null when the host is any other activity; submit then uses the stored username and no
     * list reload happens.
     */
    private var parentActivity: ContactMethodActivity? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is ContactMethodActivity) {
            parentActivity = activity
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_dialog_create_contact_method, container, false)

        rootView.findViewById<Button>(R.id.cm_neg_btn).setOnClickListener { view -> onCancelClick(view) }
        val submitButton = rootView.findViewById<Button>(R.id.cm_pos_btn)
        // The root view is passed so the handler can find both text fields, and the button is
        // passed so its window token and enabled state can be used.
        submitButton.setOnClickListener { view -> onSubmitClick(rootView, submitButton, view) }

        return rootView
    }

    private fun onCancelClick(view: View) {
        // The tapped button's window token identifies the window whose keyboard is hidden before
        // the dialog closes.
        KeyboardVisibility.hideKeyboardFromWindow(requireActivity(),view.windowToken)
        dismiss()
    }

    /**
     * buttonView and positiveButton are both the submit button here: one supplies the window
     * token, and the other is disabled while the request runs.
     */
    private fun onSubmitClick(rootView: View, buttonView: View, positiveButton: View) {
        val labelTextView: EditText = rootView.findViewById(R.id.cm_name_et)
        val valueTextView: EditText = rootView.findViewById(R.id.cm_value_et)
        val name = labelTextView.text.toString()
        val value = valueTextView.text.toString()

        val validEmail = InputValidator.isValidEmail(value)
        val validPhone = InputValidator.isValidPhone(value)

        if (name.isNotEmpty() && value.isNotEmpty()) {
            if (validEmail || validPhone) {
                // Disabling the button stops a second tap from sending a duplicate request while
                // this one is pending.
                positiveButton.isEnabled = false
                // The elvis operator covers both a missing host and a host whose viewingUserID is
                // null.
                val userId = parentActivity?.viewingUserID ?: UserPrefs.username
                val method = Method(name, value)
                QuabeRoContacts.addContactMethod2(userId,
                        method,
                        activity,
                        { _, response ->
                            positiveButton.isEnabled = true
                            // A response that carries an error body counts as a failure even
                            // though the call finished, so the dialog stays open.
                            if (response.errorBody() != null) {
                                ToastHelper.makeToast(QuabeRoApplication.appContext,
                                        "Failed to add Contact Method", Toast.LENGTH_LONG).show()
                            } else {
                                // The activity may be gone by the time the response arrives. In
                                // that case keyboard hiding and dismiss are skipped, but the list
                                // reload still runs. A stopped screen may have saved its state
                                // already, so the dismiss allows state loss.
                                getActivity()?.let { KeyboardVisibility.hideKeyboardFromWindow(it, buttonView.windowToken) }
                                parentActivity?.loadContactMethods()
                                if (isAdded) dismissAllowingStateLoss()
                            }
                        },
                        { _, _ ->
                            positiveButton.isEnabled = true
                            ToastHelper.makeToast(QuabeRoApplication.appContext,
                                    "Failed to add Contact Method", Toast.LENGTH_LONG).show()
                        })

            } else {
                // Toasts use the application context, so they can still be shown when the
                // fragment's activity is gone.
                ToastHelper.makeToast(QuabeRoApplication.appContext,
                        "The Value entered is not valid", Toast.LENGTH_LONG).show()
            }

        } else {
            ToastHelper.makeToast(QuabeRoApplication.appContext,
                    "Label and Value must both be entered", Toast.LENGTH_LONG).show()
        }
    }

    companion object {

        fun create(): ContactMethodDialogFragment {
            return ContactMethodDialogFragment()
        }
    }
}
