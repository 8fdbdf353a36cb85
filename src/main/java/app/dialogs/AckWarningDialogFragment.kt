/*
 * Shows a themed alert dialog whose title, message and two button labels travel in the fragment
 * arguments, while the listener lives only in a field that newInstance sets. With a listener, the
 * positive button calls onAck and the negative button calls clearPendingAck, and each then logs an
 * analytics event. Without a listener, the dialog shows only the title and message and has no
 * buttons. Build instances through newInstance so that both the arguments and the listener exist
 * before onCreateDialog runs.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

class AckWarningDialogFragment : BaseDialogFragment() {

    private var ackListener: AckWarningListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // All four strings are read back with the keys newInstance stored them under; arguments
        // must be non-null or the !! throws.
        val title: String? = arguments!!.getString(TITLE_KEY)
        val message: String? = arguments!!.getString(MESSAGE_KEY)
        val cancelTitle: String? = arguments!!.getString(DISMISS_BUTTON_TITLE_KEY)
        val positiveTitle: String? = arguments!!.getString(ACK_BUTTON_TITLE_KEY)
        // The theme follows the application's dark theme flag at the moment the dialog is built.
        val theme: Int = if(QuabeRoApplication.getInstance().isDarkThemeActive) R.style.MainDialogThemeDark else R.style.MainDialogTheme

        val builder = ThemedAlertBuilder(activity!!, theme)

        // Buttons are added only when a listener is set, which is why the click handlers below
        // dereference it with !!.
        if (ackListener != null) {
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(positiveTitle) {_, _ ->
                        ackListener!!.onAck()
                        analytics.logEvent("ack_all_confirm_positive")
                    }
                    .setNegativeButton(cancelTitle) { _, _ ->
                        ackListener!!.clearPendingAck()
                        analytics.logEvent("ack_all_confirm_negative")
                    }
        } else {
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
        }

       return builder.create()
    }


    interface AckWarningListener {
        fun onAck()
        fun clearPendingAck()
    }

    /**
     * The keys are private, so newInstance is the only way to put matching values into the
     * arguments.
     */
    companion object AckWarningFactory {
        private val TITLE_KEY = "com.quabero.androidclient.widgets.dialogs.VOAckWarningDialogFragment.TITLE_KEY"
        private val MESSAGE_KEY = "com.quabero.androidclient.widgets.dialogs.VOAckWarningDialogFragment.MESSAGE_KEY"
        private val DISMISS_BUTTON_TITLE_KEY = "com.quabero.androidclient.widgets.dialogs.VOAckWarningDialogFragment.DIS_BTN_TITLE_KEY"
        private val ACK_BUTTON_TITLE_KEY = "com.quabero.androidclient.widgets.dialogs.VOAckWarningDialogFragment.ACK_BTN_TITLE_KEY"

        fun newInstance(title: String, message: String, dismissButtonTitle: String, ackButtonTitle: String, mListener: AckWarningListener): AckWarningDialogFragment {
            val frag = AckWarningDialogFragment()

            frag.ackListener = mListener

            val args = Bundle()
            args.putString(TITLE_KEY, title)
            args.putString(MESSAGE_KEY, message)
            args.putString(DISMISS_BUTTON_TITLE_KEY, dismissButtonTitle)
            args.putString(ACK_BUTTON_TITLE_KEY, ackButtonTitle)
            frag.arguments = args

            return frag
        }
    }

}
