package com.briverix.vault.core.deadman

import android.content.Context
import com.briverix.vault.core.crypto.KeyDerivation
import com.briverix.vault.core.crypto.SecureBytes
import com.briverix.vault.core.io.VaultFileStore
import com.briverix.vault.core.state.DeviceStateStore
import com.briverix.vault.data.db.entity.VaultEntryEntity
import com.briverix.vault.data.repository.VaultRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.RandomAccessFile
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Зашифрованный «архив передачи»: открытые копии записей, которые владелец
 * отметил к раскрытию, упакованные в zip и зашифрованные ключом, выведенным
 * из отдельной фразы владельца.
 *
 * ### Состав
 * `manifest.txt` и на каждую запись — свой `.txt` плюс её вложения
 * (`entries/<id>.txt`, `entries/<id>/<имя>`). Вложения кладутся как есть.
 *
 * Зашифрованный архив и временный zip лежат в `noBackupFilesDir/release/`.
 * Соль для вывода ключа хранится в [DeviceStateStore], поэтому для расшифровки
 * нужна только фраза.
 */
class ReleaseArchive(context: Context) {

    private val appContext = context.applicationContext
    private val store = DeviceStateStore(appContext)

    /**
     * Created up front so the temporary zip and the blob can be written without creating parents.
     */
    private val root = File(appContext.noBackupFilesDir, "release").apply { mkdirs() }

    /** Сведения об уже собранном архиве либо `null`, если его нет. */
    fun info(): ReleaseArchiveInfo? {
        if (!File(root, ARCHIVE_PATH).isFile) return null
        val millis = store.getLong(KEY_BUILT_AT, -1L)
        // The stored time defaults to -1, so an archive file without a positive build time is
        // reported as absent.
        if (millis <= 0L) return null
        return ReleaseArchiveInfo(
            Instant.ofEpochMilli(millis),
            File(root, ARCHIVE_PATH).length(),
        )
    }

    /**
     * Зашифрованный файл архива. `null`, если архив ещё не собран.
     */
    fun archiveFile(): File? =
        File(root, ARCHIVE_PATH).takeIf { it.isFile }

    /**
     * Собрать архив из записей, отмеченных к раскрытию, и зашифровать его
     * ключом из фразы владельца. Соль каждый раз новая.
     */
    suspend fun build(repository: VaultRepository, passphrase: CharArray): ReleaseArchiveInfo =
        withContext(Dispatchers.IO) {
            // Checked before any file is touched, so a short phrase leaves the existing archive
            // and salt untouched.
            require(passphrase.size >= MIN_PASSPHRASE) { "Слишком короткая фраза" }

            val entries = repository.releasePayload()
            val zipFile = File(root, "archive.tmp")
            try {
                zipFile.outputStream()
                    .buffered()
                    .let(::ZipOutputStream)
                    .use { zip ->
                        zip.putNextEntry(ZipEntry("manifest.txt"))
                        zip.write(buildManifest(entries.size).toByteArray(Charsets.UTF_8))
                        zip.closeEntry()

                        for (row in entries) {
                            // Текст записи — отдельным txt, вложения — рядом, в папке с её id.
                            zip.putNextEntry(ZipEntry("entries/${row.entry.id}.txt"))
                            zip.write(renderEntry(row.entry).toByteArray(Charsets.UTF_8))
                            zip.closeEntry()

                            // A zip refuses a second entry under one name, so a repeated display
                            // name of the same entry gets the attachment's id in front.
                            val names = HashSet<String>()
                            for (attachment in row.attachments) {
                                val name = attachment.displayName.takeIf(names::add)
                                    ?: "${attachment.id}-${attachment.displayName}"
                                zip.putNextEntry(ZipEntry("entries/${row.entry.id}/$name"))
                                repository.openStream(attachment).use { input ->
                                    input.copyTo(zip)
                                }
                                zip.closeEntry()
                            }
                        }
                    }

                // Новая соль на каждую сборку; хранится открыто.
                val salt = KeyDerivation.newSalt()
                val key = KeyDerivation.deriveKek(passphrase, salt)
                try {
                    val blobs = VaultFileStore(key, root)
                    blobs.writeBlob(zipFile.inputStream(), ARCHIVE_PATH)
                } finally {
                    // The key is wiped in finally so the derived bytes are cleared even when
                    // writing the blob throws.
                    SecureBytes.wipe(key)
                }

                val builtAt = Instant.now()
                // Salt and build time are saved only after the encrypted file is written. verify()
                // derives its key from this stored salt, so it must be the one used above.
                store.edit {
                    it.setProperty(KEY_SALT, Base64.getEncoder().encodeToString(salt))
                    it.setProperty(KEY_BUILT_AT, builtAt.toEpochMilli().toString())
                }
                // Сообщить переключателю, что архив собран.
                DeadMansSwitch(appContext).markArchiveReady(builtAt)

                ReleaseArchiveInfo(
                    builtAt,
                    File(root, ARCHIVE_PATH).length(),
                )
            } finally {
                // Открытый zip не должен оставаться после сборки.
                shred(zipFile)
            }
        }

    /** Проверить пароль архива. */
    suspend fun verify(passphrase: CharArray): Boolean = withContext(Dispatchers.IO) {
        val saltB64 = store.getString(KEY_SALT) ?: return@withContext false
        val salt = runCatching {
            Base64.getDecoder().decode(saltB64)
        }.getOrNull() ?: return@withContext false

        var key: ByteArray? = null
        try {
            key = KeyDerivation.deriveKek(passphrase, salt)
            val blobs = VaultFileStore(key, root)
            // Пробуем открыть зашифрованный поток: Magic Bytes zip = "PK".
            if (!blobs.exists(ARCHIVE_PATH)) return@withContext false
            blobs.openPath(ARCHIVE_PATH).use { source ->
                val magic = ByteArray(4)
                // A read shorter than four bytes counts as a mismatch, and only the first two
                // bytes are compared.
                val read = source.read(0, magic, 0, 4)
                read == 4 && magic[0] == 'P'.code.toByte() && magic[1] == 'K'.code.toByte()
            }
        } catch (e: Exception) {
            // Any failure while deriving the key or reading the blob yields false instead of
            // propagating.
            false
        } finally {
            // key is still null if derivation threw; it is passed to wipe either way.
            SecureBytes.wipe(key)
        }
    }

    /** Уничтожить архив и всё, что позволяет его открыть. */
    fun destroy() {
        // Shreds every regular file in release/, including a leftover archive.tmp. Subdirectories
        // are skipped by the isFile check in shred.
        root.listFiles()?.forEach(::shred)
        store.edit {
            // Without the salt, verify() returns false even if some file survived.
            it.remove(KEY_SALT)
            it.remove(KEY_BUILT_AT)
        }
    }

    /**
     * This timestamp is taken before encryption, so it is earlier than the builtAt stored after
     * the write.
     */
    private fun buildManifest(entryCount: Int): String = buildString {
        appendLine("КРИПТОБАНК — архив передачи")
        appendLine("Собран: ${Instant.now()}")
        appendLine("Записей: $entryCount")
        appendLine()
        appendLine("Архив содержит только те записи, которые владелец отметил к раскрытию.")
        appendLine("Мастер-пароль сейфа в архив не входит и не может быть из него получен.")
    }

    private fun renderEntry(entry: VaultEntryEntity): String = buildString {
        appendLine(entry.title)
        appendLine("Слой: ${entry.layer}")
        appendLine("Обновлено: ${entry.updatedAt}")
        entry.principal?.let { appendLine("Логин: $it") }
        entry.endpoint?.let { appendLine("Адрес: $it") }
        entry.secret?.let { appendLine("Секрет: $it") }
        if (entry.body != null) {
            appendLine()
            appendLine(entry.body)
        }
    }

    private fun shred(file: File) {
        if (!file.isFile) return
        // Overwrite failures are ignored, and the file is still deleted below.
        runCatching {
            RandomAccessFile(file, "rw").use { raf ->
                val junk = ByteArray(64 * 1024)
                val rng = SecureRandom()
                var written = 0L
                val total = raf.length()
                while (written < total) {
                    rng.nextBytes(junk)
                    val chunk = minOf(junk.size.toLong(), total - written).toInt()
                    raf.write(junk, 0, chunk)
                    written += chunk
                }
                // Forces the random bytes to storage before the file is deleted.
                raf.fd.sync()
            }
        }
        file.delete()
    }

    private companion object {
        /** Минимальная длина фразы архива. */
        const val MIN_PASSPHRASE = 10

        const val ARCHIVE_PATH = "archive.bin"
        const val KEY_SALT = "release.salt"
        const val KEY_BUILT_AT = "release.built.at"
    }
}
