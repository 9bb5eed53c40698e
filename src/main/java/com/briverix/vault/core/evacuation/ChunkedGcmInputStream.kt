package com.briverix.vault.core.evacuation

import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Чтение контейнера чанк за чанком: в памяти один чанк, не весь контейнер.
 * Аутентификация чанка — полная: любой изменённый бит даёт отказ, не мусор.
 * Конец контейнера распознаётся просмотром: впереди больше нет ни одного байта.
 */
internal class ChunkedGcmInputStream(
    source: InputStream,
    private val key: ByteArray,
) : InputStream() {

    /**
     * The one-byte pushback lets readChunk peek for end of input and put the byte back.
     */
    private val input = PushbackInputStream(source, 1)
    private val header = ByteArray(ChunkedGcm.HEADER_BYTES)
    private val chunkSize: Int
    private val noncePrefix: ByteArray

    private var index = 0
    private var finished = false
    private var plain = ByteArray(0)
    private var plainOffset = 0

    init {
        // The raw header bytes are kept because they go into every chunk's AAD, so a changed
        // header fails authentication.
        readFully(header)
        val buffer = ByteBuffer.wrap(header)
        if (buffer.int != ChunkedGcm.MAGIC) {
            throw IOException("Это не контейнер КРИПТОБАНКа")
        }
        if (buffer.get() != ChunkedGcm.VERSION) {
            throw IOException("Неизвестная версия контейнера")
        }
        chunkSize = buffer.int
        // This bounds the allocation before sealed is sized from an untrusted value. The maximum
        // is 64 × 64 KiB = 4 MiB.
        if (chunkSize !in 1..ChunkedGcm.CHUNK_BYTES * 64) {
            throw IOException("Недопустимый размер чанка")
        }
        noncePrefix = ByteArray(ChunkedGcm.NONCE_PREFIX_BYTES).also(buffer::get)
    }

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // A loop, so an empty final chunk ends the stream instead of reading as zero bytes.
        while (plainOffset >= plain.size) {
            if (finished || !readChunk()) {
                return -1
            }
        }
        val n = minOf(len, plain.size - plainOffset)
        System.arraycopy(plain, plainOffset, b, off, n)
        plainOffset += n
        return n
    }

    override fun close() {
        input.close()
    }

    private fun readChunk(): Boolean {
        // With the default chunk size this is 65536 + 16 = 65552 bytes.
        val sealed = ByteArray(chunkSize + ChunkedGcm.TAG_BYTES)
        val length = fill(sealed)
        // Fewer than 16 bytes cannot hold even the tag of an empty chunk. No bytes at all is a cut
        // as well: the writer always ends with a last chunk, and readChunk is not called after it.
        if (length < ChunkedGcm.TAG_BYTES) {
            throw IOException("Контейнер обрезан")
        }
        // A short read means the end. A full read still needs a peek, because a final chunk of
        // exactly chunkSize bytes looks the same.
        val isLast = length < sealed.size || input.read().let {
            if (it < 0) true else {
                input.unread(it)
                false
            }
        }
        // A new cipher per chunk, since each chunk has its own nonce and AAD.
        val cipher = Cipher.getInstance(ChunkedGcm.TRANSFORMATION)
        try {
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(ChunkedGcm.TAG_BITS, ChunkedGcm.nonce(noncePrefix, index)),
            )
            cipher.updateAAD(ChunkedGcm.aad(header, index, isLast))
            // Неудача аутентификации — неверный ключ или повреждённые данные.
            plain = cipher.doFinal(sealed, 0, length)
        } catch (e: GeneralSecurityException) {
            // This is wrapped as an IOException so it passes through the InputStream contract.
            throw IOException("Контейнер не открывается этой фразой или повреждён", e)
        }
        plainOffset = 0
        // The index advances only after successful authentication, matching the order the writer
        // used.
        index++
        finished = isLast
        return true
    }

    private fun readFully(destination: ByteArray) {
        if (fill(destination) != destination.size) {
            throw IOException("Контейнер обрезан")
        }
    }

    /**
     * This loops because read may return partial counts. A result below destination.size happens
     * only at end of input.
     */
    private fun fill(destination: ByteArray): Int {
        var done = 0
        while (done < destination.size) {
            val read = input.read(destination, done, destination.size - done)
            if (read < 0) break
            done += read
        }
        return done
    }
}
