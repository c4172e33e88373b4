/*
 * Runs the IDE as an unattended remote-development host that is driven from the command line.
 * premain switches the host manager into unattended mode. start passes argument lists with more
 * than one element to processExternalCommandLine, which parses the options, refuses to run while a
 * non-default project is open, initialises the host, prints its links and opens the project named
 * by the second positional argument. Once the project is open, a JSON status file named after the
 * process id is written to the active and recent projects directories. The recent file is
 * rewritten every second while the project lifetime is alive, and the active file is deleted when
 * that lifetime ends.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.intellij.remoteDev.util.RemoteDevPaths
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.ui.IconManager
import com.intellij.util.application
import com.intellij.util.io.createFile
import com.intellij.util.io.readText
import com.intellij.util.io.write
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.env.UnattendedEnvUtils
import kotlinx.coroutines.delay
import java.io.IOException
import java.net.InetAddress
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createTempFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.time.Duration.Companion.seconds
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException

/**
 * An open class, so subclasses can override isLegacy; every other behaviour of the starter is
 * shared.
 */
open class UnattendedHostStarter : ModernApplicationStarter() {
  override val commandName: String
    get() = a(1938968976, 1938967040, 36659901860938L.toInt())

  /**
   * In this code, true only adds a warning at the beginning of start.
   */
  protected open val isLegacy: Boolean
    get() = false

  /**
   * Declared final and false, so no subclass can make this starter headless.
   */
  final override val isHeadless: Boolean
    get() = false

  /**
   * Runs before start, so the manager is already in unattended mode when start and
   * processExternalCommandLine run.
   */
  override fun premain(args: List<String>) {
    super.premain(args)

    UnattendedHostManager.getInstance().setUnattendedMode()
  }

  /**
   * Called only from start, and only when there is more than one argument, so the three properties
   * are set before the path check and command processing.
   */
  private fun setupInitialConfiguration() {
    logger.info(a(115815655, 115824284, 4870377105727L.toInt()))
    System.setProperty(a(115815654, -115828180, 4870377105727L.toInt()), a(115815649, -115809511, 4870377105727L.toInt()))
    System.setProperty(a(115815648, 115823621, 4870377105727L.toInt()), a(115815651, -115819781, 4870377105727L.toInt()))
    System.setProperty(a(115815650, 115833472, 4870377105727L.toInt()), a(115815661, 115831836, 4870377105727L.toInt()))
  }

  override suspend fun start(args: List<String>) {
    if (isLegacy) {
      logger.warn(a(-1856982001, 1856978176, 39889218267612L.toInt()) + commandName + a(-1856982004, -1856983111, 39889218267612L.toInt()))
    }

    if (application.isHeadlessEnvironment) {
      IconManager.activate(null)
    }

    // The full list is later parsed as it stands, so element 0 is the command name itself; ["cmd"]
    // does nothing, while ["cmd", "/work/app"] is processed.
    if (args.size > 1) {
      setupInitialConfiguration()

      CustomInstallPathHelper.checkPath()

      val cliResult = processExternalCommandLine(args, null)

      logger.info(cliResult.message)
      println(cliResult.message)

      // Exit code 2 (projects already open) and 3 (startup exception) shut the application down; 0
      // leaves the host running.
      if (cliResult.exitCode != 0) {
        application.exit(true, true, false)
      }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * Also reachable for external command lines because canProcessExternalCommandLine returns true;
   * currentDirectory is not used.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val parser = DefaultParser()
    val commandLine = try {
      parser.parse(cliOptions, args.toTypedArray())
    } catch (e: ParseException) {
      return printHelpAndExitWithError(a(231189784, 231184086, 334776266958L.toInt()), cliOptions)
    }

    // When the option checked here is present, the method returns the same help result that a
    // parse error produces.
    if (commandLine.hasOption(a(231189785, -231184195, 334776266958L.toInt()))) {
      return printHelpAndExitWithError(a(231189786, -231209856, 334776266958L.toInt()), cliOptions)
    }

    logger.info(a(231189787, 231193106, 334776266958L.toInt()))

    @Suppress("DEPRECATION")
    val existingProjects = ProjectManager.getInstance().openProjects.filter { !it.isDefault }
    // The default project is filtered out, so only a real open project causes code 2, before any
    // host state is changed.
    if (existingProjects.isNotEmpty()) {
      val notAllowedMessage = a(231189765, 231190027, 334776266958L.toInt())

      logger.warn(notAllowedMessage)
      return CliResult(2, notAllowedMessage)
    }

    val unattendedHostManager = UnattendedHostManager.getInstance()

    val componentPort = commandLine.getOptionValue('p')?.toInt()
    // Both values stay null when their options are absent, and initUnattendedMode receives them as
    // they are.
    val bindAddress = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // Collects messages about defaulted SSH link values so that prettyPrintLinks can show them
    // next to the links.
    val warnings = ArrayList<String>()
    val sshLinkHost = getSshLinkHost(commandLine)
    sshLinkHost.error?.let { warnings.add(it) }
    val sshLinkUser = getSshLinkUser(commandLine)
    sshLinkUser.error?.let { warnings.add(it) }
    // If the option read here is absent, port 22 is used and a warning is recorded; otherwise the
    // else branch parses the option value.
    val sshLinkPort = if (commandLine.getOptionValue(a(231189767, -231203848, 334776266958L.toInt()))?.toInt() == null) {
      val warning = a(231189760, 231183931, 334776266958L.toInt())
      logger.warn(warning)
      warnings.add(warning)
      22
    }
    else {
      commandLine.getOptionValue(a(231189761, -231194106, 334776266958L.toInt()))?.toInt()!!
    }

    // Positional arguments: [0] is the command name, [1] the project passed to openProject, [2]
    // optional status parameters; "cmd /p" gives parameters = null. A failing check throws
    // IllegalStateException out of this method.
    check(commandLine.args.size >= 2) { a(231189762, -231191826, 334776266958L.toInt()) }
    check(commandLine.args.size <= 3) { a(231189763, -231185860, 334776266958L.toInt()) }
    val command = commandLine.args[1]
    val parameters = commandLine.args.getOrNull(2)

    // Any failure while initialising becomes exit code 3 through reportStartupException; on
    // success the join link comes back.
    val joinLink = try {
      unattendedHostManager.initUnattendedMode(bindAddress, componentPort)
    }
    catch (t: Throwable) {
      return reportStartupException(t)
    }

    val currentPid = ProcessHandle.current().pid()

    val pidMessage = a(231189773, 231210456, 334776266958L.toInt()) + currentPid
    println(pidMessage)
    logger.info(a(231189774, -231210381, 334776266958L.toInt()) + currentPid)
    logger.info(a(231189775, 231193336, 334776266958L.toInt()) + joinLink.address.second)
    // A fixed "<hidden>" placeholder is logged here instead of a value.
    logger.info(a(231189768, 231201278, 334776266958L.toInt()) + "<hidden>")

    // The !! means the direct link must exist after initUnattendedMode returns.
    val remoteDevDirectLink = unattendedHostManager.remoteDevDirectLink()!!
    logger.info(a(231189769, 231180554, 334776266958L.toInt()) + remoteDevDirectLink)

    // The build string serves as the client version inside the SSH link details.
    val clientVersion = ApplicationInfo.getInstance().build.toString()
    logger.info(a(231189771, 231201499, 334776266958L.toInt()) + clientVersion)
    logger.info(a(231189812, -231200165, 334776266958L.toInt()) + command)

    // Add the SSH Link Connection Details
    val sshLinkConnectionDetails = SshLinkConnectionDetails(
      clientVersion,
      command,
      sshLinkHost.value,
      sshLinkPort,
      sshLinkUser.value,
    )

    // The same parameters yield both the HTTP URL and the gateway URL, and both are stored in
    // UnattendedEnvUtils before they are printed.
    val sshLinkUrl: String = RemoteDevProtocolUtil.createHttpUrl(sshLinkConnectionDetails.toParams())
    logger.info(a(231189814, -231197287, 334776266958L.toInt()) + sshLinkUrl)

    val sshLinkUrlOnGateway: String = RemoteDevProtocolUtil.createGatewayUrl(sshLinkConnectionDetails.toParams())

    logger.info(a(231189815, 231200167, 334776266958L.toInt()) + sshLinkUrlOnGateway)

    UnattendedEnvUtils.getInstance().setSshLinks(sshLinkUrl, sshLinkUrlOnGateway)
    prettyPrintLinks(remoteDevDirectLink, sshLinkUrl, sshLinkUrlOnGateway, warnings)

    // Start Project and handle errors
    val project = try {
      // A system property may ask for a blocking dialog before the project is opened
      if (System.getProperty(a(231189808, 231182511, 334776266958L.toInt())) == a(231189809, -231185382, 334776266958L.toInt())) {
        // invokeAndWait blocks this coroutine until the dialog closes, so the project is opened
        // only afterwards.
        application.invokeAndWait {
          MessagesService.getInstance().showMessageDialog(
            project = null,
            message = a(1783477848, -1783468358, 105474023386054L.toInt()),
            title = a(1783477849, 1783485270, 105474023386054L.toInt()),
            options = arrayOf(a(1783477855, -1783489994, 105474023386054L.toInt())),
            icon = null,
            doNotAskOption = null
          )
        }
      }
      // Failures while opening also become exit code 3.
      unattendedHostManager.openProject(command)
    }
    catch (t: Throwable) {
      return reportStartupException(t)
    }

    // A local function, so each call rebuilds the status with a new dateLastOpened; the background
    // updater calls it every second.
    fun getStatus(): UnattendedHostStatus = getProjectStatus(project, parameters)

    // Order matters: the status files are written before old recent files are pruned, and pruning
    // keeps this pid's file. A failure at any step skips the remaining steps and is only logged,
    // and the result is still OK.
    try {
      val projectStatus = getStatus()
      writeStatusFiles(currentPid, projectStatus)
      removeOldRecentFiles(projectStatus)
      startRecentFileUpdate(project.lifetime, currentPid, ::getStatus)
      scheduleActiveFileRemove(project.lifetime, currentPid)
      registerExitListener(project)
    }
    catch (e: Throwable) {
      logger.warn(a(231189810, -231182256, 334776266958L.toInt()), e)
    }

    return CliResult.OK
  }

  /**
   * Registers only while the lifetime is alive; only the active file is deleted, and the recent
   * file stays.
   */
  private fun scheduleActiveFileRemove(projectLifetime: Lifetime, currentPid: Long) {
    projectLifetime.onTerminationIfAlive {
      Files.deleteIfExists(RemoteDevPaths.getLocalActiveProjectsDir().resolve(currentPid.toString()))
    }
  }

  private fun getProjectStatus(project: Project, parameters: String?): UnattendedHostStatus {
    val projectStatus = UnattendedStatusUtil.getStatus(arrayOf(project), parameters)
    // Only the first project gets the current time in milliseconds as dateLastOpened.
    projectStatus.projects?.firstOrNull()?.dateLastOpened = System.currentTimeMillis()

    // The !! throws NullPointerException when projects is null; an empty list fails require with
    // IllegalArgumentException.
    require(projectStatus.projects!!.isNotEmpty()) { a(1847376152, 1847388757, 43450336765162L.toInt()) }

    return projectStatus
  }

  /**
   * Both files share the pid as their name and contain the same JSON.
   */
  private fun writeStatusFiles(currentPid: Long, projectStatus: UnattendedHostStatus) {
    val activeFilePath = RemoteDevPaths.getLocalActiveProjectsDir().resolve(currentPid.toString())
    writeStatusFile(activeFilePath, projectStatus)
    val recentFilePath = RemoteDevPaths.getLocalRecentProjectsDir().resolve(currentPid.toString())
    writeStatusFile(recentFilePath, projectStatus)
  }

  /**
   * Creating the file tolerates an existing file (both the Kotlin and NIO exception types), so a
   * rerun with the same pid still writes the JSON.
   */
  private fun writeStatusFile(pathToFile: Path, projectStatus: UnattendedHostStatus) {
    try {
      pathToFile.createFile()
    }
    catch (ignored: kotlin.io.FileAlreadyExistsException) {
    }
    catch (ignored: java.nio.file.FileAlreadyExistsException) {
    }
    pathToFile.write(projectStatus.toJson())
  }

  /**
   * Deletes recent files left by other processes that describe the same project path and product
   * code. Unreadable or unparsable entries are logged and skipped.
   */
  private fun removeOldRecentFiles(currentHostStatus: UnattendedHostStatus) {
    val recentProjectsDir = RemoteDevPaths.getLocalRecentProjectsDir()
    val recentProjectFiles = try {
      recentProjectsDir.listDirectoryEntries()
    }
    catch (e: IOException) {
      logger.warn(a(-330116396, 330113821, 121814192557861L.toInt()), e)
      return
    }

    for (recentProjectFile in recentProjectFiles) {
      // Entries whose name ends with the suffix checked here are skipped without being read.
      if (recentProjectFile.name.endsWith(a(-330116397, -330107577, 121814192557861L.toInt()))) {
        continue
      }

      val hostStatus = try {
        recentProjectFile.readText()
      }
      catch (e: IOException) {
        logger.warn(a(-330116398, 330136760, 121814192557861L.toInt()) + recentProjectFile, e)
        continue
      }

      val recentFileHostStatus = try {
        UnattendedHostStatus.fromJson(hostStatus)
      }
      catch (e: Throwable) {
        logger.warn(a(-330116399, -330130354, 121814192557861L.toInt()) + recentProjectFile, e)
        continue
      }

      // Files of this very process are kept
      if (recentFileHostStatus.appPid == currentHostStatus.appPid) {
        continue
      }
      // A file is skipped if either status has no projects or no project path.
      val currentStatusProject = currentHostStatus.projects?.get(0) ?: continue
      val projectPath = currentStatusProject.projectPath ?: continue
      val recentFileProject = recentFileHostStatus.projects?.get(0) ?: continue
      val recentFileProjectPath = recentFileProject.projectPath ?: continue
      if (recentFileProjectPath != projectPath) {
        continue
      }

      // Example: two products that both opened /work/app each keep their own recent file, because
      // the product codes differ.
      if (recentFileHostStatus.productCode() != currentHostStatus.productCode()) {
        continue
      }

      try {
        // A failed delete is logged, and the loop goes on with the next entry.
        Files.delete(recentProjectFile)
      }
      catch (e: IOException) {
        logger.warn(a(-330116400, 330112844, 121814192557861L.toInt()) + recentProjectFile, e)
      }
    }
  }

  private fun startRecentFileUpdate(projectLifetime: Lifetime, currentPid: Long, projectStatus: () -> UnattendedHostStatus) {
    // Launched on the project lifetime, so the loop ends with it; while the lifetime lives the
    // file is refreshed about once per second.
    projectLifetime.launchBackground {
      while (projectLifetime.isAlive) {
        renewRecentFile(currentPid, projectStatus)
        delay(1.seconds)
      }
    }
  }

  private fun renewRecentFile(currentPid: Long, projectStatus: () -> UnattendedHostStatus) {
    // Written to a temporary file first and then moved over the recent file
    val tempFile = createTempFile(RemoteDevPaths.getLocalRecentProjectsDir(), null, a(237572604, -237584461, 70750758685718L.toInt()))
    tempFile.write(projectStatus().toJson())

    val path = RemoteDevPaths.getLocalRecentProjectsDir().resolve(currentPid.toString())

    try {
      // With ATOMIC_MOVE, readers see either the old file or the complete new one.
      // REPLACE_EXISTING overwrites the file for this pid.
      Files.move(tempFile, path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
    catch (e: AtomicMoveNotSupportedException) {
      // The fallback move still replaces the file, but not atomically.
      logger.warn(a(237572605, 237599013, 70750758685718L.toInt()), e)
      Files.move(tempFile, path, StandardCopyOption.REPLACE_EXISTING)
    }
  }

  /**
   * An explicit option value is used without a warning.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val replacedOptionValue = commandLine.getOptionValue(a(-808923979, -808934735, 24671101063517L.toInt()))
    if (replacedOptionValue != null) return OptionWithError(replacedOptionValue)

    // Without the option the detected host address is used and reported as a warning
    var hostAddress: String? = null
    var warning: String? = null
    try {
      hostAddress = sshHostAddress
      warning = a(-808923980, 808917674, 24671101063517L.toInt()) + hostAddress + a(-808923981, -808911158, 24671101063517L.toInt())
      logger.warn(warning)
    } catch (e: IllegalStateException) {
      // If sshHostAddress throws, warning stays null, so nothing is added to the warnings list and
      // a fixed fallback host is returned.
      logger.warn(a(-808923982, -808929084, 24671101063517L.toInt()) + e.message)
    } catch (e: Throwable) {
      logger.error(a(-808923983, -808920334, 24671101063517L.toInt()), e)
    }
    return OptionWithError(hostAddress ?: a(-808923984, 808914380, 24671101063517L.toInt()), warning)
  }

  /**
   * Same pattern as getSshLinkHost: an explicit option wins; otherwise userName is used, and a
   * fixed fallback with no warning is returned when userName throws.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val replacedOptionValue = commandLine.getOptionValue(a(936077052, 936054723, 14095146597150L.toInt()))
    if (replacedOptionValue != null) return OptionWithError(replacedOptionValue)

    // Without the option the current user name is used and reported as a warning
    var user: String? = null
    var warning: String? = null
    try {
      user = userName
      warning = a(936077053, 936067216, 14095146597150L.toInt()) + user + a(936077054, -936062110, 14095146597150L.toInt())
      logger.warn(warning)
    } catch (e: IllegalStateException) {
      logger.warn(a(936077055, -936067323, 14095146597150L.toInt()) + e.message)
    } catch (e: Throwable) {
      logger.error(a(936077048, -936072378, 14095146597150L.toInt()), e)
    }
    return OptionWithError(user ?: a(936077049, -936064918, 14095146597150L.toInt()), warning)
  }

  private fun registerExitListener(project: Project) {
    // When the application closes, the opened project is closed and disposed.
    ApplicationManager.getApplication().messageBus.simpleConnect().subscribe(AppLifecycleListener.TOPIC, object : AppLifecycleListener {
      override fun appClosing() {
        ProjectManager.getInstance().closeAndDispose(project)
      }
    })
  }

  /**
   * Logs the throwable, prints the message and stack trace between two marker lines on stderr, and
   * returns exit code 3.
   */
  private fun reportStartupException(t: Throwable): CliResult {
    logger.error(t)
    val message = t.message
    val stackTrace = t.stackTraceToString()
    val statusMessage: String =
      a(-934909014, 934910784, 130933012936271L.toInt()) + message + a(-934908971, -934918640, 130933012936271L.toInt()) + stackTrace
    System.err.println(a(-934908972, -934919386, 130933012936271L.toInt()))
    System.err.println(statusMessage)
    System.err.println(a(-934908969, 934927846, 130933012936271L.toInt()))

    return CliResult(3, statusMessage)
  }

  companion object {
    /**
     * Protected and static, so subclasses log through the same logger.
     */
    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * Built once when the class is initialised and reused by every parse.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    @JvmField
    val cliPrefix: String = a(1436765645, -1436776335, 138592862900304L.toInt())

    @JvmField
    val canonicalCommandName: String = a(1436765634, 1436768657, 138592862900304L.toInt())

    /**
     * Stands in for the decoder of this class's string table, which is not in the sources.
     */
    @JvmStatic
    private fun a(i: Int, i1: Int, i2: Int): String =
      throw IllegalStateException("the string table of UnattendedHostStarter is not in the sources")
  }
}
