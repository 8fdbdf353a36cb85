package random

import java.util.Random

/**
 * A RandomHolder that draws from a java.util.Random.
 */
abstract class RandomSource : RandomHolder() {
    abstract val random: Random

    override fun nextBits(): Int = random.nextInt()
}
