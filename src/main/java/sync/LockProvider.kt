package sync

import core.Element
import model.LockHandle

interface LockProvider : Element {
    /**
     * The LockHandle tied to this element.
     */
    val lock: LockHandle
}
