/*
 * Draws a month-calendar home-screen widget with RemoteViews and an on-call text line, keeping its
 * state in the default SharedPreferences. onUpdate enqueues a FetchWidgetDataService job for each
 * widget ID. The fetched result comes back as an ACTION_WIDGET_DATA_FETCHED broadcast, which
 * onReceive stores and renders for that ID. The previous, next and reset controls broadcast
 * actions that rewrite the stored month and year, then redraw every widget through
 * refreshAllWidgets. renderWidget reads the widget's size options to choose a six-row month grid
 * or a one- or two-row mini view.
 */
package com.quabero.androidclient.data

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.JobIntentService
import com.quabero.androidclient.R
import com.quabero.androidclient.SplashActivity
import com.quabero.androidclient.networking.FetchWidgetDataService
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar

class VOAppWidgetProvider : AppWidgetProvider() {

  companion object {
    const val ACTION_PREVIOUS_MONTH = "com.quabero.androidclient.data.VOAppWidgetProvider.action.PREVIOUS_MONTH"
    const val ACTION_NEXT_MONTH = "com.quabero.androidclient.data.VOAppWidgetProvider.action.NEXT_MONTH"
    const val ACTION_RESET_MONTH = "com.quabero.androidclient.data.VOAppWidgetProvider.action.RESET_MONTH"
    const val ACTION_WIDGET_DATA_FETCHED = "com.quabero.androidclient.data.VOAppWidgetProvider.action.ACTION_WIDGET_DATA_FETCHED"

    const val EXTRA_NEXT_ON_CALL_WIDGET_TEXT = "com.quabero.androidclient.data.VOAppWidgetProvider.extra.NEXT_ON_CALL_WIDGET_TEXT_EXTRA"
    const val EXTRA_NEXT_ON_CALL_WIDGET_TIME = "com.quabero.androidclient.data.VOAppWidgetProvider.extra.NEXT_ON_CALL_WIDGET_TIME_EXTRA"
  }

  /**
   * Per-instance state; it holds the service PendingIntent of the first ID in a call.
   */
  private var pendingFetchIntent: PendingIntent? = null

  /**
   * Month and year keys carry no widget ID, so paging one widget pages them all.
   */
  private val PREF_MONTH = "com.quabero.androidclient.data.VOAppWidgetProvider.month"
  private val PREF_YEAR = "com.quabero.androidclient.data.VOAppWidgetProvider.year"
  /**
   * One timestamp is shared by all widgets; the last fetch writes it and it becomes the
   * highlighted day. The text key instead gets the widget ID appended.
   */
  private val PREF_TIME = "com.quabero.androidclient.data.VOAppWidgetProvider.PREF_TIME"
  private val PREF_TEXT = "com.quabero.androidclient.data.VOAppWidgetProvider.PREF_TEXT"

  /**
   * Builds the whole layout from scratch and pushes it to one widget. With a null oncallText the
   * on-call label keeps its layout text.
   */
  private fun renderWidget(context: Context, appWidgetId: Int, oncallText: String? = null) {
    val manager = AppWidgetManager.getInstance(context)
    val res = context.resources

    var numRows = 6
    var shortMonthLabel = false
    var miniView = false

    val options = manager.getAppWidgetOptions(appWidgetId)
    // Look up widget dimensions in the options Bundle.
    if (options != null) {
      // Bundle.getInt returns 0 for a missing size, which falls under both thresholds and selects
      // the short label and the mini view.
      val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
      val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

      shortMonthLabel = widthDp <= res.getInteger(R.integer.max_width_short_month_label_dp)
      miniView = heightDp <= res.getInteger(R.integer.max_height_mini_view_dp)

      // Assume 6 rows except when in mini mode.
      if (miniView) {
        // Mini mode shows one or two rows
        val oneMiniRow = heightDp <= res.getInteger(R.integer.max_height_mini_view_1_row_dp)
        // Mini heights at or below the one-row limit show one week; larger mini heights show two.
        numRows = if (oneMiniRow) 1 else 2
      }
    }

    val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    val views = RemoteViews(context.packageName, R.layout.app_widget)
    val todayCal = Calendar.getInstance()
    // A stored time above zero replaces now, so the highlighted today cell is that time's day. A
    // value of 0, or no value, keeps the current time.
    todayCal.timeInMillis = preferences.getLong(PREF_TIME, 0L).takeIf { it > 0 } ?: todayCal.timeInMillis
    val todayDayOfYear = todayCal[Calendar.DAY_OF_YEAR]
    val todayYear = todayCal[Calendar.YEAR]

    var month = 1
    var year = 1
    if (!miniView) {
      // Calendar.MONTH is zero-based. Without stored navigation the grid shows the month of the
      // time above.
      month = preferences.getInt(PREF_MONTH, todayCal[Calendar.MONTH])
      year = preferences.getInt(PREF_YEAR, todayCal[Calendar.YEAR])
      // The day is set to 1 before the month changes so a late day cannot roll over. Day 31 moved
      // into a 30-day month would otherwise normalize into the month after.
      todayCal[Calendar.DAY_OF_MONTH] = 1
      todayCal[Calendar.MONTH] = month
      todayCal[Calendar.YEAR] = year
    } else {
      // Mini view ignores stored navigation and always shows the weeks around the time above.
      month = todayCal[Calendar.MONTH]
    }

    // Set month title.
    val fmt = SimpleDateFormat(if (shortMonthLabel) "MMM yy" else "MMMM yyyy")
    views.setTextViewText(R.id.month_label, fmt.format(todayCal.getTimeInMillis()))

    // Find the first day to display.
    if (!miniView) {
      todayCal[Calendar.DAY_OF_MONTH] = 1
      // Rewind to "beginning of week" within the month.
      val currentWeekDay = todayCal[Calendar.DAY_OF_WEEK] - 1 // [0-6]
      todayCal.add(Calendar.DAY_OF_MONTH, -currentWeekDay)
    } else {
      // Start with today
      val currentWeekDay = todayCal[Calendar.DAY_OF_WEEK] - 1 // [0-6]
      // Rewinds to the Sunday of the highlighted day's week, so that week is the first mini row.
      todayCal.add(Calendar.DAY_OF_MONTH, -currentWeekDay)
    }

    views.removeAllViews(R.id.calendar);

    /*
     * Add a row of lables for the week.
     */
    val header = RemoteViews(context.getPackageName(), R.layout.row_header)
    // shortWeekdays is indexed by DAY_OF_WEEK values, so 1..7 gives Sunday through Saturday,
    // matching the Sunday-first grid.
    val dow = DateFormatSymbols.getInstance().shortWeekdays
    for (i in 1..7) {
      val day = RemoteViews(context.getPackageName(), R.layout.cell_header)
      day.setTextViewText(android.R.id.text1, dow[i])
      header.addView(R.id.row_container, day)
    }
    views.addView(R.id.calendar, header)

    /*
     * Add the week rows.
     */
    for (j in 0 until numRows) {
      // Create the row.
      val row = RemoteViews(context.getPackageName(), R.layout.row_week)

      // Add each day of the week.
      for (i in 0..6) {
        // Decide which cell layout we want:
        //  - day not in current month
        //  - day in current month
        //  - today
        val isThisMonth = todayCal[Calendar.MONTH] == month
        // Compared against the year and day-of-year captured before todayCal was moved.
        val isToday = todayCal[Calendar.YEAR] == todayYear &&
            todayCal[Calendar.DAY_OF_YEAR] == todayDayOfYear
        val isStartOfMonth = todayCal[Calendar.DAY_OF_MONTH] == 1

        var cellLayout = R.layout.cell_day
        // Today's style takes precedence over the in-month style.
        if (isToday) {
          cellLayout = R.layout.cell_today
        } else if (isThisMonth) {
          cellLayout = R.layout.cell_day_this_month
        }
        val day = RemoteViews(context.getPackageName(), cellLayout)
        day.setTextViewText(android.R.id.text1, Integer.toString(todayCal[Calendar.DAY_OF_MONTH]))
        // Every first-of-month cell gets a short month name, including one from the following
        // month in the trailing rows.
        if (isStartOfMonth) {
          day.setTextViewText(R.id.month_label, SimpleDateFormat("MMM").format(todayCal.getTimeInMillis()))
        }
        row.addView(R.id.row_container, day)
        todayCal.add(Calendar.DAY_OF_MONTH, 1)
      }
      views.addView(R.id.calendar, row);
    }

    // Previous month button
    views.setViewVisibility(R.id.prev_month_button, if (miniView) View.GONE else View.VISIBLE)
    // The month broadcasts share request code 0; their different actions keep the PendingIntents
    // separate, and FLAG_UPDATE_CURRENT refreshes an existing one.
    views.setOnClickPendingIntent(R.id.prev_month_button,
        PendingIntent.getBroadcast(context,
            0,
            Intent(context, VOAppWidgetProvider::class.java).setAction(ACTION_PREVIOUS_MONTH),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

    // Next month button
    views.setViewVisibility(R.id.next_month_button, if (miniView) View.GONE else View.VISIBLE)
    views.setOnClickPendingIntent(R.id.next_month_button,
        PendingIntent.getBroadcast(context,
            0,
            Intent(context, VOAppWidgetProvider::class.java).setAction(ACTION_NEXT_MONTH),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

    // When tapping the month name, return to the current month.
    views.setOnClickPendingIntent(R.id.month_label,
        PendingIntent.getBroadcast(context,
            0,
            Intent(context, VOAppWidgetProvider::class.java).setAction(ACTION_RESET_MONTH),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

    // Tapping the logo opens SplashActivity.
    views.setOnClickPendingIntent(R.id.vo_logo,
        PendingIntent.getActivity(context, 0, Intent(context, SplashActivity::class.java), PendingIntent.FLAG_IMMUTABLE))

    if (oncallText != null) {
      views.setTextViewText(R.id.oncall_tv, oncallText)
      // The match is case-insensitive. Text containing "error" turns the label into a retry
      // control that sends ACTION_APPWIDGET_UPDATE for just this ID, which super.onReceive routes
      // to onUpdate to fetch again. The widget ID serves as the request code, so each widget keeps
      // its own PendingIntent.
      if (oncallText.contains("error", true)) {
        views.setOnClickPendingIntent(R.id.oncall_tv,
            PendingIntent.getBroadcast(context, appWidgetId, Intent(context, VOAppWidgetProvider::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId)), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
      }
    }

    // Replaces the widget's whole view with these RemoteViews.
    manager.updateAppWidget(appWidgetId, views)

  }

  /**
   * Redraws every widget of this provider with its own stored on-call text; the month-change
   * actions call this.
   */
  private fun refreshAllWidgets(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    val appWidgetIds = manager.getAppWidgetIds(ComponentName(context, VOAppWidgetProvider::class.java))
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    appWidgetIds.forEach {
      renderWidget(context, it, preferences.getString(PREF_TEXT + it, null))
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    // Called first so standard widget broadcasts, such as update requests, still reach onUpdate
    // before the custom actions are checked.
    super.onReceive(context, intent)
    if (ACTION_PREVIOUS_MONTH == intent.action) {
      val preferences = PreferenceManager.getDefaultSharedPreferences(context)
      val now = Calendar.getInstance()
      val month = preferences.getInt(PREF_MONTH, now[Calendar.MONTH])
      val year = preferences.getInt(PREF_YEAR, now[Calendar.YEAR])
      // Day 1 is set before month and year, so stepping back from a long month cannot skip a
      // month. add rolls the year, so month 0 becomes month 11 of the year before.
      now[Calendar.DAY_OF_MONTH] = 1
      now[Calendar.MONTH] = month
      now[Calendar.YEAR] = year
      now.add(Calendar.MONTH, -1)
      preferences.edit()
          .putInt(PREF_MONTH, now[Calendar.MONTH])
          .putInt(PREF_YEAR, now[Calendar.YEAR])
          .apply()
      refreshAllWidgets(context)
    } else if (ACTION_NEXT_MONTH == intent.action) {
      val preferences = PreferenceManager.getDefaultSharedPreferences(context)
      val now = Calendar.getInstance()
      val month = preferences.getInt(PREF_MONTH, now[Calendar.MONTH])
      val year = preferences.getInt(PREF_YEAR, now[Calendar.YEAR])
      now[Calendar.DAY_OF_MONTH] = 1
      now[Calendar.MONTH] = month
      now[Calendar.YEAR] = year
      // Same steps in the other direction: month 11 plus one becomes month 0 of the next year.
      now.add(Calendar.MONTH, 1)
      preferences.edit()
          .putInt(PREF_MONTH, now[Calendar.MONTH])
          .putInt(PREF_YEAR, now[Calendar.YEAR])
          .apply()
      refreshAllWidgets(context)
    } else if (ACTION_RESET_MONTH == intent.action) {
      // Removing both keys makes renderWidget fall back to the month of the stored time, or of
      // now.
      PreferenceManager.getDefaultSharedPreferences(context)
          .edit()
          .remove(PREF_MONTH)
          .remove(PREF_YEAR)
          .apply()
      refreshAllWidgets(context)
    } else if (ACTION_WIDGET_DATA_FETCHED == intent.action) {
      // A missing ID defaults to 0 and a missing time to 0. A time of 0 is still stored, and
      // renderWidget then uses the current time.
      val appWidgetId: Int = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
      val nextOnCallTime = intent.getLongExtra(EXTRA_NEXT_ON_CALL_WIDGET_TIME, 0L)
      val oncallText = intent.getStringExtra(EXTRA_NEXT_ON_CALL_WIDGET_TEXT)
      PreferenceManager.getDefaultSharedPreferences(context)
          .edit()
          .putLong(PREF_TIME, nextOnCallTime)
          .putString(PREF_TEXT + appWidgetId, oncallText)
          .apply()
      // Only the widget this fetch was for is redrawn; the others keep their view until their own
      // fetch or a month change.
      renderWidget(context, appWidgetId, oncallText)
    }
  }

  /**
   * Runs for the IDs that the system or a broadcast asks to update; drawing waits for the fetch
   * result.
   */
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    super.onUpdate(context, appWidgetManager, appWidgetIds)
    // Start the service to fetch on call data.
    appWidgetIds.forEach {
      val serviceIntent = Intent(context, FetchWidgetDataService::class.java)
      serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it)
      // Each ID's service intent is enqueued under job ID 9999; only the first gets a PendingIntent.
      if (pendingFetchIntent == null) {
        pendingFetchIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      }
      // JobIntentService expects one job ID per service class, so all IDs share 9999 and their
      // intents queue as separate work items.
      JobIntentService.enqueueWork(context, FetchWidgetDataService::class.java, 9999, serviceIntent)
    }
  }
}
