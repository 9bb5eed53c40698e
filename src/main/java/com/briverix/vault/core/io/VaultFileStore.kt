package com.briverix.vault.core.io

import com.briverix.vault.core.crypto.KeyDerivation
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.invariantSeparatorsPath
import kotlin.io.relativeTo
import kotlin.io.walkBottomUp

/**
 * Шифрующее файловое хранилище вложений.
 *
 * Формат файла (v1):
 * ```
 * header[17]: magic(4) | version(1) | chunkSize(4) | baseNonce(8)
 * затем N чанков, каждый: AES-GCM(plaintext_i) || tag(16)
 *   nonce_i = baseNonce[8] || index_i[4]   (уникален для пары key/index)
 *   aad_i   = header || index_i[4] || isLast[1]
 * ```
 * AAD каждого чанка привязан к своей позиции и собственному header — это закрывает
 * атаки переупорядочивания чанков и усечения потока (последний чанк всегда `isLast=1`).
 *
 * Запись потоковая: в памяти держится не больше двух чанков по 64 КиБ.
 * Запись идёт во временный `.part` с `fd.sync()`, затем rename — так что
 * сбой посередине не оставляет файла, который выглядит валидным, но не доходит до конца.
 */
class VaultFileStore(
    private val fileKey: ByteArray,
    private val root: File,
) {

    /**
     * Зашифрованный импорт [source] в `<ab>/<id>.bin` под [root].
     *
     * Plaintext течёт [source] → чанково-зашифрованный `.part` → rename, так что полный
     * файл в памяти никогда не лежит. sha256/размер считаются по ходу записи.
     *
     * **Владение потоком:** [source] НЕ закрывается — его открыл вызывающий, ему и закрывать.
     */
    fun importStream(
        source: InputStream,
        entryId: String,
        displayName: String,
        mimeType: String,
    ): VaultAttachmentEntity {
        val baseNonce = KeyDerivation.randomBytes(BASE_NONCE_BYTES)
        val header = buildHeader(baseNonce)
        val id = UUID.randomUUID().toString()
        val relativePath = relativePathFor(id)

        val written = encryptInto(source, relativePath, baseNonce, header)

        return VaultAttachmentEntity(
            id = id,
            entryId = entryId,
            relativePath = relativePath,
            displayName = displayName,
            mimeType = mimeType,
            sizeBytes = written.plaintextSize,
            cipherIv = baseNonce,
            plaintextSha256 = written.sha256,
            createdAt = Instant.now(),
        )
    }

    /**
     * Зашифровать [bytes] в произвольный [relativePath] под [root].
     */
    fun writeBlob(bytes: ByteArray, relativePath: String) {
        val baseNonce = KeyDerivation.randomBytes(BASE_NONCE_BYTES)
        encryptInto(ByteArrayInputStream(bytes), relativePath, baseNonce, buildHeader(baseNonce))
    }

    /**
     * Потоковая [writeBlob]: шифрует прямо из [source], весь plaintext в память
     * не читается. **Поток закрывается** (владение передано), в отличие от
     * [importStream], где источник принадлежит вызывающему.
     */
    fun writeBlob(source: InputStream, relativePath: String) {
        val baseNonce = KeyDerivation.randomBytes(BASE_NONCE_BYTES)
        // use closes the source even when encryption throws.
        source.use { encryptInto(it, relativePath, baseNonce, buildHeader(baseNonce)) }
    }

    /**
     * Открыть зашифрованный блоб по уже известному относительному пути — для
     * внутренних блобов, которым не нужна строка вложения.
     */
    fun openPath(relativePath: String): VaultBlobSource {
        val file = File(root, relativePath)
        if (!file.isFile) throw IOException("Блоб отсутствует: $relativePath")
        return VaultBlobSource(file, fileKey)
    }

    /** Весь расшифрованный блоб в память. */
    fun readBlob(relativePath: String): ByteArray {
        openPath(relativePath).use { source ->
            val out = ByteArray(source.size.toInt())
            var offset = 0
            while (offset < out.size) {
                // The first argument is the plaintext position, so the buffer offset doubles as
                // the read position.
                val n = source.read(offset.toLong(), out, offset, out.size - offset)
                if (n <= 0) break
                offset += n
            }
            return out
        }
    }

    /** Есть ли блоб на диске. */
    fun exists(relativePath: String): Boolean = File(root, relativePath).isFile

    /** Открыть расшифрованный источник; вызывающий закрывает его через `use`. */
    fun open(attachment: VaultAttachmentEntity): VaultBlobSource {
        val file = File(root, attachment.relativePath)
        if (!file.isFile) throw IOException("Блоб отсутствует: ${attachment.relativePath}")
        return VaultBlobSource(file, fileKey)
    }

    /** Расшифровывающий [InputStream] поверх зашифрованного файла. */
    fun openStream(attachment: VaultAttachmentEntity): InputStream =
        VaultBlobInputStream(open(attachment))

    /**
     * Путь миниатюры, парный к [attachment].
     *
     * Миниатюра делит префикс-подпапку и UUID оригинала, но лежит по `.thumb` — поэтому
     * [sweepOrphans] может вывести владельца, обрезав суффикс, без обращения к БД.
     */
    fun thumbnailPathFor(attachment: VaultAttachmentEntity): String =
        attachment.relativePath.removeSuffix(BLOB_SUFFIX) + THUMBNAIL_SUFFIX

    /**
     * Полная проверка: читает весь расшифрованный блоб и сверяет его SHA-256
     * с записанным во вложении.
     */
    fun verify(attachment: VaultAttachmentEntity): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        openStream(attachment).use { input ->
            val buf = ByteArray(CHUNK_PLAINTEXT_BYTES)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        // isEqual compares the two digests without stopping at the first differing byte.
        return MessageDigest.isEqual(digest.digest(), attachment.plaintextSha256)
    }

    /**
     * Затереть файл случайными байтами перед unlink. Только best-effort: на
     * f2fs/ext4 и с wear-leveling вызов flash-трансляции это не гарантирует — основная
     * защита это лишь факт, что на диске никогда не было plaintext; затирание снижает остаток.
     */
    fun shred(relativePath: String) {
        val file = File(root, relativePath)
        if (!file.isFile) return
        try {
            RandomAccessFile(file, "rw").use { raf ->
                val length = raf.length()
                val buf = ByteArray(CHUNK_PLAINTEXT_BYTES)
                var written = 0L
                while (written < length) {
                    val n = minOf(CHUNK_PLAINTEXT_BYTES.toLong(), length - written).toInt()
                    KeyDerivation.randomBytes(n).copyInto(buf, 0, 0, n)
                    raf.write(buf, 0, n)
                    written += n
                }
                raf.fd.sync()
            }
        } catch (_: IOException) {
            // Best-effort: ошибка затирания не мешает удалить файл.
        }
        // The delete runs even if the overwrite failed.
        file.delete()
        // Опустевшие префикс-подпапки убираем, чтобы дерево не зарастало навсегда.
        val parent = file.parentFile
        // Only an emptied prefix directory is removed, never root itself.
        if (parent != null && parent != root && parent.list()?.isEmpty() == true) {
            parent.delete()
        }
    }

    /**
     * Удалить блобы, на которые больше не ссылается ни одна строка; вернуть их число.
     *
     * Миниатюра принадлежит оригиналу с тем же путём и суффиксом `.bin`, поэтому она
     * удаляется, когда в [referencedPaths] нет пути её оригинала.
     */
    fun sweepOrphans(referencedPaths: Set<String>): Int {
        var removed = 0
        // Walking bottom-up visits the files inside a prefix directory before the directory
        // itself.
        root.walkBottomUp().forEach { file ->
            if (!file.isFile) return@forEach
            val relative = file.relativeTo(root).invariantSeparatorsPath
            val owner = when {
                // For example, ab/uuid.thumb is owned by ab/uuid.bin.
                relative.endsWith(THUMBNAIL_SUFFIX) ->
                    relative.removeSuffix(THUMBNAIL_SUFFIX) + BLOB_SUFFIX
                relative.endsWith(BLOB_SUFFIX) -> relative
                else -> return@forEach // не наш файл — не трогать
            }
            // Anything else, such as a leftover x.bin.part, ends in neither suffix and is skipped
            // above.
            if (owner !in referencedPaths) {
                shred(relative)
                removed++
            }
        }
        return removed
    }

    /** Потоково зашифровать [source] в `relativePath` под [root]; вернуть plaintext-метаданные. */
    private fun encryptInto(
        source: InputStream,
        relativePath: String,
        baseNonce: ByteArray,
        header: ByteArray,
    ): WrittenBlob {
        val target = File(root, relativePath)
        target.parentFile?.mkdirs()
        val part = File(target.parentFile, target.name + ".part")
        val digest = MessageDigest.getInstance("SHA-256")
        var plaintextSize = 0L
        try {
            part.outputStream().use { out ->
                out.write(header)
                var index = 0
                var current = ByteArray(CHUNK_PLAINTEXT_BYTES)
                var currentSize = fill(source, current)
                // Всегда пишем хотя бы один чанк: пустой файл тоже несёт тег.
                while (true) {
                    // A fresh buffer is allocated for each step, so at most the current and next
                    // chunks are held in memory.
                    val next = ByteArray(CHUNK_PLAINTEXT_BYTES)
                    val nextSize = fill(source, next)
                    // The end of the stream is found by reading one chunk ahead. A source whose
                    // length is an exact multiple of 64 KiB therefore ends with a full chunk
                    // flagged isLast, not with an extra empty chunk. An empty source yields a
                    // single chunk that holds only the 16-byte tag.
                    val isLast = nextSize == 0
                    digest.update(current, 0, currentSize)
                    plaintextSize += currentSize
                    // Each written chunk is currentSize plus 16 tag bytes, so a full chunk of
                    // 65536 bytes becomes 65552.
                    out.write(sealChunk(header, baseNonce, index, isLast, current, currentSize))
                    if (isLast) break
                    index++
                    current = next
                    currentSize = nextSize
                }
                out.flush()
                // The data is synced before the rename, so the target name never points at a file
                // whose contents have not reached disk.
                out.fd.sync()
            }
            // renameTo reports failure by returning false instead of throwing. Turning that into
            // an exception routes it through the catch, which removes the .part file.
            if (!part.renameTo(target)) throw IOException("Не удалось зафиксировать блоб ${target.absolutePath}")
        } catch (t: Throwable) {
            part.delete()
            throw t
        }
        return WrittenBlob(plaintextSize, digest.digest())
    }

    private class WrittenBlob(val plaintextSize: Long, val sha256: ByteArray)

    private fun relativePathFor(id: String): String {
        // Двухсимвольная подпапка-префикс, чтобы большое хранилище не сваливало файлы в одну
        // директорию.
        val prefix = id.take(2)
        return "$prefix/$id$BLOB_SUFFIX"
    }

    private fun buildHeader(baseNonce: ByteArray): ByteArray =
        ByteBuffer.allocate(HEADER_BYTES)
            .putInt(MAGIC)
            .put(FORMAT_VERSION)
            .putInt(CHUNK_PLAINTEXT_BYTES)
            .put(baseNonce)
            .array()

    private fun sealChunk(
        header: ByteArray,
        baseNonce: ByteArray,
        index: Int,
        isLast: Boolean,
        plaintext: ByteArray,
        length: Int,
    ): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val key = SecretKeySpec(fileKey, "AES")
        try {
            // Each chunk gets its own init with its own nonce and AAD, so one cipher instance is
            // never reused across nonces.
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, chunkNonce(baseNonce, index)))
            cipher.updateAAD(chunkAad(header, index, isLast))
            return cipher.doFinal(plaintext, 0, length)
        } finally {
            // destroy may throw, so that failure is ignored and does not mask the result or the
            // original exception.
            runCatching { key.destroy() }
        }
    }

    /** Читать до тех пор, пока [buffer] не заполнен или поток не кончился; вернуть байты в буфере. */
    private fun fill(source: InputStream, buffer: ByteArray): Int {
        var total = 0
        while (total < buffer.size) {
            val read = source.read(buffer, total, buffer.size - total)
            // read returns -1 only at end of stream. A zero-byte read just repeats the loop.
            if (read < 0) break
            total += read
        }
        return total
    }

    companion object {
        const val MAGIC = 0x42424231 // "BBB1"
        const val FORMAT_VERSION: Byte = 1
        const val CHUNK_PLAINTEXT_BYTES = 64 * 1024
        const val BASE_NONCE_BYTES = 8
        const val TAG_BITS = 128
        const val TAG_BYTES = TAG_BITS / 8
        /**
         * The header is 4 + 1 + 4 + 8 = 17 bytes.
         */
        const val HEADER_BYTES = 4 + 1 + 4 + BASE_NONCE_BYTES
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val BLOB_SUFFIX = ".bin"
        const val THUMBNAIL_SUFFIX = ".thumb"

        /**
         * The nonce is 12 bytes: the 8 base bytes followed by the big-endian index. For example,
         * index 1 gives baseNonce || 00 00 00 01. It stays unique only while baseNonce is freshly
         * random for every file written under the same key.
         */
        fun chunkNonce(baseNonce: ByteArray, index: Int): ByteArray =
            ByteBuffer.allocate(BASE_NONCE_BYTES + 4).put(baseNonce).putInt(index).array()

        /**
         * The AAD is the 17-byte header plus the 4-byte index plus the 1-byte flag, 22 bytes in
         * total. The reader must rebuild exactly these bytes.
         */
        fun chunkAad(header: ByteArray, index: Int, isLast: Boolean): ByteArray =
            ByteBuffer.allocate(header.size + 4 + 1)
                .put(header)
                .putInt(index)
                .put(if (isLast) 1 else 0)
                .array()
    }
}
