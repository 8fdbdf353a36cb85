/*
 * Draws one bar for a time span inside a day row by adding a new View to a RelativeLayout, scaled
 * so that 24 hours fill the row's width. drawBar first settles on a pixel width, then turns the
 * start and duration hours into a left margin and a bar width. It picks a fill and outline color
 * pair from theme attributes by BarType, and sets the rounded corners and side insets of the
 * background by DrawType. The companion keeps the last width used, so a call made before the
 * parent has been laid out can reuse it.
 */
package agenda.day

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

/**
 * Renders the various colors, types and orientations of bars for the agenda day view.
 */
class CalendarBars {
    /**
     * Companion state is shared by every drawBar call, whichever parent view it draws into.
     */
    companion object CalendarBarDrawer {
        // Cached display width
        private var width: Int = 0

        fun drawBar(context: Context, drawType: DrawType, startHour: Float, durationHours: Float, barType: BarType, parentView: RelativeLayout) {
            // A parent that has not been laid out reports width 0. The code then falls back to the
            // cached width, and after that to a seventh of the screen width, for example 1080 / 7
            // = 154 px with integer division.
            var width = parentView.width
            if (width == 0) {
                width = CalendarBars.width
                if (width == 0) {
                    // This uses the application context, not the passed one. If no WindowManager
                    // is returned, width stays 0 and the bar gets zero width.
                    val wm = (QuabeRoApplication.appContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                    if (wm != null) {
                        val dm = DisplayMetrics()
                        wm.defaultDisplay.getMetrics(dm)
                        width = dm.widthPixels / 7
                    }
                }
            }
            // The cache is written even when width is still 0.
            CalendarBars.width = width
            // Example: width 240, startHour 6 and durationHours 3 give left 60 and componentWidth
            // 30.
            val left = startHour * width / 24.0f
            val componentWidth= durationHours * width / 24.0f

            val bar = View(context)

            val bgColor: Int
            val borderColor: Int

            val theme = context.theme
            val outValue = TypedValue()
            // The else branch covers both override and overrideFuture, so they share one color
            // pair.
            when (barType) {
                BarType.oncall -> {
                    // The single TypedValue is reused for every lookup. Each resourceId is read
                    // before the next resolveAttribute call overwrites it.
                    theme.resolveAttribute(R.attr.calendar_oncall_bar_color, outValue, true)
                    bgColor = ContextCompat.getColor(context, outValue.resourceId)
                    theme.resolveAttribute(R.attr.calendar_oncall_bar_outline, outValue, true)
                    borderColor = ContextCompat.getColor(context, outValue.resourceId)
                }
                BarType.oncallAndOverride -> {
                    theme.resolveAttribute(R.attr.calendar_oncallfullyoverridden_bar_color, outValue, true)
                    bgColor = ContextCompat.getColor(context, outValue.resourceId)
                    theme.resolveAttribute(R.attr.calendar_oncallfullyoverridden_bar_outline, outValue, true)
                    borderColor = ContextCompat.getColor(context, outValue.resourceId)
                }
                BarType.oncallFuture -> {
                    theme.resolveAttribute(R.attr.calendar_future_oncall_bar_color, outValue, true)
                    bgColor = ContextCompat.getColor(context, outValue.resourceId)
                    theme.resolveAttribute(R.attr.calendar_future_oncall_bar_outline, outValue, true)
                    borderColor = ContextCompat.getColor(context, outValue.resourceId)
                }
                BarType.oncallAndOverrideFuture -> {
                    theme.resolveAttribute(R.attr.calendar_future_oncallfullyoverridden_bar_color, outValue, true)
                    bgColor = ContextCompat.getColor(context, outValue.resourceId)
                    theme.resolveAttribute(R.attr.calendar_future_oncallfullyoverridden_bar_outline, outValue, true)
                    borderColor = ContextCompat.getColor(context, outValue.resourceId)
                }
                else -> {
                    theme.resolveAttribute(R.attr.calendar_override_bar_color, outValue, true)
                    bgColor = ContextCompat.getColor(context, outValue.resourceId)
                    theme.resolveAttribute(R.attr.calendar_override_bar_outline, outValue, true)
                    borderColor = ContextCompat.getColor(context, outValue.resourceId)
                }
            }
            bar.setBackgroundColor(bgColor)

            // The width is rounded up and the margin rounded down, so rounding never shortens the
            // bar. For example, 30.5 becomes 31 px wide and 60.7 becomes a 60 px margin.
            val layoutParams = RelativeLayout.LayoutParams(kotlin.math.ceil(componentWidth).toInt(), RelativeLayout.LayoutParams.MATCH_PARENT)
            layoutParams.leftMargin = kotlin.math.floor(left).toInt()

            val gradiantDrawable = GradientDrawable()
            gradiantDrawable.shape = GradientDrawable.RECTANGLE
            gradiantDrawable.setColor(bgColor)

            // Every bar gets a 2 px outline in the border color, whatever its DrawType.
            gradiantDrawable.setStroke(2, borderColor)

            when (drawType) {
                DrawType.closed -> {
                    // Radii come in x/y pairs for top-left, top-right, bottom-right and
                    // bottom-left, each 10 px here.
                    gradiantDrawable.cornerRadii = floatArrayOf(10f, 10f, 10f, 10f, 10f, 10f, 10f, 10f)
                    bar.background = gradiantDrawable
                }
                DrawType.leftClosed -> {
                    gradiantDrawable.cornerRadii = floatArrayOf(10f, 10f, 0f, 0f, 0f, 0f, 10f, 10f)
                    // The negative right inset pushes the right edge 4 px past the view bounds.
                    // The outline on that side falls outside the view, so the bar looks as if it
                    // continues into the next span.
                    bar.background = InsetDrawable(gradiantDrawable, 0, 0, -4, 0)
                }
                DrawType.rightClosed -> {
                    gradiantDrawable.cornerRadii = floatArrayOf(0f, 0f, 10f, 10f, 10f, 10f, 0f, 0f)
                    bar.background = InsetDrawable(gradiantDrawable, -4, 0, 0, 0)

                }
                // An open bar has no corner radii and both sides pushed out, so it shows only its
                // top and bottom outline.
                DrawType.open -> bar.background = InsetDrawable(gradiantDrawable, -4, 0, -4, 0)
                else -> {
                }
            }

            // Nothing here removes earlier bars, so each call adds one more child to parentView.
            parentView.addView(bar, layoutParams)
        }

    }

    /**
     * Says which ends of a bar are rounded and outlined and which run on past the view's edge.
     */
    enum class DrawType {
        rightClosed, leftClosed, closed, open
    }

    /**
     * Chooses the theme color pair used for a bar's fill and outline.
     */
    enum class BarType {
        oncall,
        oncallAndOverride,
        override,
        oncallFuture,
        oncallAndOverrideFuture,
        overrideFuture
    }
}
