/*
 * Lock implementation whose lock and unlock do nothing.
 */
package locks

object NoOpLock : LockFactory {
    override fun unlock() {}
    override fun lock() {}
}
