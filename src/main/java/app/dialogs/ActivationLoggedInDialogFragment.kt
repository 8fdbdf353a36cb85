/*
 * Shows a dialog that cannot be cancelled, with two buttons, and passes each press to a callback
 * that the caller supplies. The create factory stores both callbacks through private setters and
 * turns off back-press cancelling, so the two buttons are the only way out. Each handler runs its
 * callback first and then dismisses.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.quabero.androidclient.R

class ActivationLoggedInDialogFragment : BaseDialogFragment() {

    /**
     * Both callbacks default to no-ops, so a fragment built without create simply closes when
     * either button is pressed.
     */
    private var onLogout: () -> Unit = {}
    private var onCancel: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_dialog_activation_logged_in, container, false)

        rootView.findViewById<Button>(R.id.logout_btn).setOnClickListener { view -> onLogoutClick(view) }
        rootView.findViewById<Button>(R.id.cancel_btn).setOnClickListener { onCancelClick(it) }

        return rootView
    }

    /**
     * The callback runs before dismiss, so it still sees the fragment attached.
     */
    private fun onLogoutClick(view: View) {
        onLogout.invoke()
        this.dismiss()
    }

    private fun onCancelClick(view: View) {
        onCancel.invoke()
        this.dismiss()
    }

    private fun setOnLogout(callback: () -> Unit) {
        onLogout = callback
    }

    private fun setOnCancel(callback: () -> Unit) {
        onCancel = callback
    }


    companion object {

        fun create(onLogout: () -> Unit, onCancel: () -> Unit): ActivationLoggedInDialogFragment {
            val fragment = ActivationLoggedInDialogFragment()
            fragment.setOnLogout(onLogout)
            fragment.setOnCancel(onCancel)

            fragment.isCancelable = false
            return fragment
        }
    }
}
