/*
 * Tells the user the clicked message belongs to another user. It offers Logout, which calls
 * onSwitch, or cancel, which calls onCancel, and dismisses after either one.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import listeners.WrongCompanyListener

class LogoutDialogFragment : BaseDialogFragment() {

    /**
     * Optional; when it is null, both buttons only dismiss the dialog.
     */
    private var listener: WrongCompanyListener? = null

    companion object LogoutFactory {
        fun newInstance(listener: WrongCompanyListener): LogoutDialogFragment {
            val fragment = LogoutDialogFragment()
            fragment.listener = listener

            return fragment
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val theme: Int = if (QuabeRoApplication.getInstance().isDarkThemeActive) R.style.MainDialogThemeDark else R.style.MainDialogTheme
        val builder = ThemedAlertBuilder(activity!!, theme)
        builder.setMessage("The message you clicked is for another user.")
                .setPositiveButton("Logout"){_,_ ->
                    listener?.onSwitch()
                    dismiss()
                }
                .setNegativeButton( R.string.dialog_negative_cancel) { _, _ ->
                    listener?.onCancel()
                dismiss()
                }
        val dialog = builder.create()
        // Touching outside does not close the dialog, so an outside tap cannot skip both listener
        // methods.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
