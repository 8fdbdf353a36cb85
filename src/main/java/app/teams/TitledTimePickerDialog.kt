/*
 * Time picker dialog that replaces the standard title with a TextView styled by padding, 20sp text
 * and a bundled font, built fresh on each setTitle call.
 */
package app.teams

import android.app.TimePickerDialog
import android.content.Context
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.quabero.androidclient.R

class TitledTimePickerDialog(context: Context, listener: TimePickerDialog.OnTimeSetListener, hour: Int, minutes: Int, is24Hours: Boolean) : TimePickerDialog(context, listener, hour, minutes, is24Hours) {

    override fun setTitle(title: CharSequence?) {
        val textView = TextView(this.context)
        // Padding values are raw pixels.
        textView.setPadding(16, 16, 8, 16)
        textView.textSize = 20F
        textView.text = title
        textView.typeface = ResourcesCompat.getFont(this.context, R.font.splunk_data_sans)

        super.setCustomTitle(textView)
    }
}
