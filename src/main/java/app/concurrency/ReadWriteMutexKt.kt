/*
 * Runs the configuration block on a new builder, then returns what the builder builds.
 */
package app.concurrency

fun createReadWriteMutex(
  block: ReadWriteMutexBuilder.() -> Unit = {}
) : ReadWriteMutex {
  return with(ReadWriteMutexBuilder()) {
    block.invoke(this)
    build()
  }
}
