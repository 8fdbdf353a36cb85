/*
 * Gives shared reading and exclusive writing from three coroutine mutexes. A writer holds
 * writeMutex and then resourceMutex for its whole block. A reader holds writeMutex only while it
 * registers, so a waiting writer holds back new readers. The first reader locks resourceMutex and
 * the last one unlocks it, and the optional callback is told of each change.
 */
package app.concurrency

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ReadWriteMutexImpl(
  private val onStateChange : (suspend (LockEvent) -> Unit)?
) : ReadWriteMutex {

  /**
   * Number of active readers, read and changed only while readerMutex is held.
   */
  private var readers = 0

  private val writeMutex = Mutex()

  private val resourceMutex = Mutex()

  private val readerMutex = Mutex()

  override suspend fun <T> withWriteLock(fn: suspend () -> T): T {
    writeMutex.withLock {
      resourceMutex.withLock {
        try {
          onStateChange?.invoke(LockEvent(LockOperation.WRITE, LockStatus.LOCKED))
          return fn.invoke()
        } finally {
          onStateChange?.invoke(LockEvent(LockOperation.WRITE, LockStatus.UNLOCKED))
        }
      }
    }
  }

  override suspend fun <T> withReadLock(block: suspend () -> T): T {
    var acquired = false
    try {
      // The first reader takes the resource lock, the last one releases it.
      writeMutex.withLock {
        readerMutex.withLock {
          if (readers == 0) {
            // The owner is this instance rather than a single reader, so whichever reader leaves
            // last may unlock it.
            resourceMutex.lock(this)
          }
          // Counted only once the resource lock is held, so a cancelled wait leaves no count.
          acquired = true
          if (readers++ == 0) {
            onStateChange?.invoke(LockEvent(LockOperation.READ, LockStatus.LOCKED))
          }
        }
      }
      // The block runs after writeMutex is released, so several readers can run it at the same
      // time.
      return block.invoke()
    } finally {
      if (acquired) readerMutex.withLock {
        if (--readers == 0) {
          try {
            onStateChange?.invoke(LockEvent(LockOperation.READ, LockStatus.UNLOCKED))
          } finally {
            resourceMutex.unlock(this)
          }
        }
      }
    }
  }
  
}
