/*
 * Extends AlertDialog.Builder so that each dialog it creates applies the splunk_data_sans font to
 * its message view once it is shown. create only applies the font. createWithCallback applies the
 * font and then passes the dialog to the caller's callback, so the callback can change views such
 * as buttons that exist once the dialog is shown.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import com.quabero.androidclient.R

class ThemedAlertBuilder : AlertDialog.Builder {
    constructor(context: Context, themeId: Int) : super(context, themeId)
    /**
     * A theme id of 0 lets AlertDialog.Builder use the context's default alert dialog theme.
     */
    constructor(context: Context) : this(context, 0)

    override fun create(): AlertDialog {
        val dialog = super.create()
        // A Dialog holds a single show listener, so a caller that sets its own later replaces this
        // one and the font is not applied.
        dialog.setOnShowListener { di -> onShowApplyTypeface(dialog, di) }
        return dialog
    }

    fun createWithCallback(callback: ((AlertDialog) -> Unit)?): AlertDialog {
        val dialog = super.create()
        dialog.setOnShowListener { di -> onShowWithCallback(dialog, callback, di) }
        return dialog
    }

    private fun onShowWithCallback(dialog: AlertDialog, callback: ((AlertDialog) -> Unit)?, di: DialogInterface) {
        applyMessageTypeface(dialog)
        // The font is applied first, then the optional callback runs. A null callback leaves only
        // the font change.
        callback?.invoke(dialog)
    }

    private fun applyMessageTypeface(dialog: Dialog) {
        val messageView: TextView? = dialog.findViewById(android.R.id.message)
        // The font is loaded from the builder's themed context. If the dialog has no message view,
        // nothing changes.
        messageView?.typeface = ResourcesCompat.getFont(context,R.font.splunk_data_sans)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onShowApplyTypeface(dialog: AlertDialog, di: DialogInterface) {
        applyMessageTypeface(dialog)
    }
}
