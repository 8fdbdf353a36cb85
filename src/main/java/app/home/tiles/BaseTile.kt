/*
 * Defines the shared base for home-screen tiles: every subclass supplies a name and a tap handler
 * that takes an integer mode, and may override updateFrom. Tile colors are resolved lazily from
 * the application context. One ItemTouchHelper in the companion, built with TileDragCallback, lets
 * tiles be reordered by dragging in any direction while swiping stays disabled; the callback
 * reorders TileAdapter data and dims the dragged view until the gesture ends.
 */
package app.home.tiles

import adapters.TileAdapter
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

abstract class BaseTile {
    /**
     * Lazy, so the color is read on first access and the application context must be set up by
     * then.
     */
    protected val redColor by lazy { ContextCompat.getColor(QuabeRoApplication.appContext, R.color.redMain) }
    protected val greenColor by lazy { ContextCompat.getColor(QuabeRoApplication.appContext, R.color.greenMain) }
    protected val goldColor by lazy { ContextCompat.getColor(QuabeRoApplication.appContext, R.color.accentGold) }

    abstract val name: String

    abstract fun onTap(tileType: Int = 0)

    open fun updateFrom(tile: BaseTile) {}

    companion object {
        /**
         * One helper is created on first access and shared by the whole process; the direction
         * flags are separate bits, so adding them works like OR-ing.
         */
        val touchHelper by lazy {
            ItemTouchHelper(TileDragCallback(ItemTouchHelper.DOWN + ItemTouchHelper.UP + ItemTouchHelper.START + ItemTouchHelper.END))
        }
    }

    /**
     * Swipe directions are 0, so onSwiped is never reached by a swipe.
     */
    class TileDragCallback(dragDirs: Int) : ItemTouchHelper.SimpleCallback(dragDirs, 0) {
        override fun onMove(rv: RecyclerView, src: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Assumes the RecyclerView uses TileAdapter. The tile data is moved before
            // notifyItemMoved, so rebinding reads the new order.
            val adapter = rv.adapter as TileAdapter
            val from = src.adapterPosition
            val to = target.adapterPosition
            adapter.moveTile(from, to)
            adapter.notifyItemMoved(from, to)
            // Returning true tells ItemTouchHelper the move took place, so dragging continues from
            // the new position.
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // Only the drag state dims the view; the idle state passes a null holder, which the
            // safe call absorbs.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder?.itemView?.alpha = 0.5f
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)

            // Runs when the drag ends and undoes the half alpha set when the drag began.
            viewHolder.itemView.alpha = 1f
        }
    }

}
