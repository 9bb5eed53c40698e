// Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteDatabase, for the
// Robolectric runs only (test class path, ahead of the real class in target/classes). The real
// class runs on SQLCipher's Android-only native library. This one has what VaultContainer calls -
// openDatabase with a key, execSQL, rawQuery, close - on Android's own SQLite, keyed like
// SupportOpenHelperFactory: preKey hook, KeyCheck, postKey hook.
package net.zetetic.database.sqlcipher

import android.database.Cursor
import java.io.Closeable
import net.zetetic.database.DatabaseErrorHandler

class SQLiteDatabase private constructor(
    private val database: android.database.sqlite.SQLiteDatabase,
) : Closeable {

    fun execSQL(sql: String) = database.execSQL(sql)

    fun execSQL(sql: String, bindArgs: Array<out Any?>) = database.execSQL(sql, bindArgs)

    fun rawQuery(sql: String, selectionArgs: Array<out String?>?): Cursor = database.rawQuery(sql, selectionArgs)

    override fun close() = database.close()

    /** In the signature of openDatabase only: cursors come from Android's own SQLite. */
    interface CursorFactory

    companion object {
        /** Same value as Android's own flag, which the stand-in passes on. */
        const val OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE

        /**
         * Opens the database at [path] under [password]. A wrong key fails as SQLCipher fails
         * ("file is not a database"); a new, empty database takes the key. [factory] and
         * [errorHandler] are not used: Android's own cursors and corruption handling apply.
         */
        @JvmStatic
        fun openDatabase(
            path: String,
            password: ByteArray,
            factory: CursorFactory?,
            flags: Int,
            errorHandler: DatabaseErrorHandler?,
            databaseHook: SQLiteDatabaseHook?,
        ): SQLiteDatabase {
            val database = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags)
            try {
                val statements = FrameworkStatements(database)
                val connection = SQLiteConnection(statements)
                databaseHook?.preKey(connection)
                databaseHook?.postKey(connection)
                // SQLCipher finds a wrong key when it first reads the file, after postKey.
                if (KeyCheck.verify(statements, password)) KeyCheck.store(statements, password)
            } catch (failure: Throwable) {
                database.close()
                throw failure
            }
            return SQLiteDatabase(database)
        }
    }
}
