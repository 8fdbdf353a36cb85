/*
 * Abstracts a source of random bits. The companion default forwards nextBits to a generator that
 * PlatformDefaults creates once, when the companion is initialized.
 */
package random

import platform.PlatformDefaults
import java.io.Serializable

abstract class RandomHolder {
    abstract fun nextBits(): Int

    companion object DefaultRandom : RandomHolder(), Serializable {
        private val platformRandom = PlatformDefaults.createRandom()

        // Serialized as a proxy that resolves back to this shared instance.
        private fun writeReplace(): Any {
            return SerializedForm
        }

        override fun nextBits(): Int {
            return platformRandom.nextBits()
        }

        private object SerializedForm : Serializable {
            private const val serialVersionUID = 0L

            /**
             * Java serialization calls this on each deserialized proxy, so every read returns the
             * one companion instance, and the platform generator itself is never written out.
             */
            private fun readResolve(): Any {
                return DefaultRandom
            }
        }
    }
}
