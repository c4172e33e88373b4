// Stand-in for the host IDE platform: application starters, paths, build information and the application with its UI thread.
package com.intellij.openapi.application

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.util.messages.MessageBus
import java.awt.GraphicsEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlin.system.exitProcess

abstract class ModernApplicationStarter {
  abstract val commandName: String

  open val isHeadless: Boolean
    get() = true

  open fun premain(args: List<String>) {}

  open fun canProcessExternalCommandLine(): Boolean = false

  abstract suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult

  abstract suspend fun start(args: List<String>)
}

/** The host's folders, each from a system property `host.<name>.path`, else under `~/.unattended-host`. */
object PathManager {
  private fun path(name: String): String =
    System.getProperty("host.$name.path") ?: Path.of(System.getProperty("user.home"), ".unattended-host", name).toString()

  @JvmStatic
  fun getHomePath(): String = path("home")

  @JvmStatic
  fun getHomePath(insideIde: Boolean): String = getHomePath()

  @JvmStatic
  fun getSystemPath(): String = path("system")

  @JvmStatic
  fun getConfigPath(): String = path("config")

  @JvmStatic
  fun getDefaultSystemPathFor(selector: String): String = Path.of(path("caches"), selector).toString()
}

/** The build is the setting `host.build`: a product code, a dash and a number. */
class ApplicationInfo private constructor() {
  /**
   * Here the build is a string taken from a system property, while the platform's build is a
   * BuildNumber object.
   */
  val build: String = System.getProperty("host.build", "HOST-1.0")

  companion object {
    private val instance = ApplicationInfo()

    @JvmStatic
    fun getInstance(): ApplicationInfo = instance
  }
}

class ModalityState private constructor() {
  companion object {
    @JvmField
    val NON_MODAL = ModalityState()

    private val ANY = ModalityState()

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}

class Application {
  val messageBus = MessageBus()

  private val uiThread = Executors.newSingleThreadExecutor { Thread(it, "UI thread").apply { isDaemon = true } }

  val isHeadlessEnvironment: Boolean
    get() = GraphicsEnvironment.isHeadless()

  /** Runs the runnable later on the UI thread; this host has no modal dialogs, so every modality state is met. */
  fun invokeLater(runnable: Runnable, state: ModalityState) {
    // Here the state is ignored and a plain single-thread executor runs the runnable, while the
    // platform runs it on the event dispatch thread once the modality allows.
    uiThread.execute(runnable)
  }

  fun invokeAndWait(runnable: Runnable) {
    uiThread.submit(runnable).get()
  }

  /** Tells the subscribers that the application closes, then ends the process; this host does not restart. */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    messageBus.subscribers(AppLifecycleListener.TOPIC).forEach { it.appClosing() }
    // Here force and exitConfirmed are ignored, so nothing can stop the exit, while the platform
    // may ask for confirmation unless the exit is forced.
    exitProcess(0)
  }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

sealed class CustomConfigMigrationOption {
  /** Asks for a clean config at the next start with a marker file in the config folder. */
  object StartWithCleanConfig : CustomConfigMigrationOption() {
    fun writeConfigMarkerFile() {
      val configDir = Files.createDirectories(Path.of(PathManager.getConfigPath()))
      Files.writeString(configDir.resolve("migrate.config"), "start-with-clean-config")
    }
  }
}
