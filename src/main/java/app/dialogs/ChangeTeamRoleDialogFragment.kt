/*
 * Shows a dialog where the user picks a team role from a spinner, and passes the chosen Role to a
 * callback given at creation. Build it only through create, because that sets the lateinit update
 * callback before the view exists. onCreateView wires the two buttons. The update path maps the
 * spinner position to a Role, calls the callback, then dismisses.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import com.quabero.androidclient.R
import com.quabero.androidclient.networking.rest.Role
import com.quabero.androidclient.networking.rest.json.VOUser

class ChangeTeamRoleDialogFragment : BaseDialogFragment() {

    private var user: VOUser? = null

    /**
     * Assigned only in create; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var update: ((Role)->Unit)

    companion object {
        fun create(user: VOUser, func : (Role)->Unit): ChangeTeamRoleDialogFragment {
            val dlg = ChangeTeamRoleDialogFragment()
            dlg.update = func
            dlg.user = user
            // With isCancelable off, back presses and outside taps leave the dialog open, so only
            // the cancel and update buttons close it.
            dlg.isCancelable = false
            return dlg
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_dialog_change_team_role, container, false)
        val spinner: Spinner = rootView.findViewById(R.id.user_role_spinner) as Spinner
        val cancelButton = rootView.findViewById<Button>(R.id.cancel_btn)
        val updateButton = rootView.findViewById<Button>(R.id.update_btn)

        cancelButton.setOnClickListener(this::onCancelClicked)
        updateButton.setOnClickListener { view -> onUpdateClicked(spinner, view) }
        return rootView
    }

    private fun onUpdateClicked(spinner: Spinner, view: View) {
        // Position 1 maps to TeamAdmin; any other position, including 0 or -1 for no selection,
        // maps to User.
        val role = if (spinner.selectedItemPosition == 1) Role.TeamAdmin else Role.User
        // The callback runs before dismiss, so the caller gets the role first.
        update.invoke(role)
        dismiss()
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }


}
