/*
 * Asks whether to save or discard. The positive button calls onSave and the negative button calls
 * onDiscard, and either one then dismisses the dialog.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

class DiscardDialogFragment : DialogFragment() {

    /**
     * Declared lateinit with no default, so a click before newInstance assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: DiscardListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val theme: Int = if (QuabeRoApplication.getInstance().isDarkThemeActive) R.style.MainDialogThemeDark else R.style.MainDialogTheme
        val builder = ThemedAlertBuilder(activity!!, theme)

        builder.setMessage(R.string.manual_incident_creation_discard_txdlg)
                .setNegativeButton( R.string.dialog_negative_discard) { _, _ ->
                    this.listener.onDiscard()
                    dismiss()
                }
                .setPositiveButton(R.string.dialog_positive_save) { _, _ ->
                    this.listener.onSave()
                    dismiss()
                }

        return builder.create()
    }


    interface DiscardListener {
        fun onSave()

        fun onDiscard()
    }

    /**
     * This is the only place the listener is assigned, so instances must come from here.
     */
    companion object DiscardFactory {
        fun newInstance(listener: DiscardListener): DiscardDialogFragment {
            val fragment = DiscardDialogFragment()
            fragment.listener = listener

            return fragment
        }
    }
}
