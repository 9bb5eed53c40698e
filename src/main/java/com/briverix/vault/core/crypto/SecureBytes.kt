package com.briverix.vault.core.crypto

import java.nio.CharBuffer
import java.nio.charset.StandardCharsets
import java.util.Arrays

/**
 * Zeroes sensitive material. These helpers shrink the exposure window of
 * *our own* copies of a secret; copies made elsewhere (e.g. by the GC or in
 * immutable Strings) cannot be scrubbed, so passwords are handled as
 * `CharArray`, not `String`.
 */
object SecureBytes {

    fun wipe(array: ByteArray?) {
        if (array != null) Arrays.fill(array, 0.toByte())
    }

    fun wipe(array: CharArray?) {
        if (array != null) Arrays.fill(array, '\u0000')
    }

    /**
     * Converts password chars to UTF-8 bytes and wipes the intermediate byte
     * buffer. The input chars are left untouched.
     */
    fun toUtf8(chars: CharArray): ByteArray {
        val charBuffer: CharBuffer = CharBuffer.wrap(chars)
        // The returned buffer may have spare capacity past its limit, and the fill below zeroes
        // that capacity too.
        val byteBuffer = StandardCharsets.UTF_8.encode(charBuffer)
        val bytes = ByteArray(byteBuffer.remaining())
        byteBuffer.get(bytes)
        if (byteBuffer.hasArray()) Arrays.fill(byteBuffer.array(), 0.toByte())
        // The result is a fresh copy that the caller must wipe.
        return bytes
    }

    /** Zeroes [secret] after [block] returns, even if it throws. */
    inline fun <T> use(secret: ByteArray, block: (ByteArray) -> T): T {
        try {
            // Because this is inline, even a non-local return from block passes through the
            // finally and wipes secret.
            return block(secret)
        } finally {
            wipe(secret)
        }
    }
}
