/*
 * Shows an about dialog with a cancel button and a learn-more button that opens a web page taken
 * from a string resource. The button colours and letter case are applied after the dialog exists.
 */
package app.dialogs

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

class AboutDialogFragment : BaseDialogFragment() {

    companion object {
        fun newInstance(): AboutDialogFragment {
            return AboutDialogFragment()
        }
    }

    private fun onCancelClick(di: DialogInterface, which: Int) {
        dismiss()
    }

    private fun onLearnMoreClick(di: DialogInterface, which: Int) {
        dismiss()
        // getString and startActivity need the fragment to be attached, so the page is only opened
        // while isAdded is true.
        if (isAdded) {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(getString(R.string.vo_knowledgebase_mm))
            startActivity(i)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        // The style follows the application-wide dark-theme flag as it stands when the dialog is
        // built.
        var dialogTheme = R.style.MainDialogTheme
        if (QuabeRoApplication.getInstance().isDarkThemeActive) {
            dialogTheme = R.style.MainDialogThemeDark
        }
        val message = getString(R.string.about_mm_message)
        val builder = ThemedAlertBuilder(activity!!, dialogTheme)
        builder.setMessage(message)
            .setTitle(getString(R.string.about_mm))
            .setNegativeButton(R.string.cancel, ::onCancelClick)
            .setPositiveButton(getString(R.string.learn_more), ::onLearnMoreClick)

        // The callback receives the built dialog and restyles its positive and negative buttons in
        // place. Their colours come from the application context and colour resources, not from
        // the dialog style.
        return builder.createWithCallback {
            val positiveColor = ContextCompat.getColor(
                QuabeRoApplication.appContext,
                R.color.tealMain
            )
            val negativeColor = ContextCompat.getColor(
                QuabeRoApplication.appContext,
                R.color.grayLighter2
            )
            it.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(positiveColor)
            it.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
            it.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(negativeColor)
            it.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        }
    }
}
