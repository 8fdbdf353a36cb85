/*
 * Shows a conference bridge dialog with a title, a message, optional join-by-URL and join-by-phone
 * buttons, and a back button. The callbacks are held in constructor fields rather than fragment
 * arguments, so only the instance the caller builds has them. A dialog rebuilt through the
 * no-argument constructor shows empty text and no join buttons.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.quabero.androidclient.R

class ConferenceBridgeDialog(
    private val title: String,
    private val message: String,
    private val includeURL: Boolean,
    private val includePhone: Boolean,
    private val onJoinUrl: (() -> Unit)?,
    private val onJoinByPhone: (() -> Unit)?,
    private val onBackToIncident: (() -> Unit)?,
) : BaseDialogFragment() {
    // Used by the framework when recreating the dialog; text is empty, join buttons are hidden and
    // the back button only closes the dialog.
    constructor() : this("", "", false, false, null, null, null)

    companion object {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dialog_create_conf_bridge_success, container, false)
        // The safe call covers a fragment shown without a dialog. Touches outside a real dialog do
        // not close it.
        dialog?.setCanceledOnTouchOutside(false)

        view.findViewById<TextView>(R.id.title_label).text = title
        view.findViewById<TextView>(R.id.message_label).text = message

        // A hidden button takes no space and gets no listener. The result of findViewById is used
        // without a null check here, so the layout must contain both join button ids.
        if (!includePhone) {
            view.findViewById<Button>(R.id.join_by_phone_btn).visibility = View.GONE
        } else {
            view.findViewById<Button>(R.id.join_by_phone_btn)?.let {
                it.setOnClickListener(::onJoinByPhoneClick)
            }
        }

        if (!includeURL) {
            view.findViewById<Button>(R.id.join_url_btn).visibility = View.GONE
        } else {
            view.findViewById<Button>(R.id.join_url_btn)?.let {
                it.setOnClickListener(::onJoinUrlClick)
            }
        }
        view.findViewById<Button>(R.id.back_to_incident_btn)?.let {
            it.setOnClickListener(::onBackToIncidentClick)
        }
        return view
    }

    /**
     * The join handlers do not close the dialog, so the callback decides whether it stays open.
     */
    private fun onJoinByPhoneClick(view: View) {
        onJoinByPhone?.invoke()
    }

    private fun onJoinUrlClick(view: View) {
        onJoinUrl?.invoke()
    }

    private fun onBackToIncidentClick(view: View) {
        // Without a callback the elvis falls through to dismiss. A given callback returns non-null
        // Unit, so dismiss is skipped and the callback must close the dialog itself.
        onBackToIncident?.invoke() ?: dismiss()
    }
}
