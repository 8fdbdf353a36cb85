/*
 * Distinguishes picking one item from picking several.
 */
package app.model

enum class SelectionMode {
    Single,
    Multiple
}
