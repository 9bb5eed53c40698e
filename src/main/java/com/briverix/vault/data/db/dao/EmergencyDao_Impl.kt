package com.briverix.vault.data.db.dao

import android.database.Cursor
import android.os.CancellationSignal

import androidx.collection.ArrayMap
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.appendPlaceholders
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.newStringBuilder
import androidx.room.util.query
import androidx.room.util.recursiveFetchArrayMap
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteStatement

import com.briverix.vault.data.db.Converters
import com.briverix.vault.data.db.entity.EmergencyMessageEntity
import com.briverix.vault.data.db.entity.EmergencySessionEntity
import com.briverix.vault.data.db.model.ChatRole
import com.briverix.vault.data.db.model.EmergencyTrigger
import com.briverix.vault.data.db.relation.EmergencySessionWithMessages

import java.time.Instant
import javax.annotation.processing.Generated

import kotlinx.coroutines.flow.Flow

import kotlin.jvm.JvmStatic

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class EmergencyDao_Impl(
  __db: RoomDatabase,
) : EmergencyDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfEmergencySessionEntity: EntityInsertionAdapter<EmergencySessionEntity>

  private val __insertionAdapterOfEmergencyMessageEntity: EntityInsertionAdapter<EmergencyMessageEntity>

  private val __preparedStmtOfEndSession: SharedSQLiteStatement

  private val __preparedStmtOfSetPinned: SharedSQLiteStatement

  private val __preparedStmtOfDeleteSession: SharedSQLiteStatement

  private val __preparedStmtOfPurgeSessionsBefore: SharedSQLiteStatement

  private val __converters: Converters = Converters()
  init {
    this.__db = __db
    this.__insertionAdapterOfEmergencySessionEntity = object :
        EntityInsertionAdapter<EmergencySessionEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `emergency_session` (`id`,`started_at`,`ended_at`,`trigger`,`model_id`,`distress_before`,`distress_after`,`closing_note`,`is_pinned`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement,
          entity: EmergencySessionEntity) {
        statement.bindString(1, entity.id)
        val _tmp: Long? = __converters.instantToEpochMillis(entity.startedAt)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmp)
        }
        val _tmp_1: Long? = __converters.instantToEpochMillis(entity.endedAt)
        if (_tmp_1 == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmp_1)
        }
        statement.bindString(4, __converters.emergencyTriggerToString(entity.trigger))
        val _tmpModelId: String? = entity.modelId
        if (_tmpModelId == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, _tmpModelId)
        }
        val _tmpDistressBefore: Int? = entity.distressBefore
        if (_tmpDistressBefore == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpDistressBefore.toLong())
        }
        val _tmpDistressAfter: Int? = entity.distressAfter
        if (_tmpDistressAfter == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDistressAfter.toLong())
        }
        val _tmpClosingNote: String? = entity.closingNote
        if (_tmpClosingNote == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, _tmpClosingNote)
        }
        val _tmp_2: Int = if (entity.isPinned) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
      }
    }
    this.__insertionAdapterOfEmergencyMessageEntity = object :
        EntityInsertionAdapter<EmergencyMessageEntity>(__db) {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `emergency_message` (`id`,`session_id`,`sequence`,`role`,`content`,`created_at`,`token_count`,`generation_millis`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement,
          entity: EmergencyMessageEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.sessionId)
        statement.bindLong(3, entity.sequence.toLong())
        statement.bindString(4, __converters.chatRoleToString(entity.role))
        statement.bindString(5, entity.content)
        val _tmp: Long? = __converters.instantToEpochMillis(entity.createdAt)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp)
        }
        val _tmpTokenCount: Int? = entity.tokenCount
        if (_tmpTokenCount == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpTokenCount.toLong())
        }
        val _tmpGenerationMillis: Long? = entity.generationMillis
        if (_tmpGenerationMillis == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpGenerationMillis)
        }
      }
    }
    this.__preparedStmtOfEndSession = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String =
          "\n        UPDATE emergency_session\n        SET ended_at = ?, distress_after = ?, closing_note = ?\n        WHERE id = ?\n        "
    }
    this.__preparedStmtOfSetPinned = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String =
          "UPDATE emergency_session SET is_pinned = ? WHERE id = ?"
    }
    this.__preparedStmtOfDeleteSession = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String = "DELETE FROM emergency_session WHERE id = ?"
    }
    this.__preparedStmtOfPurgeSessionsBefore = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String =
          "DELETE FROM emergency_session WHERE is_pinned = 0 AND started_at < ?"
    }
  }

  public override suspend fun insertSession(session: EmergencySessionEntity): Unit =
      CoroutinesRoom.execute(__db, true, object : java.util.concurrent.Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfEmergencySessionEntity.insert(session)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun insertMessage(message: EmergencyMessageEntity): Unit =
      CoroutinesRoom.execute(__db, true, object : java.util.concurrent.Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __insertionAdapterOfEmergencyMessageEntity.insert(message)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun appendMessage(message: EmergencyMessageEntity): EmergencyMessageEntity =
      __db.withTransaction {
    super@EmergencyDao_Impl.appendMessage(message)
  }

  public override suspend fun endSession(
    id: String,
    endedAt: Instant,
    distressAfter: Int?,
    closingNote: String?,
  ): Unit = CoroutinesRoom.execute(__db, true, object : java.util.concurrent.Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfEndSession.acquire()
      val _tmp: Long? = __converters.instantToEpochMillis(endedAt)
      if (_tmp == null) {
        _stmt.bindNull(1)
      } else {
        _stmt.bindLong(1, _tmp)
      }
      if (distressAfter == null) {
        _stmt.bindNull(2)
      } else {
        _stmt.bindLong(2, distressAfter.toLong())
      }
      if (closingNote == null) {
        _stmt.bindNull(3)
      } else {
        _stmt.bindString(3, closingNote)
      }
      _stmt.bindString(4, id)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfEndSession.release(_stmt)
      }
    }
  })

  public override suspend fun setPinned(id: String, pinned: Boolean): Unit =
      CoroutinesRoom.execute(__db, true, object : java.util.concurrent.Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfSetPinned.acquire()
      val _tmp: Int = if (pinned) 1 else 0
      _stmt.bindLong(1, _tmp.toLong())
      _stmt.bindString(2, id)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfSetPinned.release(_stmt)
      }
    }
  })

  public override suspend fun deleteSession(id: String): Unit =
      CoroutinesRoom.execute(__db, true, object : java.util.concurrent.Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteSession.acquire()
      _stmt.bindString(1, id)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteSession.release(_stmt)
      }
    }
  })

  public override suspend fun purgeSessionsBefore(before: Instant): Int =
      CoroutinesRoom.execute(__db, true, object : java.util.concurrent.Callable<Int> {
    public override fun call(): Int {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfPurgeSessionsBefore.acquire()
      val _tmp: Long? = __converters.instantToEpochMillis(before)
      if (_tmp == null) {
        _stmt.bindNull(1)
      } else {
        _stmt.bindLong(1, _tmp)
      }
      try {
        __db.beginTransaction()
        try {
          val _result: Int = _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
          return@call _result
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfPurgeSessionsBefore.release(_stmt)
      }
    }
  })

  public override fun observeSessions(): Flow<List<EmergencySessionEntity>> {
    val _sql: String = "SELECT * FROM emergency_session ORDER BY started_at DESC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("emergency_session"),
        object : java.util.concurrent.Callable<List<EmergencySessionEntity>> {
      public override fun call(): List<EmergencySessionEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfStartedAt: Int = getColumnIndexOrThrow(_cursor, "started_at")
          val _cursorIndexOfEndedAt: Int = getColumnIndexOrThrow(_cursor, "ended_at")
          val _cursorIndexOfTrigger: Int = getColumnIndexOrThrow(_cursor, "trigger")
          val _cursorIndexOfModelId: Int = getColumnIndexOrThrow(_cursor, "model_id")
          val _cursorIndexOfDistressBefore: Int = getColumnIndexOrThrow(_cursor,
              "distress_before")
          val _cursorIndexOfDistressAfter: Int = getColumnIndexOrThrow(_cursor, "distress_after")
          val _cursorIndexOfClosingNote: Int = getColumnIndexOrThrow(_cursor, "closing_note")
          val _cursorIndexOfIsPinned: Int = getColumnIndexOrThrow(_cursor, "is_pinned")
          val _result: MutableList<EmergencySessionEntity> =
              ArrayList<EmergencySessionEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: EmergencySessionEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpStartedAt: Instant
            val _tmp: Long?
            if (_cursor.isNull(_cursorIndexOfStartedAt)) {
              _tmp = null
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartedAt)
            }
            val _tmp_1: Instant? = __converters.epochMillisToInstant(_tmp)
            if (_tmp_1 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpStartedAt = _tmp_1
            }
            val _tmpEndedAt: Instant?
            val _tmp_2: Long?
            if (_cursor.isNull(_cursorIndexOfEndedAt)) {
              _tmp_2 = null
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfEndedAt)
            }
            _tmpEndedAt = __converters.epochMillisToInstant(_tmp_2)
            val _tmpTrigger: EmergencyTrigger
            val _tmp_3: String
            _tmp_3 = _cursor.getString(_cursorIndexOfTrigger)
            _tmpTrigger = __converters.stringToEmergencyTrigger(_tmp_3)
            val _tmpModelId: String?
            if (_cursor.isNull(_cursorIndexOfModelId)) {
              _tmpModelId = null
            } else {
              _tmpModelId = _cursor.getString(_cursorIndexOfModelId)
            }
            val _tmpDistressBefore: Int?
            if (_cursor.isNull(_cursorIndexOfDistressBefore)) {
              _tmpDistressBefore = null
            } else {
              _tmpDistressBefore = _cursor.getInt(_cursorIndexOfDistressBefore)
            }
            val _tmpDistressAfter: Int?
            if (_cursor.isNull(_cursorIndexOfDistressAfter)) {
              _tmpDistressAfter = null
            } else {
              _tmpDistressAfter = _cursor.getInt(_cursorIndexOfDistressAfter)
            }
            val _tmpClosingNote: String?
            if (_cursor.isNull(_cursorIndexOfClosingNote)) {
              _tmpClosingNote = null
            } else {
              _tmpClosingNote = _cursor.getString(_cursorIndexOfClosingNote)
            }
            val _tmpIsPinned: Boolean
            val _tmp_4: Int
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsPinned)
            _tmpIsPinned = _tmp_4 != 0
            _item = EmergencySessionEntity(_tmpId,_tmpStartedAt,_tmpEndedAt,_tmpTrigger,_tmpModelId,_tmpDistressBefore,_tmpDistressAfter,_tmpClosingNote,_tmpIsPinned)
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

  public override suspend fun getSession(id: String): EmergencySessionEntity? {
    val _sql: String = "SELECT * FROM emergency_session WHERE id = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, id)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal,
        object : java.util.concurrent.Callable<EmergencySessionEntity?> {
      public override fun call(): EmergencySessionEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfStartedAt: Int = getColumnIndexOrThrow(_cursor, "started_at")
          val _cursorIndexOfEndedAt: Int = getColumnIndexOrThrow(_cursor, "ended_at")
          val _cursorIndexOfTrigger: Int = getColumnIndexOrThrow(_cursor, "trigger")
          val _cursorIndexOfModelId: Int = getColumnIndexOrThrow(_cursor, "model_id")
          val _cursorIndexOfDistressBefore: Int = getColumnIndexOrThrow(_cursor,
              "distress_before")
          val _cursorIndexOfDistressAfter: Int = getColumnIndexOrThrow(_cursor, "distress_after")
          val _cursorIndexOfClosingNote: Int = getColumnIndexOrThrow(_cursor, "closing_note")
          val _cursorIndexOfIsPinned: Int = getColumnIndexOrThrow(_cursor, "is_pinned")
          val _result: EmergencySessionEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpStartedAt: Instant
            val _tmp: Long?
            if (_cursor.isNull(_cursorIndexOfStartedAt)) {
              _tmp = null
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartedAt)
            }
            val _tmp_1: Instant? = __converters.epochMillisToInstant(_tmp)
            if (_tmp_1 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpStartedAt = _tmp_1
            }
            val _tmpEndedAt: Instant?
            val _tmp_2: Long?
            if (_cursor.isNull(_cursorIndexOfEndedAt)) {
              _tmp_2 = null
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfEndedAt)
            }
            _tmpEndedAt = __converters.epochMillisToInstant(_tmp_2)
            val _tmpTrigger: EmergencyTrigger
            val _tmp_3: String
            _tmp_3 = _cursor.getString(_cursorIndexOfTrigger)
            _tmpTrigger = __converters.stringToEmergencyTrigger(_tmp_3)
            val _tmpModelId: String?
            if (_cursor.isNull(_cursorIndexOfModelId)) {
              _tmpModelId = null
            } else {
              _tmpModelId = _cursor.getString(_cursorIndexOfModelId)
            }
            val _tmpDistressBefore: Int?
            if (_cursor.isNull(_cursorIndexOfDistressBefore)) {
              _tmpDistressBefore = null
            } else {
              _tmpDistressBefore = _cursor.getInt(_cursorIndexOfDistressBefore)
            }
            val _tmpDistressAfter: Int?
            if (_cursor.isNull(_cursorIndexOfDistressAfter)) {
              _tmpDistressAfter = null
            } else {
              _tmpDistressAfter = _cursor.getInt(_cursorIndexOfDistressAfter)
            }
            val _tmpClosingNote: String?
            if (_cursor.isNull(_cursorIndexOfClosingNote)) {
              _tmpClosingNote = null
            } else {
              _tmpClosingNote = _cursor.getString(_cursorIndexOfClosingNote)
            }
            val _tmpIsPinned: Boolean
            val _tmp_4: Int
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsPinned)
            _tmpIsPinned = _tmp_4 != 0
            _result = EmergencySessionEntity(_tmpId,_tmpStartedAt,_tmpEndedAt,_tmpTrigger,_tmpModelId,_tmpDistressBefore,_tmpDistressAfter,_tmpClosingNote,_tmpIsPinned)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  public override suspend fun getUnclosedSessions(): List<EmergencySessionEntity> {
    val _sql: String = "SELECT * FROM emergency_session WHERE ended_at IS NULL"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal,
        object : java.util.concurrent.Callable<List<EmergencySessionEntity>> {
      public override fun call(): List<EmergencySessionEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfStartedAt: Int = getColumnIndexOrThrow(_cursor, "started_at")
          val _cursorIndexOfEndedAt: Int = getColumnIndexOrThrow(_cursor, "ended_at")
          val _cursorIndexOfTrigger: Int = getColumnIndexOrThrow(_cursor, "trigger")
          val _cursorIndexOfModelId: Int = getColumnIndexOrThrow(_cursor, "model_id")
          val _cursorIndexOfDistressBefore: Int = getColumnIndexOrThrow(_cursor,
              "distress_before")
          val _cursorIndexOfDistressAfter: Int = getColumnIndexOrThrow(_cursor, "distress_after")
          val _cursorIndexOfClosingNote: Int = getColumnIndexOrThrow(_cursor, "closing_note")
          val _cursorIndexOfIsPinned: Int = getColumnIndexOrThrow(_cursor, "is_pinned")
          val _result: MutableList<EmergencySessionEntity> =
              ArrayList<EmergencySessionEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: EmergencySessionEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpStartedAt: Instant
            val _tmp: Long?
            if (_cursor.isNull(_cursorIndexOfStartedAt)) {
              _tmp = null
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartedAt)
            }
            val _tmp_1: Instant? = __converters.epochMillisToInstant(_tmp)
            if (_tmp_1 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpStartedAt = _tmp_1
            }
            val _tmpEndedAt: Instant?
            val _tmp_2: Long?
            if (_cursor.isNull(_cursorIndexOfEndedAt)) {
              _tmp_2 = null
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfEndedAt)
            }
            _tmpEndedAt = __converters.epochMillisToInstant(_tmp_2)
            val _tmpTrigger: EmergencyTrigger
            val _tmp_3: String
            _tmp_3 = _cursor.getString(_cursorIndexOfTrigger)
            _tmpTrigger = __converters.stringToEmergencyTrigger(_tmp_3)
            val _tmpModelId: String?
            if (_cursor.isNull(_cursorIndexOfModelId)) {
              _tmpModelId = null
            } else {
              _tmpModelId = _cursor.getString(_cursorIndexOfModelId)
            }
            val _tmpDistressBefore: Int?
            if (_cursor.isNull(_cursorIndexOfDistressBefore)) {
              _tmpDistressBefore = null
            } else {
              _tmpDistressBefore = _cursor.getInt(_cursorIndexOfDistressBefore)
            }
            val _tmpDistressAfter: Int?
            if (_cursor.isNull(_cursorIndexOfDistressAfter)) {
              _tmpDistressAfter = null
            } else {
              _tmpDistressAfter = _cursor.getInt(_cursorIndexOfDistressAfter)
            }
            val _tmpClosingNote: String?
            if (_cursor.isNull(_cursorIndexOfClosingNote)) {
              _tmpClosingNote = null
            } else {
              _tmpClosingNote = _cursor.getString(_cursorIndexOfClosingNote)
            }
            val _tmpIsPinned: Boolean
            val _tmp_4: Int
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsPinned)
            _tmpIsPinned = _tmp_4 != 0
            _item = EmergencySessionEntity(_tmpId,_tmpStartedAt,_tmpEndedAt,_tmpTrigger,_tmpModelId,_tmpDistressBefore,_tmpDistressAfter,_tmpClosingNote,_tmpIsPinned)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  public override fun observeMessages(sessionId: String): Flow<List<EmergencyMessageEntity>> {
    val _sql: String = """
        SELECT * FROM emergency_message
        WHERE session_id = ?
        ORDER BY sequence ASC
        """
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, sessionId)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("emergency_message"),
        object : java.util.concurrent.Callable<List<EmergencyMessageEntity>> {
      public override fun call(): List<EmergencyMessageEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfSessionId: Int = getColumnIndexOrThrow(_cursor, "session_id")
          val _cursorIndexOfSequence: Int = getColumnIndexOrThrow(_cursor, "sequence")
          val _cursorIndexOfRole: Int = getColumnIndexOrThrow(_cursor, "role")
          val _cursorIndexOfContent: Int = getColumnIndexOrThrow(_cursor, "content")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
          val _cursorIndexOfTokenCount: Int = getColumnIndexOrThrow(_cursor, "token_count")
          val _cursorIndexOfGenerationMillis: Int = getColumnIndexOrThrow(_cursor,
              "generation_millis")
          val _result: MutableList<EmergencyMessageEntity> =
              ArrayList<EmergencyMessageEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: EmergencyMessageEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpSessionId: String
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId)
            val _tmpSequence: Int
            _tmpSequence = _cursor.getInt(_cursorIndexOfSequence)
            val _tmpRole: ChatRole
            val _tmp: String
            _tmp = _cursor.getString(_cursorIndexOfRole)
            _tmpRole = __converters.stringToChatRole(_tmp)
            val _tmpContent: String
            _tmpContent = _cursor.getString(_cursorIndexOfContent)
            val _tmpCreatedAt: Instant
            val _tmp_1: Long?
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_1 = null
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedAt)
            }
            val _tmp_2: Instant? = __converters.epochMillisToInstant(_tmp_1)
            if (_tmp_2 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpCreatedAt = _tmp_2
            }
            val _tmpTokenCount: Int?
            if (_cursor.isNull(_cursorIndexOfTokenCount)) {
              _tmpTokenCount = null
            } else {
              _tmpTokenCount = _cursor.getInt(_cursorIndexOfTokenCount)
            }
            val _tmpGenerationMillis: Long?
            if (_cursor.isNull(_cursorIndexOfGenerationMillis)) {
              _tmpGenerationMillis = null
            } else {
              _tmpGenerationMillis = _cursor.getLong(_cursorIndexOfGenerationMillis)
            }
            _item = EmergencyMessageEntity(_tmpId,_tmpSessionId,_tmpSequence,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpTokenCount,_tmpGenerationMillis)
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

  public override suspend fun getRecentMessages(sessionId: String, limit: Int):
      List<EmergencyMessageEntity> {
    val _sql: String = """
        SELECT * FROM emergency_message
        WHERE session_id = ?
        ORDER BY sequence DESC
        LIMIT ?
        """
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, sessionId)
    _argIndex = 2
    _statement.bindLong(_argIndex, limit.toLong())
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal,
        object : java.util.concurrent.Callable<List<EmergencyMessageEntity>> {
      public override fun call(): List<EmergencyMessageEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfSessionId: Int = getColumnIndexOrThrow(_cursor, "session_id")
          val _cursorIndexOfSequence: Int = getColumnIndexOrThrow(_cursor, "sequence")
          val _cursorIndexOfRole: Int = getColumnIndexOrThrow(_cursor, "role")
          val _cursorIndexOfContent: Int = getColumnIndexOrThrow(_cursor, "content")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
          val _cursorIndexOfTokenCount: Int = getColumnIndexOrThrow(_cursor, "token_count")
          val _cursorIndexOfGenerationMillis: Int = getColumnIndexOrThrow(_cursor,
              "generation_millis")
          val _result: MutableList<EmergencyMessageEntity> =
              ArrayList<EmergencyMessageEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: EmergencyMessageEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpSessionId: String
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId)
            val _tmpSequence: Int
            _tmpSequence = _cursor.getInt(_cursorIndexOfSequence)
            val _tmpRole: ChatRole
            val _tmp: String
            _tmp = _cursor.getString(_cursorIndexOfRole)
            _tmpRole = __converters.stringToChatRole(_tmp)
            val _tmpContent: String
            _tmpContent = _cursor.getString(_cursorIndexOfContent)
            val _tmpCreatedAt: Instant
            val _tmp_1: Long?
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_1 = null
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedAt)
            }
            val _tmp_2: Instant? = __converters.epochMillisToInstant(_tmp_1)
            if (_tmp_2 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpCreatedAt = _tmp_2
            }
            val _tmpTokenCount: Int?
            if (_cursor.isNull(_cursorIndexOfTokenCount)) {
              _tmpTokenCount = null
            } else {
              _tmpTokenCount = _cursor.getInt(_cursorIndexOfTokenCount)
            }
            val _tmpGenerationMillis: Long?
            if (_cursor.isNull(_cursorIndexOfGenerationMillis)) {
              _tmpGenerationMillis = null
            } else {
              _tmpGenerationMillis = _cursor.getLong(_cursorIndexOfGenerationMillis)
            }
            _item = EmergencyMessageEntity(_tmpId,_tmpSessionId,_tmpSequence,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpTokenCount,_tmpGenerationMillis)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  public override suspend fun getNextSequence(sessionId: String): Int {
    val _sql: String =
        "SELECT COALESCE(MAX(sequence), -1) + 1 FROM emergency_message WHERE session_id = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, sessionId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal,
        object : java.util.concurrent.Callable<Int> {
      public override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Int
          if (_cursor.moveToFirst()) {
            val _tmp: Int
            _tmp = _cursor.getInt(0)
            _result = _tmp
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

  public override suspend fun getSessionWithMessages(id: String): EmergencySessionWithMessages? {
    val _sql: String = "SELECT * FROM emergency_session WHERE id = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, id)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, true, _cancellationSignal,
        object : java.util.concurrent.Callable<EmergencySessionWithMessages?> {
      public override fun call(): EmergencySessionWithMessages? {
        __db.beginTransaction()
        try {
          val _cursor: Cursor = query(__db, _statement, true, null)
          try {
            val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
            val _cursorIndexOfStartedAt: Int = getColumnIndexOrThrow(_cursor, "started_at")
            val _cursorIndexOfEndedAt: Int = getColumnIndexOrThrow(_cursor, "ended_at")
            val _cursorIndexOfTrigger: Int = getColumnIndexOrThrow(_cursor, "trigger")
            val _cursorIndexOfModelId: Int = getColumnIndexOrThrow(_cursor, "model_id")
            val _cursorIndexOfDistressBefore: Int = getColumnIndexOrThrow(_cursor,
                "distress_before")
            val _cursorIndexOfDistressAfter: Int = getColumnIndexOrThrow(_cursor, "distress_after")
            val _cursorIndexOfClosingNote: Int = getColumnIndexOrThrow(_cursor, "closing_note")
            val _cursorIndexOfIsPinned: Int = getColumnIndexOrThrow(_cursor, "is_pinned")
            val _collectionMessages: ArrayMap<String, ArrayList<EmergencyMessageEntity>> =
                ArrayMap<String, ArrayList<EmergencyMessageEntity>>()
            while (_cursor.moveToNext()) {
              val _tmpKey: String
              _tmpKey = _cursor.getString(_cursorIndexOfId)
              if (!_collectionMessages.containsKey(_tmpKey)) {
                _collectionMessages.put(_tmpKey, ArrayList<EmergencyMessageEntity>())
              }
            }
            _cursor.moveToPosition(-1)
            __fetchRelationshipemergencyMessageAscomBlackboxVaultDataDbEntityEmergencyMessageEntity(_collectionMessages)
            val _result: EmergencySessionWithMessages?
            if (_cursor.moveToFirst()) {
              val _tmpSession: EmergencySessionEntity
              val _tmpId: String
              _tmpId = _cursor.getString(_cursorIndexOfId)
              val _tmpStartedAt: Instant
              val _tmp: Long?
              if (_cursor.isNull(_cursorIndexOfStartedAt)) {
                _tmp = null
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfStartedAt)
              }
              val _tmp_1: Instant? = __converters.epochMillisToInstant(_tmp)
              if (_tmp_1 == null) {
                error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
              } else {
                _tmpStartedAt = _tmp_1
              }
              val _tmpEndedAt: Instant?
              val _tmp_2: Long?
              if (_cursor.isNull(_cursorIndexOfEndedAt)) {
                _tmp_2 = null
              } else {
                _tmp_2 = _cursor.getLong(_cursorIndexOfEndedAt)
              }
              _tmpEndedAt = __converters.epochMillisToInstant(_tmp_2)
              val _tmpTrigger: EmergencyTrigger
              val _tmp_3: String
              _tmp_3 = _cursor.getString(_cursorIndexOfTrigger)
              _tmpTrigger = __converters.stringToEmergencyTrigger(_tmp_3)
              val _tmpModelId: String?
              if (_cursor.isNull(_cursorIndexOfModelId)) {
                _tmpModelId = null
              } else {
                _tmpModelId = _cursor.getString(_cursorIndexOfModelId)
              }
              val _tmpDistressBefore: Int?
              if (_cursor.isNull(_cursorIndexOfDistressBefore)) {
                _tmpDistressBefore = null
              } else {
                _tmpDistressBefore = _cursor.getInt(_cursorIndexOfDistressBefore)
              }
              val _tmpDistressAfter: Int?
              if (_cursor.isNull(_cursorIndexOfDistressAfter)) {
                _tmpDistressAfter = null
              } else {
                _tmpDistressAfter = _cursor.getInt(_cursorIndexOfDistressAfter)
              }
              val _tmpClosingNote: String?
              if (_cursor.isNull(_cursorIndexOfClosingNote)) {
                _tmpClosingNote = null
              } else {
                _tmpClosingNote = _cursor.getString(_cursorIndexOfClosingNote)
              }
              val _tmpIsPinned: Boolean
              val _tmp_4: Int
              _tmp_4 = _cursor.getInt(_cursorIndexOfIsPinned)
              _tmpIsPinned = _tmp_4 != 0
              _tmpSession = EmergencySessionEntity(_tmpId,_tmpStartedAt,_tmpEndedAt,_tmpTrigger,_tmpModelId,_tmpDistressBefore,_tmpDistressAfter,_tmpClosingNote,_tmpIsPinned)
              val _tmpMessagesCollection: ArrayList<EmergencyMessageEntity>
              val _tmpKey_1: String
              _tmpKey_1 = _cursor.getString(_cursorIndexOfId)
              _tmpMessagesCollection = _collectionMessages.getValue(_tmpKey_1)
              _result = EmergencySessionWithMessages(_tmpSession, _tmpMessagesCollection)
            } else {
              _result = null
            }
            __db.setTransactionSuccessful()
            return _result
          } finally {
            _cursor.close()
            _statement.release()
          }
        } finally {
          __db.endTransaction()
        }
      }
    })
  }

  public override fun observeSessionCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM emergency_session"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("emergency_session"),
        object : java.util.concurrent.Callable<Int> {
      public override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Int
          if (_cursor.moveToFirst()) {
            val _tmp: Int
            _tmp = _cursor.getInt(0)
            _result = _tmp
          } else {
            _result = 0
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

  private
      fun __fetchRelationshipemergencyMessageAscomBlackboxVaultDataDbEntityEmergencyMessageEntity(_map: ArrayMap<String, ArrayList<EmergencyMessageEntity>>) {
    val __mapKeySet: Set<String> = _map.keys
    if (__mapKeySet.isEmpty()) {
      return
    }
    // Large key sets are fetched in batches.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { map ->
        __fetchRelationshipemergencyMessageAscomBlackboxVaultDataDbEntityEmergencyMessageEntity(map)
      }
      return
    }
    val _stringBuilder: StringBuilder = newStringBuilder()
    _stringBuilder.append("SELECT `id`,`session_id`,`sequence`,`role`,`content`,`created_at`,`token_count`,`generation_millis` FROM `emergency_message` WHERE `session_id` IN (")
    val _inputSize: Int = __mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: RoomSQLiteQuery = acquire(_sql, _inputSize)
    var _argIndex: Int = 1
    for (_item: String in __mapKeySet) {
      _stmt.bindString(_argIndex, _item)
      _argIndex++
    }
    val _cursor: Cursor = query(__db, _stmt, false, null)
    try {
      val _itemKeyIndex: Int = getColumnIndex(_cursor, "session_id")
      if (_itemKeyIndex == -1) {
        return
      }
      while (_cursor.moveToNext()) {
        val _tmpKey: String
        _tmpKey = _cursor.getString(_itemKeyIndex)
        val _tmpRelation: ArrayList<EmergencyMessageEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: EmergencyMessageEntity
          val _tmpId: String
          _tmpId = _cursor.getString(0)
          val _tmpSessionId: String
          _tmpSessionId = _cursor.getString(1)
          val _tmpSequence: Int
          _tmpSequence = _cursor.getInt(2)
          val _tmpRole: ChatRole
          val _tmp: String
          _tmp = _cursor.getString(3)
          _tmpRole = __converters.stringToChatRole(_tmp)
          val _tmpContent: String
          _tmpContent = _cursor.getString(4)
          val _tmpCreatedAt: Instant
          val _tmp_1: Long?
          if (_cursor.isNull(5)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _cursor.getLong(5)
          }
          val _tmp_2: Instant? = __converters.epochMillisToInstant(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_2
          }
          val _tmpTokenCount: Int?
          if (_cursor.isNull(6)) {
            _tmpTokenCount = null
          } else {
            _tmpTokenCount = _cursor.getInt(6)
          }
          val _tmpGenerationMillis: Long?
          if (_cursor.isNull(7)) {
            _tmpGenerationMillis = null
          } else {
            _tmpGenerationMillis = _cursor.getLong(7)
          }
          _item_1 = EmergencyMessageEntity(_tmpId,_tmpSessionId,_tmpSequence,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpTokenCount,_tmpGenerationMillis)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _cursor.close()
    }
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
