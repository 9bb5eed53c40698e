package com.briverix.vault.core.evacuation

import android.content.Context
import com.briverix.vault.core.crypto.KeyDerivation
import com.briverix.vault.core.crypto.MasterKeyManager
import com.briverix.vault.core.crypto.SecureBytes
import com.briverix.vault.core.io.VaultFileStore
import com.briverix.vault.data.db.BlackboxDatabase
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.model.VaultLayer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * «Контейнер» — переносимый файл сейфа .bbx, запечатанный парольной фразой, независимой от
 * мастер-пароля.
 *
 * ФОРМАТ контейнера (двоичный):
 * ```
 *   заголовок = magic(int32 "BBEX") + версия(uint8) +
 *               итерации вывода ключа(int32) + длина соли(uint8) + соль
 *   тело      = архив ZIP, зашифрованный ChunkedGcmOutputStream ключом из парольной фразы
 * ```
 * Внутри архива: `manifest.txt` (человекочитаемо), `blackbox.db` (зашифрованная SQLCipher
 * база), `key.bin` (ключ этой базы) и `blobs/…` (вложения).
 *
 * РЕСТОР: архив распаковывается во временную папку в `no_backup`, и только после того, как он
 * прочитан целиком, действующее хранилище стирается ([DatabaseProvider.panicWipe]) и ставится
 * новое. Так нечитаемый или обрезанный файл не уничтожает действующее хранилище.
 */
class VaultContainer(context: Context) {

    private val appContext = context.applicationContext

    /** Что лежит в открытом заголовке контейнера — нужно для вывода ключа из парольной фразы. */
    private class ContainerHeader(val iterations: Int, val salt: ByteArray)

    /** Пропускает запись в [sink] и считает, сколько байт через него прошло. */
    private class CountingOutputStream(private val sink: OutputStream) : OutputStream() {
        var written = 0L
            private set

        override fun write(b: Int) {
            sink.write(b); written++
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            sink.write(b, off, len); written += len
        }

        override fun flush() = sink.flush()
        override fun close() = sink.close()
    }

    /** Отфильтрованная копия базы и относительные пути вложений, оставшихся в ней, с их миниатюрами. */
    private class FilteredDatabase(val file: File, val attachments: Set<String>)

    /**
     * Выносит сейф наружу в зашифрованный файл. Принимает уже открытый [sink] — сам ничего
     * не выбирает и не открывает.
     *
     * @param passphrase парольная фраза, запечатывающая файл; не короче [MIN_PASSPHRASE].
     * @param scope что выносим: весь сейф (по умолчанию), отмеченные записи или только один слой.
     *   Для части сейфа выгружается отфильтрованная копия базы и только её вложения.
     * @throws ContainerException сейф закрыт или контейнер не удалось записать.
     */
    suspend fun export(
        sink: OutputStream,
        passphrase: CharArray,
        scope: ExportScope = ExportScope.Everything,
    ): ContainerExportResult =
        withContext(Dispatchers.IO) {
            /**
             * Fails with IllegalArgumentException before the vault is touched, so nothing is
             * written to sink.
             */
            require(passphrase.size >= MIN_PASSPHRASE) { "Слишком короткая фраза" }
            val database = DatabaseProvider.databaseOrNull()
                ?: throw ContainerException("Сейф закрыт")
            val liveKey = DatabaseProvider.databaseKeyCopy()
                ?: throw ContainerException("Сейф закрыт")
            // Сливаем WAL в основной файл, чтобы копия базы была полной.
            checkpoint(database)

            val salt = KeyDerivation.newSalt()
            var blobCount = 0
            val databaseFile = appContext.getDatabasePath(ENTRY_DATABASE)
            /**
             * A full export reads the live file directly. Any other scope works on a temporary
             * copy that finally shreds. narrow reports failure as ContainerException, not
             * IOException.
             */
            val filtered = if (scope is ExportScope.Everything) null else narrow(databaseFile, liveKey, scope)
            val payloadFile = filtered?.file ?: databaseFile
            var passKey: ByteArray? = null
            try {
                passKey = KeyDerivation.deriveKek(passphrase, salt)
                // Counts the clear header plus the encrypted body. With a 16-byte salt the header
                // adds 10 + 16 = 26 bytes.
                val counting = CountingOutputStream(sink)
                // The header goes out in the clear, ahead of the encrypted stream, because restore
                // must read the salt before it can derive the key.
                counting.write(buildHeader(salt))
                ZipOutputStream(ChunkedGcmOutputStream(counting, passKey)).use { zip ->

                    zip.putNextEntry(ZipEntry(ENTRY_MANIFEST))
                    zip.write(buildManifest(scope).toByteArray())
                    zip.closeEntry()

                    zip.putNextEntry(ZipEntry(ENTRY_KEY))
                    zip.write(liveKey)
                    zip.closeEntry()

                    // The database entry may be absent. Restore then copies no database file.
                    if (payloadFile.isFile) {
                        zip.putNextEntry(ZipEntry(ENTRY_DATABASE))
                        payloadFile.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                    // Вложения: все файлы под blobs/, сохраняя относительную структуру под корнем.
                    // При отборе берём только вложения оставшихся записей.
                    val keepAttachments = filtered?.attachments
                    val blobRoot = DatabaseProvider.blobRoot(appContext)
                    blobRoot.walkTopDown().filter { it.isFile }.forEach { file ->
                        val relative = file.relativeTo(blobRoot).invariantSeparatorsPath
                        // When filtering, the invariant '/' path must match a kept
                        // vault_attachment.relative_path or its thumbnail's exactly, or the file is
                        // skipped.
                        if (keepAttachments != null && relative !in keepAttachments) return@forEach
                        zip.putNextEntry(ZipEntry("$ENTRY_BLOBS/$relative"))
                        file.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                        // Counts attachments only. The manifest, key and database entries are not
                        // included.
                        blobCount++
                    }
                }
                // `use` уже закрыл поток и дописал последний чанк — размер берём после этого.
                ContainerExportResult(counting.written, blobCount)
            } catch (e: IOException) {
                throw ContainerException("Не удалось записать контейнер", e)
            } finally {
                // passKey is still null here if key derivation threw.
                SecureBytes.wipe(passKey)
                SecureBytes.wipe(liveKey)
                filtered?.let { shredDatabase(it.file) }
            }
        }

    /**
     * Снимает копию базы, оставляет в ней только то, что входит в [scope], и возвращает пути
     * вложений, которые остались после отбора, с их миниатюрами.
     *
     * Таблицы тревоги и признаков жизни очищаются всегда; затем файл ужимается через VACUUM,
     * чтобы удалённые строки не остались в свободных страницах.
     */
    private fun narrow(source: File, liveKey: ByteArray, scope: ExportScope): FilteredDatabase {
        // nanoTime keeps temporary copies from separate exports apart in cacheDir.
        val target = File(appContext.cacheDir, "export-${System.nanoTime()}.db")
        val keptAttachments = LinkedHashSet<String>()
        try {
            // Inside the try, so a copy that fails midway is shredded too.
            source.copyTo(target, overwrite = true)
            val database = SQLiteDatabase.openDatabase(
                target.absolutePath,
                liveKey,
                null,
                SQLiteDatabase.OPEN_READWRITE,
                null,
                null,
            )
            // The connection is closed before the copy is zipped or shredded.
            database.use { db ->
                // Копия одноразовая, WAL ей не нужен.
                db.rawQuery("PRAGMA journal_mode = DELETE;", null).use { it.moveToFirst() }
                // Внешние ключи не должны мешать выборочному удалению.
                db.execSQL("PRAGMA foreign_keys = OFF;")
                when (scope) {
                    is ExportScope.Everything -> Unit
                    is ExportScope.Layer -> {
                        // Attachments are deleted first because the subquery reads vault_entry
                        // rows that the next statement removes.
                        db.execSQL(
                            "DELETE FROM vault_attachment WHERE entry_id IN " +
                                "(SELECT id FROM vault_entry WHERE layer <> ?)",
                            arrayOf(scope.layer.name),
                        )
                        db.execSQL(
                            "DELETE FROM vault_entry WHERE layer <> ?",
                            arrayOf(scope.layer.name),
                        )
                    }
                    is ExportScope.Entries -> {
                        // The PRIMARY KEY with INSERT OR IGNORE collapses duplicate ids. An empty
                        // id set removes every entry and attachment.
                        db.execSQL("CREATE TEMP TABLE keep_ids (id TEXT PRIMARY KEY)")
                        for (id in scope.ids) db.execSQL("INSERT OR IGNORE INTO keep_ids VALUES (?)", arrayOf(id))
                        db.execSQL(
                            "DELETE FROM vault_attachment " +
                                "WHERE entry_id NOT IN (SELECT id FROM keep_ids)",
                        )
                        db.execSQL("DELETE FROM vault_entry WHERE id NOT IN (SELECT id FROM keep_ids)")
                        db.execSQL("DROP TABLE keep_ids") // TEMP и так умрёт с соединением
                    }
                }
                // Служебные таблицы очищаются при любом скоупе — до VACUUM, чтобы их строки
                // не остались в файле.
                db.execSQL("DELETE FROM emergency_message")
                db.execSQL("DELETE FROM emergency_session")
                db.execSQL("DELETE FROM life_sign")
                // VACUUM must follow every DELETE, and it cannot run inside a transaction.
                db.execSQL("VACUUM")
                // Пути вложений, оставшихся после отбора.
                db.rawQuery("SELECT relative_path FROM vault_attachment", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val path = cursor.getString(0)
                        // The thumbnail goes with its attachment: ab/uuid.thumb with ab/uuid.bin.
                        keptAttachments += path
                        keptAttachments += path.removeSuffix(VaultFileStore.BLOB_SUFFIX) + VaultFileStore.THUMBNAIL_SUFFIX
                    }
                }
            }
        } catch (e: Exception) {
            // A half-filtered copy is shredded instead of being left in the cache directory.
            shredDatabase(target)
            throw ContainerException("Не удалось отобрать записи для выгрузки", e)
        }
        return FilteredDatabase(target, keptAttachments)
    }

    /**
     * Перезаписывает файл базы и его спутники (-wal, -shm, -journal) нулями, а затем удаляет их.
     * Ошибки перезаписи не мешают удалению.
     */
    private fun shredDatabase(file: File) {
        // The empty suffix covers the main database file itself.
        for (suffix in listOf("", "-wal", "-shm", "-journal")) {
            val target = File(file.parentFile, file.name + suffix)
            if (!target.isFile) continue
            runCatching {
                RandomAccessFile(target, "rw").use { raf ->
                    val zeros = ByteArray(64 * 1024)
                    var left = raf.length()
                    while (left > 0) {
                        // A 150 KiB file is overwritten in writes of 64, 64 and 22 KiB, starting
                        // at position 0.
                        val n = minOf(left, zeros.size.toLong()).toInt()
                        raf.write(zeros, 0, n)
                        left -= n
                    }
                    // Forces the zeros to storage before the file is deleted.
                    raf.fd.sync()
                }
            }
            target.delete()
        }
    }

    /**
     * Поднимает сейф из контейнера: парольной фразой открывается файл, новым мастер-паролем
     * (newMasterPassword) запечатывается ключ БД на этом аппарате.
     *
     * Читает из уже открытого [source]; содержимое сперва распаковывается во временную папку.
     *
     * @throws ContainerException контейнер нечитаем, повреждён или не содержит ключа базы.
     *   Действующее хранилище стирается только после того, как архив прочитан целиком.
     * @throws IllegalArgumentException новый мастер-пароль короче [MIN_MASTER_PASSWORD].
     */
    suspend fun restore(
        source: InputStream,
        passphrase: CharArray,
        newMasterPassword: CharArray,
    ) {
        withContext(Dispatchers.IO) {
            // Checked before the header is read, so nothing is staged or wiped for a short
            // password.
            require(newMasterPassword.size >= MIN_MASTER_PASSWORD) { "Слишком короткий пароль" }
            val header = readHeader(source)
            val staging = File(appContext.noBackupFilesDir, STAGING_DIR)
            // Clears leftovers from an earlier interrupted restore before staging begins.
            staging.deleteRecursively()
            staging.mkdirs()
            var passKey: ByteArray? = null
            var importedKey: ByteArray? = null
            try {
                // Iterations and salt come from the file's own header, so the key is derived with
                // the parameters stored in it.
                passKey = KeyDerivation.deriveKek(passphrase, header.salt, header.iterations)
                ZipInputStream(ChunkedGcmInputStream(source, passKey)).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        when {
                            // readBytes consumes the whole entry. If key.bin appears more than
                            // once, the last one wins.
                            entry.name == ENTRY_KEY -> importedKey = zip.readBytes()
                            entry.name == ENTRY_MANIFEST -> zip.readBytes() // только пропускаем
                            // This name is fixed, so it needs no path check. Attachment names come
                            // from the archive and go through safeStagedFile.
                            entry.name == ENTRY_DATABASE ->
                                writeStaged(zip, File(staging, ENTRY_DATABASE))
                            entry.name.startsWith("$ENTRY_BLOBS/") ->
                                writeStaged(zip, safeStagedFile(staging, entry.name))
                            else -> zip.readBytes()
                        }
                        zip.closeEntry()
                    }
                }
                val key = importedKey
                    ?: throw ContainerException("В контейнере нет ключа базы")
                // Checked before panicWipe, so a missing or wrong-sized key leaves the current
                // storage untouched.
                if (key.size != 32) throw ContainerException("Повреждённый ключ в контейнере")

                // Архив прочитан целиком — только теперь сносим старое и ставим новое.
                DatabaseProvider.panicWipe(appContext)
                val targetDb = appContext.getDatabasePath(ENTRY_DATABASE)
                targetDb.parentFile?.mkdirs()
                // Skipped when the archive held no database entry.
                File(staging, ENTRY_DATABASE).takeIf { it.isFile }?.copyTo(targetDb, overwrite = true)
                val blobRoot = DatabaseProvider.blobRoot(appContext)
                blobRoot.mkdirs()
                File(staging, ENTRY_BLOBS).takeIf { it.isDirectory }
                    ?.copyRecursively(blobRoot, overwrite = true)
                MasterKeyManager(appContext).importVault(newMasterPassword, key)
                DatabaseProvider.refreshState(appContext)
            } catch (e: IOException) {
                // Любая ошибка чтения или расшифровки отдаётся как ошибка контейнера.
                throw ContainerException(e.message ?: "Контейнер не читается", e)
            } finally {
                SecureBytes.wipe(passKey)
                // key refers to this same array, so wiping importedKey also clears the key handed
                // to importVault.
                SecureBytes.wipe(importedKey)
                // Staging is removed on both success and failure.
                staging.deleteRecursively()
            }
        }
    }

    /** Перед снимком сливает WAL-журнал в основной файл базы; ошибка здесь не мешает экспорту. */
    private fun checkpoint(database: BlackboxDatabase) {
        runCatching {
            database.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)").use { it.moveToFirst() }
        }
    }

    // ────────────────────────────── заголовок ──────────────────────────────

    private fun buildHeader(salt: ByteArray): ByteArray =
        ByteBuffer.allocate(4 + 1 + 4 + 1 + salt.size)
            .putInt(MAGIC)
            .put(VERSION)
            .putInt(KeyDerivation.DEFAULT_ITERATIONS)
            .put(salt.size.toByte())
            .put(salt)
            .array()

    @Throws(ContainerException::class)
    private fun readHeader(source: InputStream): ContainerHeader {
        val fixed = ByteArray(4 + 1 + 4 + 1)
        // The fixed part is 4 + 1 + 4 + 1 = 10 bytes: magic, version, iterations and salt length.
        if (fill(source, fixed) != fixed.size) throw ContainerException("Файл слишком мал для контейнера")
        val buf = ByteBuffer.wrap(fixed)
        if (buf.int != MAGIC) throw ContainerException("Это не контейнер КРИПТОБАНКа")
        if (buf.get() != VERSION) throw ContainerException("Неизвестная версия контейнера")
        val iterations = buf.int
        // The length is read as a signed byte, so values above 127 become negative and fail the
        // 16..64 range check.
        val saltLen = buf.get().toInt()
        if (saltLen !in 16..64) throw ContainerException("Повреждённый заголовок контейнера")
        val salt = ByteArray(saltLen)
        if (fill(source, salt) != saltLen) throw ContainerException("Контейнер обрезан")
        return ContainerHeader(iterations, salt)
    }

    private fun fill(source: InputStream, into: ByteArray): Int {
        var offset = 0
        while (offset < into.size) {
            // read may return fewer bytes than asked. The loop runs until the array is full or the
            // stream ends, and the caller compares the count.
            val read = source.read(into, offset, into.size - offset)
            if (read < 0) break
            offset += read
        }
        return offset
    }

    // ────────────────────────────── прочее ──────────────────────────────

    private fun buildManifest(scope: ExportScope): String = buildString {
        appendLine("КРИПТОБАНК — контейнер эвакуации")
        appendLine("Версия формата: $VERSION")
        appendLine("Собран: ${Instant.now()}")
        // Манифест лежит внутри зашифрованного архива — прочитать его можно, только уже открыв контейнер.
        appendLine("Содержимое: ${scopeName(scope)}")
        appendLine()
        appendLine("Внутри: файл базы SQLCipher, ключ базы и зашифрованные вложения.")
        appendLine("Контейнер защищён только парольной фразой. Она не восстанавливается.")
    }

    private fun scopeName(scope: ExportScope): String = when (scope) {
        is ExportScope.Everything -> "весь сейф"
        is ExportScope.Entries -> "отмеченные записи, числом ${scope.ids.size}"
        is ExportScope.Layer -> when (scope.layer) {
            VaultLayer.UTILITY -> "только слой «Хранилище»"
            VaultLayer.LEGACY -> "только слой «Ковчег»"
            VaultLayer.QUARANTINE -> "только сеансы «ИИ Помощника»"
        }
    }

    private fun writeStaged(zip: ZipInputStream, target: File) {
        target.parentFile?.mkdirs()
        target.outputStream().use { out -> zip.copyTo(out) }
    }

    /** Путь вложения внутри архива не должен выйти за папку восстановления (zip slip). */
    private fun safeStagedFile(staging: File, entryName: String): File {
        // canonicalFile resolves ".." segments and symlinks before comparing, so "blobs/../../x"
        // is judged by where it really lands.
        val target = File(staging, entryName).canonicalFile
        val base = staging.canonicalFile
        // Appending the separator stops a sibling folder that shares the prefix, such as
        // "restore-staging2", from passing the check.
        if (!target.path.startsWith(base.path + File.separator)) {
            throw ContainerException("Недопустимый путь внутри контейнера")
        }
        return target
    }

    companion object {
        /** MIME для ACTION_CREATE_DOCUMENT — файл не текст и не картинка. */
        const val MIME_TYPE = "application/octet-stream"

        /** Минимальная длина парольной фразы при экспорте. */
        const val MIN_PASSPHRASE = 12

        /** Минимальная длина нового мастер-пароля при восстановлении. */
        const val MIN_MASTER_PASSWORD = 8

        /** 'BBEX' в ASCII. */
        private const val MAGIC = 0x42424558
        private const val VERSION: Byte = 1

        private const val ENTRY_MANIFEST = "manifest.txt"
        private const val ENTRY_DATABASE = "blackbox.db"
        private const val ENTRY_KEY = "key.bin"
        private const val ENTRY_BLOBS = "blobs"

        private const val STAGING_DIR = "restore-staging"

        /** Имя файла по умолчанию: часть по содержимому и метка времени в миллисекундах. */
        fun suggestedFileName(scope: ExportScope = ExportScope.Everything): String {
            val part = when (scope) {
                is ExportScope.Everything -> "seyf"
                is ExportScope.Entries -> "vybor"
                is ExportScope.Layer -> when (scope.layer) {
                    VaultLayer.UTILITY -> "hranilishe"
                    VaultLayer.LEGACY -> "kovcheg"
                    VaultLayer.QUARANTINE -> "opora"
                }
            }
            return "kriptobank-$part-${Instant.now().toEpochMilli()}.bbx"
        }
    }
}
