// Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SupportOpenHelperFactory,
// for the Robolectric runs only (test class path, ahead of the real class in target/classes).
// The real factory opens SQLCipher through its Android-only native library. This one hands Room
// androidx.sqlite's framework helper (Android's own SQLite, as Robolectric runs it) and does what
// SQLCipher does around each open of the database: preKey hook, keying, postKey hook. Plain
// SQLite cannot encrypt, so keying is KeyCheck: a database made under one key refuses another.
// The hooks run on the connection the framework helper configures (onConfigure), the one that
// writes; Android may open more connections for reading, which the hooks do not see.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/**
 * Opens databases under [password]. The array is kept, not copied, as SQLCipher keeps it: it is
 * read again whenever the helper opens the database.
 */
class SupportOpenHelperFactory(
    private val password: ByteArray,
    private val hook: SQLiteDatabaseHook?,
    private val enableWriteAheadLogging: Boolean,
) : SupportSQLiteOpenHelper.Factory {

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val keyed = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(KeyedCallback(configuration.callback))
            .noBackupDirectory(configuration.useNoBackupDirectory)
            .allowDataLossOnRecovery(configuration.allowDataLossOnRecovery)
            .build()
        return FrameworkSQLiteOpenHelperFactory().create(keyed).apply {
            setWriteAheadLoggingEnabled(enableWriteAheadLogging)
        }
    }

    /**
     * Keys the database in onConfigure, before the caller's callback sees it. A new database gets
     * its check value after the caller's onCreate (in the same transaction), so the caller still
     * finds it empty; or in onOpen if no onCreate ran.
     */
    private inner class KeyedCallback(
        private val delegate: SupportSQLiteOpenHelper.Callback,
    ) : SupportSQLiteOpenHelper.Callback(delegate.version) {

        private var checkPending = false

        override fun onConfigure(db: SupportSQLiteDatabase) {
            val statements = SupportStatements(db)
            val connection = SQLiteConnection(statements)
            hook?.preKey(connection)
            hook?.postKey(connection)
            // SQLCipher finds a wrong key when it first reads the file, after postKey.
            checkPending = KeyCheck.verify(statements, password)
            delegate.onConfigure(db)
        }

        override fun onCreate(db: SupportSQLiteDatabase) {
            delegate.onCreate(db)
            storePendingCheck(db)
        }

        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
            delegate.onUpgrade(db, oldVersion, newVersion)
        }

        override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
            delegate.onDowngrade(db, oldVersion, newVersion)
        }

        override fun onOpen(db: SupportSQLiteDatabase) {
            storePendingCheck(db)
            delegate.onOpen(db)
        }

        override fun onCorruption(db: SupportSQLiteDatabase) {
            delegate.onCorruption(db)
        }

        private fun storePendingCheck(db: SupportSQLiteDatabase) {
            if (!checkPending) return
            KeyCheck.store(SupportStatements(db), password)
            checkPending = false
        }
    }
}
