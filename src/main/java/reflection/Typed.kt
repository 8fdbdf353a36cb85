package reflection

/**
 * An element that has a type.
 */
interface Typed
