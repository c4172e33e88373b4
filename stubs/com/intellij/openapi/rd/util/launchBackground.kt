// Stand-in for the host IDE platform: runs a suspend block on a background thread with the standard library's coroutines.
package com.intellij.openapi.rd.util

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.concurrent.thread
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

private val logger = Logger.getInstance(Lifetime::class.java)

/**
 * The lifetime is ignored here, so ending it cancels nothing, unlike the platform's version.
 */
fun Lifetime.launchBackground(block: suspend () -> Unit) {
  thread(isDaemon = true, name = "background") {
    block.startCoroutine(Continuation(EmptyCoroutineContext) { result ->
      result.exceptionOrNull()?.let { logger.error("background task failed", it) }
    })
  }
}
