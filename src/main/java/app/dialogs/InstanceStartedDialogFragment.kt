/*
 * Shows a themed alert saying an instance has started, with one OK button that dismisses it and
 * notifies a listener. create keeps the listener only as a WeakReference, so the dialog does not
 * hold the caller in memory. onCreateDialog picks the dark or light dialog style from the
 * application's theme flag. It then tints the positive button through the builder's creation
 * callback.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import java.lang.ref.WeakReference

class InstanceStartedDialogFragment : BaseDialogFragment() {

    interface InstanceStartedListener {
        fun onConfirmed()
    }

    /**
     * Weak, so if the listener has been garbage collected, confirming still closes the dialog but
     * notifies nobody.
     */
    private var listener: WeakReference<InstanceStartedListener>? = null

    companion object {
        fun create(listener: InstanceStartedListener): InstanceStartedDialogFragment {
            val fragment = InstanceStartedDialogFragment()

            fragment.listener = WeakReference(listener)
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val theme = if (QuabeRoApplication.getInstance().isDarkThemeActive) R.style.MainDialogThemeDark else R.style.MainDialogTheme

        // activity!! throws if the fragment is not attached when the dialog is built.
        val builder = ThemedAlertBuilder(activity!!, theme).apply {
            setTitle(getString(R.string.mm_instance_started))
                    .setMessage(getString(R.string.mm_instance_has_started))
                    .setPositiveButton(getText(R.string.dialog_positive_ok), this@InstanceStartedDialogFragment::onPositiveClicked)

        }

        // The lambda gets the built dialog, which is where the positive button can be looked up
        // and coloured teal.
        return builder.createWithCallback { dialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(QuabeRoApplication.appContext, R.color.tealMain)) }
    }

    private fun onPositiveClicked(di: DialogInterface, i: Int) {
        // Dismisses first, then notifies; a null or cleared reference skips the notification
        // quietly.
        di.dismiss()
        listener?.get()?.onConfirmed()
    }
}
