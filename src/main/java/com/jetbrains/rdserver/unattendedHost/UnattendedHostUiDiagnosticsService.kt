/*
 * Detects a stalled UI thread with a latch: a check posts a runnable that counts the latch down,
 * then waits for it. The latch starts at zero, so the first check always posts a probe. While a
 * probe has not run, later checks wait on it again rather than posting more, so a stuck thread
 * holds at most one probe.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.util.application
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Tells whether the UI thread of the host responds, by posting a probe to it and waiting for the probe to run.
 */
class UnattendedHostUiDiagnosticsService private constructor() {
  @Volatile
  private var probe = CountDownLatch(0)

  /** A probe posted to the UI thread has not run yet. */
  val isBackendUnresponsive: Boolean
    get() = probe.count > 0

  /**
   * Probes the UI thread, or waits again for the probe that has not run yet.
   * @return whether the UI thread is busy (the probe did not run within [BUSY_MILLIS]) and whether it timed out
   * (nor within [TIMEOUT_MILLIS])
   */
  @Synchronized
  fun checkMainThreadStatus(): Pair<Boolean, Boolean> {
    if (!isBackendUnresponsive) {
      val newProbe = CountDownLatch(1)
      probe = newProbe
      application.invokeLater({ newProbe.countDown() }, ModalityState.any())
    }
    val busy = !probe.await(BUSY_MILLIS, TimeUnit.MILLISECONDS)
    // The second wait covers the remaining 1800 ms. For example, a probe that runs at 900 ms gives
    // busy but not timed out.
    val timedOut = busy && !probe.await(TIMEOUT_MILLIS - BUSY_MILLIS, TimeUnit.MILLISECONDS)
    return busy to timedOut
  }

  companion object {
    private const val BUSY_MILLIS = 200L
    private const val TIMEOUT_MILLIS = 2000L

    private val instance = UnattendedHostUiDiagnosticsService()

    @JvmStatic
    fun getInstance(): UnattendedHostUiDiagnosticsService = instance
  }
}
