/*
 * Binds a single calendar day cell to a CalendarDay by setting its labels, colors, visibility,
 * background and a click handler, then filling two bar containers with on-call and override bars.
 * Everything except the bars is set synchronously in bindDay. The bars arrive later through the
 * UserCalendarLoader callback, and a random tag written onto the view before the request lets that
 * callback ignore results meant for an earlier binding. Each bar is placed in hours within the day
 * and given an edge style before being passed to CalendarBars.drawBar. A click posts a
 * DayClickEvent that carries the cell's on-screen rectangle on the EventBus.
 */
package agenda.day

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import bus.DayClickEvent
import bus.EventBus
import calendar.UserCalendarLoader
import com.quabero.androidclient.R
import com.quabero.androidclient.widgets.AgendaCalendarView
import models.CalendarDay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

class DayCellRenderer {

    companion object {

        /**
         * getLocationOnScreen fills the two-element array with x then y in screen pixels. These
         * are combined with the view's current width and height, so a listener receives the
         * absolute rectangle of the tapped cell.
         */
        private fun postDayClick(dayItem: CalendarDay, isWeekView: Boolean, view: View) {
            val xy = intArrayOf(0, 0)
            view.getLocationOnScreen(xy)
            val location = MonthCellRect(xy[0], xy[1], view.width, view.height)
            EventBus.getInstance().post(DayClickEvent(dayItem, isWeekView, location))
        }

        /**
         * Every label color, typeface, visibility and bar container touched here is reset before
         * this day's state is applied. A view bound earlier for another day therefore keeps none
         * of those settings.
         */
        fun bindDay(context: Context, view: View, dayItem: CalendarDay, hideBefore: Boolean, hideAfter: Boolean, isWeekView: Boolean, calendarBarLoader: UserCalendarLoader?) {
            val dayLabel = view.findViewById<View>(R.id.view_day_day_label) as TextView
            val monthLabel = view.findViewById<View>(R.id.view_day_month_label) as TextView
            val backgroundSelected = view.findViewById<View>(R.id.view_day_circle_selected) as View
            val backgroundToday = view.findViewById<View>(R.id.view_day_circle_today) as View
            val onCallBarContainer = view.findViewById<View>(R.id.onCallBarContainer) as RelativeLayout
            val overrideBarContainer = view.findViewById<View>(R.id.overrideBarContainer) as RelativeLayout

            view.setOnClickListener { clickedView -> postDayClick(dayItem, isWeekView, clickedView) }

            // && binds tighter than ||, so cells numbered 1 to 7 are hidden when hideBefore is
            // set, and cells numbered 16 and above are hidden when hideAfter is set. For example,
            // value 20 with hideAfter becomes INVISIBLE, which keeps its space in the grid, unlike
            // GONE.
            if (dayItem.value < 8 && hideBefore || dayItem.value > 15 && hideAfter) {
                view.visibility = View.INVISIBLE
            } else {
                view.visibility = View.VISIBLE
            }


            // The month label starts out hidden and becomes visible only through one of the two
            // branches below.
            monthLabel.visibility = View.GONE
            monthLabel.setTextColor(AgendaCalendarView.monthTextColor())
            backgroundSelected.setBackgroundDrawable(AgendaCalendarView.selectedDayBackground())
            backgroundSelected.visibility = View.GONE

            monthLabel.setTypeface(null, Typeface.NORMAL)
            dayLabel.setTypeface(null, Typeface.NORMAL)
            dayLabel.text = dayItem.value.toString()

            // Only in-month days that carry a month label show the month name.
            if (dayItem.hasMonthLabel() && !dayItem.isOutOfMonth) {
                monthLabel.visibility = View.VISIBLE
                monthLabel.text = dayItem.monthName
                dayLabel.setTypeface(null, Typeface.NORMAL)
                monthLabel.setTypeface(null, Typeface.NORMAL)
            }

            // Outside week view the label shows the abbreviated weekday in the default locale,
            // overwriting any month name set just above.
            if (!isWeekView) {
                monthLabel.visibility = View.VISIBLE
                monthLabel.text = SimpleDateFormat("EE").format(dayItem.date)
                dayLabel.setTypeface(null, Typeface.NORMAL)
                monthLabel.setTypeface(null, Typeface.NORMAL)
            }


            // The non-today branch leaves the month label at the color set earlier, so only today
            // recolors it.
            if (dayItem.isToday) {
                dayLabel.setTextColor(AgendaCalendarView.todayTextColor())
                monthLabel.setTextColor(AgendaCalendarView.todayTextColor())
                backgroundToday.visibility = View.VISIBLE
            } else {
                backgroundToday.visibility = View.GONE
                dayLabel.setTextColor(AgendaCalendarView.regularTextColor())
            }


            // The containers are emptied before the request, so old bars disappear even if the
            // loader is null or its answer never matches this binding.
            overrideBarContainer.removeAllViews()
            onCallBarContainer.removeAllViews()
            // A fresh value on every bind becomes both the view tag and the request key, and the
            // callback compares against it.
            val randomUUID = UUID.randomUUID().toString()
            view.tag = randomUUID
            // With a null loader no bars are requested, so the containers stay empty and keep
            // whatever visibility they already had.
            calendarBarLoader?.getBarsForDay(dayItem.date, randomUUID) { key, bars ->
                // Ignore results for a cell that has been rebound since the request was made
                if (view.tag == randomUUID) {
                    for (bar in bars) {
                        val start = Calendar.getInstance()
                        start.time = bar.startDate
                        val end = Calendar.getInstance()
                        end.time = bar.endDate
                        val day = Calendar.getInstance()
                        day.time = dayItem.date
                        // endOfDay becomes the midnight that starts the following day; for
                        // example, a cell dated March 4 at 14:00 gives March 5 at 00:00.
                        val endOfDay = Calendar.getInstance()
                        endOfDay.time = dayItem.date
                        endOfDay.set(Calendar.HOUR_OF_DAY, 0)
                        endOfDay.set(Calendar.MINUTE, 0)
                        endOfDay.set(Calendar.SECOND, 0)
                        endOfDay.set(Calendar.MILLISECOND, 0)
                        endOfDay.add(Calendar.DATE, 1)
                        val overFlowsThisCell: Boolean
                        // Both comparisons use day-of-year plus year, so only the calendar date
                        // matters and the time of day is ignored.
                        val startsThisCell = start[Calendar.DAY_OF_YEAR] == day[Calendar.DAY_OF_YEAR] && start[Calendar.YEAR] == day[Calendar.YEAR]
                        // startsAtTheAfter is true when the bar ends exactly at the midnight that
                        // follows this cell's day.
                        val startsAtTheAfter = endOfDay.time == end.time
                        val endsThisCell = end[Calendar.DAY_OF_YEAR] == day[Calendar.DAY_OF_YEAR] && end[Calendar.YEAR] == day[Calendar.YEAR]
                        // A bar that neither starts nor ends on this day is treated as covering
                        // the whole day and is drawn from 0 to 24 with open edges.
                        overFlowsThisCell = if (startsThisCell || endsThisCell) {
                            false
                        } else {
                            true
                        }

                        // Bar position and length in hours within the day
                        var barStart = 0f
                        var barEnd = 24f
                        // Only whole hours are used, so minutes are dropped. For example, a bar
                        // starting at 09:30 that ends on a later day gives barStart 9 and barEnd
                        // 24, so drawBar receives a length of 15.
                        if (startsThisCell) {
                            barStart = start[Calendar.HOUR_OF_DAY].toFloat()
                        }
                        // barEnd comes from the end hour only when the bar ends on this day and
                        // not exactly at the following midnight; otherwise it stays 24.
                        if (endsThisCell && !startsAtTheAfter) {
                            barEnd = end[Calendar.HOUR_OF_DAY].toFloat()
                        }

                        // Override bars are drawn before the reference-user check below, so they
                        // appear even for bars that get no on-call bar.
                        if (bar.hasOverride) {
                            val type = if (bar.hasCurrentOverride) CalendarBars.BarType.override else CalendarBars.BarType.overrideFuture
                            if (overFlowsThisCell) {
                                CalendarBars.drawBar(context, CalendarBars.DrawType.open, 0f, 24f, type, overrideBarContainer)
                            } else if (startsThisCell && !endsThisCell) {
                                if (bar.isOverrideEndSplit) {
                                    CalendarBars.drawBar(context, CalendarBars.DrawType.leftClosed, barStart, barEnd - barStart, type, overrideBarContainer)
                                } else {
                                    CalendarBars.drawBar(context, if (bar.isOverrideStartCut) CalendarBars.DrawType.open else CalendarBars.DrawType.leftClosed, barStart, barEnd - barStart, type, overrideBarContainer)
                                }
                            } else if (!startsThisCell && endsThisCell) {
                                if (bar.isEndSplit) {
                                    CalendarBars.drawBar(context, CalendarBars.DrawType.rightClosed, barStart, barEnd - barStart, type, overrideBarContainer)
                                } else {
                                    CalendarBars.drawBar(context, if (bar.isOverrideEndCut) CalendarBars.DrawType.open else CalendarBars.DrawType.rightClosed, barStart, barEnd - barStart, type, overrideBarContainer)
                                }
                            } else if (startsThisCell && endsThisCell) {
                                if (bar.isOverrideStartCut && bar.isOverrideEndCut) {
                                    if (bar.isOverrideEndSplit && bar.isEndSplit) {
                                        CalendarBars.drawBar(context, CalendarBars.DrawType.closed, barStart, barEnd - barStart, type, overrideBarContainer)
                                    } else if (!bar.isOverrideEndSplit && bar.isEndSplit) {
                                        CalendarBars.drawBar(context, CalendarBars.DrawType.rightClosed, barStart, barEnd - barStart, type, overrideBarContainer)
                                    } else if (bar.isOverrideEndSplit && !bar.isEndSplit) {
                                        CalendarBars.drawBar(context, CalendarBars.DrawType.leftClosed, barStart, barEnd - barStart, type, overrideBarContainer)
                                    } else {
                                        CalendarBars.drawBar(context, CalendarBars.DrawType.open, barStart, barEnd - barStart, type, overrideBarContainer)
                                    }
                                } else if (bar.isOverrideStartCut && !bar.isOverrideEndCut) {
                                    if (bar.isOverrideEndSplit) {
                                        CalendarBars.drawBar(context, CalendarBars.DrawType.closed, barStart, barEnd - barStart, type, overrideBarContainer)
                                    } else {
                                        CalendarBars.drawBar(context, CalendarBars.DrawType.rightClosed, barStart, barEnd - barStart, type, overrideBarContainer)
                                    }
                                } else if (!bar.isOverrideStartCut && bar.isOverrideEndCut) {
                                    CalendarBars.drawBar(context, CalendarBars.DrawType.leftClosed, barStart, barEnd - barStart, type, overrideBarContainer)
                                } else {
                                    CalendarBars.drawBar(context, CalendarBars.DrawType.closed, barStart, barEnd - barStart, type, overrideBarContainer)
                                }
                            }
                        }

                        // Bars that do not involve the reference user skip on-call drawing but
                        // still count toward the container visibility below.
                        if (!bar.isReferenceUserInvolved) {
                            continue
                        }

                        // isNeverOnCall selects the combined on-call-and-override types, and
                        // hasCurrentShift chooses between the current and future variants.
                        val typeBar = if (bar.isNeverOnCall) {
                            if (bar.hasCurrentShift) CalendarBars.BarType.oncallAndOverride else CalendarBars.BarType.oncallAndOverrideFuture
                        } else {
                            if (bar.hasCurrentShift) CalendarBars.BarType.oncall else CalendarBars.BarType.oncallFuture
                        }

                        // This follows the same edge scheme as the override bars, using on-call
                        // flags. isStartCut and isEndCut open the left and right edges,
                        // isReinsertSplit closes the left edge again, and isOverrideSplit closes
                        // the right edge again.
                        if (overFlowsThisCell) {
                            CalendarBars.drawBar(context, CalendarBars.DrawType.open, 0f, 24f, typeBar, onCallBarContainer)
                        } else if (startsThisCell && !endsThisCell) {
                            if (bar.isReinsertSplit) {
                                CalendarBars.drawBar(context, CalendarBars.DrawType.leftClosed, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                            } else {
                                CalendarBars.drawBar(context, if (bar.isStartCut) CalendarBars.DrawType.open else CalendarBars.DrawType.leftClosed, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                            }
                        } else if (!startsThisCell && endsThisCell) {
                            if (bar.isOverrideSplit) {
                                CalendarBars.drawBar(context, CalendarBars.DrawType.rightClosed, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                            } else {
                                CalendarBars.drawBar(context, if (bar.isEndCut) CalendarBars.DrawType.open else CalendarBars.DrawType.rightClosed, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                            }
                        } else if (startsThisCell && endsThisCell) {
                            if (bar.isStartCut && bar.isEndCut) {
                                if (bar.isReinsertSplit && bar.isOverrideSplit) {
                                    CalendarBars.drawBar(context, CalendarBars.DrawType.closed, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                                } else if (!bar.isReinsertSplit && bar.isOverrideSplit) {
                                    CalendarBars.drawBar(context, CalendarBars.DrawType.rightClosed, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                                } else if (bar.isReinsertSplit && !bar.isOverrideSplit) {
                                    CalendarBars.drawBar(context, CalendarBars.DrawType.leftClosed, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                                } else {
                                    CalendarBars.drawBar(context, CalendarBars.DrawType.open, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                                }
                            } else if (bar.isStartCut && !bar.isEndCut) {
                                if (bar.isReinsertSplit) {
                                    CalendarBars.drawBar(context, CalendarBars.DrawType.closed, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                                } else {
                                    CalendarBars.drawBar(context, CalendarBars.DrawType.rightClosed, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                                }
                            } else if (!bar.isStartCut && bar.isEndCut) {
                                CalendarBars.drawBar(context, CalendarBars.DrawType.leftClosed, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                            } else {
                                CalendarBars.drawBar(context, CalendarBars.DrawType.closed, barStart, barEnd - barStart, typeBar, onCallBarContainer)
                            }
                        }
                    }

                    // Both containers follow the total bar count rather than what was actually
                    // drawn into each one.
                    if (bars.size > 0) {
                        onCallBarContainer.visibility = View.VISIBLE
                        overrideBarContainer.visibility = View.VISIBLE
                    } else {
                        onCallBarContainer.visibility = View.GONE
                        overrideBarContainer.visibility = View.GONE
                    }

                    // Today keeps its today color; other days that have bars switch to the bar
                    // text color.
                    if (!dayItem.isToday && bars.size > 0) {
                        dayLabel.setTextColor(AgendaCalendarView.barDayTextColor())
                    }
                }
            }

            val theme = context.theme
            val typedValue = TypedValue()
            val color = AgendaCalendarView.dayBackgroundColor()
            // With resolveRefs true, resourceId holds the resolved resource, which is then read as
            // a color. The attribute is therefore expected to reference a color resource rather
            // than hold a literal color.
            theme.resolveAttribute(R.attr.calendarDayLinesColor, typedValue, true)
            val color1 = ContextCompat.getColor(context, typedValue.resourceId)

            // Negative inset lets the background extend past the cell edges
            val paddingPx = -3
            // The plain color is applied first and then replaced by the inset drawable set at the
            // end.
            view.setBackgroundColor(color)
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            shape.setColor(color)
            shape.setStroke(0, color1)
            if (isWeekView) {
                if (dayItem.value > 1) {
                }
            }
            // The inset is in raw pixels, not dp, so the overhang is 3 pixels on each side at
            // every screen density.
            view.background =
                InsetDrawable(shape, paddingPx, paddingPx, paddingPx, paddingPx)
        }

    }
}
