/*
 * Shows an information dialog about paging policies with one "got it" button that only dismisses
 * it. The message resource depends on whether the timebasedpagingpolicies feature flag is enabled,
 * and it is rendered as HTML. The dialog comes from ThemedAlertBuilder.createWithCallback, so on
 * show the message font is applied first and the positive button is then tinted teal.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.settings.Feature
import app.settings.FilterPrefs
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

class PagingPoliciesDialogFragment : DialogFragment() {
    companion object Factory {
        fun create(): PagingPoliciesDialogFragment {
            val dialog = PagingPoliciesDialogFragment()
            return dialog
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onGotItClick(di: DialogInterface, which: Int) {
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val app = QuabeRoApplication.getInstance()
        val theme = if (app.isDarkThemeActive) R.style.MainDialogThemeDark else R.style.MainDialogTheme
        // This text is the default. It is replaced only when the feature flag is enabled.
        var infoText = getString(R.string.paging_policies_info_dialog_text2)
        if (FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.timebasedpagingpolicies.name)) {
            infoText = getString(R.string.paging_policies_info_dialog_text)
        }

        // Throws if the fragment is not attached to an activity when the dialog is created.
        val builder = ThemedAlertBuilder(activity!!, theme)
        builder.setMessage(Html.fromHtml(infoText))
            .setTitle(getString(R.string.paging_policies))
            .setPositiveButton(R.string.got_it, ::onGotItClick)
        // Tint the positive (OK) button once the dialog is shown
        return builder.createWithCallback { dlg ->
            val context = QuabeRoApplication.appContext
            // This runs in the show listener, after the builder has set the message font. The teal
            // colour is read from the application context, not from the dialog's themed context.
            val tealColor = ContextCompat.getColor(context, R.color.tealMain)

            // Get the positive button and set its text color
            val positiveButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveButton.setTextColor(tealColor)
        }
    }
}
