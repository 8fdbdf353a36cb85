/*
 * Builds a preference summary from a ringtone URI. On Android O and later it is just the
 * ringtone's title; older versions add whether vibration is on.
 */
package app.common

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.preference.Preference
import androidx.preference.PreferenceManager

object RingtoneSummaries {

    private fun ringtoneTitle(preference: Preference, uri: String): String {
        // A URI that doesn't resolve gives an empty title, and a NullPointerException from
        // getTitle is swallowed the same way.
        val ringtone = RingtoneManager.getRingtone(preference.context, Uri.parse(uri)) ?: return ""

        var title = ""
        try {
            title = ringtone.getTitle(preference.context) ?: ""
        } catch (e: NullPointerException) {
        }
        return title
    }


    private fun vibrateSuffix(key: String, context: Context): String {
        val vibrate = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean(key, true)
        return if (vibrate) " - vibrate" else " - no vibrate"
    }


    fun summary(preference: Preference, uri: String, vibrateKey: String, context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ringtoneTitle(preference, uri)
        } else {
            return ringtoneTitle(preference, uri) + vibrateSuffix(vibrateKey, context)
        }
    }

}
