package listeners

/**
 * Marks a fragment that is shown as a page of the main screen.
 */
interface PageFragment
