/*
 * Asks whether to retry a failed incident acknowledgement. The Retry and Cancel buttons each call
 * the matching ConfirmListener method and then dismiss. create stores the listener, and
 * onCreateDialog picks a dark or light style from the application's theme flag.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import listeners.ConfirmListener

class RetryDialogFragment : BaseDialogFragment() {

    /**
     * The calls on this field are null-safe, so a fragment built without create simply dismisses
     * on either button.
     */
    private var listener: ConfirmListener? = null


    private fun setListener(listener: ConfirmListener) {
        this.listener = listener
    }

    /**
     * The listener runs before dismiss, so it can still act while the dialog is attached.
     */
    private fun onRetryClick(dialogInterface: DialogInterface, whichButton: Int) {
        listener?.onRetry()
        dismiss()
    }

    private fun onCancelClick(dialogInterface: DialogInterface, whichButton: Int) {
        listener?.onCancel()
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val style = if (QuabeRoApplication.getInstance().isDarkThemeActive) R.style.MainDialogThemeDark else R.style.MainDialogTheme

        return ThemedAlertBuilder(activity!!, style)
                .setMessage("Failed to Acknowledge incident.")
                .setPositiveButton("Retry") { dialogInterface, whichButton -> onRetryClick(dialogInterface, whichButton) }
                .setNegativeButton(R.string.dialog_negative_cancel) { dialogInterface, whichButton -> onCancelClick(dialogInterface, whichButton) }
                .create()

    }

    companion object {

        fun create(listener: ConfirmListener): RetryDialogFragment {
            val fragment = RetryDialogFragment()
            fragment.setListener(listener)
            return fragment
        }
    }


}
