// Stand-in for the coroutines library's delay: this host runs coroutines on their own threads, so waiting blocks that thread.
package kotlinx.coroutines

import kotlin.time.Duration

/**
 * Blocks this thread; the library's delay suspends without blocking.
 */
suspend fun delay(duration: Duration) {
  Thread.sleep(duration.inWholeMilliseconds)
}
