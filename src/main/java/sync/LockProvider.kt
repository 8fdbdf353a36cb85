/*
 * Coroutine context element that carries a kotlinx Mutex, exposed as lock.
 */
package sync

import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.sync.Mutex as LockHandle

interface LockProvider : Element {
    val lock: LockHandle
}
