// Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteConnection, for the
// Robolectric runs only (test class path, ahead of the real class in target/classes). The real
// one drives SQLCipher's Android-only native code; this one is what a SQLiteDatabaseHook gets:
// execute and executeForLong, run on Android's own SQLite.
package net.zetetic.database.sqlcipher

import android.os.CancellationSignal

/** The connection being opened, as the hooks see it; its statements run through [statements]. */
class SQLiteConnection internal constructor(private val statements: Statements) {

    /** Runs [sql], which returns no rows, with [bindArgs]. */
    fun execute(sql: String, bindArgs: Array<out Any?>?, cancellationSignal: CancellationSignal?) {
        cancellationSignal?.throwIfCanceled()
        statements.execute(sql, bindArgs ?: emptyArray())
    }

    /** Runs [sql] and returns the first column of its first row as a long. */
    fun executeForLong(sql: String, bindArgs: Array<out Any?>?, cancellationSignal: CancellationSignal?): Long {
        cancellationSignal?.throwIfCanceled()
        return statements.queryForLong(sql, bindArgs ?: emptyArray())
    }
}
