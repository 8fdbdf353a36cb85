package eventbus

/**
 * The user started dragging the month list.
 */
class DragStartedEvent
