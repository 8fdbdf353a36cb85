/*
 * Holds a slug, a display name and an integer rank as one immutable value.
 */
package adapters

data class AdapterPolicy(val slug: String, val name: String, val rank: Int)
