package com.quabero.androidclient.widgets.agenda

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView
import com.quabero.androidclient.widgets.AgendaCalendarView

/**
 * The agenda list under the month calendar; it knows the calendar view it belongs to.
 */
class AgendaListView : ListView {

    var agendaCalendarView: AgendaCalendarView? = null
        private set

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setAgendaCalendarView(view: AgendaCalendarView) {
        agendaCalendarView = view
    }
}
