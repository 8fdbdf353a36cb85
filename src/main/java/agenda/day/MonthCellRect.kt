/*
 * Holds a cell's on-screen position and size, in pixels, for click events.
 */
package agenda.day

data class MonthCellRect(val x: Int, val y: Int, val width: Int, val height: Int)
