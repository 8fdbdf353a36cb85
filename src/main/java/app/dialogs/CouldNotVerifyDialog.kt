/*
 * A two-button dialog shown when verification fails. Cancel closes it and, inside
 * ContactMethodActivity, puts the cannot-verify text in that activity's verify field. Support
 * closes it and opens SupportMenuActivity. onCreateView wires both buttons to these handlers.
 */
package app.dialogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.quabero.androidclient.ContactMethodActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.SupportMenuActivity

class CouldNotVerifyDialog : BaseDialogFragment() {

    /**
     * In any other host activity only the dismiss happens. If helper or verifyText is null, the
     * safe calls leave the text unchanged.
     */
    private fun onCancelClicked(v: android.view.View) {
        dismiss()
        val activity = getActivity()
        var contactMethodActivity =
            if (activity is ContactMethodActivity) activity as ContactMethodActivity else null
        if (contactMethodActivity != null) {
            contactMethodActivity.helper?.verifyText
                ?.text = contactMethodActivity.getString(R.string.cannot_verify)
        }
    }

    /**
     * A null activity skips the launch, and the dialog is still dismissed.
     */
    private fun onSupportClicked(v: android.view.View) {
        dismiss()
        val activity = getActivity()
        activity?.startActivity(Intent(activity, SupportMenuActivity::class.java))
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View? {
        val view =
            inflater.inflate(R.layout.fragment_dialog_could_not_verify, container, false)
        // The layout must have Button views with these ids, or the cast throws.
        val cancelButton = view.findViewById<View>(R.id.cancel_btn) as Button
        cancelButton.setOnClickListener({ v -> onCancelClicked(v) })

        val supportButton = view.findViewById<View>(R.id.support_btn) as Button
        supportButton.setOnClickListener({ v -> onSupportClicked(v) })
        return view
    }

    companion object {

        /**
         * Takes no arguments, so there is no state to save or restore.
         */
        fun newInstance() = CouldNotVerifyDialog()
    }

}
