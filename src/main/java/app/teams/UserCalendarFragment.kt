package app.teams

import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.activation.OverrideManager
import app.common.IncidentUiHelper
import app.common.ScreenUtils
import app.dayview.DayViewRenderer
import app.dialogs.ToastHelper
import app.roster.UserPrefs
import calendar.CalendarBar
import calendar.UserCalendarLoader
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import java.util.Calendar
import java.util.Date

class UserCalendarFragment : Fragment() {
	/**
	 * Every callback reads fragment.context and skips the toast when it is null, as the fragment
	 * may be detached by the time the request ends; the calendar is still reloaded on success.
	 */
	class DeleteOverrideAction(private val overrideId: Int?, private val fragment: UserCalendarFragment) :
		Function0<Unit> {
		override fun invoke() {
			OverrideManager.deleteOverride2(
				id = overrideId,
				successCallback = {
					val context = fragment.context
					if (context != null) {
						ToastHelper.makeToast(context, context.getString(R.string.override_deleted_success), Toast.LENGTH_SHORT).show()
					}
					reloadCalendar(fragment)
				},
				errorCallback = { message ->
					val context = fragment.context
					if (context != null) {
						// A null error message falls back to the generic unknown-error text.
						ToastHelper.makeToast(context, message ?: context.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
					}
				})
		}
	}

	class ClearOverrideAction(
		private val detail: UserCalendarLoader.MonthOverrideDetail,
		private val fragment: UserCalendarFragment
	) : Function0<Unit> {
		override fun invoke() {
			OverrideManager.updateOverridePolicy(
				detail.id,
				detail.assignment.policy?.slug,
				{
					val context = fragment.context
					if (context != null) {
						ToastHelper.makeToast(
							context,
							context.getString(R.string.override_cleared_successfully),
							Toast.LENGTH_SHORT
						).show()
					}
					reloadCalendar(fragment)
				},
				{ message ->
					val context = fragment.context
					if (context != null) {
						ToastHelper.makeToast(context, message ?: context.getString(R.string.unknown_error), Toast.LENGTH_SHORT)
							.show()
					}
				}
			)
		}
	}

	class TakeOverrideAction(
		private val detail: UserCalendarLoader.MonthOverrideDetail,
		private val fragment: UserCalendarFragment
	) : Function0<Unit> {
		override fun invoke() {
			OverrideManager.updateOverrideForUser(
				detail.id,
				detail.assignment.policy?.slug,
				UserPrefs.instance.username,
				{
					val context = fragment.context
					if (context != null) {
						ToastHelper.makeToast(
							fragment.requireContext(),
							String.format(
								context.getString(R.string.override_taken_successfully),
								it
							),
							Toast.LENGTH_SHORT
						).show()
					}
					reloadCalendar(fragment)
				},
				{ message ->
					val context = fragment.context
					if (context != null) {
						ToastHelper.makeToast(fragment.requireContext(), message ?: context.getString(R.string.unknown_error), Toast.LENGTH_SHORT)
							.show()
					}
				}
			)
		}
	}

	class CalendarEventsCallback(private val clicked: Calendar, private val fragment: UserCalendarFragment) :
		Function3<String, HashMap<String, HashSet<CalendarBar>>, List<String>, Unit> {
		private fun compareByDate(a: CalendarBar, b: CalendarBar): Int {
			// Gives 1, 0 or -1 from the bars' start dates; only start is compared.
			return if (a.start.compareTo(b.start) > 0) 1 else if (a.start == b.start) 0 else -1
		}

		fun updateItems(
			copyUserName: String,
			items: HashMap<String, HashSet<CalendarBar>>,
			colList: List<String>
		) {
			// Only today shows the now-line; every other day hides it below.
			if (IncidentUiHelper.isToday(clicked.timeInMillis)) {
				getNowTimeView(fragment)?.visibility = View.VISIBLE
				// offset for now time
				val dayViewRenderer = DayViewRenderer.getInstance()
				val now = Date()
				val lp = FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					ScreenUtils.dpToPx(1)
				)
				val scrollPosition = dayViewRenderer
					.timeOffset(
						triggeringEvent = now,
						startOfDay = QuabeRoApplication.requireInstance().startOfDay(Date()),
						endOfDay = QuabeRoApplication.requireInstance().startOfNextDay(Date())
					)
				lp.topMargin = scrollPosition
				lp.leftMargin = ScreenUtils.dpToPx(60)
				getNowTimeView(fragment)?.layoutParams = lp

				delayedRunner.postDelayed(500) {
					// Scrolls to less than the now-line offset so the line sits below the top
					// edge; an offset of 500 px scrolls to 400.
					getDayViewContainer(fragment)?.scrollTo(0, (scrollPosition / 1.25).toInt())
				}

			} else {
				// With no items no scroll is posted, so the container keeps its previous scroll
				// position.
				if (items.isNotEmpty()) {
					// Earliest start across all columns: each set is sorted by start and its first
					// bar compared to the running minimum. Empty sets leave the minimum as is, so
					// this stays null when every set is empty.
					val minStartDate: Date? = items.keys.fold(null) { min: Date?, key: String ->
						val l = items[key]!!.sortedWith { a, b ->
							compareByDate(
								a,
								b
							)
						}
						if (l.isNotEmpty()) {
							if (min == null) {
								l[0].start
							} else {
								if (l[0].start < min) {
									l[0].start
								} else {
									min
								}
							}
						} else {
							min
						}
					}

					minStartDate?.let {
						if (IncidentUiHelper.isSameDay(
								minStartDate.time,
								clicked.timeInMillis
							)
						) {
							val dayViewRenderer = DayViewRenderer.getInstance()
							val firstEventRate = dayViewRenderer.timeOffset(
								triggeringEvent = minStartDate,
								startOfDay = QuabeRoApplication.requireInstance()
									.startOfDay(minStartDate),
								endOfDay = QuabeRoApplication.requireInstance()
									.startOfNextDay(minStartDate)
							)
							delayedRunner.postDelayed(500) {
								// Half the first event's offset, e.g. 600 px scrolls to 300,
								// leaving room above the first bar.
								getDayViewContainer(fragment)?.scrollTo(0, firstEventRate / 2)
							}
						} else {
							// The earliest bar starts on another day, so the view starts at the
							// top.
							delayedRunner.postDelayed(500) {
								getDayViewContainer(fragment)?.scrollTo(0, 0)
							}
						}
					}
						?: kotlin.run {
							delayedRunner.postDelayed(500) {
								getDayViewContainer(fragment)?.scrollTo(0, 0)
							}
						}
				}
				getNowTimeView(fragment)?.visibility = View.GONE
			}

			val dayView = DayViewRenderer.getInstance()
				.buildDayLayout(fragment.context, items, colList, clicked.time)
			val containerView = getDayViewEventsContainer(fragment)
			// Cleared first so the container never holds more than one day layout.
			containerView?.removeAllViews()
			if (dayView != null) {
				val layoutParams = FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.MATCH_PARENT
				)
				layoutParams.leftMargin = ScreenUtils.dpToPx(70)
				getDayViewHsv(fragment)?.layoutParams = layoutParams
				getDayViewEventsContainer(fragment)?.addView(dayView)
			} else {

				// With no day layout, the scroller is shifted right by the value screenWidthDp()
				// returns.
				val screenSize = DayViewRenderer.getInstance().screenWidthDp()
				val layoutParams = FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.MATCH_PARENT
				)
				layoutParams.leftMargin = screenSize
				getDayViewHsv(fragment)?.layoutParams = layoutParams
			}
		}

		override fun invoke(
			p1: String,
			p2: HashMap<String, HashSet<CalendarBar>>,
			p3: List<String>
		) {
			updateItems(p1, p2, p3)
		}
	}
}
