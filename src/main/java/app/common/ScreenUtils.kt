package app.common

import android.content.res.Resources
import kotlin.math.roundToInt

object ScreenUtils {
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
}
