/*
 * Holds the host's process-wide state in one shared instance: a flag that only ever turns on, and
 * the join link of the listening endpoint. initUnattendedMode binds a server socket and records
 * its link, which remoteDevDirectLink returns afterwards and null before. openProject opens a
 * folder through the project manager and tags the project with its absolute path under
 * UNATTENDED_HOST_PROJECT_PATH_KEY.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Path

/**
 * Runs the IDE as an unattended host: opens the host's listening endpoint for the clients and the project that it serves.
 */
class UnattendedHostManager private constructor() {
  @Volatile
  var isUnattendedMode: Boolean = false
    private set

  @Volatile
  private var joinLink: JoinLink? = null

  fun setUnattendedMode() {
    isUnattendedMode = true
  }

  /**
   * Opens the host's listening endpoint on [bindAddress] and [port], this machine's loopback and a free port when they are not given.
   */
  fun initUnattendedMode(bindAddress: InetAddress?, port: Int?): JoinLink {
    // A backlog of 0 means the JDK's default queue length, and a port that is already taken throws
    // BindException here.
    val endpoint = ServerSocket(port ?: 0, 0, bindAddress ?: InetAddress.getLoopbackAddress())
    val host = endpoint.inetAddress.hostAddress
    val link = URI("tcp", null, host, endpoint.localPort, null, null, null).toString()
    return JoinLink(link, host to endpoint.localPort, endpoint).also { joinLink = it }
  }

  /** The link to the host's endpoint, null before it is opened. */
  fun remoteDevDirectLink(): String? = joinLink?.link

  /** Opens the project in [path] through the host and marks it with its path. */
  fun openProject(path: String): Project {
    // A relative path resolves against the working directory, and the . and .. parts are dropped,
    // so a/../b becomes b under that directory.
    val projectPath = Path.of(path).toAbsolutePath().normalize()
    val project = ProjectManager.getInstance().openProject(projectPath)
    project.putUserData(UNATTENDED_HOST_PROJECT_PATH_KEY, projectPath.toString())
    return project
  }

  /** The link to the host's endpoint and its address; it keeps the endpoint open. */
  class JoinLink(val link: String, val address: Pair<String, Int>, private val endpoint: ServerSocket)

  companion object {
    @JvmField
    val UNATTENDED_HOST_PROJECT_PATH_KEY: Key<String> = Key("UNATTENDED_HOST_PROJECT_PATH")

    private val instance = UnattendedHostManager()

    @JvmStatic
    fun getInstance(): UnattendedHostManager = instance
  }
}
