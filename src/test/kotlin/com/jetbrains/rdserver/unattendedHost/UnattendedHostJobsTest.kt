/*
 * Runs the plug-in's entry points through PluginHost: each starter by its registered id, the
 * status handler by a real HTTP request and two helpers by direct calls, each expected to fail in
 * class initialization with a cause from the named class. The last two tests use the shared
 * singletons of the manager and the UI diagnostics service, so state left by one test carries into
 * the next in the same JVM.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.util.application
import host.PluginHost
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource

/**
 * Every job stops today where its class first reads its string table, which the sources ship empty:
 * each test checks that it gets there, through the registration and the start as the host joins them.
 */
class UnattendedHostJobsTest {
  /**
   * Passes only when the job throws ExceptionInInitializerError whose cause has the given type and
   * a frame from a class whose name starts with className, which also matches nested and companion
   * classes.
   */
  private fun assertStopsAtStringTable(className: String, cause: Class<out Throwable>, job: () -> Unit) {
    val error = assertThrows<ExceptionInInitializerError>(job)
    assertInstanceOf(cause, error.cause)
    assertTrue(error.cause!!.stackTrace.any { it.className.startsWith(className) }, error.cause!!.stackTraceToString())
  }

  @ParameterizedTest
  @CsvSource(
    "unattended, UnattendedHostStarter, java.lang.IllegalStateException",
    "unattended-help, UnattendedHostShowHelp, java.lang.StringIndexOutOfBoundsException",
    "unattended-invalidate-caches, UnattendedHostCacheInvalidatorStarter, java.lang.StringIndexOutOfBoundsException",
  )
  /**
   * The option -p 0 asks for a free port, and a fresh temporary folder serves as the project, so
   * runs never collide on a port or a folder.
   */
  fun `registered starter runs to its string table`(id: String, starter: String, cause: String) {
    val project = Files.createTempDirectory("project").toString()
    @Suppress("UNCHECKED_CAST")
    assertStopsAtStringTable("com.jetbrains.rdserver.unattendedHost.$starter", Class.forName(cause) as Class<out Throwable>) {
      PluginHost.runStarter(listOf(id, "-p", "0", project))
    }
  }

  @Test
  fun `status request over HTTP reaches the handler's string table`() {
    val server = PluginHost.serve(0)
    try {
      val port = (server.localAddress() as InetSocketAddress).port
      val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/status?token=t")).build()
      val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
      // PluginHost's dispatcher answers a thrown error with status 500 and the stack trace as the
      // body, so the first line names the error and the cause and its frames follow.
      assertEquals(500, response.statusCode())
      val body = response.body()
      assertTrue(body.startsWith(ExceptionInInitializerError::class.java.name), body)
      assertTrue(body.contains("Caused by: java.lang.StringIndexOutOfBoundsException"), body)
      assertTrue(body.contains("at com.jetbrains.rdserver.unattendedHost.UnattendedHostStatusHandler"), body)
    }
    finally {
      server.close()
    }
  }

  @Test
  fun `status and install path helpers called as their callers call them`() {
    assertStopsAtStringTable(UnattendedStatusUtil::class.java.name, StringIndexOutOfBoundsException::class.java) {
      UnattendedStatusUtil.getStatusJson()
    }
    assertStopsAtStringTable(CustomInstallPathHelper::class.java.name, StringIndexOutOfBoundsException::class.java) {
      CustomInstallPathHelper.checkPath()
    }
  }

  @Test
  fun `host endpoint opens on the loopback and a free port when none is given`() {
    val manager = UnattendedHostManager.getInstance()
    // This holds only if no earlier test in this JVM opened the endpoint, since the manager is one
    // shared instance.
    assertNull(manager.remoteDevDirectLink())
    val joinLink = manager.initUnattendedMode(null, null)
    assertTrue(joinLink.address.second > 0)
    assertEquals("tcp://127.0.0.1:${joinLink.address.second}", manager.remoteDevDirectLink())
  }

  @Test
  fun `UI thread that does not run the probe is busy, then timed out and unresponsive`() {
    val diagnostics = UnattendedHostUiDiagnosticsService.getInstance()
    // An idle UI thread runs the fresh probe within 200 ms.
    assertEquals(false to false, diagnostics.checkMainThreadStatus())
    val release = CountDownLatch(1)
    // Blocks the single UI thread, so the next probe has to wait behind it.
    application.invokeLater({ release.await() }, ModalityState.any())
    // This call takes about two seconds: it is busy after 200 ms and timed out after 2000 ms in
    // all.
    assertEquals(true to true, diagnostics.checkMainThreadStatus())
    assertTrue(diagnostics.isBackendUnresponsive)
    release.countDown()
    // Once the UI thread is released, whichever probe this check waits on runs within 200 ms.
    assertEquals(false to false, diagnostics.checkMainThreadStatus())
    assertFalse(diagnostics.isBackendUnresponsive)
  }
}
