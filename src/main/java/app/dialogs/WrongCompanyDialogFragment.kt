/*
 * Tells the user that something belongs to a different organisation and offers to log out or stay.
 * create stores the listener in a field and puts the company name into the arguments.
 * onCreateDialog builds a themed alert whose text is the wrong-organisation string followed by
 * that name. Each button calls the matching listener method before dismissing, and taps outside
 * the dialog do not close it.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import listeners.WrongCompanyListener

class WrongCompanyDialogFragment : BaseDialogFragment() {

    /**
     * When this is null, either button only dismisses the dialog.
     */
    private var listener: WrongCompanyListener? = null

    companion object {
        private val COMPANY_KEY = "com.quabero.androidclient.widgets.dialogs.WrongCompanyForMessageDialogFragment.COMPANY_TO_SWITCH_TO"

        fun create(listener: WrongCompanyListener, company: String): WrongCompanyDialogFragment {
            val dialog = WrongCompanyDialogFragment()
            dialog.listener = listener
            val args = Bundle()
            args.putString(COMPANY_KEY, company)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val theme = if (QuabeRoApplication.getInstance().isDarkThemeActive) R.style.MainDialogThemeDark else R.style.MainDialogTheme

        val builder = ThemedAlertBuilder(activity!!, theme).apply {
            // If the company argument is missing, string interpolation writes the literal text
            // "null" after the message.
            setMessage("${getString(R.string.message_wrong_org)} ${arguments?.getString(COMPANY_KEY)}")
                    .setPositiveButton(getString(R.string.btn_logout), this@WrongCompanyDialogFragment::onLogoutClicked)
                    .setNegativeButton(R.string.dialog_negative_cancel, this@WrongCompanyDialogFragment::onStayClicked)
        }

        val dialog = builder.create()
        // Stops outside taps from closing the dialog, so the user has to pick one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * Cancel means stay: the listener hears onStay, then the dialog closes.
     */
    private fun onStayClicked(dialog: DialogInterface, which: Int) {
        listener?.onStay()
        dismiss()
    }

    /**
     * The logout button calls onSwitch, not a method named for logout.
     */
    private fun onLogoutClicked(dialog: DialogInterface, which: Int) {
        listener?.onSwitch()
        dismiss()
    }
}
