// Stand-in for the host IDE platform: the status of an unattended host and of its projects, written and read as JSON.
package com.intellij.remoteDev.hostStatus

import com.google.gson.Gson

data class UnattendedHostStatus(
  val appPid: Long,
  val ideBuild: String,
  val jreBuild: String,
  val unattendedMode: Boolean,
  val backendUnresponsive: Boolean,
  val uiThreadBusy: Boolean,
  val idePath: String,
  val joinLink: String?,
  val reconnectionToken: String? = null,
  val reconnectionUrl: String? = null,
  val projects: List<UnattendedHostPerProjectStatus>? = null,
) {
  /** The product code part of the IDE build, the part before its first dash. */
  fun productCode(): String = ideBuild.substringBefore('-')

  fun toJson(): String = gson.toJson(this)

  companion object {
    private val gson = Gson()

    fun fromJson(json: String): UnattendedHostStatus = gson.fromJson(json, UnattendedHostStatus::class.java)
  }
}

data class UnattendedHostPerProjectStatus(
  val projectName: String,
  val projectPath: String?,
  val selfWindowLinkToPath: String?,
  val selfWindowLink: String?,
  val reconnectionToken: String?,
  val reconnectionUrl: String?,
  val clientConnected: Boolean,
  val inactiveSeconds: Long,
  val projectHasBusyEntities: Boolean,
  val controllersFollowing: List<String>,
  var dateLastOpened: Long? = null,
)
