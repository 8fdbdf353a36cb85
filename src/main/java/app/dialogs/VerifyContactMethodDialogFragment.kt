/*
 * Lets the user enter a verification code for a phone contact method and send it. The caller must
 * put an attempt id (String) and a method id (Int) into the arguments under the keys the companion
 * getters expose. Verify sends the code and closes the dialog on every outcome, showing a toast on
 * failure. Each dismissal makes the host ContactMethodActivity reload its contact methods. The
 * no-code path is the exception: it turns that reload off and opens CouldNotVerifyDialog instead.
 */
package app.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.activation.QuabeRoContacts
import app.common.IncidentUiHelper
import app.roster.UserPrefs
import com.quabero.androidclient.ContactMethodActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.networking.rest.VerifyPayloadCode

class VerifyContactMethodDialogFragment : BaseDialogFragment() {

    /**
     * Cleared only by the no-code button, so onDismiss skips the reload on that path.
     */
    private var shouldNotifyOnDismiss = true

    /**
     * This field hides the fragment's own activity property, which is why getActivity() is called
     * explicitly when sending the code. It is null unless the host is a ContactMethodActivity, in
     * which case the reload and the follow-up dialog do nothing.
     */
    private var activity: ContactMethodActivity? = null

    lateinit var code_value_et: EditText

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!shouldNotifyOnDismiss) {
            return
        }
        // Runs for every dismissal path, so a successful or failed verify and a cancel all refresh
        // the list.
        activity?.loadContactMethods()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is ContactMethodActivity) {
            this.activity = activity
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_dialog_verify_contact_method, container, false)
        code_value_et = rootView.findViewById<EditText>(R.id.code_value_et)
        val cancelButton = rootView.findViewById<Button>(R.id.cancel_btn)
        val verifyButton = rootView.findViewById<Button>(R.id.verify_btn)
        val noCodeButton = rootView.findViewById<Button>(R.id.no_code_btn)

        cancelButton.setOnClickListener(this::onCancelClicked)
        verifyButton.setOnClickListener(this::onVerifyClicked)
        noCodeButton.setOnClickListener(this::onNoCodeClicked)
        return rootView
    }

    private fun onVerifyClicked(view: View) {
        // A missing argument throws on !!, and a value of the wrong type throws
        // ClassCastException.
        val attemptId = arguments!!.get(ATTEMPT_ID_KEY) as String
        val methodId = arguments!!.get(METHOD_ID_KEY) as Int

        // Uses the user the host activity is viewing, or the stored username when there is no such
        // activity or it has no id.
        val userId = activity?.viewingUserID ?: UserPrefs.username

        val code = code_value_et.text.toString()
        // Only a truly empty string is rejected, because whitespace is not trimmed. Rejection
        // shows a toast and returns with the dialog still open and no request sent.
        if (code.isEmpty()) {
            context?.let {
                val errorText = IncidentUiHelper.getStringOrDefault(it, R.string.error_validation_code_empty)
                ToastHelper.makeToast(it, errorText, Toast.LENGTH_LONG).show()
            }
            return
        }

        // The channel is always "phone". The first lambda handles a received response and the
        // second a failed request.
        QuabeRoContacts.sendVerificationCode2(userId, "phone", methodId, VerifyPayloadCode(code, attemptId), getActivity(),
                { _, response ->
                    if (isAdded) {
                        context?.let {
                            if (!response.isSuccessful) {
                                val errorText = IncidentUiHelper.getStringOrDefault(it, R.string.error_failed_to_verify)
                                ToastHelper.makeToast(it, errorText, Toast.LENGTH_LONG).show()
                            } else if (response.body()?.status == "unverified" || response.body()?.status == "invalid") {
                                val errorText = IncidentUiHelper.getStringOrDefault(it, R.string.error_failed_to_verify)
                                ToastHelper.makeToast(it, errorText, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    dismiss()
                },
                { _, _ ->
                    context?.let {
                        val errorText = IncidentUiHelper.getStringOrDefault(it, R.string.error_failed_to_verify)
                        ToastHelper.makeToast(it, errorText, Toast.LENGTH_LONG).show()
                    }
                    dismiss()
                }
        )
    }

    private fun onNoCodeClicked(view: View) {
        // Must be cleared before dismiss, because onDismiss reads it right away.
        shouldNotifyOnDismiss = false
        dismiss()

        // The follow-up is shown through the host's fragment manager, so it appears only when the
        // host is a ContactMethodActivity.
        activity?.let { CouldNotVerifyDialog.newInstance().show(it.supportFragmentManager, null) }
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    companion object {
        private val ATTEMPT_ID_KEY = "com.quabero.androidclient.widgets.dialogs.VerifyContactMethodDialogFragment.ATTEMPT_ID_KEY"
        private val METHOD_ID_KEY = "com.quabero.androidclient.widgets.dialogs.VerifyContactMethodDialogFragment.METHOD_ID_KEY"
        fun newInstance() : VerifyContactMethodDialogFragment {
            return VerifyContactMethodDialogFragment()
        }

        /**
         * Exposes the private keys so callers can build the arguments Bundle that onVerifyClicked
         * reads.
         */
        fun getAttemptIdKey(): String {
            return ATTEMPT_ID_KEY
        }

        fun getMethodIdKey(): String {
            return METHOD_ID_KEY
        }

    }
}
