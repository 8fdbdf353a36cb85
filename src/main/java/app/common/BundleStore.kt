/*
 * Keeps Bundles by string key in memory; taking one returns it and removes it.
 */
package app.common

import android.os.Bundle

object BundleStore {
    private val bundles = LinkedHashMap<String, Bundle>()

    fun takeBundle(key: String): Bundle? = bundles[key]?.also { bundles.remove(key) }

    fun putBundle(key: String, bundle: Bundle) {
        bundles.put(key, bundle)
    }
}
