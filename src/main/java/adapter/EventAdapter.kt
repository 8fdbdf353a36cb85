package adapter

import android.view.View
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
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
     * The cast is unchecked. It walks up from the concrete adapter class to the first
     * parameterized superclass and uses its first type argument.
     * Nothing here checks that the result is a Class.
     */
    @Suppress("UNCHECKED_CAST")
    fun getEventClass(): Class<out T> {
        var type: Type = javaClass.getGenericSuperclass()
        while (type !is ParameterizedType) {
            type = (type as Class<*>).getGenericSuperclass()
        }
        var arg = (type as ParameterizedType).actualTypeArguments[0]
        if (arg is ParameterizedType) arg = arg.rawType
        return arg
        as Class<out T>
    }

}
