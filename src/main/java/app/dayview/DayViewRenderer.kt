/*
 * Builds a RelativeLayout for one day in which each calendar bar becomes an inflated item view
 * placed by column and by time. buildDayLayout works out one column width from the column count,
 * then for each map key finds its column index and calls addBarViews, which sets each bar's label,
 * text color, background shape and long-press toast. Vertical position and height come from
 * timeOffset, which turns a time into minutes since midnight clamped to the day and passes them
 * through dpToPx; barWidth subtracts two such offsets. Display metrics are read from the
 * application's window manager on every call.
 */
package app.dayview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.common.TimelineRenderer
import app.dialogs.ToastHelper
import app.session.SocketManager
import calendar.CalendarBar
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import java.util.Date

object DayViewRenderer {

    /**
     * Splits the screen width less dpToPx(60) among the columns but never goes below a floor of
     * that width divided by 3.25; for example, if the width comes to 975 px the floor is 300.0, so
     * 2 columns give 487 - 15 = 472 and 4 columns give 243, below the floor, so 300 - 25 = 275.
     */
    private fun columnWidth(cols: Int): Int {

        var cCount : Int = cols
        // A count of zero is treated as one so the division below cannot be by zero.
        if(cCount == 0) cCount++

        val displayMetrics : DisplayMetrics = DisplayMetrics()
        val wm : WindowManager = QuabeRoApplication.getInstance().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth : Int = displayMetrics.widthPixels - TimelineRenderer.dpToPx(60) //screen width minus a fixed 60dp offset
        val thresholdColumnWidth : Double = (screenWidth / 3.25) //making the threshold that we don't allow to get less than the column widths
        val columnWidth : Int = screenWidth / cCount //approximation of the column width

        return if (columnWidth < thresholdColumnWidth){ //checking if we exceeded the threshold
            thresholdColumnWidth.toInt() - 25 //if we did - use the threshold
        }
        else columnWidth - 15 //otherwise - set approximate column width
    }


    /**
     * Metrics are read again on each call, so the result follows the current display; 1080 px at
     * density 2.625 gives 411.
     */
    fun screenWidthDp(): Int {
        val displayMetrics : DisplayMetrics = DisplayMetrics()
        val wm : WindowManager = QuabeRoApplication.getInstance().getSystemService(Context.WINDOW_SERVICE) as WindowManager

        wm.defaultDisplay.getMetrics(displayMetrics)

        // Divides the pixel width by the display density to give the width in dp.
        return (displayMetrics.widthPixels / displayMetrics.density).toInt()
    }

    /**
     * The result is used by addBarViews as the view's height, not its width; a bar from 09:30 to
     * 11:00 gives dpToPx(660) - dpToPx(570), and a bar covering the whole day gives dpToPx(1440) -
     * dpToPx(0).
     */
    private fun barWidth(bar: CalendarBar, beginDay: Date, beginNextDay: Date): Int {
        val startTime = timeOffset(bar.start, beginDay, beginNextDay)
        val endTime = timeOffset(bar.end, beginDay, beginNextDay)
        return endTime - startTime
    }

    /**
     * Times at or after endOfDay map to 1440 minutes and times at or before startOfDay map to 0;
     * any other time uses its own hour and minute, so 14:05 gives 845 minutes before dpToPx.
     */
    fun timeOffset(triggeringEvent: Date, startOfDay: Date, endOfDay: Date): Int {
        val start = if (triggeringEvent >= endOfDay) {
            24 * 60
        } else if (triggeringEvent <= startOfDay) {
            0
        } else {
            (triggeringEvent.hours * 60) + triggeringEvent.minutes
        }
        return TimelineRenderer.dpToPx(start)
    }

    private fun addBarViews(context: Context?, colWidth: Int, columnNumber: Int,
                            bars: HashSet<CalendarBar>, lLayout: RelativeLayout, currentDayInput: Date) {

        // Both bounds are computed once per call and shared by the clamping in timeOffset and by
        // the edge checks further down.
        val currentDay: Date = QuabeRoApplication.getInstance().startOfDay(currentDayInput)
        val tomorrow: Date = QuabeRoApplication.getInstance().startOfNextDay(currentDayInput)

        // With a null context no views are added and the layout is left unchanged.
        if(context != null) {
            val inflator = LayoutInflater.from(context)
            val res = QuabeRoApplication.appContext.resources

            for (bar in bars) {

                var label: String

                // Example: overridden bar, userId "u1", taken, rotation "R", policy "P" gives "@u1
                // has taken for\nR : P"; null names become empty strings.
                if(bar.isOverridden){ //if the event is overridden
                    label = "@" + bar.userId + " " + if (bar.isTaken) "has taken" else "is overriding"
                    label = "$label for\n" + (bar.rotationName ?: "") + " : " + (bar.policyName ?: "")
                } else if (bar.userId != null ){ //if there is some user assigned to this event
                    // A bar counts as the current user's when its userId equals the username on
                    // the request that SocketManager builds.
                    if (SocketManager.getInstance().newLogoutRequest().username == bar.userId) { //if it is the current user
                        label = "You "+ if (bar.isTaken) "have taken" else "are overriding"
                        label = "$label for\n@" + (bar.originalUserId ?: "") + " for " + (bar.rotationName ?: "") + " : " + (bar.policyName ?: "")

                    } else { //otherwise just display someone else's name
                    label = "@" + bar.userId + " " + if (bar.isTaken) "has taken" else "is overriding"
                    label = "$label for\n@" + (bar.originalUserId ?: "") + " for " + (bar.rotationName ?: "") + " : " + (bar.policyName ?: "")
                    }
                } else { //if event has no user assigned to it at all, just display the rotation and policy names
                    // With both names null this leaves just " : ".
                    label = (bar.rotationName ?: "") + " : " + (bar.policyName ?: "")
                }

                var baseColor = res.getColor(R.color.tealMain)
                val offColor = res.getColor(R.color.grayLighter)
                val teal = res.getColor(R.color.tealMain)
                var textColorDefault = res.getColor(R.color.whiteMain)

                // In dark theme the text stays white; otherwise it takes teal for bars covered by
                // the reference user and light gray for all others.
                if(!QuabeRoApplication.getInstance().isDarkThemeActive){

                    if(bar.isCoveredByReferenceUser) {
                        if(!bar.hasCurrentShift()) {
                            baseColor = teal
                        }
                    }else {
                        if(bar.hasCurrentOverride()) {
                        }else { //show non-member on a roll as 'off' only
                        }
                        baseColor = offColor
                    }
                    textColorDefault = baseColor
                }

                // Inflated with no parent, so the params built below are the ones applied at
                // addView.
                var viewGroup = inflator.inflate(R.layout.dayview_item, null, false)

                // The label is kept as a tag on the container so the long-press handler reads it
                // back from the view it was pressed on.
                var group = viewGroup.findViewById<LinearLayout>(R.id.container_ll)


                //toast text
                group.setTag(R.id.DAY_VIEW_EVENT_TAG_KEY, label)

                //first is always the left edge of the day, second is the right edge of the day; if true, then cut it, otherwise continue
                var shapeLeft = !bar.isOverridden || !bar.isOverrideStartCut
                // An edge is treated as open unless the bar is overridden and the override is cut
                // on that side.
                var shapeRight = !bar.isOverridden || !bar.isOverrideEndCut

                // The same rule applies to bars covered by the reference user, using their own
                // start and end cut flags.
                var onCallOnFirst = !bar.isCoveredByReferenceUser || !bar.isStartCut
                var onCallOnLast = !bar.isCoveredByReferenceUser || !bar.isEndCut

                // A bar that starts at or before midnight of this day always gets a closed left
                // edge, whatever its cut flags say.
                if (bar.start <= currentDay){
                    shapeLeft = true
                    onCallOnFirst = true
                }

                if (bar.end >= tomorrow){
                    shapeRight = true
                    onCallOnLast = true
                }

                // A split start also forces the left edge closed; there is no matching test for
                // the end.
                if (bar.isStartSplit){
                    shapeLeft = true
                    onCallOnFirst = true
                }

                // pick the background shape and whether the label is shown
                var labelR: Int
                // For covered bars the drawable depends only on onCallOnFirst and onCallOnLast,
                // and for other overridden bars only on shapeLeft and shapeRight: closed start
                // gives "start", closed end gives "end", neither gives "full", both give "closed".
                // The label flag is 1 exactly when the left edge is closed.
                var drawableR: Int
                if (bar.hasCurrentShift() && bar.isCoveredByReferenceUser && onCallOnFirst && !onCallOnLast) { //reference user, current shift
                    drawableR = R.drawable.day_view_oncall_start
                    labelR =  1
                } else if (bar.hasCurrentShift() && bar.isCoveredByReferenceUser && !onCallOnFirst && onCallOnLast) {
                    drawableR = R.drawable.day_view_oncall_end
                    labelR =  0
                } else if (bar.hasCurrentShift() && bar.isCoveredByReferenceUser && !onCallOnFirst && !onCallOnLast) {
                    drawableR = R.drawable.day_view_oncall_full
                    labelR =  0
                } else if (bar.hasCurrentShift() && bar.isCoveredByReferenceUser && onCallOnFirst && onCallOnLast) {
                    drawableR = R.drawable.day_view_oncall_closed
                    labelR =  1
                } else if (bar.isCoveredByReferenceUser && onCallOnFirst && !onCallOnLast) { //scheduled only
                    drawableR = R.drawable.day_view_oncall_start
                    labelR =  1
                } else if (bar.isCoveredByReferenceUser && !onCallOnFirst && onCallOnLast) {
                    drawableR = R.drawable.day_view_oncall_end
                    labelR =  0
                } else if (bar.isCoveredByReferenceUser && !onCallOnFirst && !onCallOnLast) {
                    drawableR = R.drawable.day_view_oncall_full
                    labelR =  0
                } else if (bar.isCoveredByReferenceUser && onCallOnFirst && onCallOnLast) {
                    drawableR = R.drawable.day_view_oncall_closed
                    labelR =  1
                } else if (bar.hasCurrentOverride() && bar.isOverridden && shapeLeft && !shapeRight) { //currently overridden
                    drawableR = R.drawable.day_view_override_start
                    labelR =  1
                } else if (bar.hasCurrentOverride() && bar.isOverridden && !shapeLeft && shapeRight) {
                    drawableR = R.drawable.day_view_override_end
                    labelR =  0
                } else if (bar.hasCurrentOverride() && bar.isOverridden && !shapeLeft &&  !shapeRight) {
                    drawableR = R.drawable.day_view_override_full
                    labelR =  0
                } else if (bar.hasCurrentOverride() && bar.isOverridden && shapeLeft && shapeRight) {
                    drawableR = R.drawable.day_view_override_closed
                    labelR =  1
                } else if(bar.isOverridden && shapeLeft && !shapeRight) { //overridden, not current
                    drawableR = R.drawable.day_view_override_start
                    labelR =  1
                } else if (bar.isOverridden && !shapeLeft && shapeRight) {
                    drawableR = R.drawable.day_view_override_end
                    labelR =  0
                } else if (bar.isOverridden && !shapeLeft && !shapeRight) {
                    drawableR = R.drawable.day_view_override_full
                    labelR =  0
                } else if (bar.isOverridden && shapeLeft && shapeRight) {
                    drawableR = R.drawable.day_view_override_closed
                    labelR =  1
                } else { //everything else
                    // Bars that are neither covered nor overridden fall here and show no text.
                    drawableR = R.drawable.day_view_override_start
                    labelR = 0
                }

                group.setBackground(loadDrawable(drawableR))
                // Returning true consumes the long press, so no further click handling follows.
                group.setOnLongClickListener {
                    val context = QuabeRoApplication.appContext
                    val toast = ToastHelper.makeToast(context, it.getTag(R.id.DAY_VIEW_EVENT_TAG_KEY) as String, Toast.LENGTH_SHORT)
                    toast.show()
                    true
                }

                // This value is the vertical size, since the day runs from top to bottom.
                val hourWidth = DayViewRenderer.barWidth(bar, currentDay, tomorrow)

                // The arguments are width then height: each column has a fixed width and the
                // height grows with duration.
                val ll  = RelativeLayout.LayoutParams(colWidth, hourWidth)

                // position the bar by its column and start time
                ll.leftMargin = colWidth * columnNumber
                // A bar that starts before the day is clamped to a margin of 0.
                ll.topMargin = DayViewRenderer.timeOffset(bar.start, currentDay, tomorrow) //set margin according to bar's start time as an offset from 00:00am

                val textView = viewGroup.findViewById<TextView>(R.id.title_tv)
                textView?.setTextColor(textColorDefault)

                // Text is set only on pieces with a closed leading edge, so a bar cut across
                // several pieces shows its label once.
                if(labelR != 0) {
                    textView?.text = label
                } else {
                    textView?.text = ""
                }

                // Inserting at index 0 puts each new bar before those already added, so it is
                // drawn beneath them.
                lLayout.addView(viewGroup, 0, ll)
            }
        }
    }

    /**
     * Returns null when the context is null or when no bar views were added.
     */
    fun buildDayLayout(context: Context?, bars: HashMap<String, HashSet<CalendarBar>>,
                       colList: List<String>, day: Date): RelativeLayout? {

        val colWidth = DayViewRenderer.columnWidth(colList.size)

        var finalView: RelativeLayout? = null
        if(context != null) {
            val lLayout = RelativeLayout(context)
            lLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)

            for (key in bars.keys) {
                // A key with no set behaves as an empty set and adds nothing.
                val keyBars = bars[key] ?: HashSet<CalendarBar>()

                // A key missing from colList gives -1, which makes leftMargin equal to -colWidth.
                val colNumber = colList.indexOf(key)

                DayViewRenderer.addBarViews(context, colWidth, colNumber, keyBars, lLayout, day)
            }
            // A layout with no children is dropped so the caller gets null rather than an empty
            // view.
            if(lLayout.childCount > 0) {
                finalView = lLayout
            }
        }

        return finalView
    }

    /**
     * The drawable is resolved against the application context, not the context passed to
     * buildDayLayout.
     */
    private fun loadDrawable(drawableID: Int): Drawable? {
        return ContextCompat.getDrawable(QuabeRoApplication.appContext, drawableID)
    }
}
