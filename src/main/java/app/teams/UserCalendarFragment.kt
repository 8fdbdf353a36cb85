/*
 * Shows one user's schedule in three linked forms: an agenda of month and week cells, a horizontal
 * strip of days with an hour-by-hour day view under it, and lists of current on-call entries, next
 * on-call entries and scheduled overrides. onCreateView builds every view, creates a
 * UserCalendarLoader for the user and binds that loader to the agenda and the day strip. The
 * loader then feeds the day view through CalendarEventsCallback and the overrides list through
 * refreshOverrides. Tapping a day cell animates from the agenda to the day view using sliced
 * screenshots, and the back button plays the reverse slide. Override actions ask for confirmation,
 * call OverrideManager, show a toast with the outcome and then rebuild the loader through
 * reloadUserCalendar.
 */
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
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quabero.androidclient.OverrideCreationActivity
import com.quabero.androidclient.PeoplePickerActivity
import com.quabero.androidclient.QuabeRoActivity
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.vomessage.VONextOnCallRequest
import com.quabero.androidclient.widgets.AgendaCalendarView
import com.quabero.androidclient.widgets.agenda.AgendaListView
import com.quabero.androidclient.widgets.calendar.weekslist.WeekListView
import adapters.AgendaViewRenderer
import adapters.NextOnCallEntryAdapter
import adapters.OnCallPolicyAdapter
import adapters.ScheduleOverrideAdapter
import app.activation.OnCallManager
import app.activation.TeamUserRequests
import app.dialogs.TakeOnCallWarningDialogFragment
import app.dialogs.ThemedAlertBuilder
import app.roster.Person
import app.settings.FilterPrefs
import agenda.day.MonthCellRect
import calendar.view.DayAdapter
import calendar.view.WeekAdapter
import decorations.CalendarManager
import decorations.ScheduleListener
import listeners.IncidentActionListener
import listeners.PageFragment
import models.CalendarDay
import models.DayItem
import utils.DateComparator
import presenters.CalendarPresenter
import java.lang.ref.WeakReference
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale

/** Handler.postDelayed with the delay first and the action as a trailing lambda. */
private fun Handler.postDelayed(delayInMillis: Long, action: () -> Unit) = postDelayed(Runnable(action), delayInMillis)

/**
 * Besides being the fragment, this class is the page object the activity queries for its title,
 * type, tab and id. It is also the listener for on-call updates, schedule taps and override
 * actions, so most public overrides below are entered from adapters, the presenter or
 * OnCallManager rather than from the fragment's own code.
 */
class UserCalendarFragment : BaseCursorFragment(), IncidentActionListener, View.OnClickListener,
    OnCallManager.Listener, ScheduleListener, PageFragment {
	// Callable object that deletes one override and then rebuilds the fragment's calendar. It
	// keeps a strong reference to the fragment, so every callback re-reads fragment.context and
	// skips the toast when the fragment is no longer attached. The reload still runs in that case.
	class DeleteOverrideAction(private val overrideId: Int?, private val fragment: UserCalendarFragment) :
		Function0<Unit> {
		override fun invoke() {
			// On success the code shows a fixed message and reloads. On failure it shows the
			// message OverrideManager passes back, or the generic unknown-error text when that
			// message is null.
			OverrideManager.deleteOverride2(
				overrideId = overrideId,
				onSuccess = {
					val context = fragment.context
					if (context != null) {
						ToastHelper.makeToast(context, context.getString(R.string.override_deleted_success), Toast.LENGTH_SHORT).show()
					}
					reloadCalendar(fragment)
				},
				onFailure = { message ->
					val context = fragment.context
					if (context != null) {
						ToastHelper.makeToast(context, message ?: context.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
					}
				})
		}
	}

	// Callable object that clears an override by sending its id and its policy slug to
	// updateOverridePolicy. On success it shows the cleared message and reloads the fragment's
	// calendar. On failure it toasts the returned message or the generic error.
	class ClearOverrideAction(
		private val detail: UserCalendarLoader.MonthOverrideDetail,
		private val fragment: UserCalendarFragment
	) : Function0<Unit> {
		override fun invoke() {
			// The slug is read through a safe call, so an override with no policy sends null as
			// the slug.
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
					// The reload happens whether or not a toast could be shown, because
					// reloadCalendar works on the fragment and not on its context.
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

	// Callable object that hands an override to the signed-in user, whose name is read from
	// UserPrefs.username at the time invoke runs. The success value passed back by OverrideManager
	// is inserted into the success text.
	class TakeOverrideAction(
		private val detail: UserCalendarLoader.MonthOverrideDetail,
		private val fragment: UserCalendarFragment
	) : Function0<Unit> {
		override fun invoke() {
			OverrideManager.updateOverrideForUser(
				detail.id,
				detail.assignment.policy?.slug,
				UserPrefs.username,
				{
					val context = fragment.context
					if (context != null) {
						// requireContext is only reached after context was checked non-null, so it
						// does not throw here.
						ToastHelper.makeToast(
							fragment.requireContext(),
							String.format(
								context.getString(R.string.override_taken_successfully),
								it
							),
							Toast.LENGTH_SHORT
						).show()
					}
					// The calendar is reloaded after a successful take so the overrides list and
					// the day view show the new owner.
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

	// Receives the result of UserCalendarLoader.getPolicyBarsForDay for the day in clicked, and
	// redraws the day view from it. The result holds a name, a map from a key to that key's set of
	// bars, and a column list. It is written as a Function3 so it can be passed where the loader
	// expects a three-argument lambda.
	class CalendarEventsCallback(private val clicked: Calendar, private val fragment: UserCalendarFragment) :
		Function3<String, HashMap<String, HashSet<CalendarBar>>, List<String>, Unit> {
		/**
		 * Orders bars by start time, ascending, with equal starts comparing as 0. It is used to
		 * find the earliest bar in each set.
		 */
		private fun compareByDate(a: CalendarBar, b: CalendarBar): Int {
			return if (a.start.compareTo(b.start) > 0) 1 else if (a.start == b.start) 0 else -1
		}

		fun updateItems(
			copyUserName: String,
			items: HashMap<String, HashSet<CalendarBar>>,
			colList: List<String>
		) {
			// Today's branch shows the now-line at the offset DayViewRenderer returns for the
			// current time, measured between the start of today and the start of tomorrow. Half a
			// second later it scrolls to that offset divided by 1.25, so the line sits below the
			// top edge. For example, an offset of 1000 px scrolls to 800 px.
			if (IncidentUiHelper.isToday(clicked.timeInMillis)) {
				getNowTimeView(fragment)?.visibility = View.VISIBLE
				// offset for now time
				val dayViewRenderer = DayViewRenderer
				val now = Date()
				// The now-line is full width and 1 dp tall. Only its top margin moves.
				val lp = FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					ScreenUtils.dpToPx(1)
				)
				val scrollPosition = dayViewRenderer
					.timeOffset(
						triggeringEvent = now,
						startOfDay = QuabeRoApplication.getInstance().startOfDay(Date()),
						endOfDay = QuabeRoApplication.getInstance().startOfNextDay(Date())
					)
				lp.topMargin = scrollPosition
				// The now-line starts 60 dp from the left, while the event columns further down
				// are placed 70 dp in.
				lp.leftMargin = ScreenUtils.dpToPx(60)
				getNowTimeView(fragment)?.layoutParams = lp

				// The delayed scroll runs after this method has already swapped in the new day
				// layout, so the scroll applies to the new content.
				delayedRunner.postDelayed(500) {
					getDayViewContainer(fragment)?.scrollTo(0, (scrollPosition / 1.25).toInt())
				}

			} else {
				// For any other day, the earliest start among all bars is found with a fold that
				// begins at null. Each set is sorted and its first start is compared with the
				// running minimum. For example, sets starting at 9:00 and 11:00, and at 8:30, give
				// 8:30. The !! cannot fail because each key comes from the map itself.
				if (items.isNotEmpty()) {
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

					// If the earliest bar starts on the clicked day, the view scrolls to half of
					// that bar's offset. If it starts on another day, for example a bar carried
					// over from the day before, the view scrolls to the top. The run branch after
					// ?: handles the case where every set was empty.
					minStartDate?.let {
						if (IncidentUiHelper.isSameDay(
								minStartDate.time,
								clicked.timeInMillis
							)
						) {
							val dayViewRenderer = DayViewRenderer
							val firstEventRate = dayViewRenderer.timeOffset(
								triggeringEvent = minStartDate,
								startOfDay = QuabeRoApplication.getInstance()
									.startOfDay(minStartDate),
								endOfDay = QuabeRoApplication.getInstance()
									.startOfNextDay(minStartDate)
							)
							delayedRunner.postDelayed(500) {
								getDayViewContainer(fragment)?.scrollTo(0, firstEventRate / 2)
							}
						} else {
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
				// The now-line is hidden on any day but today. When the map is empty no scroll is
				// scheduled at all, so the previous scroll position stays.
				getNowTimeView(fragment)?.visibility = View.GONE
			}

			// buildDayLayout may return null. When it does, no event view is added, and the
			// horizontal scroll view only gets a new margin.
			val dayView = DayViewRenderer
				.buildDayLayout(fragment.context, items, colList, clicked.time)
			val containerView = getDayViewEventsContainer(fragment)
			// The old day's views are removed before either branch runs, so a day with no layout
			// ends up showing an empty container.
			containerView?.removeAllViews()
			if (dayView != null) {
				val layoutParams = FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.MATCH_PARENT
				)
				// With a layout present, the horizontal scroll view is placed 70 dp from the left
				// edge, and the new day layout becomes the container's only child.
				layoutParams.leftMargin = ScreenUtils.dpToPx(70)
				getDayViewHsv(fragment)?.layoutParams = layoutParams
				getDayViewEventsContainer(fragment)?.addView(dayView)
			} else {

				// Without a layout, the left margin is set to whatever
				// DayViewRenderer.screenWidthDp() returns.
				val screenSize = DayViewRenderer.screenWidthDp()
				val layoutParams = FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.MATCH_PARENT
				)
				layoutParams.leftMargin = screenSize
				getDayViewHsv(fragment)?.layoutParams = layoutParams
			}
		}

		/**
		 * Entry point used by the loader. It forwards the three arguments unchanged to
		 * updateItems.
		 */
		override fun invoke(
			p1: String,
			p2: HashMap<String, HashSet<CalendarBar>>,
			p3: List<String>
		) {
			updateItems(p1, p2, p3)
		}
	}

    private lateinit var agendaCalendarView: AgendaCalendarView
    private lateinit var backBtn: ImageButton
    private lateinit var todayBtn: Button
    private lateinit var refreshBtn: Button
    // Added to the overrides header in onCreateView. It is shown only to admins or to users
    // viewing their own calendar.
    private var addOverrideBtn: TextView? = null
    private lateinit var weekViewLayout: FrameLayout
    private lateinit var weekShadowView: View
    private lateinit var dayShadowView: View
    private var inflater: LayoutInflater? = null
    private var weekRecycler: RecyclerView? = null
    // Replaced with a new loader on every loadCalendar call. Any view holding the previous loader
    // must be rebound, which reloadUserCalendar does.
    private lateinit var userCalendar: UserCalendarLoader
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var currentOnCallHeader: RelativeLayout? = null
    private var oncallLayout: LinearLayout? = null
    private var nextOnCallHeader: RelativeLayout? = null
    private var nextOnCallLoading: RelativeLayout? = null
    private var nextOnCallNoneHeader: RelativeLayout? = null
    private var nextOnCallLayout: LinearLayout? = null
    private var overridesHeader: RelativeLayout? = null
    private var overridesLayout: LinearLayout? = null
    private var overridesLoading: RelativeLayout? = null
    lateinit var currentUser: UserPrefs
    // Taken from the saved state when one exists, otherwise from the fragment arguments under
    // userIdKey. It can stay null if neither holds it.
    private var userId: String? = null
    // Evaluated once, when the fragment object is constructed, and not on each view creation.
    private val canEdit = TeamUserRequests.isAdmin()
    // Tag under which the take-on-call dialog is shown, so removeExistingDialog can find it and
    // dismiss it.
    private val dialogTag = "dialog"
    // Set back to false on every scroll of the week strip.
    var isLoadingOverrides = false
    private var activityListener: AnnotationCallback? = null
    private lateinit var scheduleToolbar: View
    private lateinit var relativeLayout: RelativeLayout
    // pendingSlug and the next field are stored by onAssignOverride and read when the people
    // picker returns with request code 10. They live only in memory.
    private var pendingSlug: String? = null
    private var pendingOverrideId: Int? = null
    private var lastTakeSlug: String? = null
    private var dayViewContainer: NestedScrollView? = null
    // Vertical distance, in pixels, from the top of relativeLayout to the tapped agenda cell. It
    // is set in animateToDayView and reused as the split line when animateScreenshotSlide animates
    // back.
    private var dayViewTop = 0
    private var dayViewEventsContainer: LinearLayout? = null
    private var dayViewHsv: HorizontalScrollView? = null
    private var nowTimeView: LinearLayout? = null
    private var hiddenLayout: RelativeLayout? = null
    private var oncallsRecycler: RecyclerView? = null
    private var nextOnCallRecycler: RecyclerView? = null
    private var overridesRecycler: RecyclerView? = null
    private lateinit var scheduleToolbarTV: TextView
    // Owns the on-call data for this screen. Its activity is set in onCreateView, and its results
    // come back through updateOnCalls and showConfirmDialog.
    private val onCallManager = OnCallManager()
    // Maps a company id to the time a loader was created and the loader itself. Each loadCalendar
    // call writes the current company's entry, and reloadUserCalendar removes that entry first.
    private val cacheMap = HashMap<String?, Pair<Long, UserCalendarLoader>>()
    private var nextOnCallExists = true

    // Shows a two-button dialog in the dark or light dialog theme, matching the app's current
    // theme. The negative button only dismisses the dialog, and the positive button runs
    // onPositive. Nothing is shown when the fragment is detached.
    private fun showConfirmDialog(
        title: String,
        negativeText: String,
        positiveText: String,
        onPositive: () -> Unit
    ) {
        val c = context ?: return
        val themeRes = if (QuabeRoApplication.getInstance()
                .isDarkThemeActive
        ) R.style.MainDialogThemeDark else R.style.MainDialogTheme
        ThemedAlertBuilder(c, themeRes)
            .setTitle(title)
            .setNegativeButton(negativeText) { _, _ -> }
            .setPositiveButton(positiveText) { _, _ -> onPositive() }
            .show()
    }

    // Builds the whole screen, and the order of steps matters. The agenda widget is initialized
    // before the layout is inflated. The views are bound before the loader is created. The loader
    // must exist before it is handed to the strip and the agenda, because userCalendar is lateinit
    // and reading it earlier would throw.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Called before inflation, so the agenda widget is set up by the time the layout that
        // contains it is created.
        AgendaCalendarView.initialize(requireContext())
        onCallManager.activity = activity
        userId = if (savedInstanceState != null) savedInstanceState.getString(
            userIdKey
        ) else requireArguments().getString(
            userIdKey
        )
        currentUser = UserPrefs
        this.inflater = inflater
        val view = inflater.inflate(R.layout.fragment_calendar, container, false)
        relativeLayout = view.findViewById(R.id.relative_layout)
        hiddenLayout = view.findViewById(R.id.hidden_layout)
        dayViewContainer = view.findViewById(R.id.dayView_container)
        oncallsRecycler = view.findViewById(R.id.oncalls_rv)
        nextOnCallRecycler = view.findViewById(R.id.nextOnCall_rv)
        overridesRecycler = view.findViewById(R.id.overrides_rv)
        todayBtn = view.findViewById(R.id.today_btn)
        refreshBtn = view.findViewById(R.id.refresh_btn)
        // The date range runs from the first day of the month 22 months back to the same day two
        // years ahead. For example, if today is the 15th of month M, calMin becomes the 1st of
        // month M minus 22, and calMax becomes the 15th of month M in two years.
        val calMin = Calendar.getInstance()
        val calMax = Calendar.getInstance()
        calMin.add(Calendar.MONTH, -10)
        calMin.add(Calendar.YEAR, -1)
        calMin.set(Calendar.DAY_OF_MONTH, 1)
        calMax.add(Calendar.YEAR, 2)
        setupAgendaView(view, calMin, calMax)
        setupWeekView(view, calMin, calMax)
        bindDayViews(view)
        // The pattern "d" gives the day of the month without a leading zero, such as 7, so the
        // today button shows today's day number.
        val dateFormat = SimpleDateFormat("d")
        todayBtn.text = dateFormat.format(Date())
        todayBtn.setOnClickListener { goToToday() }
        refreshBtn.setOnClickListener { reloadUserCalendar() }
        backBtn = view.findViewById(R.id.back_btn)
        backBtn.setOnClickListener { onBackPressedSchedule() }
        weekShadowView = view.findViewById(R.id.week_view_shadow)
        dayShadowView = view.findViewById(R.id.day_view_shadow)
        scheduleToolbar = view.findViewById(R.id.schedule_toolbar)
        scheduleToolbarTV = view.findViewById(R.id.schedule_toolbar_tv)
        // Date.month is zero-based, which matches the index getMonthName expects.
        val monthStringCurrent = getMonthName(Date().month)
        scheduleToolbarTV.text = monthStringCurrent
        scheduleToolbarTV.setOnClickListener {
        }

        oncallLayout = view.findViewById(R.id.oncall_ll)
        // The section headers are inflated with attachToRoot false. They are added to their
        // sections later, by updateOnCalls and below. The header text set here is replaced in
        // updateOnCalls.
        currentOnCallHeader =
            inflater.inflate(R.layout.item_user_detail_section_header_noseparator, container, false) as RelativeLayout?
        val tvHm = currentOnCallHeader!!.findViewById<TextView>(
            R.id.user_detail_header_tv
        )
        tvHm.text = "Current On-Call"
        // The current on-call section stays hidden until updateOnCalls reports data.
        oncallLayout!!.visibility = View.GONE

        nextOnCallLayout = view.findViewById(R.id.nextOncall_ll)

        nextOnCallHeader = inflater.inflate(
            R.layout.item_user_detail_section_header,
            container,
            false
        ) as RelativeLayout?
        val tvHn =
            nextOnCallHeader!!.findViewById<TextView>(R.id.user_detail_header_tv)
        tvHn.text = getString(
            R.string.next_oncall
        )

        // A second header for the next on-call section. updateOnCalls adds it next to the main
        // header and controls its visibility.
        nextOnCallNoneHeader = inflater.inflate(
            R.layout.item_user_detail_section_header_noseparator,
            container,
            false
        ) as RelativeLayout?
        val tvHn3 =
            nextOnCallNoneHeader!!.findViewById<TextView>(R.id.user_detail_header_tv)
        tvHn3.text = getString(
            R.string.next_oncall
        )

        // A loading row is shown under the next on-call header until updateOnCalls clears this
        // layout and rebuilds it.
        nextOnCallLoading =
            inflater.inflate(R.layout.item_user_detail_next_on_call_loading, null, false) as RelativeLayout?
        nextOnCallLayout?.visibility = View.VISIBLE
        nextOnCallLayout?.addView(nextOnCallHeader)
        nextOnCallLayout?.addView(nextOnCallLoading)

        overridesLayout = view.findViewById(R.id.overrides_ll)
        overridesHeader = inflater.inflate(
            R.layout.item_user_detail_section_header,
            container,
            false
        ) as RelativeLayout?
        val overrideTv =
            overridesHeader?.findViewById<TextView>(R.id.user_detail_header_tv)
        overrideTv?.text = getString(
            R.string.scheduled_overrides
        )
        // The cast requires the overrides header layout to contain a view with id add_button. A
        // missing view fails here with a cast exception on null.
        addOverrideBtn = overridesHeader?.findViewById<View>(R.id.add_button) as TextView

        // Admins, and users viewing their own calendar, get the add button. It opens override
        // creation with this calendar's userId passed as an extra.
        if (canEdit || currentUser.username == userId) {
            addOverrideBtn?.visibility = View.VISIBLE
            addOverrideBtn?.setOnClickListener {
                val intent = Intent(activity, OverrideCreationActivity::class.java)
                intent.putExtra(
                    "USER_FOR_OVERRIDE_INTENT_NAME",
                    userId
                )
                startActivity(
                    intent
                )
            }
        }
        // This spinner is removed by refreshOverrides once the overrides arrive.
        overridesLoading =
            inflater.inflate(R.layout.item_user_detail_next_on_call_loading, null, false) as RelativeLayout?
        overridesLayout?.visibility = View.VISIBLE
        overridesLayout?.addView(overridesHeader)
        overridesLayout?.addView(overridesLoading)

        // Creates the loader and starts fetching overrides. The next three lines depend on
        // userCalendar having been set here.
        loadCalendar(userId, null)
        (weekRecycler?.adapter as? WeekAdapter)?.setListener(this.userCalendar)
        (weekRecycler?.adapter as? DayAdapter)?.setListener(this.userCalendar)
        agendaCalendarView.setUserCalendar(userCalendar)
        // Starts loading team data for this user. The on-call lists are later filled through
        // updateOnCalls.
        onCallManager.loadTeamData(this, userId)
        // When the flag is false the schedule toolbar is hidden, and hideToolbar records this so
        // onBackPressedSchedule can hide it again after the back animation.
        if (!requireArguments().getBoolean(profileCalendarFragmentTag)) {
            scheduleToolbar.visibility = View.GONE
            hideToolbar = true
        }
        return view
    }

    private var hideToolbar = false

    // Moves scroll_view out of its LinearLayout parent and into the SwipeRefreshLayout, in place
    // of agenda_listview, so pull-to-refresh wraps that scroll view. Then it connects the agenda
    // to a presenter that loads the given date range.
    private fun setupAgendaView(view: View, calMin: Calendar, calMax: Calendar) {
        agendaCalendarView = view.findViewById(R.id.agenda_calendar_view)
        agendaCalendarView.agendaView.setAgendaCalendarView(agendaCalendarView)
        val agendaListView = view.findViewById<AgendaListView>(R.id.agenda_listview)
        swipeRefreshLayout = view.findViewById(R.id.refresh_layout)

        val weekListView = view.findViewById<WeekListView>(R.id.list_week)
        val scrollView = view.findViewById<NestedScrollView>(R.id.scroll_view)
        (scrollView.parent as LinearLayout).removeView(scrollView)
        swipeRefreshLayout?.removeView(agendaListView)
        swipeRefreshLayout?.addView(scrollView)
        // Nested scrolling is turned off for both views, so their scrolls are not passed to
        // nested-scrolling parents.
        scrollView.isNestedScrollingEnabled = false
        weekListView.isNestedScrollingEnabled = false

        // Each agenda scroll recomputes the toolbar month from the selected week.
        agendaCalendarView.setOnScrolled {
            updateToolbarTitle()
        }
        val agendaViewRenderer = AgendaViewRenderer(
            QuabeRoApplication.appContext
        )
        val calendarPresenter =
            CalendarPresenter(
                this,
                agendaCalendarView,
                agendaViewRenderer
            )
        // The presenter's locale is fixed to English, while getMonthName uses the default locale's
        // month names.
        calendarPresenter.setLocale(Locale.ENGLISH)
        calendarPresenter.setDateRange(calMin, calMax)
        calendarPresenter.load()
    }

    // Sets up the horizontal day strip, with a snap helper that snaps to the nearest day. It fills
    // the strip with one DayItem per day, starting at calMin.
    private fun setupWeekView(view: View, calMin: Calendar, calMax: Calendar) {
        weekViewLayout = view.findViewById(R.id.week_view_layout)
        weekRecycler = view.findViewById(R.id.calendar_week_view)
        weekRecycler?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        androidx.recyclerview.widget.LinearSnapHelper().attachToRecyclerView(weekRecycler)

        val days = ArrayList<DayItem>()
        val min = Calendar.getInstance()
        val max = Calendar.getInstance()
        val movable = Calendar.getInstance()
        min.time = calMin.time
        max.time = calMax.time
        // One minute is taken off max, which changes max's month only when calMax falls exactly on
        // a month boundary at midnight.
        max.add(Calendar.MINUTE, -1)
        movable.time = min.time
        val monthEnd = max.get(Calendar.MONTH)
        val monthEndYear = max.get(Calendar.YEAR)
        var monthMovable = movable.get(Calendar.MONTH)
        var monthMovableYear = movable.get(Calendar.YEAR)
        // The loop adds days through the last day of max's month. For example, if the end month is
        // March of year Y, it stops when movable reaches April 1 of Y. For a December end, January
        // of Y+1 passes the month test, so the break on the next line stops it before that day is
        // added.
        while (monthMovable <= monthEnd || monthMovableYear < monthEndYear) {
            if (monthMovableYear >= monthEndYear + 1) break
            val dayItem = CalendarDay.from(movable)
            days.add(dayItem)
            movable.add(Calendar.DAY_OF_YEAR, 1)
            monthMovable = movable.get(Calendar.MONTH)
            monthMovableYear = movable.get(Calendar.YEAR)
        }
        val context = requireContext()
        val today = Calendar.getInstance()
        val adapter = DayAdapter(context, today, days)
        weekRecycler?.adapter = adapter

        // When scrolling settles (state 0 means idle), the first visible day is highlighted and
        // its day view is loaded. The month title is set half a second later. While the strip
        // scrolls, onScrolled keeps refreshing the title.
        weekRecycler?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == 0) {
                    val adapter = weekRecycler!!.adapter
                    if (adapter !is DayAdapter) return
                    val layoutManager = weekRecycler!!.layoutManager as LinearLayoutManager
                    val position = layoutManager.findFirstVisibleItemPosition()
                    val dayItem = adapter.days[position]
                    this@UserCalendarFragment.highlightDayRow(position, layoutManager)
                    val moveCalendar = Calendar.getInstance()
                    moveCalendar.time = dayItem.date
                    scrollToCalendarDay(moveCalendar)
                    Handler().postDelayed(
                        { onMonthChanged(moveCalendar) }, 500
                    )
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                this@UserCalendarFragment.isLoadingOverrides = false
                this@UserCalendarFragment.updateScheduleTitle()
            }
        })

        // shadow
        weekViewLayout.viewTreeObserver.addOnGlobalLayoutListener {
            // params is null when the shadow's layout params carry no margins, and in that case
            // nothing is changed.
            val params = dayShadowView.layoutParams as? ViewGroup.MarginLayoutParams
            // The shadow starts one day column in, since the week row holds seven cells. For
            // example, a width of 1080 px gives a margin of 154 px, because integer division drops
            // the remainder.
            // Set only on a change: new layout params ask for another layout pass, which calls this again.
            if (params?.leftMargin != weekViewLayout.measuredWidth / 7) {
                params?.leftMargin = weekViewLayout.measuredWidth / 7
                dayShadowView.layoutParams = params
            }
        }
    }

    // Sets the toolbar to the month of the first visible day in the strip, and adds the year only
    // when that year differs from the current one, for example "January" or "January 2027". When
    // the position is out of range, today's date is used.
    fun updateScheduleTitle() {
        val recyclerView = weekRecycler
        val layoutManager = recyclerView?.layoutManager as LinearLayoutManager
        val firstVisible = layoutManager.findFirstVisibleItemPosition()

        val adapter = recyclerView?.adapter
        if (adapter is DayAdapter) {
            val days = adapter.days
            val calendar =
                Calendar.getInstance()

            if (days.size > firstVisible && firstVisible > -1) {
                val dayItem = days[firstVisible]
                calendar.time = dayItem.date
            }

            val listMonth = calendar[Calendar.MONTH]
            val listYear = calendar[Calendar.YEAR]

            if (listYear == Calendar.getInstance()[Calendar.YEAR]) {
                scheduleToolbarTV.text =
                    getMonthName(listMonth)
            } else {
                scheduleToolbarTV.text =
                    getMonthName(listMonth) + " " + listYear
            }
        }
    }

    // The fixed page title returned to the host activity.
    override fun getTitle(): String {
        return "Schedule"
    }

    // Keeps the activity as activityListener only when it implements AnnotationCallback. Otherwise
    // the onClose and onRefresh calls later are skipped.
    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        if (activity is AnnotationCallback) {
            activityListener = activity
        }
    }

    override fun getPageType(): QuabeRoActivity.Page2 {
        return QuabeRoActivity.Page2.PAGE_SCHEDULE
    }

    override fun getTabIndex(): Int {
        return 0
    }

    override fun getTabTitles(): HashMap<Number, String>? {
        return null
    }

    override fun onTabSelected(index: Int) {}

    override fun onPageHidden() {}

    // Leaves the day view. First the agenda is scrolled to the first visible day of the strip.
    // Then captureAndOverlay plays the reverse animation. setBackButtonVisible(true) hides the
    // back button, because that method maps true to GONE.
    private fun onBackPressedSchedule() {
        val layoutManager = weekRecycler!!.layoutManager as LinearLayoutManager
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val adapter = weekRecycler!!.adapter
        if (adapter is DayAdapter) {
            val days = adapter.days
            val itemCal = Calendar.getInstance()
            itemCal.time = days[firstVisible].date
            agendaCalendarView.scrollToDate(itemCal, CalendarManager.getInstance()!!)
        }
        captureAndOverlay()
        setBackButtonVisible(true)
        activityListener?.let {
            it.onClose()
            if (hideToolbar) scheduleToolbar.visibility = View.GONE
        }
    }

    // Builds a new loader for userID, or for the signed-in user when userID is null. It records
    // the loader in cacheMap and fetches its overrides. A refresh skips showing the loading row,
    // because the overrides list is already on screen.
    private fun loadCalendar(userID: String?, daysBack: Int?, fromRefresh: Boolean = false) {
        if (!fromRefresh) {
            overridesLoading?.visibility = View.VISIBLE
        }
        // Calendar to start with, 60 days ahead unless told otherwise
        val startCalendar = Calendar.getInstance()
        startCalendar.time = Date()
        startCalendar.add(Calendar.DAY_OF_MONTH, daysBack ?: 60)
        if (userID != null) {
            userCalendar =
                UserCalendarLoader(
                    userID,
                )
        } else {
            userCalendar =
                UserCalendarLoader(
                    UserPrefs.username,
                )
        }
        cacheMap[FilterPrefs.companyId] = Pair(
            Date().time, userCalendar
        )
        refreshOverrides()
    }

    // Asks the loader for the bars of the given day. CalendarEventsCallback redraws the day view
    // and sets its scroll when the result arrives.
    private fun scrollToCalendarDay(calendarDay: Calendar) {
        userCalendar.getPolicyBarsForDay(
            calendarDay.time,
            "ID",
            CalendarEventsCallback(calendarDay, this)
        )
    }

    // Brings the agenda, the strip and the day view to today. If today falls in the agenda's first
    // two weeks, the agenda scrolls to a date 7 days before today when today shares a month with
    // the end of the first week, and 4 days before otherwise. If not, the agenda scrolls straight
    // to today.
    private fun goToToday() {
        val const = Calendar.getInstance()

        val weeks = agendaCalendarView.mCalendarView?.firstTwoWeeks
        val firstWeek = weeks?.get(0)
        val endDate: Date? = firstWeek?.endDate()
        var isTodayVisible = false
        if (weeks != null) {
            for (week in weeks) {
                val days: List<DayItem> = week.days
                for (d in days) {
                    if (DateComparator.isSameDay(const, d)) {
                        // Today is in the first two weeks: scroll so it stays in sight
                        val const2 = Calendar.getInstance()
                        val tmpDate = Calendar.getInstance()
                        tmpDate.time = endDate

                        const2.add(
                            Calendar.DAY_OF_MONTH,
                            -if (const[Calendar.MONTH] == tmpDate[Calendar.MONTH]) 7 else 4
                        )
                        agendaCalendarView.scrollToOffset(const2, CalendarManager.getInstance()!!)
                        isTodayVisible = true
                    }
                }
            }
        }

        if (!isTodayVisible) {
            agendaCalendarView.scrollToToday(CalendarManager.getInstance()!!)
        }

        val adapter = weekRecycler!!.adapter
        if (adapter is DayAdapter) {
            val layoutManager = weekRecycler!!.layoutManager as LinearLayoutManager
            val firstVisible = layoutManager.findFirstVisibleItemPosition()
            var todayIndex: Int? = null
            val weeksList: List<DayItem> = adapter.days
            // The strip index of today is found by a linear search over every day.
            for (i in weeksList.indices) {
                if (DateComparator.isSameDay(const, weeksList[i])) {
                    todayIndex = i
                    break
                }
            }
            if (todayIndex != null) {
                val offset = todayIndex - firstVisible
                // smoothScrollToPosition scrolls only as far as needed to bring a position into
                // view. Scrolling forward, the target therefore lands at the right edge. Aiming
                // six cells past today puts today at the left edge of a seven-cell row. For
                // example, today at index 300 targets 306.
                val targetIndex = if (firstVisible != -1 && offset > 0) {
                    todayIndex + 6
                } else {
                    todayIndex
                }
                // Posted so the scroll runs after any pending layout of the strip.
                weekRecycler!!.post { weekRecycler?.smoothScrollToPosition(targetIndex) }
            }
        }

        val dayCal = Calendar.getInstance()
        scrollToCalendarDay(dayCal)
    }

    // In the dark theme, resets the backgrounds of the cells from seven before to six after
    // foundIndex to black, then colors the found cell dark gray. Cells that are not laid out
    // return null from findViewByPosition and are skipped. In the light theme nothing is changed.
    private fun highlightDayRow(foundIndex: Int, layoutManager: LinearLayoutManager) {
        val wasDarkTheme =
            QuabeRoApplication.getInstance().isDarkThemeActive

        if (wasDarkTheme) {
            // reset previous backgrounds
            for (i in (foundIndex - 7)..(foundIndex + 6)) {
                val item = layoutManager.findViewByPosition(i)
                if (item != null) {
                    val dayContainer =
                        item.findViewById<LinearLayout>(R.id.day_container)
                    dayContainer.setBackgroundColor(
                        ContextCompat.getColor(
                            item.context,
                            R.color.quabero_black
                        )
                    )
                }

            }
            val cellView = layoutManager.findViewByPosition(foundIndex)
            if (cellView != null) {
                val dayContainer =
                    cellView.findViewById<LinearLayout>(R.id.day_container)
                val bg = ContextCompat.getColor(cellView.context, R.color.grayDark3)
                dayContainer.setBackgroundColor(bg)
            } else {
                // The found cell may not be laid out yet. The call retries after 1000 ms and keeps
                // retrying while the fragment's view exists and the week view is showing.
                if (view != null && weekViewLayout.visibility == View.VISIBLE) {
                    Handler().postDelayed({
                        if (view != null && weekViewLayout.visibility == View.VISIBLE) {
                            highlightDayRow(foundIndex, layoutManager)
                        }
                    }, 1000)
                }
            }
        }
    }

    // Queries the on-call list rows whose user_id equals this calendar's userId, sorted by team
    // name and then policy name, ignoring case. A null projection returns all columns.
    override fun onCreateLoader(loaderId: Int, bundle: Bundle?): Loader<Cursor> {
        val projection = null
        val logsUri: Uri = DataContract.OnCallListColumns.CONTENT_URI
        val nonDeletedRowsOnly = " = ?"
        val selectionField = "user_id"
        val logsSelectionString = selectionField + nonDeletedRowsOnly
        val orderByColumn = "team_name COLLATE NOCASE ASC, policy_name COLLATE NOCASE ASC"
        val selectionArg = arrayOf(userId)
        return CursorLoader(
            QuabeRoApplication.appContext,
            logsUri,
            projection,
            logsSelectionString,
            selectionArg,
            orderByColumn
        )
    }

    // Hands the cursor to onCallManager, which reports the resulting lists back through
    // updateOnCalls.
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        onCallManager.loadFromCursor(cursor)
    }

    // Rebuilds each section only when its flag is set. currentOnCalls and nextOnCalls must be
    // non-null when their flags are true, because they are read with !!.
    @SuppressLint("SetTextI18n")
    override fun updateOnCalls(
        hasCurrentOnCalls: Boolean,
        hasNextOnCalls: Boolean,
        currentOnCalls: ArrayList<OnCallManager.OnCallItem>?,
        nextOnCalls: ArrayList<VONextOnCallRequest.NextOnCallEntry>?
    ) {

        // The header text depends on the list size: the current on-call title for a non-empty
        // list, and the not-on-call title for an empty one. Whatever setOnCallVisible chose, the
        // next two lines after the branch leave both the section and its header visible.
        if (hasCurrentOnCalls) {
            oncallLayout?.removeAllViews()
            oncallLayout?.addView(currentOnCallHeader)
            if (currentOnCalls!!.size > 0) {
                setOnCallVisible(true)
                val tvHm = currentOnCallHeader?.findViewById<TextView>(R.id.user_detail_header_tv)
                tvHm?.text = this@UserCalendarFragment.context?.getString(R.string.current_oncall)
            } else {
                setOnCallVisible(false)
                val tvHm = currentOnCallHeader?.findViewById<TextView>(R.id.user_detail_header_tv)
                tvHm?.text = this@UserCalendarFragment.context?.getString(R.string.not_on_call)
            }
            oncallLayout?.visibility = View.VISIBLE
            currentOnCallHeader?.visibility = View.VISIBLE

            context?.let { context ->
                oncallsRecycler?.layoutManager = LinearLayoutManager(context)
                oncallsRecycler?.setAdapter(
                    OnCallPolicyAdapter(
                        currentOnCalls,
                        onCallManager,
                        WeakReference(
                            activity
                        )
                    )
                )
            }
        }
        // For a non-empty list, both headers are added, and setNextOnCallVisibility(true) has
        // already hidden the second one. For an empty list, only the main header is added, and it
        // shows the not-on-call text for the next 60 days. In both cases the adapter gets the
        // list.
        if (hasNextOnCalls) {
            nextOnCallLayout?.visibility = View.VISIBLE
            nextOnCallLayout?.removeAllViews()
            if (nextOnCalls!!.size > 0) {
                nextOnCallExists = true
                setNextOnCallVisibility(true)
                nextOnCallLayout?.addView(nextOnCallHeader)
                nextOnCallLayout?.addView(nextOnCallNoneHeader)
                // The cast fails with an exception when nextOnCallHeader is null.
                val tvHn = nextOnCallHeader?.findViewById<View>(R.id.user_detail_header_tv) as TextView
                tvHn.text = this@UserCalendarFragment.context?.getString(R.string.next_oncall)

            } else {
                nextOnCallExists = false
                nextOnCallNoneHeader?.visibility = View.VISIBLE
                nextOnCallLayout?.addView(nextOnCallHeader)
                val tvHn = nextOnCallHeader?.findViewById<View>(R.id.user_detail_header_tv) as TextView
                tvHn.text = this@UserCalendarFragment.context?.getString(R.string.not_on_call_60_days)
            }
            context?.let { context ->

                nextOnCallRecycler?.layoutManager = LinearLayoutManager(context)
                nextOnCallRecycler?.setAdapter(
                    NextOnCallEntryAdapter(
                        nextOnCalls
                    )
                )
            }
        }
    }

    // Shows or hides the current on-call section together with its header.
    private fun setOnCallVisible(show: Boolean) {
        if (show) {
            oncallLayout?.visibility = View.VISIBLE
            currentOnCallHeader?.visibility = View.VISIBLE
        } else {
            oncallLayout?.visibility = View.GONE
            currentOnCallHeader?.visibility = View.GONE
        }
    }

    // The true case shows the next on-call section and its main header and hides the second
    // header. The false case hides all three.
    private fun setNextOnCallVisibility(show: Boolean) {
        if (show) {
            nextOnCallLayout?.visibility = View.VISIBLE
            nextOnCallHeader?.visibility = View.VISIBLE
            nextOnCallNoneHeader?.visibility = View.GONE
        } else {
            nextOnCallLayout?.visibility = View.GONE
            nextOnCallHeader?.visibility = View.GONE
            nextOnCallNoneHeader?.visibility = View.GONE
        }
    }

    // Fixed page id reported to the host activity.
    override fun getPageId(): Int {
        return 190
    }

    // Clears lastTakeSlug and restarts cursor loader 4 on every resume, so the on-call lists are
    // queried again.
    override fun onResume() {
        super.onResume()
        lastTakeSlug = null
        loaderManager.restartLoader(4, null, this)
    }

    // Detaches the strip and on-call adapters when the fragment is destroyed.
    override fun onDestroy() {
        super.onDestroy()
        weekRecycler?.adapter = null
        oncallsRecycler?.adapter = null
    }

    // On-call rows carry their OnCallItem in the GROUP_ID_TAG_KEY tag. A click on such a row asks
    // onCallManager to take that on-call. A row without that tag would fail the cast.
    override fun onClick(view: View) {
        if (view.id == R.id.item_on_call_rl) {
            val item = view.getTag(R.id.GROUP_ID_TAG_KEY) as OnCallManager.OnCallItem
            onCallManager.onTakeOncall(item)
        }
    }

    // Asks for confirmation before clearing an override. The confirmation text is filled with the
    // override's username, then the start text, then the end text, so the string resource's
    // placeholders must follow that order. The request is the same as ClearOverrideAction's, but a
    // failure toast stays up longer.
    override fun onClearOverride(
        override: UserCalendarLoader.MonthOverrideDetail,
        startString: String,
        endString: String
    ) {

        context?.let { context ->

            val description = context.getString(R.string.clear_override_confirmation_with_time_and_user);
            val fullDescription = String.format(description, override.assignment.user?.username, startString, endString);

            val positiveText = context.getString(R.string.clear);
            val negativeText = context.getString(R.string.dialog_negative_cancel);

            showConfirmDialog(fullDescription, negativeText, positiveText) {
                OverrideManager.updateOverridePolicy(override.id, override.assignment.policy?.slug, {
                    this.context?.let { ctx ->
                        ToastHelper.makeToast(
                            ctx,
                            ctx.getString(R.string.override_removed_successfully),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    reloadUserCalendar()
                }) { message ->
                    this.context?.let { ctx ->
                        ToastHelper.makeToast(ctx, message ?: ctx.getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    // Asks for confirmation with the given title, then deletes the override. On success it
    // reloads, and on any failure it shows only the generic error and ignores the server message.
    override fun onDeleteOverride(overrideId: Int?, dialogTitle: String) {
        context?.let { context ->
            val offBtn =
                context.getString(R.string.dialog_negative_cancel)
            val positiveText =
                context.getString(R.string.delete)
            showConfirmDialog(dialogTitle, offBtn, positiveText) {
                OverrideManager.deleteOverride2(overrideId, {
                    this.context?.let { ctx ->
                        ToastHelper.makeToast(
                            ctx,
                            ctx.getString(R.string.override_deleted_successfully),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    reloadUserCalendar()
                }) { _ ->
                    this.context?.let { ctx ->
                        ToastHelper.makeToast(
                            ctx,
                            ctx.getString(R.string.unknown_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    // The confirmation text names this calendar's userId, while the override itself is assigned to
    // currentUser.username. The username OverrideManager returns is inserted into the success
    // text.
    override fun onTakeOverride(
        override: UserCalendarLoader.MonthOverrideDetail,
        startString: String,
        endString: String
    ) {
        context?.let { context ->
            val description = context.getString(R.string.take_override_confirmation_with_time_and_user)
            val fullDescription = String.format(description, userId, startString, endString)
            val offBtn =
                context.getString(R.string.dialog_negative_cancel)
            val positiveText =
                context.getString(R.string.take)
            showConfirmDialog(fullDescription, offBtn, positiveText) {
                OverrideManager.updateOverrideForUser(
                    override.id,
                    override.assignment.policy?.slug,
                    currentUser.username,
                    { username ->
                        this.context?.let { ctx ->
                            ToastHelper.makeToast(
                                ctx,
                                String.format(
                                    ctx.getString(R.string.override_taken_successfully),
                                    username
                                ),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        reloadUserCalendar()
                    },
                    { message ->
                        this.context?.let { ctx ->
                            ToastHelper.makeToast(
                                ctx,
                                message ?: ctx.getString(R.string.unknown_error),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                )
            }
        }
    }

    // Stores the override's id and policy slug, then opens the people picker in single-selection
    // mode with request code 10. onActivityResult reads both stored values when a person is
    // picked.
    override fun onAssignOverride(override: UserCalendarLoader.MonthOverrideDetail) {
        val policy = override.assignment.policy
        pendingSlug = policy?.slug
        pendingOverrideId = override.id
        val intent = Intent(context, PeoplePickerActivity::class.java)
        intent.putExtra(
            "com.quabero.androidclient.PeoplePickerActivity.PEOPLE_PICKER_SINGLE_SELECTION_MODE",
            true
        )
        activity?.startActivityForResult(intent, 10)
    }

    // Dismisses any dialog already shown under dialogTag, so at most one take-on-call dialog is
    // open.
    private fun removeExistingDialog() {
        val ft = requireFragmentManager().beginTransaction()
        val prev =
            requireFragmentManager().findFragmentByTag(dialogTag) as DialogFragment?
        if (prev != null) {
            prev.dismiss()
            ft.remove(prev)
        }
        ft.addToBackStack(null)
    }

    // Replaces any open dialog with a take-on-call warning for item. The onCallManager reference
    // is passed in so the dialog can act on that item.
    override fun showConfirmDialog(
        title: String,
        message: String,
        dismissBtnTitle: String,
        acceptBtnTitle: String,
        item: OnCallManager.OnCallItem
    ) {
        removeExistingDialog()
        val newFragment = TakeOnCallWarningDialogFragment.create(
            title,
            message,
            item,
            dismissBtnTitle,
            acceptBtnTitle,
            onCallManager
        )
        val ft = requireFragmentManager().beginTransaction()
        newFragment.show(ft, dialogTag)
    }

    // Fetches the loader's override details asynchronously. When they arrive and the fragment is
    // still attached, the loading row is removed, the header is set to the empty or non-empty
    // title, and the list adapter is set. The adapter holds the fragment and the activity only
    // through weak references.
    @SuppressLint("SetTextI18n")
    private fun refreshOverrides() {
        userCalendar.getOverlayDetails { overrides ->
            context?.let { context ->
                overridesLayout?.removeView(overridesLoading)
                val tvHO: TextView? =
                    overridesHeader?.findViewById<TextView>(R.id.user_detail_header_tv)
                tvHO?.text = if (overrides.isEmpty()
                ) context.getString(R.string.no_scheduled_overrides_title) else context.getString(R.string.scheduled_overrides)
                overridesRecycler?.setLayoutManager(LinearLayoutManager(context))
                overridesRecycler?.setAdapter(
                    ScheduleOverrideAdapter(
                        overrides,
                        this@UserCalendarFragment.userId,
                        WeakReference(this@UserCalendarFragment),
                        WeakReference(this@UserCalendarFragment.activity)
                    )
                )
            }
        }
    }

    // Does nothing when userId is null. Otherwise it drops the cache entry, builds a fresh loader
    // without showing the loading row, rebinds that loader to the agenda (the second argument is
    // true) and to the strip adapter, and redraws the strip cells.
    private fun reloadUserCalendar() {
        val userId = userId ?: return
        cacheMap.remove(FilterPrefs.companyId)
        loadCalendar(userId, null, true)
        agendaCalendarView.setUserCalendar(userCalendar, true)
        val adapter = weekRecycler?.adapter as? DayAdapter
        adapter?.setListener(userCalendar)
        adapter?.notifyDataSetChanged()
    }

    // Shows only the month name for the given calendar. Unlike updateScheduleTitle, it never adds
    // the year.
    override fun onMonthChanged(calendar: Calendar) {
        scheduleToolbarTV.text = getMonthName(calendar[Calendar.MONTH])
    }

    override fun shouldShowFab(): Boolean {
        return false
    }

    // Only RESULT_OK is handled. Request 9 reloads the calendar. Request 10 takes the first picked
    // person and assigns the pending override to that person's key.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9) {
                reloadUserCalendar()
            } else if (requestCode == 10) {
                val selectedPeople =
                    data?.getSerializableExtra("com.quabero.androidclient.PeoplePickerActivity.SELECTED_PEOPLE") as ArrayList<*>?

                if (selectedPeople?.isNotEmpty() == true) {

                    // The picker's list holds Person objects, and only the first one is used,
                    // since the picker was opened in single-selection mode.
                    val person = selectedPeople.first() as Person

                    OverrideManager.updateOverrideForUser(
                        pendingOverrideId,
                        pendingSlug,
                        person.key,
                        { username ->
                            context?.let { context ->
                                ToastHelper.makeToast(
                                    context,
                                    String.format(
                                        context.getString(R.string.override_taken_successfully),
                                        username
                                    ),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                            reloadUserCalendar()
                        },
                        { message ->
                            context?.let { context ->
                                ToastHelper.makeToast(
                                    context,
                                    message ?: context.getString(R.string.unknown_error),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    )
                }
            }
        }
    }

    // Reloads only while the fragment is visible. When the week view is showing, it also redraws
    // the day view for today.
    override fun onDataChanged() {

        if (isVisible) {
            reloadUserCalendar()
        }
        if (weekViewLayout.visibility == View.VISIBLE) {
            val todayCalendar = Calendar.getInstance()
            scrollToCalendarDay(todayCalendar)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    // Plays the return slide. The bitmap is split at dayViewTop. The top piece starts fully above
    // and slides down to y 0. The bottom piece starts below the day layout and slides up to
    // dayViewTop, so the two pieces meet at the old split. A null bitmap or a detached fragment
    // skips the whole animation.
    private fun animateScreenshotSlide(
        dayLayout: View,
        bitmap: Bitmap?,
        onAnimEnd: () -> Unit
    ) {
        if (bitmap != null) {
            val c = context ?: return
            dayLayout.isClickable = false

            // Create top part view and set it with crop top
            val topImageView = ImageView(c)
            hiddenLayout?.addView(topImageView)
            // A dayViewTop of zero or less makes cropBitmap return a 1x1 bitmap for the top piece.
            val topBitmap: Bitmap = cropBitmap(bitmap, 0, 0, bitmap.width, dayViewTop)
            topImageView.setImageBitmap(topBitmap)
            topImageView.x = 0f
            topImageView.y = -topBitmap.height.toFloat()

            // Create bottom part view and set it with crop bottom
            val bottomImageView = ImageView(c)
            hiddenLayout?.addView(bottomImageView)
            bottomImageView.setImageBitmap(
                cropBitmap(
                    bitmap,
                    0,
                    dayViewTop,
                    bitmap.width,
                    bitmap.height - dayViewTop
                )
            )
            // y is stored as translationY on top of the view's layout position, so animating
            // translationY moves the piece from this start point.
            bottomImageView.x = 0f
            bottomImageView.y =
                dayLayout.height.toFloat() // Position outside the screen initially

            topImageView.animate()
                .translationY(
                    0f) // Move to original position
                .setDuration(500) // Animation duration
                .withEndAction { hiddenLayout?.removeView(topImageView) }.start()

            bottomImageView.animate()
                .translationY(
                    dayViewTop.toFloat()
                ) // Position just below the top part
                .setDuration(500)
                .withEndAction {
                    // Only the bottom piece's end action switches the views to agenda mode,
                    // re-enables clicks and runs onAnimEnd. Both animations last 500 ms, so they
                    // finish together.
                    hiddenLayout?.removeView(
                        bottomImageView
                    )
                    setViewsVisibility(
                        View.GONE,
                        View.VISIBLE, false
                    )
                    dayLayout.isClickable = true
                    onAnimEnd()
                }
                .start()
        }

    }

    // Handles a tap on a day. With fromWeekToDay set, it opens the day view: the strip is
    // positioned on that day, the day is highlighted, the transition animation runs, and the views
    // switch to day mode. Otherwise the strip is only moved to the day and the day view reloaded.
    override fun onScheduleChanged(
        dayItem: DayItem,
        fromWeekToDay: Boolean,
        rect: MonthCellRect
    ) {


        val targetCalendar = Calendar.getInstance()
        targetCalendar.time = dayItem.date

        if (fromWeekToDay) {

            val infoListAdapter = weekRecycler!!.adapter
            val temp: List<DayItem>
            val infoCount: Int
            var day: DayItem
            if (infoListAdapter is DayAdapter) {
                temp = infoListAdapter.days
                infoCount = temp.size
                var foundIndex: Int? = null
                var l = 0
                // The day is found in the strip with a linear search. A day outside the strip's
                // range leaves foundIndex null, and the strip stays where it is.
                while (l < infoCount) {
                    day = temp[l]
                    if (DateComparator.isSameDay(targetCalendar, day)) {
                        foundIndex = l
                        break
                    }
                    ++l
                }
                if (foundIndex != null) {
                    val layoutManager =
                        (weekRecycler!!.layoutManager as LinearLayoutManager?)!!
                    val firstVisible = layoutManager.findFirstVisibleItemPosition()
                    val offset = foundIndex - firstVisible
                    val targetIndex = if (firstVisible != -1 && offset > 0) {
                        foundIndex + 6
                    } else {
                        foundIndex
                    }

                    // A firstVisible of -1 means no strip cell is laid out yet. The strip first
                    // jumps a week past the day, then the posted scroll brings the day into place.
                    if (firstVisible == -1) {
                        weekRecycler?.scrollToPosition(foundIndex + 7)
                    }
                    // scrollToPosition also moves only as far as needed, so the same +6 target as
                    // in goToToday puts the day at the left edge.
                    weekRecycler!!.post { weekRecycler?.scrollToPosition(targetIndex) }
                    highlightDayRow(foundIndex, layoutManager)
                }
            }

            // Start animation to day view and show elements
            animateToDayView(rect)
            setBackButtonVisible(false)
            // The third argument makes the strip INVISIBLE. animateWeekSlide shows it again at the
            // end of its slide.
            setViewsVisibility(View.VISIBLE, View.GONE, true)
            val dateTodayEvents = Calendar.getInstance()
            dateTodayEvents.time = dayItem.date
            scrollToCalendarDay(dateTodayEvents)
            Handler().postDelayed(
                { this.onMonthChanged(dateTodayEvents) },
                500
            )

            // hide main toolbar
            activityListener?.let {
                // The activity callback gets onRefresh, and the schedule toolbar is shown while
                // the day view is open.
                it.onRefresh()
                scheduleToolbar.visibility = View.VISIBLE
            }

        } else {
            // Scroll the week strip to the clicked day
            val infoListAdapter = weekRecycler!!.adapter
            val temp: List<DayItem>
            var day: DayItem
            val infoCount: Int
            var foundIndex: Int? = null
            var l = 0
            if (infoListAdapter is DayAdapter) {
                temp = infoListAdapter.days
                infoCount = temp.size
                while (l < infoCount) {
                    day = temp[l]
                    if (DateComparator.isSameDay(targetCalendar, day)) {
                        foundIndex = l
                        break
                    }
                    ++l
                }
                if (foundIndex != null) {
                    val layoutManager =
                        (weekRecycler!!.layoutManager as LinearLayoutManager?)!!
                    val firstVisible = layoutManager.findFirstVisibleItemPosition()
                    val offset = foundIndex - firstVisible
                    val targetIndex = if (firstVisible != -1 && offset > 0) {
                        foundIndex + 6
                    } else {
                        foundIndex
                    }
                    weekRecycler!!.post { weekRecycler?.scrollToPosition(targetIndex) }
                }
            }
            val dateTodayEvents = Calendar.getInstance()
            dateTodayEvents.time = dayItem.date
            scrollToCalendarDay(dateTodayEvents)
            Handler().postDelayed(
                { this.onMonthChanged(dateTodayEvents) },
                500
            )
        }
    }

    // Chooses the date for the title from the agenda's selected week. It uses the start date when
    // the week starts or ends in the month, and the end date in every other case. The year is
    // added only when it differs from the current year.
    private fun updateToolbarTitle() {
        val weekObj = agendaCalendarView.selectedWeek ?: return
        val referenceTime = Calendar.getInstance()
        when {
            weekObj.hasStartInMonth() || weekObj.hasEndInMonth() -> {
                referenceTime.time = weekObj.startDate()
            }

            weekObj.isLastPart -> {
                referenceTime.time = weekObj.endDate()
            }

            else -> {
                referenceTime.time = weekObj.endDate()
            }
        }
        val month = referenceTime[Calendar.MONTH]
        val year = referenceTime[Calendar.YEAR]
        if (year == Calendar.getInstance()[Calendar.YEAR]) {
            scheduleToolbarTV.text = getMonthName(month)
        } else {
            scheduleToolbarTV.text =
                getMonthName(month) + " " + year
        }
    }

    // Crops the tapped cell out of the screenshot and places it at its own spot in relativeLayout.
    // Any earlier cell image with the same tag is removed first. After a 100 ms frame delay, the
    // image moves to the left edge at the week layout's y. Then the strip slides in, and the cell
    // image is removed when that slide ends.
    private fun animateDayViewTransition(
        originX: Int,
        originY: Int,
        width: Int,
        height: Int,
        bitmap: Bitmap
    ) {

        // Crop screenshot to area
        val cropBitmap = cropBitmap(bitmap, originX, originY, width, height)

        val clickedDayView = ImageView(context)
        clickedDayView.tag = "dayview_transition_cell"

        val prevCell =
            relativeLayout.findViewWithTag<ImageView>("dayview_transition_cell")
        if (prevCell != null) relativeLayout.removeView(prevCell)

        relativeLayout.addView(clickedDayView)
        clickedDayView.setImageBitmap(cropBitmap)
        clickedDayView.x = originX.toFloat()
        clickedDayView.y = originY.toFloat()

        // The 100 ms delay gives the view changes made just before this a frame to lay out before
        // the animation starts.
        Choreographer.getInstance().postFrameCallbackDelayed(
            {
                clickedDayView.animate()
                    .translationX(0f)
                    .translationY(weekViewLayout.y)
                    .setDuration(500)
                    .withEndAction {
                        animateWeekSlide(weekRecycler) { relativeLayout.removeView(clickedDayView) }
                    }
            },
            100
        )
    }

    // Starts the agenda-to-day transition. It screenshots the activity's root layout and turns the
    // cell's screen y into a y relative to relativeLayout. For example, a cell at 600 px with the
    // layout at 200 px gives 400. It then splits the screenshot there and animates the tapped
    // cell.
    private fun animateToDayView(rect: MonthCellRect) {
        view?.isClickable = false
        val cell = rect

        // Capture background to be displayed while animating
        val activity = activity
        if (activity != null) {
            val rootView: View = activity.findViewById<View>(R.id.relative_layout)
            val scr = captureView(rootView)

            // Calc day view top margin from screen
            val screenPos = intArrayOf(0, 0)
            relativeLayout.getLocationOnScreen(screenPos)
            dayViewTop = cell.y - screenPos[1]

            // Split screenshot in two parts depends on day view top position
            splitScreenshotAnimate(scr, dayViewTop)

            // run animation of small screenshot above
            animateDayViewTransition(cell.x, dayViewTop, cell.width, cell.height, scr)
        }

        view?.isClickable = true
    }

    // Draws the view into a new ARGB bitmap of the view's size. A view not yet measured gets a 1x1
    // bitmap, because Bitmap.createBitmap rejects a zero width or height.
    private fun captureView(view: View): Bitmap {
        val size = if (view.width > 0 && view.height > 0)
            Pair(view.width, view.height)
        else
            Pair(1, 1)
        val scr = Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(scr))
        return scr
    }

    // Screenshots the strip and places the image one strip width to the left of the week layout.
    // The day shadow is moved in front so it draws over the image during the slide. The image
    // slides right to its layout position in 500 ms, then it is removed, the real strip is shown,
    // and onAnimationEnd runs. A null dayLayout skips all of this.
    private fun animateWeekSlide(dayLayout: View?, onAnimationEnd: () -> Unit) {
        if (dayLayout != null) {
            // Create screenshot of clicked day view
            val scr2 = captureView(dayLayout)

            // Create image view animated inside container
            val clicDayView = ImageView(dayLayout.context)
            weekViewLayout.addView(clicDayView)

            // Bring the day shadow view above
            // To appear while slide left
            dayShadowView.bringToFront()

            clicDayView.setImageBitmap(scr2)
            // The cyan background shows through any transparent pixels of the screenshot during
            // the slide.
            clicDayView.setBackgroundColor(Color.CYAN)

            // Start position to the left outside the container
            clicDayView.x = -scr2.width.toFloat()
            clicDayView.y = dayLayout.y

            // Animate sliding smoothly to the right position
            clicDayView.animate()
                .translationX(0f)
                .setDuration(500)
                .withEndAction {
                    weekViewLayout.removeView(clicDayView)
                    weekRecycler?.visibility = View.VISIBLE
                    onAnimationEnd()
                }
                .start()
        }
    }

    // Splits the screenshot at splitY and lays both halves over the current content. The top half
    // slides up by its own height and the bottom half slides down by the layout's height,
    // uncovering the day view that setViewsVisibility has already shown. Each piece is removed
    // after its 500 ms animation.
    private fun splitScreenshotAnimate(bitmap: Bitmap, splitY: Int) {

        // Calculate the height offset for the split, considering the screen position
        val screenPos = IntArray(2)
        relativeLayout.getLocationOnScreen(screenPos)

        // Create top part view and set its bitmap
        val topImageView = ImageView(context)
        // Views added last to a RelativeLayout draw above its earlier children, so both pieces
        // cover the layout.
        relativeLayout.addView(topImageView)

        // The top crop height is splitY, which is already relative to the layout's top. A zero or
        // negative result becomes a 1x1 bitmap in cropBitmap.
        val topBitmap = cropBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            splitY
        ) // Crop from 0 to split position

        topImageView.setImageBitmap(topBitmap)

        // Position top part of screenshot at the top of the screen
        topImageView.x = 0f
        topImageView.y = 0f // Start at the top of the screen

        // Create bottom part view and set its bitmap
        val bottomImageView = ImageView(context)
        relativeLayout.addView(bottomImageView)

        // The bottom part starts at splitY and its height is the bitmap height minus splitY. For
        // example, a 2000 px bitmap with splitY 400 gives 1600 px.
        val bottomBitmap = cropBitmap(
            bitmap,
            0,
            splitY,
            bitmap.width,
            (bitmap.height) - splitY
        ) // Crop from split position to end of screenshot

        bottomImageView.setImageBitmap(bottomBitmap)

        // Position bottom part of screenshot just below the split point
        bottomImageView.x = 0f
        bottomImageView.y = splitY.toFloat() // Start below the split point

        // Animate top part sliding up and out of the screen
        topImageView.animate()
            .translationY(
                (-topBitmap.height).toFloat()
            ) // Slide up out of screen
            .setDuration(500) // Animation duration
            .withEndAction { relativeLayout.removeView(topImageView) }
            .start()

        // Animate bottom part sliding down and out of the screen
        bottomImageView.animate()
            .translationY(
                relativeLayout.height.toFloat()
            ) // Slide down out of screen
            .setDuration(500) // Animation duration
            .withEndAction { relativeLayout.removeView(bottomImageView) }
            .start()
    }

    // Plays the day-to-agenda transition. A screenshot of the current screen is laid over it as a
    // cover, and the views switch to agenda mode underneath. One frame later, after 100 ms, a
    // second screenshot of the new layout is animated in by animateScreenshotSlide, which removes
    // the cover when it finishes.
    private fun captureAndOverlay() {
        val activity = activity ?: return

        // Get bitmap of the main view
        val screenLayout: View =
            activity.findViewById(R.id.relative_layout)
        val screenshotDayLayout: Bitmap = captureView(screenLayout)

        // Create a new ImageView to hold the screenshot of the day view
        val baseDayView = ImageView(activity)
        baseDayView.scaleType = ImageView.ScaleType.CENTER_CROP

        hiddenLayout?.addView(baseDayView)
        baseDayView.setImageBitmap(screenshotDayLayout)

        // The cover's background follows the theme, and it shows wherever the screenshot has
        // transparent pixels.
        if (QuabeRoApplication.getInstance().isDarkThemeActive) {
            baseDayView.setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    R.color.grayDark
                )
            )
        } else {
            baseDayView.setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    R.color.whiteMain
                )
            )
        }

        setViewsVisibility(View.GONE, View.VISIBLE, false)

        Choreographer.getInstance().postFrameCallbackDelayed(
            {

                // Get bitmap of the main view
                val screenshotDayTopView: ImageView = ImageView(activity)
                screenshotDayTopView.scaleType = ImageView.ScaleType.CENTER_CROP
                val scr = captureView(screenLayout)
                screenshotDayTopView.setImageBitmap(
                    scr
                )
                animateScreenshotSlide(screenLayout, scr) { hiddenLayout?.removeView(baseDayView) }
            },
            100
        )
    }

    // d is applied to the day-mode views (day view, strip, week layout and shadows) and h to the
    // on-call lists and the activity's main_fab. Hiding the day views also refreshes the title
    // from the agenda. params true then sets the strip to INVISIBLE, which keeps its space until
    // the slide-in shows it.
    private fun setViewsVisibility(d: Int, h: Int, params: Boolean) {
        dayViewContainer?.visibility = d
        nextOnCallLayout?.visibility = h
        oncallLayout?.visibility = h
        weekViewLayout.visibility = d
        weekRecycler?.visibility = d
        weekShadowView.visibility = d
        dayShadowView.visibility = d
        val fab = activity?.findViewById<View>(R.id.main_fab)
        fab?.visibility = h
        if (d == View.GONE) {
            updateToolbarTitle()
        }
        if (params) {
            weekRecycler?.visibility = View.INVISIBLE
        }
    }

    // Maps true to GONE and false to VISIBLE. When the host is the main activity, it also expands
    // the app bar and updates the bottom navigation behavior.
    private fun setBackButtonVisible(visible: Boolean) {
        backBtn.visibility = if (visible) View.GONE else View.VISIBLE
        val e = activity
        if (e is QuabeRoActivity) {
            e.expandAppBar()
            e.updateBottomNavBehavior()
        }
    }

    // Copies the given region of bitmap. A size of zero or less becomes 1x1. A region outside the
    // bitmap makes Bitmap.createBitmap throw IllegalArgumentException, and a blank bitmap of the
    // requested size is returned instead. For example, y 1900 with height 200 on a 2000 px bitmap
    // gives a blank 200 px-high bitmap.
    private fun cropBitmap(bitmap: Bitmap, x: Int, y: Int, width: Int, height: Int): Bitmap {
        val size = if (width > 0 && height > 0)
            Pair(width, height)
        else
            Pair(1, 1)
        var ret: Bitmap
        return try {
            ret = Bitmap.createBitmap(bitmap, x, y, size.first, size.second)
            ret
        } catch (e: Exception) {
            ret = Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888)
            ret
        }
    }

    // Binds the three day-view parts that CalendarEventsCallback later reads through the
    // companion's accessors.
    private fun bindDayViews(root: View) {
        dayViewEventsContainer =
            root.findViewById(R.id.day_view_events_container_ll)
        dayViewHsv = root.findViewById(R.id.dayview_hsv)

        nowTimeView = root.findViewById<LinearLayout>(R.id.now_time)
    }

    companion object {

        /**
         * Argument keys. The first holds the flag that decides whether the schedule toolbar stays
         * visible, and the second holds the user id.
         */
        private var profileCalendarFragmentTag =
            "com.quabero.androidclient.fragments.CalendarFragment.PROFILE_CALENDAR_FRAGMENT"
        private val userIdKey =
            "com.quabero.androidclient.fragments.CalendarFragment.USER_ID_KEY"

        /**
         * Returns the default locale's full month name for a zero-based month index. Any index
         * outside 0..11 returns the literal fallback text instead.
         */
        private fun getMonthName(num: Int): String {
            val dfs = DateFormatSymbols()
            val months = dfs.months
            return if (num >= 0 && num < 12) {
                months[num]
            } else {
                "wrong"
            }
        }

        /**
         * Builds the fragment with its two arguments. onCreateView requires these arguments and
         * throws without them. When isSchedule is false, the toolbar is hidden.
         */
        fun newInstance(
            isSchedule: Boolean,
            user: String
        ): UserCalendarFragment {
            val fragment = UserCalendarFragment()
            val args = Bundle()
            args.putBoolean(profileCalendarFragmentTag, isSchedule)
            args.putString(userIdKey, user)
            fragment.arguments = args
            return fragment
        }

        /**
         * Runs process after delay milliseconds, on the Looper of the calling thread. The
         * Handler() constructor throws when the calling thread has no Looper.
         */
        fun postDelayedRun(delay: Long, process: () -> Unit) {
            Handler().postDelayed(
                {
                    process()
                }, delay
            )
        }

        /** Runs the day view's delayed scrolls on the main thread. */
        private val delayedRunner = Handler(android.os.Looper.getMainLooper())

        /**
         * Together with the accessors below, this gives the nested action and callback classes the
         * fragment's reload method and its day-view views. Each view accessor returns null until
         * bindDayViews has run.
         */
        private fun reloadCalendar(fragment: UserCalendarFragment) = fragment.reloadUserCalendar()

        private fun getNowTimeView(fragment: UserCalendarFragment) = fragment.nowTimeView

        private fun getDayViewContainer(fragment: UserCalendarFragment) = fragment.dayViewContainer

        private fun getDayViewEventsContainer(fragment: UserCalendarFragment) = fragment.dayViewEventsContainer

        private fun getDayViewHsv(fragment: UserCalendarFragment) = fragment.dayViewHsv
    }
}
