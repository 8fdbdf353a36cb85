/*
 * Shows an alert that a snooze failed, with Retry and Cancel buttons. Each button forwards to the
 * ConfirmListener given to create (onConfirm or onCancel) and then dismisses. The dialog is built
 * with ThemedAlertBuilder.create, so the message font is applied when it shows.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import listeners.ConfirmListener

class SnoozeFailedDialogFragment : BaseDialogFragment() {

    companion object Factory {
        fun create(listener: ConfirmListener): SnoozeFailedDialogFragment {
            val dialog = SnoozeFailedDialogFragment()
            dialog.listener = listener
            return dialog
        }
    }

    /**
     * If it is null, for example when the fragment is built without create, both buttons only
     * dismiss the dialog.
     */
    private var listener: ConfirmListener? = null

    @Suppress("UNUSED_PARAMETER")
    private fun onRetryClick(di: DialogInterface, which: Int) {
        listener?.onConfirm()
        dismiss()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCancelClick(di: DialogInterface, which: Int) {
        listener?.onCancel()
        dismiss()
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val app = QuabeRoApplication.getInstance()
        // Picks the dark or light dialog style based on the application's current theme state.
        val theme = if (app.isDarkThemeActive) R.style.MainDialogThemeDark else R.style.MainDialogTheme
        val builder = ThemedAlertBuilder(activity!!, theme)
        builder.setMessage("Failed to Snooze incident.")
            .setPositiveButton("Retry",::onRetryClick)
            .setNegativeButton(R.string.dialog_negative_cancel,::onCancelClick)
        return builder.create()
    }

}
