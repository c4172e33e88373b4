/*
 * Serves an HTTP GET endpoint, protected by a shared token, that either reports this host's status
 * as JSON or shuts the application down. The expected token is read once at construction from an
 * environment variable, with a JVM system property as fallback; without a non-blank one,
 * isAccessible turns every request away. process compares the token from the query string, then
 * either answers with status JSON or, when a second parameter is present, replies OK and queues
 * closing of modal dialogs followed by application exit. The URI prefix, variable name, parameter
 * names and content type all come from decodeString, which caches each string once decoded.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.util.application
import com.intellij.util.text.nullize
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.nio.CharBuffer
import java.security.MessageDigest
import kotlin.text.Charsets
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send

internal class UnattendedHostStatusHandler :
    HttpRequestHandler() {
    /**
     * These fields are decoded when the handler is constructed; the companion's tables are already
     * filled by then because companion initialisation runs when the class loads.
     */
    private val STATUS_PREFIX = decodeString(500415863, -500400298, 76936249600714L.toInt())
    private val TOKEN_VARIABLE_NAME = decodeString(500415862, 500401151, 76936249600714L.toInt())
    /**
     * nullize(true) turns a blank value into null, so a whitespace-only environment variable falls
     * through to the system property. If both are missing, token stays null.
     */
    private val token = (System.getenv(TOKEN_VARIABLE_NAME).nullize(true)
                         ?: System.getProperty(TOKEN_VARIABLE_NAME).nullize(true))?.toByteArray()

    override fun isSupported(request: FullHttpRequest): Boolean {
        if (request.method() != HttpMethod.GET) return false

        // The URI is matched by prefix only, so a query string or a longer path after the prefix
        // still matches.
        return request.uri().startsWith(STATUS_PREFIX)
    }

    override fun isAccessible(request: HttpRequest): Boolean {
        // A null or empty token makes the endpoint inaccessible.
        return token?.isNotEmpty() ?: false
    }

    override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
        val key = 50220753396363L.toInt()
        // Only the first value of the parameter counts, and a blank value is treated as absent,
        // which leads to the FORBIDDEN reply.
        val receivedToken: ByteArray? = urlDecoder.parameters()?.get(decodeString(-299174594, -299202519, key))?.let {
            it.firstOrNull()?.nullize(true)?.toByteArray()
        }

        // MessageDigest.isEqual returns false on any length or byte difference, and its running
        // time does not depend on where the first mismatching byte is.
        if (receivedToken != null && token != null && MessageDigest.isEqual(receivedToken, token)) {
            // force depends only on whether the parameter's value list is non-empty; the contents
            // of the values are not checked.
            val force = urlDecoder.parameters()?.get(decodeString(-299174595, -299204026, key)).isNullOrEmpty().not()
            if (force) {
                val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
                // The OK reply is sent before anything is queued, so the client gets its answer
                // before the application begins to exit.
                response.send(context.channel(), request)
                // ModalityState.any() lets this run even while a modal dialog is open. The exit is
                // queued with NON_MODAL, so it waits until no modal state remains.
                application.invokeLater({ LaterInvocator.forceLeaveAllModals() }, ModalityState.any())
                application.invokeLater({
                                            // The third argument of exit, its restart flag, is
                                            // true when a further parameter is present; it is read
                                            // inside the lambda, after the reply has been sent.
                                            application.exit(true, true, urlDecoder.parameters()?.get(decodeString(1881849352, 1881839057, 58074134669755L.toInt())).isNullOrEmpty().not())
                                        }, ModalityState.NON_MODAL)
                return true
            }

            val statusJson = UnattendedStatusUtil.getStatusJson()
            // The JSON is encoded as UTF-8 into a buffer from the default allocator, and the
            // response takes over that buffer.
            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                                                   ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT, CharBuffer.wrap(statusJson), Charsets.UTF_8))

            response.headers().set(HttpHeaderNames.CONTENT_TYPE, decodeString(-299174597, -299194000, key))
            response.send(context.channel(), request)
            return true
        }

        // Any missing or mismatching token gets 403. Returning true marks the request as handled
        // in every branch.
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN)
        response.send(context.channel(), request)
        return true
    }

    private companion object {
        /**
         * Used by unpack and applied cyclically, so character i uses entry i % 7.
         */
        private val CHAR_XOR_KEY = intArrayOf(124, 57, 48, 60, 22, 21, 118)

        /**
         * Holds 256 entries, indexed by the low byte of an encoded string's first character.
         */
        private val STRING_SHIFTS = intArrayOf(
            154, 187, 239, 171, 81, 55, 181, 208, 232, 110, 213, 207, 225, 119, 185, 1,
            158, 227, 161, 75, 45, 5, 80, 140, 12, 14, 15, 195, 10, 240, 101, 175,
            41, 91, 135, 66, 138, 117, 96, 85, 47, 46, 152, 120, 255, 193, 252, 179,
            170, 127, 241, 157, 40, 2, 42, 210, 48, 84, 34, 190, 136, 99, 169, 186,
            103, 13, 132, 109, 43, 71, 199, 230, 222, 86, 218, 18, 159, 64, 180, 6,
            164, 113, 244, 176, 19, 26, 9, 188, 56, 87, 114, 70, 238, 163, 37, 131,
            106, 69, 20, 32, 90, 155, 200, 223, 74, 83, 112, 115, 78, 165, 174, 94,
            82, 36, 234, 35, 97, 95, 160, 150, 139, 16, 7, 205, 30, 8, 77, 59,
            204, 249, 121, 68, 133, 162, 142, 229, 107, 201, 44, 102, 134, 126, 65, 93,
            245, 24, 129, 100, 194, 215, 233, 144, 31, 177, 50, 221, 250, 22, 53, 231,
            209, 104, 21, 168, 254, 51, 214, 182, 17, 145, 212, 54, 191, 202, 67, 111,
            183, 217, 0, 153, 23, 33, 63, 228, 148, 137, 146, 88, 118, 156, 3, 49,
            189, 196, 151, 206, 141, 220, 79, 122, 236, 235, 224, 76, 178, 116, 226, 128,
            167, 198, 172, 147, 105, 248, 27, 73, 52, 203, 197, 242, 211, 98, 89, 25,
            173, 60, 57, 192, 108, 72, 62, 125, 149, 58, 216, 143, 38, 124, 219, 123,
            243, 184, 246, 251, 130, 61, 4, 253, 11, 166, 39, 237, 247, 28, 92, 29
        )

        private val encryptedStrings: Array<String?>
        private val decodedStrings = arrayOfNulls<String>(15)

        init {
            val strings = arrayOfNulls<String>(15)
            // unpack returns the next free slot, so the second call appends after the entries of
            // the first.
            val count = unpack("", ' '.code, 11, strings, 0)
            unpack("", 16, 58, strings, count)
            encryptedStrings = strings
        }

        // Each entry is preceded by its length; the first entry's length is passed in.
        private fun unpack(blob: String, firstLength: Int, salt: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                // pos starts at -1 so the first entry starts at 0; each later pass skips the
                // length character. Example: with a length of 3, characters 0..2 are read,
                // character 3 gives the next length, and the next entry starts at 4.
                pos++
                val chars = blob.substring(pos, pos + length).toCharArray()
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (salt xor CHAR_XOR_KEY[i % 7])).toChar()
                }
                into[count++] = String(chars).intern()
                pos += length
                if (pos >= blob.length) return count
                length = blob[pos].code
            }
        }

        // Strings are kept encoded and decoded lazily on first use.
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // Only the low 16 bits are kept, and the result must fall within 0..14; for example,
            // if index xor key ends in 0x57bf, the slot is 2.
            val slot = (index xor key xor 0x57bd) and 0xffff
            decodedStrings[slot]?.let { return it }
            val chars = encryptedStrings[slot]!!.toCharArray()
            val shift = STRING_SHIFTS[chars[0].code and 0xff]
            val mixed = seed xor key
            // The two starting keys are the low byte and the second byte of seed xor key, each
            // minus shift and wrapped into 0..255; a byte of 10 with a shift of 30 gives 236.
            var even = (mixed and 0xff) - shift
            if (even < 0) even += 256
            var odd = ((mixed and 0xffff) ushr 8) - shift
            if (odd < 0) odd += 256
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor even).toChar()
                    // The key is rotated right by 3 within 8 bits and then mixed with the
                    // character just decoded, so decoding has to run strictly from left to right.
                    even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor odd).toChar()
                    odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            decodedStrings[slot] = decoded
            return decoded
        }
    }
}
