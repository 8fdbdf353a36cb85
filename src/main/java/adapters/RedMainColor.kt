package adapters

import androidx.core.content.ContextCompat
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

object RedMainColor : () -> Int {
    /**
     * Resolved from the application context on every call, never cached.
     */
    override fun invoke(): Int = ContextCompat.getColor(QuabeRoApplication.getInstance(), R.color.redMain)
}
