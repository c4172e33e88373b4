// Stand-in for the host IDE platform: command-line results, the application's lifecycle topic and cache invalidation.
package com.intellij.ide

import com.intellij.openapi.application.PathManager
import com.intellij.util.messages.Topic
import java.nio.file.Path

/** The result of a command. */
data class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}

interface AppLifecycleListener {
  fun appClosing() {}

  companion object {
    val TOPIC = Topic(AppLifecycleListener::class.java)
  }
}

abstract class CachesInvalidator {
  open val description: String?
    get() = null

  abstract fun invalidateCaches()
}

object InvalidateCacheService {
  /** The invalidators of this host: its one cache is the caches folder under the system path. */
  private val invalidators: List<CachesInvalidator> = listOf(object : CachesInvalidator() {
    override fun invalidateCaches() {
      Path.of(PathManager.getSystemPath(), "caches").toFile().deleteRecursively()
    }
  })

  fun invalidateCaches(filter: (CachesInvalidator) -> Boolean) {
    invalidators.filter(filter).forEach { it.invalidateCaches() }
  }
}
