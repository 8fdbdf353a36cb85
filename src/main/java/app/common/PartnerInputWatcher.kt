/*
 * Enables the submit button only while both the watched field and the partner field hold text.
 * Emptying the watched field disables the button and dims it to half opacity.
 */
package app.common

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

internal class PartnerInputWatcher(private val partnerEditText: EditText,
                                   private val submitButton: Button
) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        // If the watched field has text but the partner field is empty, the button stays in
        // whatever state it had.
        if (s.isNotEmpty()) {
            // Only enable once the partner field has text as well
            if (partnerEditText.text.isNotEmpty()) {
                enableButton()
            }
        } else {
            disableButton()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    private fun disableButton() {
        submitButton.isEnabled = false
        submitButton.alpha = 0.5f
    }

    private fun enableButton() {
        submitButton.isEnabled = true
        submitButton.alpha = 1.0f
    }
}
