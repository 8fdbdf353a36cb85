/*
 * A dialog that cannot be cancelled and reports offline mode. Its only button calls the listener's
 * onContinue and then dismisses. The listener is passed in through newInstance.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import listeners.OfflineModeListener

class OfflineModeDialog : BaseDialogFragment() {

    private fun onContinueClicked(dialog: DialogInterface, which: Int) {

        if (listener != null) {
            listener!!.onContinue()
        }

        dismiss()
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Picks the dark or light dialog style from the application's current theme flag.
        val them =
            if (QuabeRoApplication.getInstance().isDarkThemeActive) R.style.MainDialogThemeDark else R.style.MainDialogTheme
        val builder = ThemedAlertBuilder(requireActivity(), them)

        // Back and outside touches cannot close it, so Continue is the only way out.
        builder.setMessage("Unable to connect.  Opening app in 'Offline' mode.").setCancelable(
            false
        )
            .setPositiveButton("Continue", { dialog, which -> onContinueClicked(dialog, which) })

        return builder.create()
    }

    /**
     * Only newInstance sets this, and it is not saved with the fragment. Any other instance has
     * null here, so Continue only dismisses.
     */
    private var listener: OfflineModeListener? = null

    companion object {

        fun newInstance(listener: OfflineModeListener): OfflineModeDialog {
            val dialog = OfflineModeDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
