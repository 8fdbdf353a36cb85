/*
 * Shows a titled message with a single OK button and tells a listener when the user acknowledges
 * it. create stores the message and a weak reference to the listener. onCreateDialog picks a dark
 * or light style from the application's theme flag, builds the alert, and recolours the positive
 * button once the dialog is prepared. On OK the dialog is dismissed first, and then the listener
 * is called if it can still be reached.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import java.lang.ref.WeakReference

class MessageDialogFragment : BaseDialogFragment() {

    interface OnAcknowledgeListener {
        fun onAcknowledged()
    }

    private var message: String? = null
    /**
     * Because the listener is held weakly, it may be collected if nothing else keeps it alive, and
     * the acknowledgement is then skipped silently.
     */
    private var listenerRef: WeakReference<OnAcknowledgeListener>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val style = if (QuabeRoApplication.getInstance().isDarkThemeActive)
            R.style.MainDialogThemeDark

        else
            R.style.MainDialogTheme

        // The button colour is set inside the callback because the positive button can only be
        // fetched once the dialog has been prepared.
        val alertBuilder = ThemedAlertBuilder(activity!!, style)
                .setTitle(getString(R.string.mm_instance_ended))
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_positive_ok)) { dialogInterface, whichButton -> onOkClick(dialogInterface, whichButton) }
        //adds in a callback once the dialog is prepped and ready to show to the user
        return (alertBuilder as ThemedAlertBuilder).createWithCallback { dialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(QuabeRoApplication.appContext, R.color.tealMain)) }
    }

    private fun onOkClick(dialogInterface: DialogInterface, whichButton: Int) {
        dialogInterface.dismiss()

        // Nothing is called when no reference was set or when the listener has already been
        // collected.
        listenerRef?.get()?.onAcknowledged()
    }

    private fun setListenerRef(listenerRef: WeakReference<OnAcknowledgeListener>) {
        this.listenerRef = listenerRef
    }

    private fun setMessage(message: String) {
        this.message = message
    }

    companion object {

        fun create(message: String, listener: OnAcknowledgeListener): MessageDialogFragment {
            val fragment = MessageDialogFragment()

            fragment.setListenerRef(WeakReference(listener))
            fragment.setMessage(message)
            return fragment
        }
    }
}
