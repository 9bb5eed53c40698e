package com.briverix.vault.core.evacuation

import com.briverix.vault.core.crypto.KeyDerivation

import java.io.OutputStream

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Запись контейнера чанк за чанком: в памяти один чанк, не весь файл; каждый
 * зашифрованный чанк уходит в sink сразу.
 *
 * Чанк может быть запечатан только когда появился следующий или закрытие
 * потока (последний — по определению): так признак «последний» зашит в AAD
 * корректно даже на границе размера, без истины из «кажется, конец».
 */
internal class ChunkedGcmOutputStream(
    private val sink: OutputStream,
    private val key: ByteArray,
) : OutputStream() {

    /**
     * The prefix is generated once per stream. With the counter, it keeps every chunk nonce
     * distinct within this stream.
     */
    private val noncePrefix = KeyDerivation.randomBytes(ChunkedGcm.NONCE_PREFIX_BYTES)
    private val header = ChunkedGcm.header(noncePrefix)
    private val buffer = ByteArray(ChunkedGcm.CHUNK_BYTES)
    private var filled = 0
    private var index = 0
    private var headerWritten = false
    private var closed = false

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
        check(!closed) { "Поток закрыт" }
        // The header goes out on the first write or on close, so even an empty container has one.
        ensureHeader()
        var offset = off
        var remaining = len
        while (remaining > 0) {
            // A full buffer is sealed only when more bytes arrive. A buffer still full at close is
            // therefore marked last.
            if (filled == buffer.size) {
                sealChunk(isLast = false)
            }
            val n = minOf(buffer.size - filled, remaining)
            System.arraycopy(b, offset, buffer, filled, n)
            filled += n
            offset += n
            remaining -= n
        }
    }

    override fun flush() = sink.flush()

    override fun close() {
        // A repeated close must not append a second last chunk.
        if (closed) {
            return
        }
        try {
            ensureHeader()
            // With no data written, this still emits an empty chunk: 17 header bytes plus 16 tag
            // bytes give 33.
            sealChunk(isLast = true)
            closed = true
            sink.flush()
        } finally {
            // The sink is closed even when the last chunk or the header could not be written.
            sink.close()
        }
    }

    private fun ensureHeader() {
        if (!headerWritten) {
            sink.write(header)
            headerWritten = true
        }
    }

    private fun sealChunk(isLast: Boolean) {
        val cipher = Cipher.getInstance(ChunkedGcm.TRANSFORMATION)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(ChunkedGcm.TAG_BITS, ChunkedGcm.nonce(noncePrefix, index)),
        )
        cipher.updateAAD(ChunkedGcm.aad(header, index, isLast))
        // Output is filled + 16 tag bytes.
        sink.write(cipher.doFinal(buffer, 0, filled))
        filled = 0
        index++
    }
}
