package platform

import random.RandomHolder
import random.ThreadLocalRandomSource

object PlatformDefaults {
    /** The random source used when none is given: one java.util.Random per thread. */
    fun createRandom(): RandomHolder = ThreadLocalRandomSource()
}
