// Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteDatabaseHook, for the
// Robolectric runs only (test class path, ahead of the real class in target/classes). The real
// library needs its Android-only native code, so the stand-ins in this package do the work on
// Android's own SQLite; this interface is the same as the real one.
package net.zetetic.database.sqlcipher

/** Runs on every connection the stand-ins open: [preKey] before keying, [postKey] after it. */
interface SQLiteDatabaseHook {

    fun preKey(connection: SQLiteConnection)

    fun postKey(connection: SQLiteConnection)
}
