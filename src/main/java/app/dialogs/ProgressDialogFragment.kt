/*
 * Shows a spinner with a line of text that cannot be cancelled, and lets LogRelay push new text
 * into it while it is on screen. onCreateDialog inflates the layout and, when asked, tints the
 * spinner with an accent blue chosen by theme. It then builds the alert, keeps references to the
 * dialog and its view, and registers itself with LogRelay. updateMessage is posted to the
 * activity's UI thread and is dropped when the fragment has no activity. setMessage only changes
 * the text that is used the next time the dialog is built.
 */
package app.dialogs

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.activation.LogRelay
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import listeners.LogListener

/**
 * The secondary constructor defaults to an empty message and the theme's default progress colour;
 * its no-argument form is the one the framework calls when it recreates the dialog.
 */
class ProgressDialogFragment(msg: String, private val useBlue: Boolean) : BaseDialogFragment(), LogListener {

    private var dialog: Dialog? = null
    private var dialogView: View? = null
    /**
     * onCreateDialog reads this once, so changing it later does not touch a view that is already
     * showing.
     */
    private var message: String = msg

    @JvmOverloads constructor(message: String = "") : this(message, false)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = ThemedAlertBuilder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.vo_progress_dialog, null)

        // Without useBlue, the spinner keeps the colour given by its layout and theme.
        if (useBlue) {
            val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)

            val colorId = if (QuabeRoApplication.getInstance().isDarkThemeActive)
                R.color.accentBlueDark
            else
                R.color.accentBlueLight


            // SRC_ATOP draws the tint only where the spinner drawable is opaque, so the spinner
            // keeps its shape.
            progressBar.indeterminateTintMode = PorterDuff.Mode.SRC_ATOP
            progressBar.indeterminateTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(requireContext(), colorId))
        }

        val messageTextView = view.findViewById<TextView>(R.id.message_tv)
        messageTextView.text = message

        val alertDialog = builder.create()
        // Zero spacing on all four sides lets the custom layout fill the dialog's content area.
        alertDialog.setView(view, 0, 0,0 , 0)

        // don't allow outside actions to interfere with it being shown
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)

        dialog = alertDialog
        dialogView = view

        // This registers the fragment to receive updateMessage calls; each time the dialog is
        // rebuilt, it registers again.
        LogRelay.setListener(this)

        return alertDialog
    }

    override fun updateMessage(message: String) {
        activity?.runOnUiThread {
            setMessageText(message)
        }
    }

    /**
     * The IllegalStateException that dismiss throws once the host has saved its state is
     * swallowed, so callers can dismiss at any time without crashing.
     */
    override fun dismiss() {
        try {
            super.dismiss()
        } catch (ignored: IllegalStateException) {

        }
    }

    fun isShowing(): Boolean {
        // This returns false before any dialog has been created.
        return getDialog()?.isShowing ?: false
    }

    fun setMessage(newMSG: String) {
        message = newMSG
    }

    private fun setMessageText(msg: String) {
        // The update does nothing until onCreateDialog has stored dialogView.
        dialogView?.findViewById<TextView>(R.id.message_tv)?.text = msg
    }
}
