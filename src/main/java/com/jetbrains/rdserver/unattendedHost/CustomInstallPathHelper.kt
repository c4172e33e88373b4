/*
 * Makes sure the running IDE home on non-Windows systems is reachable from a links directory under
 * the remote development cache directory, creating a symbolic link there if needed. checkPath is
 * the only entry point: it returns early when the home already sits under the dist or links
 * directory, or when either directory already holds a symlink to it. Otherwise it creates the
 * link. Every log message and directory name comes from decryptString, which reads the packed
 * string tables that are filled while the object initializes, so those tables must be ready before
 * any other member is used.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import org.jetbrains.annotations.ApiStatus
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Collectors

/**
 * Links the running IDE installation into a links directory inside the remote development cache directory,
 * unless the installation is already placed there or already linked.
 */
object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  /**
   * Cycled by position within each chunk in unpackStrings, so the seven entries repeat every seven
   * characters.
   */
  private val UNPACK_KEY = intArrayOf(8, 3, 81, 79, 60, 8, 123)

  /**
   * Has 256 entries, so any low byte of a character is a valid index in decryptString.
   */
  private val SUBSTITUTION = intArrayOf(
    171, 87, 117, 92, 167, 66, 21, 89, 145, 34, 246, 57, 226, 114, 133, 182,
    5, 144, 88, 13, 251, 131, 127, 69, 247, 97, 165, 50, 108, 4, 178, 20,
    243, 67, 82, 62, 221, 94, 135, 210, 223, 138, 147, 73, 124, 9, 19, 136,
    12, 129, 112, 244, 216, 207, 59, 175, 224, 119, 84, 143, 52, 202, 111, 48,
    91, 160, 22, 58, 0, 104, 228, 37, 239, 255, 185, 11, 155, 115, 197, 110,
    132, 26, 85, 237, 234, 25, 35, 146, 77, 102, 249, 72, 140, 166, 14, 60,
    170, 125, 101, 227, 64, 105, 99, 212, 63, 203, 213, 200, 65, 209, 169, 27,
    242, 148, 2, 196, 231, 28, 17, 183, 191, 201, 238, 107, 49, 218, 41, 253,
    240, 78, 118, 109, 142, 15, 184, 44, 215, 252, 176, 199, 61, 172, 1, 156,
    122, 40, 188, 206, 233, 36, 189, 79, 158, 204, 161, 245, 6, 163, 54, 198,
    192, 103, 8, 106, 220, 225, 177, 95, 157, 100, 86, 137, 123, 217, 98, 45,
    219, 235, 214, 30, 254, 193, 187, 75, 195, 186, 71, 164, 80, 168, 32, 46,
    70, 51, 83, 211, 174, 116, 53, 126, 81, 55, 10, 230, 153, 42, 236, 43,
    128, 33, 205, 162, 18, 56, 152, 113, 120, 248, 93, 179, 16, 134, 181, 149,
    24, 3, 130, 96, 229, 173, 139, 222, 232, 208, 31, 194, 68, 154, 29, 141,
    180, 39, 159, 250, 47, 121, 23, 190, 76, 241, 7, 74, 151, 90, 150, 38
  )

  /**
   * The first unpackStrings call fills slots from 0 and returns the next free slot, and the second
   * call continues from that slot, so the two batches share one table.
   */
  private val encryptedStrings: Array<String?> = arrayOfNulls<String>(24).also { table ->
    val unpacked = unpackStrings("", 17, 106, table, 0)
    unpackStrings("", 16, 57, table, unpacked)
  }

  /**
   * Cache indexed by the same slot as encryptedStrings, so each entry is decoded at most once.
   */
  private val decryptedStrings = arrayOfNulls<String>(24)

  /**
   * Object properties initialize in source order, so these must stay below the tables. Placed
   * above them, they would read null arrays.
   */
  private val DIST = decryptString(-988334829, 988318793, 116574990680204L.toInt())
  private val USER_PROVIDED_DIST = decryptString(-988334832, 988345201, 116574990680204L.toInt())
  private val REMOTE_DEV_SELECTOR = decryptString(-988334831, 988339746, 116574990680204L.toInt())

  /**
   * Makes sure that there is a link of the IDE in a predefined directory.
   * This is best effort: any failure is logged and skipped. Nothing is done on Windows.
   */
  fun checkPath() {
    try {
      // The return sits inside the try, so Windows skips all file work.
      if (SystemInfo.isWindows) return
      val currentPath = PathManager.getHomePath(true)
      val pathObject = Path.of(currentPath)
      if (isDefaultInstallationPath(pathObject)) {
        logger.info(decryptString(666435414, 666404973, 137171999066846L.toInt()))
        return
      }
      // The dist directory is checked before the links directory. A link is only created when
      // neither directory already has one.
      if (checkLinks(pathObject, getIdeDistDir())) return
      val ideLinksDir = getIdeLinksDir()
      if (checkLinks(pathObject, ideLinksDir)) return
      createLink(pathObject, ideLinksDir)
    } catch (t: Throwable) {
      logger.warn(decryptString(666435415, 666414598, 137171999066846L.toInt()))
    }
  }

  /**
   * Checks whether the given directory already holds a symbolic link to the IDE installation
   */
  private fun checkLinks(ideInstallPath: Path, dirToCheck: Path): Boolean {
    logger.info(decryptString(-1739020291, 1739022288, 54131211850355L.toInt()) + dirToCheck +
                decryptString(-1739020292, -1739013709, 54131211850355L.toInt()) + ideInstallPath)
    if (!Files.isDirectory(dirToCheck)) return false
    if (isLinkAlreadyCreated(ideInstallPath, dirToCheck)) {
      logger.info(decryptString(-1739020289, 1739020030, 54131211850355L.toInt()))
      return true
    }
    return false
  }

  /**
   * Tests the parent directory, so the home counts as default when it sits directly or deeper
   * under the dist or links directory.
   */
  private fun isDefaultInstallationPath(ideInstallPath: Path): Boolean = ideInstallPath.parent.let {
    val ideDistDir = getIdeDistDir()
    val inDistDir = it.startsWith(ideDistDir)
    val ideLinksDir = getIdeLinksDir()
    val inLinksDir = it.startsWith(ideLinksDir)
    inDistDir || inLinksDir
  }

  private fun isLinkAlreadyCreated(ideInstallPath: Path, dirToCheck: Path): Boolean {
    // Walks to depth 1, which includes dirToCheck itself, and compares the stored link target with
    // Path equality without resolving it. A relative target or a differently spelled path
    // therefore does not match.
    return Files.walk(dirToCheck, 1).filter(Files::isSymbolicLink).collect(Collectors.toList()).any { p ->
      try {
        val link = Files.readSymbolicLink(p)
        return@any link == ideInstallPath
      }
      catch (e: IOException) {
        // An unreadable link is logged and treated as a non-match, so it does not abort the scan.
        logger.warn(decryptString(-984224162, -984229181, 35275550628819L.toInt()) + p, e)
        return@any false
      }
    }
  }

  private fun createLink(ideInstallPath: Path, ideLinksDir: Path) {
    logger.info(decryptString(-2080936404, 2080940523, 139897755704238L.toInt()) + ideInstallPath +
                decryptString(-2080936403, 2080951083, 139897755704238L.toInt()) + ideLinksDir)
    if (!Files.isDirectory(ideLinksDir)) {
      logger.info(decryptString(-2080936402, 2080945662, 139897755704238L.toInt()) + ideLinksDir)
      // Creates missing parent directories too, so a fresh cache directory works.
      Files.createDirectories(ideLinksDir)
    }

    val linkName = getLinkName(ideInstallPath)
    val linkPath = ideLinksDir.resolve(linkName)
    logger.info(decryptString(-2080936401, -2080963612, 139897755704238L.toInt()) + linkPath +
                decryptString(-2080936408, -2080947317, 139897755704238L.toInt()) + ideInstallPath)
    Files.createSymbolicLink(linkPath, ideInstallPath)
  }

  /**
   * Turns the absolute path into a single file name by dropping separators, so /opt/ide becomes
   * optide.
   */
  private fun getLinkName(ideInstallPath: Path): String =
    ideInstallPath.toAbsolutePath().toString().replace(
      FileSystems.getDefault().separator, ""
    )

  @ApiStatus.Internal
  fun getIdeDistDir(): Path =
    getRemoteDevCacheDir().resolve(decryptString(1298643386, 1298637825, 124170500852798L.toInt()))

  /**
   * The directory in which links to IDE installations are created
   */
  private fun getIdeLinksDir(): Path =
    getRemoteDevCacheDir().resolve(decryptString(1160481263, -1160485686, 10920941354101L.toInt()))

  /**
   * @return the default system directory for the remote development selector
   */
  @ApiStatus.Internal
  fun getRemoteDevCacheDir(): Path =
    Path.of(PathManager.getDefaultSystemPathFor(decryptString(-281900342, -281871260, 61572933058386L.toInt())))

  /**
   * Splits packed data into length-prefixed chunks, decodes each chunk and stores it in the table.
   * Returns the next free slot of the table.
   */
  private fun unpackStrings(data: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var index = -1
    while (true) {
      index++
      val chars = data.substring(index, index + length).toCharArray()
      for (j in chars.indices) {
        // Each character is XORed with the seed combined with the key entry for its position in
        // the chunk.
        chars[j] = (chars[j].code xor (seed xor UNPACK_KEY[j % 7])).toChar()
      }
      into[count++] = String(chars).intern()
      // The character after a chunk holds the next chunk's length. The index++ at the top of the
      // loop steps past it, and the loop returns once the index passes the end of the data.
      index += length
      if (index >= data.length) return count
      length = data[index].code
    }
  }

  /**
   * Decodes a string of the packed table, caching the result.
   */
  private fun decryptString(id: Int, key: Int, salt: Int): String {
    // The three values are XORed and only the low 16 bits are kept, giving one slot index that is
    // used for both tables.
    val slot = (id xor salt xor 0xfffff58a.toInt()) and 0xffff
    decryptedStrings[slot]?.let { return it }
    val chars = encryptedStrings[slot]!!.toCharArray()
    // The low byte of the first character picks a table value, which is subtracted from each of
    // the two key bytes, wrapping into 0..255.
    val shift = SUBSTITUTION[chars[0].code and 0xff]
    val mixed = key xor salt
    var even = (mixed and 0xff) - shift
    if (even < 0) even += 256
    var odd = ((mixed and 0xffff) ushr 8) - shift
    if (odd < 0) odd += 256
    // Even and odd positions keep separate running keys. After each character, its key is rotated
    // right by three bits within a byte and XORed with the decoded character. For example, 0x10
    // rotates to 0x02 before that XOR.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor even).toChar()
        even = ((even ushr 3 or (even shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor odd).toChar()
        odd = ((odd ushr 3 or (odd shl 5)) xor chars[i].code) and 0xff
      }
    }
    val result = String(chars).intern()
    decryptedStrings[slot] = result
    return result
  }
}
