/*
 * Builds a warning alert from five strings kept in fragment arguments. The arguments are restored
 * with the fragment, which is why they are used instead of fields. When both the link title and
 * the URL are non-empty, the dialog gets a link button that opens the URL and can no longer be
 * cancelled. In that case the positive button finishes the host activity when its title is
 * "Close", ignoring case. Otherwise the positive button only closes the dialog.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.quabero.androidclient.R

class ErrorDialogFragment : BaseDialogFragment() {

    /**
     * Filled in onCreateDialog and read by the click handlers, so both are null until the dialog
     * is created.
     */
    private var dismissButtonTitle: String? = null
    private var linkUrl: String? = null

    companion object {
        private const val titleKey = "com.quabero.androidclient.widgets.dialogs.VOErrorDialogFragment.TITLE_KEY"
        private const val messageKey = "com.quabero.androidclient.widgets.dialogs.VOErrorDialogFragment.MESSAGE_KEY"
        private const val disBtnTitleKey =
            "com.quabero.androidclient.widgets.dialogs.VOErrorDialogFragment.DIS_BTN_TITLE_KEY"
        private const val linkBtnTitleKey =
            "com.quabero.androidclient.widgets.dialogs.VOErrorDialogFragment.LINK_BTN_TITLE_KEY"
        private const val linkUrlKey = "com.quabero.androidclient.widgets.dialogs.VOErrorDialogFragment.LINK_URL_KEY"

        fun newInstance(
            title: String,
            message: String,
            dismissButtonTitle: String,
            linkButtonTitle: String,
            linkUrl: String
        ): ErrorDialogFragment {
            return ErrorDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(titleKey, title)
                    putString(messageKey, message)
                    putString(disBtnTitleKey, dismissButtonTitle)
                    putString(linkBtnTitleKey, linkButtonTitle)
                    putString(linkUrlKey, linkUrl)
                }
            }
        }
    }

    private fun onDismissClick(di: DialogInterface, i: Int) {
        // The comparison ignores case, so "close" also finishes the activity. Any other title
        // leaves only the alert's own closing after the click.
        if (dismissButtonTitle!!.equals("Close", true)) {
            activity!!.finish()
        }
    }

    /**
     * The empty handler still gives the alert a button, and the alert closes itself after the
     * click.
     */
    private fun onDismissWithoutAction(di: DialogInterface, i: Int) {}

    private fun onLinkClick(di: DialogInterface, i: Int) {
        val intent = Intent(Intent.ACTION_VIEW)
        // Uri.parse does no checking. If no app can view the URL, startActivity throws
        // ActivityNotFoundException.
        intent.data = Uri.parse(this.linkUrl)
        startActivity(intent)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The arguments are asserted non-null, so the fragment must come from newInstance. A
        // missing key gives a null string.
        val title = arguments!!.getString(titleKey)
        val message = arguments!!.getString(messageKey)
        dismissButtonTitle = arguments!!.getString(disBtnTitleKey)
        val linkButtonTitle = arguments!!.getString(linkBtnTitleKey)
        linkUrl = arguments!!.getString(linkUrlKey)

        val builder = ThemedAlertBuilder(activity!!)

        // isEmpty treats null and "" alike. If either link value is missing, the link button is
        // dropped and the dialog stays cancelable.
        if (TextUtils.isEmpty(linkButtonTitle) || TextUtils.isEmpty(linkUrl)) {
            builder.setIcon(R.drawable.alerts_and_states_warning)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(dismissButtonTitle, ::onDismissWithoutAction)
        } else {
            builder.setIcon(R.drawable.alerts_and_states_warning)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(dismissButtonTitle, ::onDismissClick)

            builder.setNeutralButton(linkButtonTitle, ::onLinkClick)
            builder.setCancelable(false)
            // DialogFragment applies its own cancelable flag to the dialog it hosts, so setting
            // only the builder's flag would not hold.
            setCancelable(false)
        }

        return builder.create()
    }
}
