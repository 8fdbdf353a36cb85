package random

import java.util.Random

class ThreadLocalRandomSource : RandomSource() {
    // One Random per thread, created on first access.
    private val storage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random {
            return Random()
        }
    }
    /**
     * Returns the calling thread's instance; do not hand it to another thread.
     */
    public override val random: Random
        get() = storage.get()
}
