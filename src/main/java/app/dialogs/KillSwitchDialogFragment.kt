/*
 * Shows a non-cancelable notice with a title, a message and OK and Update buttons, either of which
 * can be hidden. OK passes the message to KillSwitchNotifier.ignoreWarning, then calls
 * hideKillSwitch and dismisses. Update opens the app store page through IncidentUiHelper and
 * dismisses. create sets all four display fields before the view is built, and onCreateView reads
 * them.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.activation.KillSwitchNotifier
import app.common.IncidentUiHelper
import com.quabero.androidclient.R

class KillSwitchDialogFragment : BaseDialogFragment() {
    companion object Factory {
        fun create(title: String, message: String, showOK: Boolean, showUpdate: Boolean): KillSwitchDialogFragment {
            val dialog = KillSwitchDialogFragment()
            dialog.title = title
            dialog.message = message
            dialog.showOK = showOK
            dialog.showUpdate = showUpdate
            dialog.isCancelable = false
            return dialog
        }
    }

    /**
     * These defaults show only when the public fields are not set, for example when the fragment
     * is built without create.
     */
    var title: String = "App Version Issue"
    var message: String = "There is an issue with your current app version.  Please update soon."
    var showOK = true
    var showUpdate = false

    @Suppress("UNUSED_PARAMETER")
    private fun onOkClick(view: View) {
        // The shown message text is what gets passed along, so ignoreWarning must run before
        // hideKillSwitch.
        KillSwitchNotifier.ignoreWarning(message)
        KillSwitchNotifier.hideKillSwitch()
        dismiss()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onUpdateClick(view: View) {
        // If the fragment is no longer attached to an activity, no store page opens, but the
        // dialog is still dismissed.
        activity?.let { IncidentUiHelper.openAppStorePage(it) }
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_dialog_kill_switch, container, false)
        layout.findViewById<TextView>(R.id.title_label).text = title
        layout.findViewById<TextView>(R.id.message_label).text = message

        val okButton = layout.findViewById<Button>(R.id.ok_btn)
        okButton.setOnClickListener(::onOkClick)
        // GONE removes the button from layout, not just from view, so the other button takes its
        // space.
        if(!showOK) okButton.visibility = View.GONE

        val updateButton = layout.findViewById<Button>(R.id.update_btn)
        updateButton.setOnClickListener(::onUpdateClick)
        if(!showUpdate) updateButton.visibility = View.GONE

        return layout
    }

}
