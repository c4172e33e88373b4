/*
 * Registers a command-line starter that clears the IDE caches, then writes a marker so the next
 * startup begins with a clean configuration, and reports exit code 0. The command name and all log
 * messages are stored as encoded text and decoded on demand. unpack fills a string table once when
 * the class loads, and decrypt turns one table entry into plain text and memoizes it.
 * Initialization order in the companion matters: strings and cache must be filled before
 * commandName and cliPrefix call decrypt.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.InvalidateCacheService
import com.intellij.openapi.application.CustomConfigMigrationOption
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import org.apache.commons.cli.Options

class UnattendedHostCacheInvalidatorStarter : ModernApplicationStarter() {
    companion object {
        /**
         * Cycled by character position modulo 7 and combined with each blob's key to form the
         * per-character XOR mask in unpack.
         */
        private val ROUND_KEYS = intArrayOf(75, 82, 124, 34, 94, 61, 55)

        /**
         * A 256-entry table indexed by the low byte of an entry's first character; its value
         * lowers both starting keys in decrypt.
         */
        private val SUBSTITUTION = intArrayOf(
            61, 67, 117, 217, 204, 31, 50, 92, 195, 175,
            236, 35, 114, 86, 89, 208, 159, 0, 87, 49,
            59, 241, 55, 226, 231, 82, 45, 10, 108, 206,
            12, 162, 23, 68, 247, 73, 215, 91, 43, 176,
            193, 72, 26, 2, 211, 60, 174, 147, 209, 136,
            78, 11, 129, 128, 123, 104, 25, 244, 165, 81,
            98, 137, 220, 186, 246, 5, 7, 52, 118, 1,
            8, 190, 214, 237, 20, 191, 142, 207, 79, 63,
            84, 197, 115, 64, 57, 44, 192, 189, 41, 255,
            253, 172, 71, 83, 3, 13, 80, 141, 166, 234,
            97, 225, 30, 53, 38, 27, 196, 221, 46, 228,
            169, 216, 51, 40, 58, 77, 230, 168, 112, 178,
            76, 121, 252, 251, 163, 124, 198, 96, 75, 160,
            16, 28, 177, 21, 94, 210, 224, 14, 227, 15,
            110, 39, 182, 254, 4, 48, 229, 133, 85, 33,
            62, 200, 6, 119, 122, 202, 24, 155, 179, 171,
            187, 167, 88, 130, 144, 95, 158, 143, 212, 106,
            100, 151, 153, 152, 203, 250, 113, 145, 37, 32,
            103, 22, 93, 223, 243, 218, 138, 42, 65, 185,
            157, 18, 239, 181, 161, 219, 146, 135, 170, 101,
            70, 120, 9, 36, 105, 213, 126, 156, 140, 17,
            194, 131, 249, 164, 125, 90, 184, 240, 54, 150,
            245, 74, 149, 183, 188, 242, 233, 248, 139, 238,
            29, 148, 173, 69, 47, 66, 154, 34, 201, 180,
            199, 127, 99, 132, 111, 19, 56, 116, 235, 222,
            107, 232, 205, 134, 102, 109
        )

        private val strings: Array<String?> = unpack()
        /**
         * Holds decoded text by table index so each entry is decoded at most once; it has the same
         * 13 slots as the string table.
         */
        private val cache = arrayOfNulls<String>(13)

        @JvmField
        val commandName: String = decrypt(342673828, -342686443, 120894396778359L.toInt())

        @JvmField
        val cliPrefix: String = decrypt(342673827, -342684830, 120894396778359L.toInt())

        private val logger: Logger = Logger.getInstance(UnattendedHostCacheInvalidatorStarter::class.java)

        val cliOptions: Options = Options()

        // Splits the length-prefixed encoded blobs into the string table.
        private fun unpack(): Array<String?> {
            val unpacked = arrayOfNulls<String>(13)
            var count = 0
            // Each blob is split into chunks: the first is 16 characters long and each later one
            // is preceded by a single character whose code gives its length. Decoded chunks fill
            // consecutive slots across both blobs.
            for ((blob, key) in listOf("" to 61, "" to 48)) {
                var offset = 0
                var chunk = 16
                while (true) {
                    val chars = blob.substring(offset, offset + chunk).toCharArray()
                    var j = 0
                    do {
                        // Mixing the position-dependent round key into the blob key means the same
                        // character decodes differently at different positions.
                        chars[j] = (chars[j].code xor (key xor ROUND_KEYS[j % 7])).toChar()
                        j++
                    } while (j < chars.size)
                    unpacked[count++] = String(chars).intern()
                    offset += chunk
                    // Checked after advancing, so a blob that ends exactly at a chunk boundary
                    // stops without reading a length character.
                    if (offset >= blob.length) {
                        break
                    }
                    chunk = blob[offset].code
                    offset++
                }
            }
            return unpacked
        }

        // Decodes an entry of the string table on first use and caches it.
        private fun decrypt(id: Int, salt: Int, seed: Int): String {
            // Only the low 16 bits of id xor seed xor the constant select the slot, so the result
            // must land in 0..12 or the array access throws.
            val index = (id xor seed xor 0xffff8ed8.toInt()) and 0xffff
            val cached = cache[index]
            if (cached != null) {
                return cached
            }
            val chars = strings[index]!!.toCharArray()
            val shift = SUBSTITUTION[chars[0].code and 0xff]
            val mixed = salt xor seed
            // Starting keys come from the low byte (even positions) and the second byte (odd
            // positions) of salt xor seed, minus shift, wrapped into 0..255; for example, a byte
            // of 10 with a shift of 30 gives -20, which becomes 236.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // After each use the key is rotated right by 3 within 8 bits and XORed with
                    // the decoded character, so every later character depends on the earlier ones
                    // of the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            cache[index] = decoded
            return decoded
        }
    }

    /**
     * Decoded on each access through decrypt, whose cache makes repeated reads cheap.
     */
    override val commandName: String
        get() = decrypt(-145154293, 145154931, 84941713347027L.toInt())

    /**
     * Returning true lets an already running instance handle this command.
     */
    override fun canProcessExternalCommandLine(): Boolean {
        return true
    }

    override suspend fun processExternalCommandLine(
        args: List<String>,
        currentDirectory: String?
    ): CliResult {
        val seed = 10404092524416L.toInt()
        logger.info(decrypt(-1681737381, -1681740542, seed))
        val systemPath = PathManager.getSystemPath()
        logger.info(decrypt(-1681737380, -1681726850, seed) + systemPath)
        // Only invalidators whose description is null are run.
        InvalidateCacheService.invalidateCaches { invalidator -> invalidator.description == null }
        logger.info(decrypt(-1681737379, -1681736030, seed))
        logger.info(decrypt(-1681737378, -1681720791, seed))
        val configPath = PathManager.getConfigPath()
        logger.info(decrypt(-1681737377, 1681739874, seed) + configPath)
        // Written after the caches are cleared, so the next startup begins with a clean
        // configuration instead of the current one.
        CustomConfigMigrationOption.StartWithCleanConfig.writeConfigMarkerFile()
        logger.info(decrypt(-1681737392, -1681724478, seed))
        // Success is reported unconditionally; failures in the steps above surface as exceptions
        // rather than a nonzero code.
        return CliResult(0, null)
    }

    override suspend fun start(args: List<String>) {
        // A direct launch runs the same routine with no working directory and ends the JVM with
        // its exit code.
        val cliResult = processExternalCommandLine(args, null)
        System.exit(cliResult.exitCode)
        throw RuntimeException(decrypt(709730060, -709741006, 73722403885525L.toInt()))
    }
}
