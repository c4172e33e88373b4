/*
 * Implements a headless command-line starter that prints the option help for one of three other
 * starters, selected by the second argument. The command name, option keys and section titles come
 * from decode, which turns an index and two keys into a string and caches it in decoded.
 * processExternalCommandLine validates the arguments and picks the option set, while start runs
 * that same logic, reports the result and then exits the application. The companion holds the
 * string table and its lookup state, filled when the companion loads.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application

internal class UnattendedHostShowHelp : ModernApplicationStarter() {
  /**
   * The command name is taken from the decoded string table rather than written out.
   */
  override val commandName: String
    get() = decode(-1044103620+-(-10142).toChar().code, 1044234690-(-10788).toChar().code, 60053276907368.toInt())

  override val isHeadless: Boolean
    get() = true

  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  /**
   * Expects exactly two arguments, of which only the second is inspected. An invalid count or an
   * unknown value gives exit code 1 with a localized bundle message; a handled value gives exit
   * code 0 and an empty message.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // Fewer than two arguments and more than two are reported by different bundle messages.
    if (args.size < 2) return CliResult(1, CodeWithMeUnattendedHostBundle.message(decode(-1990297950+-(-11455).toChar().code, 1990297950+31720, 131818831614418.toInt())))
    if (args.size != 2) return CliResult(1, CodeWithMeUnattendedHostBundle.message(decode(-1990297950+-(-11456).toChar().code, -1990297950+-(-30471).toChar().code, 131818831614418.toInt())))
    // Each branch passes a decoded title and the matching starter's cliOptions to printHelp.
    when (args[1]) {
      decode(-1990297950+-(-11457).toChar().code, 1990297950+(-6676).toChar().code, 131818831614418.toInt()) -> {
        printHelp(decode(-1990297950+-(-11460).toChar().code, -1990297950+-(-20405).toChar().code, 131818831614418.toInt()), UnattendedHostStarter.cliOptions)
      }
      decode(-1990297950+-(-11458).toChar().code, -1990297950+-(-5127).toChar().code, 131818831614418.toInt()) -> {
        printHelp(decode(-1990297950+-(-11461).toChar().code, -1990297950+-(-26462).toChar().code, 131818831614418.toInt()), UnattendedHostStatusStarter.cliOptions)
      }
      decode(-1990297950+-(-11459).toChar().code, -1990297950+-(-12723).toChar().code, 131818831614418.toInt()) -> {
        printHelp(decode(-1990297950+-(-11462).toChar().code, 1990297950+32541, 131818831614418.toInt()), UnattendedHostCacheInvalidatorStarter.cliOptions)
      }
      else -> {
        // The unrecognized value is passed to the bundle message as its parameter.
        return CliResult(1, CodeWithMeUnattendedHostBundle.message(decode(-1990297950+-(-11463).toChar().code, -1990297950+-(-19240).toChar().code, 131818831614418.toInt()), args[1]))
      }
    }
    return CliResult(0, "")
  }

  /**
   * Runs without a current directory, so the result depends only on args.
   */
  override suspend fun start(args: List<String>) {
    val result = processExternalCommandLine(args, null)
    logger.info(result.message)
    // Every result is logged, but it is printed only on failure, because the success message is
    // empty.
    if (result.exitCode != 0) println(result.message)
    application.exit(true, true, false)
  }

  companion object {
    private val logger = Logger.getInstance(UnattendedHostShowHelp::class.java)

    /**
     * Decodes the string selected by the arguments and caches it.
     */
    @JvmStatic
    private fun decode(indexKey: Int, charKey: Int, seed: Int): String {
      // The slot comes from the low 16 bits of indexKey xor seed xor the constant, and it must
      // fall within the 12 slots of encoded and decoded.
      val index = (indexKey xor seed xor -19790) and 65535
      if (decoded[index] == null) {
        val chars = encoded[index].toCharArray()
        // The table has 255 entries, so a first char whose low byte is 255 falls back to the
        // default 255.
        val shift = decodeTable.getOrElse(chars[0].code and 255) { 255 }
        val mixed = charKey xor seed
        // Worked number: if mixed has a low byte of 10 and shift is 20, evenKey becomes -10 and is
        // then wrapped to 246.
        var evenKey = (mixed and 255) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = (mixed and 65535).ushr(8) - shift
        if (oddKey < 0) oddKey += 256
        var i = 0
        while (i < chars.size) {
          val c = chars[i]
          // Even and odd positions use separate 8-bit keys. After each char, its key is rotated
          // within the byte and then xored with the char just produced.
          if (i % 2 == 0) {
            chars[i] = (c.code xor evenKey).toChar()
            evenKey = evenKey.shl(5).or(evenKey.ushr(3)) xor chars[i].code and 255
          }
          else {
            chars[i] = (c.code xor oddKey).toChar()
            oddKey = oddKey.shl(5).or(oddKey.ushr(3)) xor chars[i].code and 255
          }
          i++
        }
        // The result is interned and cached, so later calls with the same slot skip the loop and
        // return the same instance.
        decoded[index] = String(chars).intern()
      }
      return decoded[index]!!
    }

    /**
     * Splits the packed segments into the masked strings. Each segment starts with a string of the given length,
     * every following string is preceded by a char holding its length.
     */
    private fun unpack(): Array<String> {
      val result = ArrayList<String>(12)
      val mask = intArrayOf(117, 108, 19, 24, 123, 32, 31)
      // Each triple holds the packed text, the length of its first string and the key that is
      // combined with the cycling mask.
      for ((packed, firstLength, key) in listOf(Triple("", 17, 33), Triple("", 47, 101))) {
        var start = 0
        var length = firstLength
        while (true) {
          val chars = packed.substring(start, start + length).toCharArray()
          // Each char is xored with key xor mask[j % 7], so the mask repeats every seven chars.
          for (j in chars.indices) chars[j] = (chars[j].code xor (key xor mask[j % 7])).toChar()
          result.add(String(chars).intern())
          start += length
          if (start >= packed.length) break
          // Every string after the first is preceded by one char whose code gives its length.
          length = packed[start].code
          start++
        }
      }
      return result.toTypedArray()
    }

    /**
     * Built once when the companion loads, before any decode call can read it.
     */
    private val encoded: Array<String> = unpack()

    private val decoded = arrayOfNulls<String>(12)

    /**
     * Maps the first char of an encoded string to the base value of its decoding keys.
     */
    private val decodeTable = intArrayOf(
  246, 99, 88, 184,
  215, 190, 153, 212,
  185, 181, 102, 122,
  106, 148, 27, 85,
  165, 196, 107, 95,
  217, 155, 41, 30,
  16, 218, 170, 23,
  83, 79, 214, 202,
  230, 73, 206, 67,
  66, 45, 40, 108,
  97, 159, 68, 219,
  192, 231, 13, 199,
  117, 57, 144, 239,
  247, 163, 84, 197,
  32, 62, 14, 55,
  187, 176, 92, 162,
  227, 242, 28, 98,
  69, 216, 80, 26,
  128, 47, 6, 229,
  167, 200, 123, 168,
  178, 53, 12, 249,
  252, 251, 65, 91,
  228, 111, 39, 213,
  221, 86, 25, 204,
  182, 51, 121, 94,
  50, 1, 76, 38,
  254, 112, 19, 46,
  133, 100, 171, 2,
  115, 9, 43, 31,
  161, 205, 60, 21,
  209, 36, 20, 96,
  129, 160, 177, 113,
  222, 198, 179, 74,
  5, 63, 54, 145,
  203, 208, 11, 141,
  175, 223, 189, 24,
  237, 173, 119, 15,
  136, 210, 211, 139,
  188, 143, 116, 48,
  52, 157, 0, 166,
  131, 135, 233, 8,
  224, 101, 126, 174,
  72, 10, 180, 82,
  152, 151, 18, 118,
  234, 226, 103, 158,
  125, 253, 132, 33,
  58, 22, 220, 140,
  110, 240, 59, 243,
  78, 193, 49, 195,
  127, 207, 109, 235,
  35, 70, 42, 89,
  4, 238, 241, 225,
  56, 134, 156, 244,
  191, 124, 114, 34,
  130, 71, 186, 142,
  172, 7, 75, 147,
  17, 201, 194, 64,
  29, 164, 250, 245,
  154, 232, 81, 105,
  137, 37, 248, 236,
  146, 93, 77, 87,
  44, 138, 61, 90,
  169, 150, 149, 3,
  183, 104, 120,
    )
  }
}
