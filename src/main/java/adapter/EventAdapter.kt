package adapter

import android.view.View
import java.util.Calendar

/**
 * Interface description for adapters that customize event creation for concrete
 * Event entities
 */
abstract class EventAdapter<out T> {

    /**
     * Returns the layout id for this adapter
     */
    abstract fun getLayoutId(): Int

    /**
     * Binds the view for an event
     *
     * @param view View that displays the event
     * @param event The event
     * @param position The event's position in the data model
     */
    abstract fun bindEvent(view: View, event: @UnsafeVariance T, position: Int)

    /**
     * Binds the view for a date
     *
     * @param view View that displays the date
     * @param calendar Calendar object of the date to bind
     */
    abstract fun bindDate(view: View, calendar: Calendar)

    /**
     * Returns the view type for this adapter
     *
     * @param isEmptyEvent true for an empty event
     * @return The view type for this adapter
     */
    abstract fun getViewType(isEmptyEvent: Boolean): Int

    /**
     * The cast is unchecked. It relies on getGenericSuperclass of the concrete adapter class.
     * Nothing here checks that the result is a Class.
     */
    @Suppress("UNCHECKED_CAST")
    fun getEventClass(): Class<out T> {
        return javaClass.getGenericSuperclass()
        as Class<out T>
    }

}
