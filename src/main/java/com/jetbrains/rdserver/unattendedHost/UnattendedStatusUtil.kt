/*
 * Builds a snapshot of the IDE host (process id, IDE and JRE builds, unattended flag, UI-thread
 * diagnostics, direct window link, reconnection data, home path) as an UnattendedHostStatus. When
 * unattended mode is on and a non-default project is open, it also adds one entry per project with
 * path, followers and activity data. Log messages are stored in an encoded pool that
 * decodeStringPool fills when the object is initialized. decryptString turns a pool entry into
 * text on first use and caches it by index.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.hostStatus.UnattendedHostPerProjectStatus
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.rdserver.followMe.FollowMeManager
import com.jetbrains.rdserver.q.v
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostActivityTracker

object UnattendedStatusUtil {
  private const val STATUS_STRING_SEED = 71256996855115L

  /**
   * Per-position masks, reused every 7 characters and combined with the chunk key in decodeChunks.
   */
  private val CHUNK_MASKS = intArrayOf(55, 68, 84, 94, 67, 34, 88)

  /**
   * Looked up with the low byte of an encoded string's first character to get the shift that
   * decryptString subtracts from both of its keys.
   */
  private val SHIFT_TABLE = intArrayOf(
    59, 162, 97, 231, 210, 242, 147, 36, 70, 133,
    34, 117, 230, 142, 49, 56, 145, 202, 77, 191,
    95, 25, 199, 143, 39, 227, 12, 85, 110, 182,
    224, 14, 237, 208, 246, 45, 11, 83, 42, 154,
    226, 252, 247, 243, 73, 178, 32, 149, 214, 166,
    211, 31, 41, 137, 21, 234, 106, 76, 130, 254,
    167, 245, 68, 46, 128, 52, 114, 185, 220, 29,
    160, 221, 179, 86, 103, 105, 99, 121, 66, 200,
    188, 140, 69, 173, 197, 109, 55, 125, 17, 102,
    96, 92, 225, 156, 169, 184, 79, 116, 18, 108,
    175, 119, 65, 141, 124, 26, 251, 165, 255, 40,
    88, 54, 152, 189, 240, 232, 101, 228, 198, 176,
    218, 24, 206, 235, 63, 3, 1, 181, 241, 239,
    37, 249, 131, 174, 164, 204, 180, 80, 172, 177,
    163, 13, 72, 229, 20, 67, 90, 171, 61, 186,
    98, 161, 248, 196, 136, 115, 127, 158, 146, 71,
    238, 6, 60, 216, 82, 219, 10, 15, 38, 159,
    28, 104, 150, 129, 107, 2, 134, 183, 93, 23,
    207, 213, 27, 89, 168, 74, 84, 126, 195, 78,
    43, 87, 47, 4, 58, 16, 35, 157, 100, 209,
    233, 51, 94, 135, 223, 75, 112, 144, 215, 111,
    8, 212, 205, 153, 120, 57, 148, 9, 64, 139,
    250, 190, 44, 53, 123, 81, 118, 62, 113, 187,
    203, 193, 222, 244, 170, 5, 236, 91, 122, 194,
    30, 201, 7, 217, 48, 19, 192, 33, 151, 0,
    253, 50, 22, 155, 138, 132
  )

  /**
   * Kotlin initializes object properties in declaration order, so CHUNK_MASKS already holds its
   * values when decodeStringPool reads it here.
   */
  private val encryptedStrings: Array<String?> = decodeStringPool()
  /**
   * Cache indexed like the pool, with nine slots to match it; null means that entry has not been
   * decoded yet.
   */
  private val decryptedStrings = arrayOfNulls<String>(9)

  val logger: Logger = Logger.getInstance(UnattendedStatusUtil::class.java)

  /**
   * Uses the defaults: every project from ProjectManager and no link path.
   */
  fun getStatusJson(): String {
    return getStatus().toJson()
  }

  fun getStatus(projects: Array<Project>? = null,
                linkToPath: String? = null): UnattendedHostStatus {
    // Only gathers facts; formatting and presentation of the status belong to UnattendedHostStatus

    val hostOpenedProjects = projects ?: ProjectManager.getInstance().openProjects

    val pid = ProcessHandle.current().pid()
    val currentIdeBuild = ApplicationInfo.getInstance().build.toString()
    val currentJreBuild = getJreBuild()
    val manager = UnattendedHostManager.getInstance()
    val unattendedModeEnabled = manager.isUnattendedMode
    // The default project does not count, so a host with only that open gets no per-project
    // entries.
    val isUserProjectOpened = hostOpenedProjects.any { !it.isDefault }

    val uiDiagnosticsService = UnattendedHostUiDiagnosticsService.getInstance()
    // The timed-out flag is reported only by being folded into backendUnresponsive, while the busy
    // flag is passed on as is.
    val (edtSoftBusy, edtSoftTimedOut) = uiDiagnosticsService.checkMainThreadStatus()
    val directLinkToWindow = manager.remoteDevDirectLink()
    // A missing link is only logged here, but further down it causes every project to be skipped.
    if (directLinkToWindow == null) {
      logger.warn(decryptString(-805556220 - 3571, 805556220 + 10863, STATUS_STRING_SEED.toInt()))
    }
    // Nullable pair: first is the reconnection token and second is the URL, and both host and
    // project entries use them.
    val reconnectionInfo = v.C.q().q()
    val homePath = PathManager.getHomePath()
    val backendUnresponsive = uiDiagnosticsService.isBackendUnresponsive || edtSoftTimedOut

    val ideStatus = UnattendedHostStatus(
      pid,
      currentIdeBuild,
      currentJreBuild,
      unattendedModeEnabled,
      backendUnresponsive,
      edtSoftBusy,
      homePath,
      directLinkToWindow,
      reconnectionToken = reconnectionInfo?.first,
      reconnectionUrl = reconnectionInfo?.second
    )

    // Both early returns give the status without a projects list set here.
    if (!isUserProjectOpened) {
      return ideStatus // no per project status needed
    }
    if (!unattendedModeEnabled) {
      return ideStatus
    }

    // Collect the status of every opened project
    val projectsStatusList = mutableListOf<UnattendedHostPerProjectStatus>()
    hostOpenedProjects.forEach { project ->
      val unattendedHostProjectPathFromProjectProperty: String? =
        project.getUserData(UnattendedHostManager.UNATTENDED_HOST_PROJECT_PATH_KEY)
      // Falls back to a pooled string when the project carries no stored path.
      val unattendedHostProjectPath = unattendedHostProjectPathFromProjectProperty
                                      ?: decryptString(-805556220 - 3565, 805556220 - 13276, STATUS_STRING_SEED.toInt())
      val followMeManager = FollowMeManager.getInstance(project)
      val controllers: List<String> = followMeManager.getUsers().entries.map { it.value.name }
      // Projects are reported only when a direct link to the window is available
      if (directLinkToWindow == null) {
        // return@forEach skips only this project and continues with the next one.
        return@forEach
      }
      val unattendedHostActivityTracker = UnattendedHostActivityTracker.getInstance(project)
      val projectStatus = UnattendedHostPerProjectStatus(
        projectName = project.name,
        projectPath = unattendedHostProjectPath,
        selfWindowLinkToPath = linkToPath,
        selfWindowLink = directLinkToWindow,
        reconnectionToken = reconnectionInfo?.first,
        reconnectionUrl = reconnectionInfo?.second,
        clientConnected = getControllerSessionOrNull() != null,
        inactiveSeconds = unattendedHostActivityTracker.getSecondsSinceLastControllerActivity(),
        projectHasBusyEntities = unattendedHostActivityTracker.getAnyProgressRunning(),
        controllersFollowing = controllers
      )
      projectsStatusList += projectStatus
    }

    // The counts differ when projects were skipped. For example, with two open projects and no
    // link the list stays empty, 0 differs from 2, and a warning is logged.
    if (projectsStatusList.size != hostOpenedProjects.size) {
      logger.warn(decryptString(-805556220 - 3568, -805556220 - -13260, STATUS_STRING_SEED.toInt()))
    }
    // copy keeps every host field and only replaces the projects list.
    return ideStatus.copy(
      projects = projectsStatusList
    )
  }

  // Strings are kept encoded and decoded on first use
  private fun decodeStringPool(): Array<String?> {
    val pool = arrayOfNulls<String>(9)
    val decoded = decodeChunks("", 26, 77, pool, 0)
    decodeChunks("", 44, 73, pool, decoded)
    return pool
  }

  // Every chunk but the first is preceded by a char holding its length
  private fun decodeChunks(data: String, firstLength: Int, key: Int, pool: Array<String?>, start: Int): Int {
    // Starting at start lets the second call append after the first, and the returned count is the
    // next free slot.
    var count = start
    var length = firstLength
    var offset = 0
    while (true) {
      val chars = data.substring(offset, offset + length).toCharArray()
      for (i in chars.indices) {
        // The XOR is its own inverse and uses key xor mask. For example, key 77 at position 0 uses
        // 77 xor 55 = 122, and position 8 reuses CHUNK_MASKS[1].
        chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
      }
      pool[count++] = String(chars).intern()
      offset += length
      if (offset >= data.length) {
        break
      }
      // The character after a chunk holds the next chunk's length, and offset++ steps past that
      // length character.
      length = data[offset].code
      offset++
    }
    return count
  }

  private fun decryptString(indexKey: Int, charKey: Int, seed: Int): String {
    // The low 16 bits of the XOR result select the pool slot, so the caller's keys must yield an
    // index from 0 to 8.
    val index = (indexKey xor seed xor 0x1f58) and 0xffff
    decryptedStrings[index]?.let { return it }
    val chars = encryptedStrings[index]!!.toCharArray()
    val shift = SHIFT_TABLE[chars[0].code and 0xff]
    val mixed = charKey xor seed
    // The even key comes from the low byte of mixed and the odd key from its second byte, each
    // minus shift and wrapped into 0..255. For example, byte 10 with shift 59 gives -49 + 256 =
    // 207.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        // The key is rotated right by 3 within 8 bits and XORed with the decoded char, so each key
        // depends on earlier results of the same parity and decoding must run left to right. For
        // example, 207 rotates to 249.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Once cached, later calls with the same index return at the cache check without decoding
    // again.
    val result = String(chars).intern()
    decryptedStrings[index] = result
    return result
  }
}
