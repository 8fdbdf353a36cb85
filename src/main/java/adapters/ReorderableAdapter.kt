package adapters

/**
 * An adapter whose rows can be dragged to a new place; ReorderCallback hands it each move.
 */
interface ReorderableAdapter {
    fun moveItem(from: Int, to: Int)
}
