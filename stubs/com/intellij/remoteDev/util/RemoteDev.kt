// Stand-in for the host IDE platform: the folders of the remote development status files and its links.
package com.intellij.remoteDev.util

import com.intellij.openapi.application.PathManager
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path

object RemoteDevPaths {
  private fun dir(name: String): Path = Files.createDirectories(Path.of(PathManager.getDefaultSystemPathFor("remote-dev"), name))

  @JvmStatic
  fun getLocalActiveProjectsDir(): Path = dir("active")

  @JvmStatic
  fun getLocalRecentProjectsDir(): Path = dir("recent")
}

/** Plain links that carry their parameters in the fragment; no service of the maker is named. */
object RemoteDevProtocolUtil {
  private fun fragment(params: Map<String, String>): String =
    params.entries.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, Charsets.UTF_8) }

  @JvmStatic
  fun createHttpUrl(params: Map<String, String>): String = "https://remote-dev.invalid/#" + fragment(params)

  @JvmStatic
  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev://connect#" + fragment(params)
}

data class SshLinkConnectionDetails(
  val clientVersion: String,
  val projectPath: String,
  val host: String,
  val port: Int,
  val user: String,
) {
  fun toParams(): Map<String, String> = linkedMapOf(
    "clientVersion" to clientVersion,
    "projectPath" to projectPath,
    "host" to host,
    "port" to port.toString(),
    "user" to user,
  )
}
