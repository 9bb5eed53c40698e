/*
 * Derives subkeys with HKDF over HMAC-SHA256: an extract step keyed by a 32-byte zero salt, then
 * expand blocks chained from the previous block, the info bytes and a one-byte counter.
 */
package com.briverix.vault.core.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HKDF (RFC 5869) на HMAC-SHA256 с нулевой солью. */
object Hkdf {

    private const val ALGORITHM = "HmacSHA256"
    private const val HASH_LENGTH = 32

    /** Выводит из ikm ключ заданной длины, привязанный к info. */
    @Suppress("NestedBlockDepth")
    fun derive(ikm: ByteArray, info: String, length: Int = HASH_LENGTH): ByteArray {
        // The counter is one byte, so at most 255 blocks of 32 bytes, or 8160 bytes, can be
        // produced.
        require(length in 1..(255 * HASH_LENGTH)) { "Недопустимая длина подключа" }
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(ByteArray(HASH_LENGTH), ALGORITHM))
        var prk = mac.doFinal(ikm)
        try {
            mac.init(SecretKeySpec(prk, ALGORITHM))
            val infoBytes = info.toByteArray(Charsets.UTF_8)
            val output = ByteArray(length)
            var previous = ByteArray(0)
            var offset = 0
            var counter = 1
            while (offset < length) {
                mac.update(previous)
                mac.update(infoBytes)
                mac.update(counter.toByte())
                val block = mac.doFinal()
                // For length 40, the first block fills 32 bytes and the second gives only its
                // first 8.
                val count = minOf(block.size, length - offset)
                System.arraycopy(block, 0, output, offset, count)
                previous = block
                offset += count
                counter += 1
            }
            SecureBytes.wipe(previous)
            return output
        } finally {
            // The pseudorandom key is handed to SecureBytes.wipe even when derivation throws.
            SecureBytes.wipe(prk)
        }
    }
}
