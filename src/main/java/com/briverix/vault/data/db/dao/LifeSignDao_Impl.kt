/*
 * Implements LifeSignDao against a RoomDatabase by binding parameters and reading cursors
 * directly. Converters turns Instant into epoch milliseconds and LifeSignSource into its name.
 * Writes run through CoroutinesRoom.execute inside explicit transactions. One-shot reads run with
 * a cancellation signal. Observed reads are Flows from CoroutinesRoom.createFlow that rerun their
 * query whenever the life_sign table changes. The insertion adapter and the shared delete
 * statement are built once in init and reused by every call.
 */
package com.briverix.vault.data.db.dao

import android.database.Cursor
import android.os.CancellationSignal

import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement

import com.briverix.vault.data.db.Converters
import com.briverix.vault.data.db.entity.LifeSignEntity
import com.briverix.vault.data.db.model.LifeSignSource

import java.time.Instant
import java.util.concurrent.Callable

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class LifeSignDao_Impl(
  __db: RoomDatabase,
) : LifeSignDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfLifeSignEntity: EntityInsertionAdapter<LifeSignEntity>

  /**
   * A private instance created here, not taken from the database.
   */
  private val __converters: Converters = Converters()

  /**
   * A compiled DELETE that is reused across calls; each use must pair acquire with release.
   */
  private val __preparedStmtOfPruneBefore: SharedSQLiteStatement

  init {
    this.__db = __db
    this.__insertionAdapterOfLifeSignEntity = object : EntityInsertionAdapter<LifeSignEntity>(__db) {
      // INSERT OR ABORT matches the interface's ABORT strategy. nullif turns an id of 0 into NULL
      // so SQLite can choose the id itself.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `life_sign` (`id`,`occurred_at`,`source`) VALUES (nullif(?, 0),?,?)"

      // Placeholders are 1-based and follow the column order id, occurred_at, source.
      protected override fun bind(statement: SupportSQLiteStatement, entity: LifeSignEntity) {
        statement.bindLong(1, entity.id)
        val _tmp: Long? = __converters.instantToEpochMillis(entity.occurredAt)
        // The converter's result is typed nullable, so both branches are kept even though a
        // non-null Instant always yields a value.
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmp)
        }
        statement.bindString(3, __converters.lifeSignSourceToString(entity.source))
      }
    }
    this.__preparedStmtOfPruneBefore = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM life_sign WHERE occurred_at < ?"
        return _query
      }
    }
  }

  /**
   * The true flag marks this as a write. The begin, setTransactionSuccessful and end sequence
   * commits only if insert returns normally, so an ABORT conflict rolls back and the exception
   * reaches the caller.
   */
  public override suspend fun insert(sign: LifeSignEntity): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfLifeSignEntity.insert(sign)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun pruneBefore(before: Instant): Int = CoroutinesRoom.execute(__db, true,
      object : Callable<Int> {
    public override fun call(): Int {
      // The statement is acquired before binding and released in the outer finally, so it returns
      // to reuse even when the delete throws.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfPruneBefore.acquire()
      // For example, before = Instant.ofEpochSecond(60) binds 60000, which deletes every sign
      // whose occurred_at is below 60000.
      val _tmp: Long? = __converters.instantToEpochMillis(before)
      if (_tmp == null) {
        _stmt.bindNull(1)
      } else {
        _stmt.bindLong(1, _tmp)
      }
      try {
        __db.beginTransaction()
        try {
          // executeUpdateDelete returns the number of rows removed, and that number is what
          // pruneBefore returns.
          val _result: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfPruneBefore.release(_stmt)
      }
    }
  })

  /**
   * MAX over an empty table still yields one row holding NULL, so the isNull branch gives a null
   * Instant. A missing row would also give null.
   */
  public override suspend fun getLastSignAt(): Instant? {
    val _sql: String = "SELECT MAX(occurred_at) FROM life_sign"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // The signal lets coroutine cancellation abort the running query.
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Instant?> {
      public override fun call(): Instant? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Instant?
          if (_cursor.moveToFirst()) {
            val _tmp: Long?
            if (_cursor.isNull(0)) {
              _tmp = null
            } else {
              _tmp = _cursor.getLong(0)
            }
            _result = __converters.epochMillisToInstant(_tmp)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          // This statement serves a single query, so it is released right after the cursor closes.
          _statement.release()
        }
      }
    })
  }

  /**
   * The statement is acquired once per Flow and reused on every rerun. For that reason it is
   * released in finalize, not after each query.
   */
  public override fun observeLastSignAt(): Flow<Instant?> {
    val _sql: String = "SELECT MAX(occurred_at) FROM life_sign"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // Listing life_sign makes any write to that table, including insert and pruneBefore, trigger a
    // new emission.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("life_sign"), object : Callable<Instant?> {
      public override fun call(): Instant? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Instant?
          if (_cursor.moveToFirst()) {
            val _tmp: Long?
            if (_cursor.isNull(0)) {
              _tmp = null
            } else {
              _tmp = _cursor.getLong(0)
            }
            _result = __converters.epochMillisToInstant(_tmp)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * The limit is bound once, when the Flow is created; a different limit needs a new call. In
   * SQLite, a negative LIMIT means no limit.
   */
  public override fun observeRecent(limit: Int): Flow<List<LifeSignEntity>> {
    val _sql: String = "SELECT * FROM life_sign ORDER BY occurred_at DESC LIMIT ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, limit.toLong())
    return CoroutinesRoom.createFlow(__db, false, arrayOf("life_sign"), object :
        Callable<List<LifeSignEntity>> {
      public override fun call(): List<LifeSignEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Column indexes are looked up by name on every rerun, and the lookup throws if a column
          // is missing.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfOccurredAt: Int = getColumnIndexOrThrow(_cursor, "occurred_at")
          val _cursorIndexOfSource: Int = getColumnIndexOrThrow(_cursor, "source")
          // The list is presized to the cursor's row count.
          val _result: MutableList<LifeSignEntity> = ArrayList<LifeSignEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: LifeSignEntity
            val _tmpId: Long
            _tmpId = _cursor.getLong(_cursorIndexOfId)
            val _tmpOccurredAt: Instant
            val _tmp: Long?
            if (_cursor.isNull(_cursorIndexOfOccurredAt)) {
              _tmp = null
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfOccurredAt)
            }
            val _tmp_1: Instant? = __converters.epochMillisToInstant(_tmp)
            // A NULL occurred_at throws IllegalStateException, which ends the Flow with that error
            // for collectors.
            if (_tmp_1 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpOccurredAt = _tmp_1
            }
            val _tmpSource: LifeSignSource
            val _tmp_2: String
            _tmp_2 = _cursor.getString(_cursorIndexOfSource)
            // A source name with no matching constant reads as APP_LAUNCH.
            _tmpSource = __converters.stringToLifeSignSource(_tmp_2)
            // Arguments are passed by position in the order id, occurredAt, source.
            _item = LifeSignEntity(_tmpId,_tmpOccurredAt,_tmpSource)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      protected fun finalize() {
        _statement.release()
      }
    })
  }

  public override suspend fun countSince(since: Instant): Int {
    val _sql: String = "SELECT COUNT(*) FROM life_sign WHERE occurred_at >= ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    val _tmp: Long? = __converters.instantToEpochMillis(since)
    if (_tmp == null) {
      _statement.bindNull(_argIndex)
    } else {
      _statement.bindLong(_argIndex, _tmp)
    }
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<Int> {
      public override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Int
          // COUNT(*) always returns one row; the 0 fallback applies only if no row is returned.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0)
          } else {
            _result = 0
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns no classes, since Converters is instantiated directly instead of being supplied to the
   * database.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
