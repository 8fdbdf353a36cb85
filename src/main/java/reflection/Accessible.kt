package reflection

/**
 * A member whose value of type V can be read.
 */
interface Accessible<out V>
