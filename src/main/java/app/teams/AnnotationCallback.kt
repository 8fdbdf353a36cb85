/*
 * Declares a listener contract with two no-argument, no-result hooks, one for refresh and one for
 * close.
 */
package app.teams

interface AnnotationCallback {

    fun onRefresh()

    fun onClose()
}
