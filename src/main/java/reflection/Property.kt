/*
 * A getter that reads from a receiver and is also Accessible; it declares no members of its own.
 */
package reflection

interface Property<in T, out V> : ReceiverGetter<T, V>, Accessible<V>
