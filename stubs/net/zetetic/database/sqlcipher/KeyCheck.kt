// Part of the SQLCipher stand-ins (Robolectric runs only). Android's own SQLite cannot encrypt,
// so the stand-ins keep the part of SQLCipher's contract the app relies on: a database made under
// one key does not open under another ("file is not a database"), and a key opens the copies of
// its database file too. For that the file holds, in a table of its own that the app's queries
// never name, a random salt and SHA-256(salt || key) - never the key itself. The table travels
// with the file through copies and VACUUM.
package net.zetetic.database.sqlcipher

import android.database.sqlite.SQLiteDatabaseCorruptException
import java.security.MessageDigest
import java.security.SecureRandom

internal object KeyCheck {

    private const val TABLE = "sqlcipher_stand_in_key_check"

    /**
     * Checks [key] against the database being opened and returns true when the database is new
     * (nothing in it yet), so the check value is still to be [store]d. A wrong key, or a database
     * that was made without a key, fails as SQLCipher fails on it.
     */
    fun verify(statements: Statements, key: ByteArray): Boolean {
        val hasCheck = statements.queryForLong(
            "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
            arrayOf(TABLE),
        ) > 0
        if (hasCheck) {
            val salt = statements.queryForString("SELECT salt FROM $TABLE", emptyArray())
            val stored = statements.queryForString("SELECT check_value FROM $TABLE", emptyArray())
            if (salt == null || stored == null || !MessageDigest.isEqual(check(salt, key).toByteArray(), stored.toByteArray())) {
                throw notADatabase()
            }
            return false
        }
        // android_metadata is written by Android's own open, before any key is known.
        val objects = statements.queryForLong(
            "SELECT count(*) FROM sqlite_master WHERE name <> ?",
            arrayOf("android_metadata"),
        )
        if (objects > 0) throw notADatabase()
        return true
    }

    /** Writes the check value of [key] into a new database. */
    fun store(statements: Statements, key: ByteArray) {
        val salt = hex(ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) })
        statements.execute("CREATE TABLE $TABLE (salt TEXT NOT NULL, check_value TEXT NOT NULL)", emptyArray())
        statements.execute(
            "INSERT INTO $TABLE (salt, check_value) VALUES (?, ?)",
            arrayOf(salt, check(salt, key)),
        )
    }

    private fun check(salt: String, key: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt.toByteArray(Charsets.US_ASCII))
        digest.update(key)
        return hex(digest.digest())
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    // SQLCipher reports a wrong key as SQLITE_NOTADB, which Android raises as this exception.
    private fun notADatabase() = SQLiteDatabaseCorruptException("file is not a database (code 26 SQLITE_NOTADB)")

    private const val SALT_BYTES = 16
}
