/*
 * Warns before taking an on-call item and reports the user's choice to a listener. create puts the
 * title, message, item and both button labels into the fragment arguments and stores the listener
 * in a field. onCreateDialog reads the arguments back and builds a cancelable alert with a warning
 * icon. The two buttons are added only when a listener is present; without one, the dialog can
 * only be cancelled. Each button calls its listener method and then logs an analytics event.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import app.activation.OnCallManager.OnCallItem
import com.quabero.androidclient.R

class TakeOnCallWarningDialogFragment : BaseDialogFragment() {
    interface TakeOnCallListener {
        fun onTakeOncall(item: OnCallItem)
        fun onDismiss()
    }

    /**
     * It is set only through create, and onCreateDialog checks it to decide whether the buttons
     * appear.
     */
    private var listener: TakeOnCallListener? = null

    private fun setListener(listener: TakeOnCallListener) {
        this.listener = listener
    }

    private fun onAckClick(dialogInterface: DialogInterface, whichButton: Int) {
        // The non-null assertion rests on the buttons being added only when listener was non-null
        // at build time.
        val listener = listener!!
        // The item comes back from the arguments as a Serializable and is cast to OnCallItem
        // before it is handed over.
        listener.onTakeOncall(arguments!!.getSerializable(itemKey) as OnCallItem)
        analytics.logEvent("take_oncall_confirm_positive")
    }

    private fun onDismissClick(dialogInterface: DialogInterface, whichButton: Int) {
        val listener = listener!!
        listener.onDismiss()
        analytics.logEvent("take_oncall_confirm_negative")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Each value is read with the same private key that create used to store it.
        val title = arguments!!.getString(titleKey)
        val message = arguments!!.getString(messageKey)
        val dismissButtonTitle = arguments!!.getString(dismissButtonTitleKey)
        val ackButtonTitle = arguments!!.getString(ackButtonTitleKey)

        val builder = ThemedAlertBuilder(activity!!)
                .setIcon(R.drawable.alerts_and_states_warning)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)

        if (listener != null) {
            builder
                    .setPositiveButton(ackButtonTitle) { dialogInterface, whichButton -> onAckClick(dialogInterface, whichButton) }
                    .setNegativeButton(dismissButtonTitle) { dialogInterface, whichButton -> onDismissClick(dialogInterface, whichButton) }
        }

        return builder.create()
    }

    companion object {
        /**
         * These keys are private, so only create and onCreateDialog write and read these
         * arguments.
         */
        private val titleKey = "com.quabero.androidclient.dialogs.VOTakeOncallWarningDialogFragment.TITLE_KEY"
        private val messageKey = "com.quabero.androidclient.dialogs.VOTakeOncallWarningDialogFragment.MESSAGE_KEY"
        private val itemKey = "com.quabero.androidclient.dialogs.VOTakeOncallWarningDialogFragment.ITEM_KEY"
        private val dismissButtonTitleKey = "com.quabero.androidclient.dialogs.VOTakeOncallWarningDialogFragment.DIS_BTN_TITLE_KEY"
        private val ackButtonTitleKey = "com.quabero.androidclient.dialogs.VOTakeOncallWarningDialogFragment.ACK_BTN_TITLE_KEY"

        fun create(title: String,
                   message: String,
                   item: OnCallItem,
                   dismissButtonTitle: String,
                   ackButtonTitle: String,
                   mListener: TakeOnCallListener): TakeOnCallWarningDialogFragment {
            val fragment = TakeOnCallWarningDialogFragment()
            fragment.setListener(mListener)

            val args = Bundle()
            args.putString(titleKey, title)
            args.putString(messageKey, message)
            args.putSerializable(itemKey, item)
            args.putString(dismissButtonTitleKey, dismissButtonTitle)
            args.putString(ackButtonTitleKey, ackButtonTitle)

            fragment.arguments = args

            return fragment
        }
    }
}
