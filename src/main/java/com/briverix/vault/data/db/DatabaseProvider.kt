/*
 * Opens and closes one SQLCipher-encrypted Room database behind a coroutine mutex, and publishes
 * Locked, Unlocked or Uninitialized through a StateFlow. Vault creation and password unlock get a
 * database key from MasterKeyManager, while key-based unlock receives one ready-made, and all
 * three go through openLocked. openLocked loads the native library, builds the database, forces it
 * open to check the key, then derives a separate blob key with HKDF. lock closes the database and
 * wipes both keys, and panicWipe runs lock first, then destroys the master key and deletes the
 * database and blob files. fileStore works only while the blob key is held, that is, between a
 * successful open and the next lock.
 */
package com.briverix.vault.data.db

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.briverix.vault.core.crypto.Hkdf
import com.briverix.vault.core.crypto.MasterKeyManager
import com.briverix.vault.core.crypto.SecureBytes
import com.briverix.vault.core.io.VaultFileStore
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.zetetic.database.sqlcipher.SQLiteConnection
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * ╔══════════════════════════════════ ПРОВАЙДЕР БД ══════════════════════════════════╗
 * Единственная точка открытия SQLCipher-хранилища. Поток данных:
 *
 *   пароль → MasterKeyManager → DB-ключ
 *          → SupportOpenHelperFactory (SQLCipher) → Room → BlackboxDatabase
 *
 * DB-ключ хранится в памяти, пока хранилище открыто, и обнуляется при блокировке.
 * PRAGMA-настройки:
 *   • cipher_memory_security — SQLCipher явно стирает страницы в памяти.
 *   • secure_delete — удалённые данные затираются нулями в файле БД.
 *   • foreign_keys — целостность связей.
 * ═══════════════════════════════════════════════════════════════════════════════════
 */
object DatabaseProvider {

    /**
     * Starts as Locked even on a fresh install, so refreshState must run to report Uninitialized
     * when no vault exists yet.
     */
    private val _state = MutableStateFlow<VaultState>(VaultState.Locked)
    val state: StateFlow<VaultState> = _state.asStateFlow()

    /**
     * Serializes open, lock and wipe so that two concurrent unlocks cannot build two database
     * instances. Mutex is not reentrant, so no guarded block may call another guarded method.
     */
    private val mutex = Mutex()

    @Volatile private var nativeLoaded = false

    @Volatile private var database: BlackboxDatabase? = null
    /**
     * Owned by the provider once stored by openLocked and wiped only in lock, so callers must
     * never receive this array itself.
     */
    @Volatile private var databaseKey: ByteArray? = null
    @Volatile private var fileKey: ByteArray? = null

    /** Хранилище уже инициализировано. */
    fun isVaultCreated(context: Context): Boolean =
        MasterKeyManager(context.applicationContext).isInitialized

    /** Синхронизирует состояние, пока хранилище не открыто. */
    fun refreshState(context: Context) {
        // Leaves an open vault alone so Unlocked is not overwritten with Locked.
        if (database != null) return
        _state.value = if (isVaultCreated(context)) VaultState.Locked else VaultState.Uninitialized
    }

    // ─── Создание / разблокировка ──────────────────────────────────────────────────

    suspend fun createVault(
        context: Context,
        password: CharArray,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
    ): BlackboxDatabase = withContext(dispatcher) {
        mutex.withLock {
            // An already open database is returned as is, so the password is not checked and no
            // second vault is created.
            database?.let { return@withContext it }
            val appContext = context.applicationContext
            val dbKey = MasterKeyManager(appContext).createVault(password)
            openLocked(appContext, dbKey)
        }
    }

    suspend fun unlock(
        context: Context,
        password: CharArray,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
    ): BlackboxDatabase = withContext(dispatcher) {
        mutex.withLock {
            database?.let { return@withContext it }
            val appContext = context.applicationContext
            val dbKey = MasterKeyManager(appContext).unlock(password)
            openLocked(appContext, dbKey)
        }
    }

    /** Открывает хранилище готовым DB-ключом; если БД уже открыта, ключ затирается. */
    suspend fun unlockWithDatabaseKey(
        context: Context,
        key: ByteArray,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
    ): BlackboxDatabase = withContext(dispatcher) {
        mutex.withLock {
            // The caller handed over the key, and it will not be stored here, so it is wiped
            // before the existing database is returned.
            database?.let {
                SecureBytes.wipe(key)
                return@withContext it
            }
            openLocked(context.applicationContext, key)
        }
    }

    /**
     * A copy, so the caller may wipe it without destroying the stored key; null while locked.
     */
    internal fun databaseKeyCopy(): ByteArray? = databaseKey?.copyOf()

    /** Возвращает открытую БД. IllegalState — если хранилище заблокировано. */
    fun requireDatabase(): BlackboxDatabase =
        checkNotNull(database) { "Хранилище заблокировано: обратитесь к DatabaseProvider.unlock()" }

    fun databaseOrNull(): BlackboxDatabase? = database

    // ─── Блокировка ────────────────────────────────────────────────────────────────

    /** Закрывает БД и обнуляет ключи в памяти. */
    suspend fun lock(dispatcher: CoroutineDispatcher = Dispatchers.IO) = withContext(dispatcher) {
        mutex.withLock {
            // Closed before the keys are wiped so that no open connection outlives its key.
            database?.close()
            database = null
            SecureBytes.wipe(databaseKey); databaseKey = null
            SecureBytes.wipe(fileKey); fileKey = null
            _state.value = VaultState.Locked
        }
    }

    /**
     * ПАНИКА: блокирует хранилище, уничтожает мастер-ключ,
     * удаляет файл БД (.db / -wal / -shm / -journal) и каталог блоб-файлов.
     */
    suspend fun panicWipe(
        context: Context,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
    ) = withContext(dispatcher) {
        val appContext = context.applicationContext
        // Called outside withLock because lock takes the same non-reentrant mutex itself and would
        // deadlock inside it.
        lock(dispatcher)
        mutex.withLock {
            MasterKeyManager(appContext).destroy()

            val dbFile = appContext.getDatabasePath(BlackboxDatabase.FILE_NAME)
            // The empty suffix deletes the main file; delete results are ignored, so files that do
            // not exist are simply skipped.
            listOf("", "-wal", "-shm", "-journal").forEach { suffix ->
                File(dbFile.parentFile, dbFile.name + suffix).delete()
            }
            blobRoot(appContext).deleteRecursively()

            _state.value = VaultState.Uninitialized
        }
    }

    // ─── Файловое хранилище ─────────────────────────────────────────────────────────

    fun fileStore(context: Context): VaultFileStore =
        VaultFileStore(
            checkNotNull(fileKey) { "Хранилище заблокировано" },
            blobRoot(context),
        )

    /**
     * The path does not depend on lock state, so panicWipe can delete blobs while the vault is
     * locked; noBackupFilesDir keeps them out of automatic backups.
     */
    fun blobRoot(context: Context): File =
        File(context.applicationContext.noBackupFilesDir, "vault-blobs")

    // ─── Внутреннее открытие БД ────────────────────────────────────────────────────

    private fun openLocked(context: Context, key: ByteArray): BlackboxDatabase {
        ensureNativeLibrary()
        blobRoot(context).mkdirs()

        // If the build fails the key will never be stored, so it is wiped before the exception is
        // rethrown.
        val newDatabase = try {
            Room.databaseBuilder(context, BlackboxDatabase::class.java, BlackboxDatabase.FILE_NAME)
                .openHelperFactory(SupportOpenHelperFactory(key, PragmaHook, false))
                .addMigrations(*MIGRATIONS)
                .build()
        } catch (throwable: Throwable) {
            SecureBytes.wipe(key)
            throw throwable
        }

        // Открываем БД сразу, чтобы неверный ключ обнаружился здесь, а не при первом запросе.
        newDatabase.openHelper.writableDatabase
        // The fixed info string means the same database key always yields the same blob key.
        // Fields are assigned only after the forced open, so an open that throws leaves the
        // provider in its previous state.
        fileKey = Hkdf.derive(key, BLOB_KEY_INFO)
        databaseKey = key
        database = newDatabase
        _state.value = VaultState.Unlocked
        return newDatabase
    }

    private fun ensureNativeLibrary() {
        if (nativeLoaded) return
        // Double-checked: the volatile read skips locking once the library is loaded, and the
        // second check stops two threads both loading it.
        synchronized(this) {
            if (nativeLoaded) return
            System.loadLibrary("sqlcipher")
            nativeLoaded = true
        }
    }

    /** Настройки соединения SQLCipher до и после установки ключа. */
    private object PragmaHook : SQLiteDatabaseHook {
        /**
         * Runs before the key is applied, so memory wiping covers key handling too.
         */
        override fun preKey(connection: SQLiteConnection) {
            connection.execute("PRAGMA cipher_memory_security = ON;", NO_ARGS, null)
        }

        override fun postKey(connection: SQLiteConnection) {
            setPragma(connection, "PRAGMA secure_delete = ON;")
            connection.execute("PRAGMA foreign_keys = ON;", NO_ARGS, null)
        }

        private fun setPragma(connection: SQLiteConnection, sql: String) {
            connection.executeForLong(sql, NO_ARGS, null)
        }

        private val NO_ARGS = emptyArray<Any?>()
    }

    // ─── Миграции ──────────────────────────────────────────────────────────────────

    private val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The new columns are nullable with no default, so rows from version 1 get NULL for
            // all four.
            db.execSQL("ALTER TABLE vault_entry ADD COLUMN latitude REAL")
            db.execSQL("ALTER TABLE vault_entry ADD COLUMN longitude REAL")
            db.execSQL("ALTER TABLE vault_entry ADD COLUMN location_accuracy REAL")
            db.execSQL("ALTER TABLE vault_entry ADD COLUMN location_at INTEGER")
        }
    }

    /**
     * Spread into addMigrations; a later schema version needs its Migration added here or Room
     * cannot open older files.
     */
    private val MIGRATIONS = arrayOf<Migration>(MIGRATION_1_2)

    /** Контекст HKDF для ключа блоб-хранилища. */
    private const val BLOB_KEY_INFO = "blackbox.blob.key.v1"
}
