/*
 * Shows a non-cancelable dialog that displays a phone number with Skip and Enter New buttons. Skip
 * runs the callback given to create and then dismisses. Enter New only dismisses, leaving the
 * caller's screen as it was.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.quabero.androidclient.R

class PhoneErrorDialogFragment : BaseDialogFragment() {
    companion object Factory {
        fun create(phone: String, onSkip: () -> Unit): PhoneErrorDialogFragment {
            val dialog = PhoneErrorDialogFragment()
            dialog.onSkip = onSkip
            dialog.phone = phone
            dialog.isCancelable = false
            return dialog
        }
    }

    /**
     * The callback runs before dismiss, while the fragment is still attached.
     */
    private fun onSkipClick(view: View) {
        onSkip()
        dismiss()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onEnterNewClick(view: View) {
        dismiss()
    }

    /**
     * The defaults are a no-op callback and an empty label. create replaces both.
     */
    private var onSkip: () -> Unit = {}
    private var phone: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_dialog_activation_phone_error, container, false)

        // The safe calls skip wiring and text setting if the inflated layout lacks one of these
        // ids.
        layout.findViewById<Button>(R.id.skip_btn)?.setOnClickListener(::onSkipClick)
        layout.findViewById<Button>(R.id.enter_new_btn)?.setOnClickListener(::onEnterNewClick)
        layout.findViewById<TextView>(R.id.phone_label)?.text = phone

        return layout
    }

}
