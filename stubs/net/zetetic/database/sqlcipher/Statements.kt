// Part of the SQLCipher stand-ins (Robolectric runs only): the few statements the hooks and the
// key check run while a database is being opened, on either of Android's two ways in: the
// SupportSQLiteDatabase that SupportOpenHelperFactory's helper configures, and the
// android.database.sqlite.SQLiteDatabase that SQLiteDatabase.openDatabase opens.
package net.zetetic.database.sqlcipher

import android.database.DatabaseUtils
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase

internal interface Statements {

    fun execute(sql: String, bindArgs: Array<out Any?>)

    fun queryForLong(sql: String, bindArgs: Array<out Any?>): Long

    fun queryForString(sql: String, bindArgs: Array<out Any?>): String?
}

internal class SupportStatements(private val database: SupportSQLiteDatabase) : Statements {

    override fun execute(sql: String, bindArgs: Array<out Any?>) = database.execSQL(sql, bindArgs)

    override fun queryForLong(sql: String, bindArgs: Array<out Any?>): Long =
        database.compileStatement(sql).use { statement ->
            SimpleSQLiteQuery.bind(statement, bindArgs)
            statement.simpleQueryForLong()
        }

    override fun queryForString(sql: String, bindArgs: Array<out Any?>): String? =
        database.compileStatement(sql).use { statement ->
            SimpleSQLiteQuery.bind(statement, bindArgs)
            statement.simpleQueryForString()
        }
}

internal class FrameworkStatements(private val database: android.database.sqlite.SQLiteDatabase) : Statements {

    override fun execute(sql: String, bindArgs: Array<out Any?>) = database.execSQL(sql, bindArgs)

    override fun queryForLong(sql: String, bindArgs: Array<out Any?>): Long =
        database.compileStatement(sql).use { statement ->
            bindArgs.forEachIndexed { index, value -> DatabaseUtils.bindObjectToProgram(statement, index + 1, value) }
            statement.simpleQueryForLong()
        }

    override fun queryForString(sql: String, bindArgs: Array<out Any?>): String? =
        database.compileStatement(sql).use { statement ->
            bindArgs.forEachIndexed { index, value -> DatabaseUtils.bindObjectToProgram(statement, index + 1, value) }
            statement.simpleQueryForString()
        }
}
