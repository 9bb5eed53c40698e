package com.briverix.vault.core.io

import com.briverix.vault.core.crypto.SecureBytes
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Позиционное чтение зашифрованного блоба по чанкам AES-GCM: расшифровывается
 * только чанк, в который попала позиция, а последний расшифрованный держится
 * в кэше, по одному за раз.
 *
 * Закрытие затирает удержанный чанк.
 */
class VaultBlobSource(file: File, private val fileKey: ByteArray) : Closeable {

    private val raf = RandomAccessFile(file, "r")

    /** Размер открытого текста. */
    val size: Long

    private val header: ByteArray
    private val baseNonce: ByteArray
    private val chunkSize: Int
    private val chunkCount: Int
    private val lastChunkPlaintextSize: Int

    private var cachedIndex = -1
    private var cachedChunk = ByteArray(0)

    init {
        // The file is closed when the header or the length shows it is no usable blob.
        try {
            // Заголовок, 17 байт: магия, версия, размер чанка, базовый nonce.
            val header = ByteArray(VaultFileStore.HEADER_BYTES)
            raf.readFully(header)
            val buffer = ByteBuffer.wrap(header)
            if (buffer.int != VaultFileStore.MAGIC) throw IOException("Это не блоб КРИПТОБАНКа")
            val version = buffer.get()
            if (version != VaultFileStore.FORMAT_VERSION) throw IOException("Неизвестная версия блоба")
            chunkSize = buffer.int
            // The cap of 4 MiB keeps chunkSize + 16 within Int and bounds each ciphertext buffer.
            if (chunkSize !in 1..4_194_304) throw IOException("Недопустимый размер чанка")
            baseNonce = ByteArray(VaultFileStore.BASE_NONCE_BYTES).also { buffer.get(it) }
            this.header = header

            val payload = raf.length() - VaultFileStore.HEADER_BYTES
            // Fewer than 16 bytes cannot hold even one GCM tag.
            if (payload < VaultFileStore.TAG_BYTES) throw IOException("Блоб обрезан")
            // Каждый чанк на диске — шифртекст плюс 16 байт тега GCM.
            val stride = chunkSize + VaultFileStore.TAG_BYTES.toLong()
            // With chunkSize 1000, the stride is 1016. A payload of 2532 gives full 2 and tail 500,
            // so there are 3 chunks and the last one holds 484 plaintext bytes.
            val full = (payload / stride).toInt()
            val tail = (payload % stride).toInt()
            when {
                tail == 0 -> { chunkCount = full; lastChunkPlaintextSize = chunkSize }
                tail < VaultFileStore.TAG_BYTES -> throw IOException("Блоб обрезан")
                else -> { chunkCount = full + 1; lastChunkPlaintextSize = tail - VaultFileStore.TAG_BYTES }
            }
            // In the same example, 2 * 1000 + 484 gives 2484.
            size = (chunkCount - 1).toLong() * chunkSize + lastChunkPlaintextSize
        } catch (e: IOException) {
            raf.close()
            throw e
        }
    }

    /**
     * Читает открытый текст с [position]. Возвращает число прочитанных байт —
     * меньше [length], если упёрся в конец блоба, — или -1, если читать нечего.
     */
    fun read(position: Long, destination: ByteArray, offset: Int, length: Int): Int {
        if (position >= size) return -1
        var filled = 0
        while (filled < length && position + filled < size) {
            val at = position + filled
            // Position 2500 with chunkSize 1000 gives index 2 and innerAt 500.
            val index = (at / chunkSize).toInt()
            val innerAt = (at % chunkSize).toInt()
            val chunk = chunkAt(index)
            // Чанк короче ожидаемого — дальше читать нечего.
            val available = chunk.size - innerAt
            if (available <= 0) break
            val take = minOf(available, length - filled)
            chunk.copyInto(destination, offset + filled, innerAt, innerAt + take)
            filled += take
        }
        // A zero length reads nothing and returns 0, as InputStream's contract asks.
        return if (filled == 0 && length > 0) -1 else filled
    }

    private fun chunkAt(index: Int): ByteArray {
        // The returned array is the shared cache. The caller must copy out of it before the next
        // chunkAt call, because that call wipes it.
        if (index == cachedIndex) return cachedChunk
        val isLast = index == chunkCount - 1
        val plaintextSize = if (isLast) lastChunkPlaintextSize else chunkSize
        val ciphertext = ByteArray(plaintextSize + VaultFileStore.TAG_BYTES)
        // Index is widened to Long first, so the offset does not overflow on large files.
        raf.seek(VaultFileStore.HEADER_BYTES + index.toLong() * (chunkSize + VaultFileStore.TAG_BYTES))
        raf.readFully(ciphertext)

        val cipher = Cipher.getInstance(VaultFileStore.TRANSFORMATION)
        val key = SecretKeySpec(fileKey, "AES")
        val plaintext = try {
            cipher.init(
                Cipher.DECRYPT_MODE, key,
                GCMParameterSpec(VaultFileStore.TAG_BITS,
                    VaultFileStore.chunkNonce(baseNonce, index)),
            )
            // The nonce and AAD depend on the index and the last flag, so a tag check fails for a
            // chunk read at any other position.
            cipher.updateAAD(VaultFileStore.chunkAad(header, index, isLast))
            cipher.doFinal(ciphertext)
        } catch (e: GeneralSecurityException) {
            throw IOException("Чанк $index не прошёл проверку подлинности", e)
        } finally {
            // runCatching stops a failing destroy from hiding the plaintext or the original
            // exception.
            runCatching { key.destroy() }
        }

        // The old chunk is wiped only after a successful decrypt. A failed chunk leaves the
        // previous cache valid.
        SecureBytes.wipe(cachedChunk)
        cachedChunk = plaintext
        cachedIndex = index
        return plaintext
    }

    override fun close() {
        SecureBytes.wipe(cachedChunk)
        cachedChunk = ByteArray(0)
        cachedIndex = -1
        raf.close()
    }
}
