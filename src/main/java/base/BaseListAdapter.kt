package base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import java.util.WeakHashMap

/**
 * Base of the list adapters whose rows swipe open. itemManager remembers which position is open,
 * so a recycled row shows the state of the item it is bound to, and keeps at most one row open.
 */
abstract class BaseListAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    val itemManager = SwipeItemManager()

    /**
     * Id of the SwipeLayout inside a row. The adapters here use that id as their view type, so
     * that is the default.
     */
    open fun getSwipeLayoutResourceId(position: Int): Int {
        return getItemViewType(position)
    }

    inner class SwipeItemManager {
        private val openPositions = HashSet<Int>()
        private val rowStates = WeakHashMap<SwipeLayout, RowState>()

        /**
         * Ties the row's SwipeLayout to position and shows it open or closed as last left. Rows
         * without a SwipeLayout of the expected id are left alone.
         */
        fun bindView(view: View, position: Int) {
            val swipeLayout = findSwipeLayout(view, position) ?: return
            val state = rowStates.getOrPut(swipeLayout) {
                RowState().also { swipeLayout.addSwipeListener(it) }
            }
            state.position = position
            if (openPositions.contains(position)) {
                swipeLayout.open(false)
            } else {
                swipeLayout.close(false, false)
            }
        }

        fun closeAllExcept(layout: SwipeLayout?) {
            for (other in rowStates.keys.toList()) {
                if (other !== layout) other.close()
            }
        }

        fun closeAllItems() {
            openPositions.clear()
            for (layout in rowStates.keys.toList()) layout.close()
        }

        /** Records whether the row of this layout is open, as it is shown now. */
        fun updateSwipeState(layout: SwipeLayout) {
            val state = rowStates[layout] ?: return
            if (layout.openStatus == SwipeLayout.Status.Open) {
                openPositions.add(state.position)
            } else {
                openPositions.remove(state.position)
            }
        }

        fun isOpen(position: Int): Boolean = openPositions.contains(position)

        private fun findSwipeLayout(view: View, position: Int): SwipeLayout? {
            if (view is SwipeLayout) return view
            return view.findViewById<View>(getSwipeLayoutResourceId(position)) as? SwipeLayout
        }

        private inner class RowState : SwipeLayout.SwipeListener {
            var position = RecyclerView.NO_POSITION

            override fun onStartOpen(layout: SwipeLayout) {}

            override fun onOpen(layout: SwipeLayout) {
                // One open row at a time.
                openPositions.clear()
                openPositions.add(position)
                closeAllExcept(layout)
            }

            override fun onStartClose(layout: SwipeLayout) {}

            override fun onClose(layout: SwipeLayout) {
                openPositions.remove(position)
            }

            override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {}

            override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {}
        }
    }
}
