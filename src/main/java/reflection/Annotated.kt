package reflection

/**
 * An element that can carry annotations.
 */
interface Annotated
