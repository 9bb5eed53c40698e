/*
 * Stores and reads vault entries and their file attachments in the vault_entry and
 * vault_attachment tables of a RoomDatabase. Writes go through insertion, deletion, update and
 * upsertion adapters, or through reusable one-row UPDATE and DELETE statements keyed by id. Reads
 * run SQL directly and rebuild VaultEntryEntity and VaultAttachmentEntity objects column by
 * column. Every layer, entry type and Instant passes through the single Converters instance, and
 * booleans are stored as 1 or 0. Suspend methods run once on Room's executors, and Flow methods
 * re-run their query whenever Room reports a change to the tables they name. Entries paired with
 * attachments are read in two passes inside one transaction: the entry rows first, then a second
 * query that groups the attachments by entry_id.
 */
package com.briverix.vault.data.db.dao

import android.database.Cursor
import android.os.CancellationSignal
import androidx.collection.ArrayMap
import androidx.room.CoroutinesRoom
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.EntityUpsertionAdapter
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
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.data.db.entity.VaultEntryEntity
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.data.db.relation.VaultEntryWithAttachments
import java.time.Instant
import java.util.concurrent.Callable
import kotlinx.coroutines.flow.Flow

/**
 * Takes the RoomDatabase that runs every statement in this class. The init block builds each
 * adapter and shared statement once, and this object keeps them for its whole life, so repeated
 * calls reuse the same compiled SQL text and binding code instead of rebuilding it on every call.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class VaultDao_Impl(
  __db: RoomDatabase,
) : VaultDao {
  /**
   * Database used for every query, transaction and invalidation-tracked Flow in this class. Inside
   * init, the name __db refers to the constructor parameter, so the adapters are built on the same
   * database this field holds.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole attachment row with INSERT OR REPLACE. Under SQLite's REPLACE rule, inserting
   * an id that already exists deletes the old row and stores the new one, so the call never fails
   * on a duplicate id.
   */
  private val __insertionAdapterOfVaultAttachmentEntity: EntityInsertionAdapter<VaultAttachmentEntity>

  /**
   * Deletes the vault_entry row whose id matches the entity. Only entity.id is bound, so every
   * other field of the passed object is ignored, and a stale copy of the entry still deletes the
   * current row.
   */
  private val __deletionAdapterOfVaultEntryEntity: EntityDeletionOrUpdateAdapter<VaultEntryEntity>

  /**
   * Deletes a vault_attachment row by the entity's id alone. It removes the row only; no file or
   * other table is touched by this adapter.
   */
  private val __deletionAdapterOfVaultAttachmentEntity: EntityDeletionOrUpdateAdapter<VaultAttachmentEntity>

  /**
   * Rewrites all eighteen columns of the vault_entry row that matches the entity's id. Only
   * update() uses it. The upsertion adapter below carries its own copy of the same UPDATE and bind
   * order, so a schema change has to be made in both places.
   */
  private val __updateAdapterOfVaultEntryEntity: EntityDeletionOrUpdateAdapter<VaultEntryEntity>

  /**
   * Converter shared by every bind and every read in this instance. It turns VaultLayer and
   * VaultEntryType into strings and Instant into a nullable long, and back again. Writers and
   * readers must use the same pair of functions, or stored values will not decode.
   */
  private val __converters: Converters = Converters()

  /**
   * Each SharedSQLiteStatement compiles its SQL once. acquire hands out the cached statement when
   * no other caller holds it, and otherwise builds a new one. Callers must acquire, bind, execute
   * and then release in a finally block, as each id-based write method below does.
   */
  private val __preparedStmtOfDeleteById: SharedSQLiteStatement

  /**
   * Changes only accessed_at. The setter statements that follow also stamp updated_at, but this
   * one does not, so recording an access never moves an entry in lists ordered by updated_at.
   */
  private val __preparedStmtOfTouchAccessed: SharedSQLiteStatement

  /**
   * Each of the four setter statements from here on writes one column plus updated_at in the same
   * UPDATE. Changing the archived flag, the layer, the favorite flag or the release flag therefore
   * also moves the entry to the top of every updated_at DESC ordering.
   */
  private val __preparedStmtOfSetArchived: SharedSQLiteStatement

  /**
   * layer holds the string from vaultLayerToString. The queries in observeEntries, search and
   * observeCount filter on that same string, so running this statement moves the entry from one
   * layer's results to another's.
   */
  private val __preparedStmtOfSetLayer: SharedSQLiteStatement

  /**
   * observeEntries sorts on is_favorite DESC before updated_at, so this column decides which group
   * an entry appears in.
   */
  private val __preparedStmtOfSetFavorite: SharedSQLiteStatement

  /**
   * getDeadMansSwitchPayload selects rows where release_on_dead_mans_switch = 1 and is_archived =
   * 0, so this statement decides whether an unarchived entry appears in that payload.
   */
  private val __preparedStmtOfSetReleaseOnDeadMansSwitch: SharedSQLiteStatement

  /**
   * Pairs a plain INSERT with a plain UPDATE. Room's EntityUpsertionAdapter runs the insert first.
   * If the insert fails on a unique or primary-key constraint, it runs the update for that same
   * entity. Any other error is rethrown.
   */
  private val __upsertionAdapterOfVaultEntryEntity: EntityUpsertionAdapter<VaultEntryEntity>
  /**
   * Every object built here supplies only its SQL text and, for adapters, the mapping from entity
   * fields to the 1-based ? positions. In each adapter, the order of the placeholders and the bind
   * indices must match exactly.
   */
  init {
    this.__db = __db
    this.__insertionAdapterOfVaultAttachmentEntity = object :
        EntityInsertionAdapter<VaultAttachmentEntity>(__db) {
      // Nine columns and nine placeholders. Position 1 is id and position 9 is created_at, and
      // bind below fills them in that order.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `vault_attachment` (`id`,`entry_id`,`relative_path`,`display_name`,`mime_type`,`size_bytes`,`cipher_iv`,`plaintext_sha256`,`created_at`) VALUES (?,?,?,?,?,?,?,?,?)"

      // cipherIv and plaintextSha256 are bound as raw byte blobs and sizeBytes as a long, with no
      // converter. The readers use getBlob and getLong on the same columns without null checks.
      protected override fun bind(statement: SupportSQLiteStatement, entity: VaultAttachmentEntity) {
        statement.bindString(1, entity.id)
        statement.bindString(2, entity.entryId)
        statement.bindString(3, entity.relativePath)
        statement.bindString(4, entity.displayName)
        statement.bindString(5, entity.mimeType)
        statement.bindLong(6, entity.sizeBytes)
        statement.bindBlob(7, entity.cipherIv)
        statement.bindBlob(8, entity.plaintextSha256)
        // created_at goes through the converter. If the converter returns null, the slot is bound
        // as SQL NULL. Every reader in this class then rejects that row with an error, because the
        // entity requires a non-null Instant.
        val _tmp: Long? = __converters.instantToEpochMillis(entity.createdAt)
        if (_tmp == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp)
        }
      }
    }
    this.__deletionAdapterOfVaultEntryEntity = object :
        EntityDeletionOrUpdateAdapter<VaultEntryEntity>(__db) {
      // The WHERE clause uses id only. Deleting an entity whose id has no row changes nothing and
      // raises no error.
      protected override fun createQuery(): String = "DELETE FROM `vault_entry` WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: VaultEntryEntity) {
        statement.bindString(1, entity.id)
      }
    }
    this.__deletionAdapterOfVaultAttachmentEntity = object :
        EntityDeletionOrUpdateAdapter<VaultAttachmentEntity>(__db) {
      // Same shape as the entry delete. An attachment is identified by its own id, not by
      // entry_id.
      protected override fun createQuery(): String =
          "DELETE FROM `vault_attachment` WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: VaultAttachmentEntity) {
        statement.bindString(1, entity.id)
      }
    }
    this.__updateAdapterOfVaultEntryEntity = object :
        EntityDeletionOrUpdateAdapter<VaultEntryEntity>(__db) {
      // OR ABORT makes a constraint violation abort this statement and throw, which is also
      // SQLite's default conflict action. The SET list includes id, but positions 1 and 19 both
      // receive entity.id, so this update cannot change a row's key.
      protected override fun createQuery(): String = "UPDATE OR ABORT `vault_entry` SET `id` = ?,`layer` = ?,`type` = ?,`title` = ?,`body` = ?,`principal` = ?,`secret` = ?,`endpoint` = ?,`release_on_dead_mans_switch` = ?,`is_favorite` = ?,`is_archived` = ?,`created_at` = ?,`updated_at` = ?,`accessed_at` = ?,`latitude` = ?,`longitude` = ?,`location_accuracy` = ?,`location_at` = ? WHERE `id` = ?"

      // Positions 1 to 18 follow the SET list, and 19 feeds the WHERE clause. To add a column, put
      // a new ? into the SQL and a new bind call at the same index here, and shift the WHERE id to
      // the last position.
      protected override fun bind(statement: SupportSQLiteStatement, entity: VaultEntryEntity) {
        statement.bindString(1, entity.id)
        // Layer and type are stored as the converter's strings. Readers decode them with
        // stringToVaultLayer and stringToVaultEntryType, so both directions must map every value
        // to the same text.
        val _tmp: String = __converters.vaultLayerToString(entity.layer)
        statement.bindString(2, _tmp)
        val _tmp_1: String = __converters.vaultEntryTypeToString(entity.type)
        statement.bindString(3, _tmp_1)
        // title is bound with no null check, so the column always holds text. That is why an empty
        // search string still matches every entry in a layer.
        statement.bindString(4, entity.title)
        // The four optional text fields (body, principal, secret, endpoint) bind SQL NULL when
        // absent, because bindString does not accept null. Readers turn NULL back into null with
        // isNull checks.
        if (entity.body == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, entity.body)
        }
        if (entity.principal == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, entity.principal)
        }
        if (entity.secret == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, entity.secret)
        }
        if (entity.endpoint == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, entity.endpoint)
        }
        // Booleans are stored as integers. For example, isFavorite = true binds 1 at position 10,
        // and false binds 0. Readers treat any non-zero value as true.
        val _tmp_2: Int = if (entity.releaseOnDeadMansSwitch) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(10, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isArchived) 1 else 0
        statement.bindLong(11, _tmp_4.toLong())
        // All four timestamps use the same rule: the converter's long is stored, and a null result
        // stores NULL. created_at and updated_at must not end up NULL, because the readers throw
        // on them, while accessed_at and location_at may.
        val _tmp_5: Long? = __converters.instantToEpochMillis(entity.createdAt)
        if (_tmp_5 == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmp_5)
        }
        val _tmp_6: Long? = __converters.instantToEpochMillis(entity.updatedAt)
        if (_tmp_6 == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmp_6)
        }
        val _tmp_7: Long? = __converters.instantToEpochMillis(entity.accessedAt)
        if (_tmp_7 == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmp_7)
        }
        // Latitude and longitude are bound as doubles. The accuracy is a Float widened to double
        // for storage and read back with getFloat, so it round-trips at float precision.
        if (entity.latitude == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, entity.latitude)
        }
        if (entity.longitude == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, entity.longitude)
        }
        if (entity.locationAccuracyMeters == null) {
          statement.bindNull(17)
        } else {
          statement.bindDouble(17, entity.locationAccuracyMeters.toDouble())
        }
        val _tmp_8: Long? = __converters.instantToEpochMillis(entity.locationAt)
        if (_tmp_8 == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmp_8)
        }
        // The WHERE key. It is the same value as position 1, which keeps the row's id unchanged.
        statement.bindString(19, entity.id)
      }
    }
    this.__preparedStmtOfDeleteById = object : SharedSQLiteStatement(__db) {
      // Deletes by id without needing an entity. A missing id changes zero rows and returns
      // normally.
      public override fun createQuery(): String = "DELETE FROM vault_entry WHERE id = ?"
    }
    this.__preparedStmtOfTouchAccessed = object : SharedSQLiteStatement(__db) {
      // Two parameters: position 1 takes the timestamp and position 2 the id.
      public override fun createQuery(): String =
          "UPDATE vault_entry SET accessed_at = ? WHERE id = ?"
    }
    this.__preparedStmtOfSetArchived = object : SharedSQLiteStatement(__db) {
      // Three parameters: the flag as 1 or 0, then the timestamp, then the id. The other setters
      // keep the same positions.
      public override fun createQuery(): String =
          "UPDATE vault_entry SET is_archived = ?, updated_at = ? WHERE id = ?"
    }
    this.__preparedStmtOfSetLayer = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String =
          "UPDATE vault_entry SET layer = ?, updated_at = ? WHERE id = ?"
    }
    this.__preparedStmtOfSetFavorite = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String =
          "UPDATE vault_entry SET is_favorite = ?, updated_at = ? WHERE id = ?"
    }
    this.__preparedStmtOfSetReleaseOnDeadMansSwitch = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String =
          "UPDATE vault_entry SET release_on_dead_mans_switch = ?, updated_at = ? WHERE id = ?"
    }
    // The first argument is the insert half and the second is the update half. Both bind the same
    // eighteen columns in the same order, and the update adds the id again at position 19 for its
    // WHERE.
    this.__upsertionAdapterOfVaultEntryEntity = EntityUpsertionAdapter<VaultEntryEntity>(object :
        EntityInsertionAdapter<VaultEntryEntity>(__db) {
      // A plain INSERT with no conflict clause. An existing id raises a constraint error, which
      // the upsertion adapter catches before switching to the update half.
      protected override fun createQuery(): String = "INSERT INTO `vault_entry` (`id`,`layer`,`type`,`title`,`body`,`principal`,`secret`,`endpoint`,`release_on_dead_mans_switch`,`is_favorite`,`is_archived`,`created_at`,`updated_at`,`accessed_at`,`latitude`,`longitude`,`location_accuracy`,`location_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Must stay identical to the update adapter's positions 1 to 18. A mismatch would write
      // fields into the wrong columns for new rows only, which makes it hard to spot.
      protected override fun bind(statement: SupportSQLiteStatement, entity: VaultEntryEntity) {
        statement.bindString(1, entity.id)
        val _tmp: String = __converters.vaultLayerToString(entity.layer)
        statement.bindString(2, _tmp)
        val _tmp_1: String = __converters.vaultEntryTypeToString(entity.type)
        statement.bindString(3, _tmp_1)
        statement.bindString(4, entity.title)
        if (entity.body == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, entity.body)
        }
        if (entity.principal == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, entity.principal)
        }
        if (entity.secret == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, entity.secret)
        }
        if (entity.endpoint == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, entity.endpoint)
        }
        val _tmp_2: Int = if (entity.releaseOnDeadMansSwitch) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(10, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isArchived) 1 else 0
        statement.bindLong(11, _tmp_4.toLong())
        val _tmp_5: Long? = __converters.instantToEpochMillis(entity.createdAt)
        if (_tmp_5 == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmp_5)
        }
        val _tmp_6: Long? = __converters.instantToEpochMillis(entity.updatedAt)
        if (_tmp_6 == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmp_6)
        }
        val _tmp_7: Long? = __converters.instantToEpochMillis(entity.accessedAt)
        if (_tmp_7 == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmp_7)
        }
        if (entity.latitude == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, entity.latitude)
        }
        if (entity.longitude == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, entity.longitude)
        }
        if (entity.locationAccuracyMeters == null) {
          statement.bindNull(17)
        } else {
          statement.bindDouble(17, entity.locationAccuracyMeters.toDouble())
        }
        val _tmp_8: Long? = __converters.instantToEpochMillis(entity.locationAt)
        if (_tmp_8 == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmp_8)
        }
      }
    }, object : EntityDeletionOrUpdateAdapter<VaultEntryEntity>(__db) {
      // Written without OR ABORT, but a conflict still aborts, because ABORT is SQLite's default.
      // In practice this behaves the same as the update adapter used by update().
      protected override fun createQuery(): String = "UPDATE `vault_entry` SET `id` = ?,`layer` = ?,`type` = ?,`title` = ?,`body` = ?,`principal` = ?,`secret` = ?,`endpoint` = ?,`release_on_dead_mans_switch` = ?,`is_favorite` = ?,`is_archived` = ?,`created_at` = ?,`updated_at` = ?,`accessed_at` = ?,`latitude` = ?,`longitude` = ?,`location_accuracy` = ?,`location_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: VaultEntryEntity) {
        statement.bindString(1, entity.id)
        val _tmp: String = __converters.vaultLayerToString(entity.layer)
        statement.bindString(2, _tmp)
        val _tmp_1: String = __converters.vaultEntryTypeToString(entity.type)
        statement.bindString(3, _tmp_1)
        statement.bindString(4, entity.title)
        if (entity.body == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, entity.body)
        }
        if (entity.principal == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, entity.principal)
        }
        if (entity.secret == null) {
          statement.bindNull(7)
        } else {
          statement.bindString(7, entity.secret)
        }
        if (entity.endpoint == null) {
          statement.bindNull(8)
        } else {
          statement.bindString(8, entity.endpoint)
        }
        val _tmp_2: Int = if (entity.releaseOnDeadMansSwitch) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(10, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isArchived) 1 else 0
        statement.bindLong(11, _tmp_4.toLong())
        val _tmp_5: Long? = __converters.instantToEpochMillis(entity.createdAt)
        if (_tmp_5 == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmp_5)
        }
        val _tmp_6: Long? = __converters.instantToEpochMillis(entity.updatedAt)
        if (_tmp_6 == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmp_6)
        }
        val _tmp_7: Long? = __converters.instantToEpochMillis(entity.accessedAt)
        if (_tmp_7 == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmp_7)
        }
        if (entity.latitude == null) {
          statement.bindNull(15)
        } else {
          statement.bindDouble(15, entity.latitude)
        }
        if (entity.longitude == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, entity.longitude)
        }
        if (entity.locationAccuracyMeters == null) {
          statement.bindNull(17)
        } else {
          statement.bindDouble(17, entity.locationAccuracyMeters.toDouble())
        }
        val _tmp_8: Long? = __converters.instantToEpochMillis(entity.locationAt)
        if (_tmp_8 == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmp_8)
        }
        // Position 19 repeats the id for the WHERE clause. This is the only difference from the
        // insert half's binding.
        statement.bindString(19, entity.id)
      }
    })
  }

  /**
   * Runs the INSERT OR REPLACE inside its own transaction on Room's transaction executor (the true
   * flag). If the insert throws, setTransactionSuccessful is skipped, and endTransaction rolls the
   * change back.
   */
  public override suspend fun insertAttachment(attachment: VaultAttachmentEntity): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // beginTransaction must be paired with endTransaction in finally. Only a
      // setTransactionSuccessful call made before endTransaction lets the write commit.
      __db.beginTransaction()
      try {
        __insertionAdapterOfVaultAttachmentEntity.insert(attachment)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Removes the entry row by its id. This method runs no statement against vault_attachment, so it
   * does not delete that entry's attachment rows or files.
   */
  public override suspend fun delete(entry: VaultEntryEntity): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __deletionAdapterOfVaultEntryEntity.handle(entry)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Removes the attachment's database row only. The encrypted file at relative_path is not touched
   * here; callers can find stored paths through getAllAttachmentPaths.
   */
  public override suspend fun deleteAttachment(attachment: VaultAttachmentEntity): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __deletionAdapterOfVaultAttachmentEntity.handle(attachment)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Overwrites every column of an existing row. If no row has the entity's id, the UPDATE matches
   * nothing and the call still returns normally, so a new entry must go through upsert instead.
   */
  public override suspend fun update(entry: VaultEntryEntity): Unit = CoroutinesRoom.execute(__db,
      true, object : Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __updateAdapterOfVaultEntryEntity.handle(entry)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Same effect as delete() but takes a bare id. It uses the shared statement, so no entity object
   * is needed.
   */
  public override suspend fun deleteById(id: String): Unit = CoroutinesRoom.execute(__db, true,
      object : Callable<Unit> {
    public override fun call() {
      // acquire returns the cached compiled statement, or a new one if another call is using it.
      // The outer finally returns it with release even when execution throws.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteById.acquire()
      var _argIndex: Int = 1
      _stmt.bindString(_argIndex, id)
      try {
        __db.beginTransaction()
        try {
          // executeUpdateDelete returns the number of changed rows, but the value is discarded.
          // Callers therefore cannot tell from this method whether the id existed.
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteById.release(_stmt)
      }
    }
  })

  /**
   * Stores the given instant in accessed_at only. updated_at, and so every list order built on it,
   * stays the same.
   */
  public override suspend fun touchAccessed(id: String, at: Instant): Unit =
      CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfTouchAccessed.acquire()
      var _argIndex: Int = 1
      // The converter decides the stored long. A null result binds SQL NULL, which clears the
      // access time.
      val _tmp: Long? = __converters.instantToEpochMillis(at)
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, _tmp)
      }
      // Positions are set explicitly rather than counted: 1 for the timestamp and 2 for the id in
      // the WHERE clause.
      _argIndex = 2
      _stmt.bindString(_argIndex, id)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfTouchAccessed.release(_stmt)
      }
    }
  })

  /**
   * Writes is_archived and updated_at together. For example, archived = true binds 1, the
   * converted time of at, and the id. After that the entry drops out of observeEntries(layer,
   * false), search, observeCount and getDeadMansSwitchPayload, which all filter on is_archived =
   * 0.
   */
  public override suspend fun setArchived(
    id: String,
    archived: Boolean,
    at: Instant,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfSetArchived.acquire()
      var _argIndex: Int = 1
      // true becomes 1 and false becomes 0, the same encoding the readers decode with != 0.
      val _tmp: Int = if (archived) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      val _tmp_1: Long? = __converters.instantToEpochMillis(at)
      if (_tmp_1 == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, _tmp_1)
      }
      _argIndex = 3
      _stmt.bindString(_argIndex, id)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfSetArchived.release(_stmt)
      }
    }
  })

  /**
   * Moves an entry to another layer and stamps updated_at. At their next re-run, the
   * layer-filtered queries for the old layer stop returning the entry, and those for the new layer
   * start.
   */
  public override suspend fun setLayer(
    id: String,
    layer: VaultLayer,
    at: Instant,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfSetLayer.acquire()
      var _argIndex: Int = 1
      // Uses the same converter the readers use, so the stored string matches what observeEntries
      // and search bind for that layer.
      val _tmp: String = __converters.vaultLayerToString(layer)
      _stmt.bindString(_argIndex, _tmp)
      _argIndex = 2
      val _tmp_1: Long? = __converters.instantToEpochMillis(at)
      if (_tmp_1 == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, _tmp_1)
      }
      _argIndex = 3
      _stmt.bindString(_argIndex, id)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfSetLayer.release(_stmt)
      }
    }
  })

  /**
   * Toggles the favorite flag and stamps updated_at. Since observeEntries orders by is_favorite
   * DESC and then updated_at DESC, the entry lands at the top of its new group.
   */
  public override suspend fun setFavorite(
    id: String,
    favorite: Boolean,
    at: Instant,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      val _stmt: SupportSQLiteStatement = __preparedStmtOfSetFavorite.acquire()
      var _argIndex: Int = 1
      val _tmp: Int = if (favorite) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      val _tmp_1: Long? = __converters.instantToEpochMillis(at)
      if (_tmp_1 == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, _tmp_1)
      }
      _argIndex = 3
      _stmt.bindString(_argIndex, id)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfSetFavorite.release(_stmt)
      }
    }
  })

  /**
   * Sets the flag that getDeadMansSwitchPayload filters on. Only rows with the value 1 that are
   * also unarchived are returned there. Like the other setters, it also bumps updated_at.
   */
  public override suspend fun setReleaseOnDeadMansSwitch(
    id: String,
    release: Boolean,
    at: Instant,
  ): Unit = CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
    public override fun call() {
      // Its own shared statement, separate from the favorite and archived ones, so concurrent
      // calls to different setters never compete for one compiled statement.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfSetReleaseOnDeadMansSwitch.acquire()
      var _argIndex: Int = 1
      val _tmp: Int = if (release) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      val _tmp_1: Long? = __converters.instantToEpochMillis(at)
      if (_tmp_1 == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, _tmp_1)
      }
      _argIndex = 3
      _stmt.bindString(_argIndex, id)
      try {
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfSetReleaseOnDeadMansSwitch.release(_stmt)
      }
    }
  })

  /**
   * Inserts the entry, or overwrites every column when its id already exists. It runs inside one
   * transaction so that the failed insert and the follow-up update act as a single change.
   */
  public override suspend fun upsert(entry: VaultEntryEntity) {
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        __db.beginTransaction()
        try {
          // If this throws for any reason other than a unique-key conflict, the transaction is not
          // marked successful and nothing is written.
          __upsertionAdapterOfVaultEntryEntity.upsert(entry)
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      }
    })
  }

  /**
   * Upserts each element in list order inside a single transaction. A failure on any element rolls
   * back the whole batch, and an empty list opens and commits an empty transaction.
   */
  public override suspend fun upsertAll(entries: List<VaultEntryEntity>) {
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        __db.beginTransaction()
        try {
          __upsertionAdapterOfVaultEntryEntity.upsert(entries)
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      }
    })
  }

  /**
   * Binds the layer string and the archived flag once. createFlow then re-runs the same bound
   * query whenever vault_entry changes and emits the full list each time, so collectors never
   * receive partial updates.
   */
  public override fun observeEntries(layer: VaultLayer, archived: Boolean): Flow<List<VaultEntryEntity>> {
    // Favorites come first, then the most recent updated_at. A favorite last changed yesterday is
    // listed before a non-favorite changed a minute ago.
    val _sql: String = "\n        SELECT * FROM vault_entry\n        WHERE layer = ? AND is_archived = ?\n        ORDER BY is_favorite DESC, updated_at DESC\n        "
    // Takes a pooled query object sized for two arguments. Because the Flow re-runs it, the query
    // is released only in finalize below, not after each run.
    val _statement: RoomSQLiteQuery = acquire(_sql, 2)
    var _argIndex: Int = 1
    val _tmp: String = __converters.vaultLayerToString(layer)
    _statement.bindString(_argIndex, _tmp)
    _argIndex = 2
    val _tmp_1: Int = if (archived) 1 else 0
    _statement.bindLong(_argIndex, _tmp_1.toLong())
    // false means no transaction is needed for a single SELECT. The table list tells Room's
    // invalidation tracker which writes should trigger a new emission.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("vault_entry"), object : Callable<List<VaultEntryEntity>> {
      public override fun call(): List<VaultEntryEntity> {
        // false because the cursor is read in a single pass, so no in-memory copy is requested.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Indices are looked up by name because the query is SELECT *. A missing column throws
          // instead of silently reading the wrong field.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfLayer: Int = getColumnIndexOrThrow(_cursor, "layer")
          val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
          val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _cursorIndexOfBody: Int = getColumnIndexOrThrow(_cursor, "body")
          val _cursorIndexOfPrincipal: Int = getColumnIndexOrThrow(_cursor, "principal")
          val _cursorIndexOfSecret: Int = getColumnIndexOrThrow(_cursor, "secret")
          val _cursorIndexOfEndpoint: Int = getColumnIndexOrThrow(_cursor, "endpoint")
          val _cursorIndexOfReleaseOnDeadMansSwitch: Int = getColumnIndexOrThrow(_cursor,
              "release_on_dead_mans_switch")
          val _cursorIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "is_favorite")
          val _cursorIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updated_at")
          val _cursorIndexOfAccessedAt: Int = getColumnIndexOrThrow(_cursor, "accessed_at")
          val _cursorIndexOfLatitude: Int = getColumnIndexOrThrow(_cursor, "latitude")
          val _cursorIndexOfLongitude: Int = getColumnIndexOrThrow(_cursor, "longitude")
          val _cursorIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_cursor,
              "location_accuracy")
          val _cursorIndexOfLocationAt: Int = getColumnIndexOrThrow(_cursor, "location_at")
          // The list is sized from getCount up front, so it does not grow while rows are added.
          val _result: MutableList<VaultEntryEntity> = ArrayList<VaultEntryEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: VaultEntryEntity
            val _tmpId: String
            // id, layer, type and title are read without null checks, matching the writers, which
            // bind them as non-null strings.
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpLayer: VaultLayer
            val _tmp: String
            _tmp = _cursor.getString(_cursorIndexOfLayer)
            _tmpLayer = __converters.stringToVaultLayer(_tmp)
            val _tmpType: VaultEntryType
            val _tmp_1: String
            _tmp_1 = _cursor.getString(_cursorIndexOfType)
            _tmpType = __converters.stringToVaultEntryType(_tmp_1)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
            val _tmpBody: String?
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody)
            }
            val _tmpPrincipal: String?
            if (_cursor.isNull(_cursorIndexOfPrincipal)) {
              _tmpPrincipal = null
            } else {
              _tmpPrincipal = _cursor.getString(_cursorIndexOfPrincipal)
            }
            val _tmpSecret: String?
            if (_cursor.isNull(_cursorIndexOfSecret)) {
              _tmpSecret = null
            } else {
              _tmpSecret = _cursor.getString(_cursorIndexOfSecret)
            }
            val _tmpEndpoint: String?
            if (_cursor.isNull(_cursorIndexOfEndpoint)) {
              _tmpEndpoint = null
            } else {
              _tmpEndpoint = _cursor.getString(_cursorIndexOfEndpoint)
            }
            val _tmpReleaseOnDeadMansSwitch: Boolean
            val _tmp_2: Int
            _tmp_2 = _cursor.getInt(_cursorIndexOfReleaseOnDeadMansSwitch)
            // Any non-zero integer reads as true; only 0 reads as false.
            _tmpReleaseOnDeadMansSwitch = _tmp_2 != 0
            val _tmpIsFavorite: Boolean
            val _tmp_3: Int
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsFavorite)
            _tmpIsFavorite = _tmp_3 != 0
            val _tmpIsArchived: Boolean
            val _tmp_4: Int
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsArchived)
            _tmpIsArchived = _tmp_4 != 0
            val _tmpCreatedAt: Instant
            val _tmp_5: Long?
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_5 = null
            } else {
              _tmp_5 = _cursor.getLong(_cursorIndexOfCreatedAt)
            }
            // created_at is required. If the column is NULL or the converter returns null, error
            // throws IllegalStateException, and the whole emission fails instead of returning a
            // partial list.
            val _tmp_6: Instant? = __converters.epochMillisToInstant(_tmp_5)
            if (_tmp_6 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpCreatedAt = _tmp_6
            }
            val _tmpUpdatedAt: Instant
            val _tmp_7: Long?
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_7 = null
            } else {
              _tmp_7 = _cursor.getLong(_cursorIndexOfUpdatedAt)
            }
            val _tmp_8: Instant? = __converters.epochMillisToInstant(_tmp_7)
            if (_tmp_8 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpUpdatedAt = _tmp_8
            }
            val _tmpAccessedAt: Instant?
            val _tmp_9: Long?
            if (_cursor.isNull(_cursorIndexOfAccessedAt)) {
              _tmp_9 = null
            } else {
              _tmp_9 = _cursor.getLong(_cursorIndexOfAccessedAt)
            }
            // accessed_at may be absent. A null column stays null here, with no error, unlike
            // created_at and updated_at.
            _tmpAccessedAt = __converters.epochMillisToInstant(_tmp_9)
            val _tmpLatitude: Double?
            if (_cursor.isNull(_cursorIndexOfLatitude)) {
              _tmpLatitude = null
            } else {
              _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude)
            }
            val _tmpLongitude: Double?
            if (_cursor.isNull(_cursorIndexOfLongitude)) {
              _tmpLongitude = null
            } else {
              _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude)
            }
            val _tmpLocationAccuracyMeters: Float?
            if (_cursor.isNull(_cursorIndexOfLocationAccuracyMeters)) {
              _tmpLocationAccuracyMeters = null
            } else {
              // Stored as a double but read with getFloat, matching the Float field in the entity.
              _tmpLocationAccuracyMeters = _cursor.getFloat(_cursorIndexOfLocationAccuracyMeters)
            }
            val _tmpLocationAt: Instant?
            val _tmp_10: Long?
            if (_cursor.isNull(_cursorIndexOfLocationAt)) {
              _tmp_10 = null
            } else {
              _tmp_10 = _cursor.getLong(_cursorIndexOfLocationAt)
            }
            _tmpLocationAt = __converters.epochMillisToInstant(_tmp_10)
            // Constructor arguments are positional, so their order here must follow
            // VaultEntryEntity's parameter order exactly.
            _item = VaultEntryEntity(_tmpId,_tmpLayer,_tmpType,_tmpTitle,_tmpBody,_tmpPrincipal,_tmpSecret,_tmpEndpoint,_tmpReleaseOnDeadMansSwitch,_tmpIsFavorite,_tmpIsArchived,_tmpCreatedAt,_tmpUpdatedAt,_tmpAccessedAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // Releases the pooled query only when this callable is garbage-collected, because the Flow
      // may re-run the same bound statement many times before then.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Emits the entry with this id, or null when there is none or once it has been deleted. It
   * re-emits on any change to vault_entry, including changes to other rows.
   */
  public override fun observeEntry(id: String): Flow<VaultEntryEntity?> {
    val _sql: String = "SELECT * FROM vault_entry WHERE id = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, id)
    // Like observeEntries, it re-queries with the statement bound once at subscription time.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("vault_entry"), object : Callable<VaultEntryEntity?> {
      public override fun call(): VaultEntryEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfLayer: Int = getColumnIndexOrThrow(_cursor, "layer")
          val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
          val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _cursorIndexOfBody: Int = getColumnIndexOrThrow(_cursor, "body")
          val _cursorIndexOfPrincipal: Int = getColumnIndexOrThrow(_cursor, "principal")
          val _cursorIndexOfSecret: Int = getColumnIndexOrThrow(_cursor, "secret")
          val _cursorIndexOfEndpoint: Int = getColumnIndexOrThrow(_cursor, "endpoint")
          val _cursorIndexOfReleaseOnDeadMansSwitch: Int = getColumnIndexOrThrow(_cursor,
              "release_on_dead_mans_switch")
          val _cursorIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "is_favorite")
          val _cursorIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updated_at")
          val _cursorIndexOfAccessedAt: Int = getColumnIndexOrThrow(_cursor, "accessed_at")
          val _cursorIndexOfLatitude: Int = getColumnIndexOrThrow(_cursor, "latitude")
          val _cursorIndexOfLongitude: Int = getColumnIndexOrThrow(_cursor, "longitude")
          val _cursorIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_cursor,
              "location_accuracy")
          val _cursorIndexOfLocationAt: Int = getColumnIndexOrThrow(_cursor, "location_at")
          val _result: VaultEntryEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpLayer: VaultLayer
            val _tmp: String
            _tmp = _cursor.getString(_cursorIndexOfLayer)
            _tmpLayer = __converters.stringToVaultLayer(_tmp)
            val _tmpType: VaultEntryType
            val _tmp_1: String
            _tmp_1 = _cursor.getString(_cursorIndexOfType)
            _tmpType = __converters.stringToVaultEntryType(_tmp_1)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
            val _tmpBody: String?
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody)
            }
            val _tmpPrincipal: String?
            if (_cursor.isNull(_cursorIndexOfPrincipal)) {
              _tmpPrincipal = null
            } else {
              _tmpPrincipal = _cursor.getString(_cursorIndexOfPrincipal)
            }
            val _tmpSecret: String?
            if (_cursor.isNull(_cursorIndexOfSecret)) {
              _tmpSecret = null
            } else {
              _tmpSecret = _cursor.getString(_cursorIndexOfSecret)
            }
            val _tmpEndpoint: String?
            if (_cursor.isNull(_cursorIndexOfEndpoint)) {
              _tmpEndpoint = null
            } else {
              _tmpEndpoint = _cursor.getString(_cursorIndexOfEndpoint)
            }
            val _tmpReleaseOnDeadMansSwitch: Boolean
            val _tmp_2: Int
            _tmp_2 = _cursor.getInt(_cursorIndexOfReleaseOnDeadMansSwitch)
            _tmpReleaseOnDeadMansSwitch = _tmp_2 != 0
            val _tmpIsFavorite: Boolean
            val _tmp_3: Int
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsFavorite)
            _tmpIsFavorite = _tmp_3 != 0
            val _tmpIsArchived: Boolean
            val _tmp_4: Int
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsArchived)
            _tmpIsArchived = _tmp_4 != 0
            val _tmpCreatedAt: Instant
            val _tmp_5: Long?
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_5 = null
            } else {
              _tmp_5 = _cursor.getLong(_cursorIndexOfCreatedAt)
            }
            // Same rule as the list readers: a missing created_at aborts the emission with an
            // error rather than emitting null.
            val _tmp_6: Instant? = __converters.epochMillisToInstant(_tmp_5)
            if (_tmp_6 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpCreatedAt = _tmp_6
            }
            val _tmpUpdatedAt: Instant
            val _tmp_7: Long?
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_7 = null
            } else {
              _tmp_7 = _cursor.getLong(_cursorIndexOfUpdatedAt)
            }
            val _tmp_8: Instant? = __converters.epochMillisToInstant(_tmp_7)
            if (_tmp_8 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpUpdatedAt = _tmp_8
            }
            val _tmpAccessedAt: Instant?
            val _tmp_9: Long?
            if (_cursor.isNull(_cursorIndexOfAccessedAt)) {
              _tmp_9 = null
            } else {
              _tmp_9 = _cursor.getLong(_cursorIndexOfAccessedAt)
            }
            _tmpAccessedAt = __converters.epochMillisToInstant(_tmp_9)
            val _tmpLatitude: Double?
            if (_cursor.isNull(_cursorIndexOfLatitude)) {
              _tmpLatitude = null
            } else {
              _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude)
            }
            val _tmpLongitude: Double?
            if (_cursor.isNull(_cursorIndexOfLongitude)) {
              _tmpLongitude = null
            } else {
              _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude)
            }
            val _tmpLocationAccuracyMeters: Float?
            if (_cursor.isNull(_cursorIndexOfLocationAccuracyMeters)) {
              _tmpLocationAccuracyMeters = null
            } else {
              _tmpLocationAccuracyMeters = _cursor.getFloat(_cursorIndexOfLocationAccuracyMeters)
            }
            val _tmpLocationAt: Instant?
            val _tmp_10: Long?
            if (_cursor.isNull(_cursorIndexOfLocationAt)) {
              _tmp_10 = null
            } else {
              _tmp_10 = _cursor.getLong(_cursorIndexOfLocationAt)
            }
            _tmpLocationAt = __converters.epochMillisToInstant(_tmp_10)
            _result = VaultEntryEntity(_tmpId,_tmpLayer,_tmpType,_tmpTitle,_tmpBody,_tmpPrincipal,_tmpSecret,_tmpEndpoint,_tmpReleaseOnDeadMansSwitch,_tmpIsFavorite,_tmpIsArchived,_tmpCreatedAt,_tmpUpdatedAt,_tmpAccessedAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationAt)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // Kept until the callable is collected, for the same reason as in observeEntries.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * One-shot counterpart of observeEntry. It queries once on Room's query executor and returns the
   * entry or null, with no later updates.
   */
  public override suspend fun getEntry(id: String): VaultEntryEntity? {
    val _sql: String = "SELECT * FROM vault_entry WHERE id = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, id)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    // false means a plain read, with no transaction executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<VaultEntryEntity?> {
      public override fun call(): VaultEntryEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfLayer: Int = getColumnIndexOrThrow(_cursor, "layer")
          val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
          val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _cursorIndexOfBody: Int = getColumnIndexOrThrow(_cursor, "body")
          val _cursorIndexOfPrincipal: Int = getColumnIndexOrThrow(_cursor, "principal")
          val _cursorIndexOfSecret: Int = getColumnIndexOrThrow(_cursor, "secret")
          val _cursorIndexOfEndpoint: Int = getColumnIndexOrThrow(_cursor, "endpoint")
          val _cursorIndexOfReleaseOnDeadMansSwitch: Int = getColumnIndexOrThrow(_cursor,
              "release_on_dead_mans_switch")
          val _cursorIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "is_favorite")
          val _cursorIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updated_at")
          val _cursorIndexOfAccessedAt: Int = getColumnIndexOrThrow(_cursor, "accessed_at")
          val _cursorIndexOfLatitude: Int = getColumnIndexOrThrow(_cursor, "latitude")
          val _cursorIndexOfLongitude: Int = getColumnIndexOrThrow(_cursor, "longitude")
          val _cursorIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_cursor,
              "location_accuracy")
          val _cursorIndexOfLocationAt: Int = getColumnIndexOrThrow(_cursor, "location_at")
          val _result: VaultEntryEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpLayer: VaultLayer
            val _tmp: String
            _tmp = _cursor.getString(_cursorIndexOfLayer)
            _tmpLayer = __converters.stringToVaultLayer(_tmp)
            val _tmpType: VaultEntryType
            val _tmp_1: String
            _tmp_1 = _cursor.getString(_cursorIndexOfType)
            _tmpType = __converters.stringToVaultEntryType(_tmp_1)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
            val _tmpBody: String?
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody)
            }
            val _tmpPrincipal: String?
            if (_cursor.isNull(_cursorIndexOfPrincipal)) {
              _tmpPrincipal = null
            } else {
              _tmpPrincipal = _cursor.getString(_cursorIndexOfPrincipal)
            }
            val _tmpSecret: String?
            if (_cursor.isNull(_cursorIndexOfSecret)) {
              _tmpSecret = null
            } else {
              _tmpSecret = _cursor.getString(_cursorIndexOfSecret)
            }
            val _tmpEndpoint: String?
            if (_cursor.isNull(_cursorIndexOfEndpoint)) {
              _tmpEndpoint = null
            } else {
              _tmpEndpoint = _cursor.getString(_cursorIndexOfEndpoint)
            }
            val _tmpReleaseOnDeadMansSwitch: Boolean
            val _tmp_2: Int
            _tmp_2 = _cursor.getInt(_cursorIndexOfReleaseOnDeadMansSwitch)
            _tmpReleaseOnDeadMansSwitch = _tmp_2 != 0
            val _tmpIsFavorite: Boolean
            val _tmp_3: Int
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsFavorite)
            _tmpIsFavorite = _tmp_3 != 0
            val _tmpIsArchived: Boolean
            val _tmp_4: Int
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsArchived)
            _tmpIsArchived = _tmp_4 != 0
            val _tmpCreatedAt: Instant
            val _tmp_5: Long?
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_5 = null
            } else {
              _tmp_5 = _cursor.getLong(_cursorIndexOfCreatedAt)
            }
            val _tmp_6: Instant? = __converters.epochMillisToInstant(_tmp_5)
            if (_tmp_6 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpCreatedAt = _tmp_6
            }
            val _tmpUpdatedAt: Instant
            val _tmp_7: Long?
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_7 = null
            } else {
              _tmp_7 = _cursor.getLong(_cursorIndexOfUpdatedAt)
            }
            val _tmp_8: Instant? = __converters.epochMillisToInstant(_tmp_7)
            if (_tmp_8 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpUpdatedAt = _tmp_8
            }
            val _tmpAccessedAt: Instant?
            val _tmp_9: Long?
            if (_cursor.isNull(_cursorIndexOfAccessedAt)) {
              _tmp_9 = null
            } else {
              _tmp_9 = _cursor.getLong(_cursorIndexOfAccessedAt)
            }
            _tmpAccessedAt = __converters.epochMillisToInstant(_tmp_9)
            val _tmpLatitude: Double?
            if (_cursor.isNull(_cursorIndexOfLatitude)) {
              _tmpLatitude = null
            } else {
              _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude)
            }
            val _tmpLongitude: Double?
            if (_cursor.isNull(_cursorIndexOfLongitude)) {
              _tmpLongitude = null
            } else {
              _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude)
            }
            val _tmpLocationAccuracyMeters: Float?
            if (_cursor.isNull(_cursorIndexOfLocationAccuracyMeters)) {
              _tmpLocationAccuracyMeters = null
            } else {
              _tmpLocationAccuracyMeters = _cursor.getFloat(_cursorIndexOfLocationAccuracyMeters)
            }
            val _tmpLocationAt: Instant?
            val _tmp_10: Long?
            if (_cursor.isNull(_cursorIndexOfLocationAt)) {
              _tmp_10 = null
            } else {
              _tmp_10 = _cursor.getLong(_cursorIndexOfLocationAt)
            }
            _tmpLocationAt = __converters.epochMillisToInstant(_tmp_10)
            _result = VaultEntryEntity(_tmpId,_tmpLayer,_tmpType,_tmpTitle,_tmpBody,_tmpPrincipal,_tmpSecret,_tmpEndpoint,_tmpReleaseOnDeadMansSwitch,_tmpIsFavorite,_tmpIsArchived,_tmpCreatedAt,_tmpUpdatedAt,_tmpAccessedAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationAt)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          // Released right after use. A suspend read runs its query only once, unlike the Flow
          // readers.
          _statement.release()
        }
      }
    })
  }

  /**
   * Runs the interface's default body inside withTransaction. Every DAO write that body performs
   * commits together or not at all, and the suspend writes it calls run within this outer
   * transaction.
   */
  public override suspend fun insertEntryWithAttachments(entry: VaultEntryEntity,
      attachments: List<VaultAttachmentEntity>): Unit = __db.withTransaction {
    super@VaultDao_Impl.insertEntryWithAttachments(entry, attachments)
  }

  /**
   * Watches both tables. Adding or removing an attachment re-emits the entry with its new list,
   * and the result is null when no entry has this id.
   */
  public override fun observeEntryWithAttachments(id: String): Flow<VaultEntryWithAttachments?> {
    val _sql: String = "SELECT * FROM vault_entry WHERE id = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, id)
    // true puts each re-query on the transaction executor, so the explicit begin and end below can
    // read the entry and its attachments from one consistent state.
    return CoroutinesRoom.createFlow(__db, true, arrayOf("vault_attachment", "vault_entry"), object : Callable<VaultEntryWithAttachments?> {
      public override fun call(): VaultEntryWithAttachments? {
        __db.beginTransaction()
        try {
          // true lets Room copy the cursor into memory when it does not fit one window. The cursor
          // is walked twice: once to collect ids and once to build the result.
          val _cursor: Cursor = query(__db, _statement, true, null)
          try {
            val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
            val _cursorIndexOfLayer: Int = getColumnIndexOrThrow(_cursor, "layer")
            val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
            val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
            val _cursorIndexOfBody: Int = getColumnIndexOrThrow(_cursor, "body")
            val _cursorIndexOfPrincipal: Int = getColumnIndexOrThrow(_cursor, "principal")
            val _cursorIndexOfSecret: Int = getColumnIndexOrThrow(_cursor, "secret")
            val _cursorIndexOfEndpoint: Int = getColumnIndexOrThrow(_cursor, "endpoint")
            val _cursorIndexOfReleaseOnDeadMansSwitch: Int = getColumnIndexOrThrow(_cursor,
                "release_on_dead_mans_switch")
            val _cursorIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "is_favorite")
            val _cursorIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
            val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
            val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updated_at")
            val _cursorIndexOfAccessedAt: Int = getColumnIndexOrThrow(_cursor, "accessed_at")
            val _cursorIndexOfLatitude: Int = getColumnIndexOrThrow(_cursor, "latitude")
            val _cursorIndexOfLongitude: Int = getColumnIndexOrThrow(_cursor, "longitude")
            val _cursorIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_cursor,
                "location_accuracy")
            val _cursorIndexOfLocationAt: Int = getColumnIndexOrThrow(_cursor, "location_at")
            // Maps each entry id to the list that will receive its attachments. Empty lists are
            // put in first, so an entry without attachments still gets an empty list rather than a
            // missing key.
            val _collectionattachments: ArrayMap<String, ArrayList<VaultAttachmentEntity>> = ArrayMap<String, ArrayList<VaultAttachmentEntity>>()
            while (_cursor.moveToNext()) {
              val _tmpKey: String
              _tmpKey = _cursor.getString(_cursorIndexOfId)
              // containsKey stops a repeated id from getting a second list; all rows with that id
              // share the first one.
              if (!_collectionattachments.containsKey(_tmpKey)) {
                _collectionattachments.put(_tmpKey, ArrayList<VaultAttachmentEntity>())
              }
            }
            // Rewinds to before the first row so that the second pass starts from the top.
            // moveToFirst below would reposition anyway, but the payload query's moveToNext loop
            // depends on this rewind.
            _cursor.moveToPosition(-1)
            // Fills every list in the map with one more query over vault_attachment, before any
            // entry object is built.
            __fetchRelationshipvaultAttachmentAscomBlackboxVaultDataDbEntityVaultAttachmentEntity(_collectionattachments)
            val _result: VaultEntryWithAttachments?
            if (_cursor.moveToFirst()) {
              val _tmpEntry: VaultEntryEntity
              val _tmpId: String
              _tmpId = _cursor.getString(_cursorIndexOfId)
              val _tmpLayer: VaultLayer
              val _tmp: String
              _tmp = _cursor.getString(_cursorIndexOfLayer)
              _tmpLayer = __converters.stringToVaultLayer(_tmp)
              val _tmpType: VaultEntryType
              val _tmp_1: String
              _tmp_1 = _cursor.getString(_cursorIndexOfType)
              _tmpType = __converters.stringToVaultEntryType(_tmp_1)
              val _tmpTitle: String
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
              val _tmpBody: String?
              if (_cursor.isNull(_cursorIndexOfBody)) {
                _tmpBody = null
              } else {
                _tmpBody = _cursor.getString(_cursorIndexOfBody)
              }
              val _tmpPrincipal: String?
              if (_cursor.isNull(_cursorIndexOfPrincipal)) {
                _tmpPrincipal = null
              } else {
                _tmpPrincipal = _cursor.getString(_cursorIndexOfPrincipal)
              }
              val _tmpSecret: String?
              if (_cursor.isNull(_cursorIndexOfSecret)) {
                _tmpSecret = null
              } else {
                _tmpSecret = _cursor.getString(_cursorIndexOfSecret)
              }
              val _tmpEndpoint: String?
              if (_cursor.isNull(_cursorIndexOfEndpoint)) {
                _tmpEndpoint = null
              } else {
                _tmpEndpoint = _cursor.getString(_cursorIndexOfEndpoint)
              }
              val _tmpReleaseOnDeadMansSwitch: Boolean
              val _tmp_2: Int
              _tmp_2 = _cursor.getInt(_cursorIndexOfReleaseOnDeadMansSwitch)
              _tmpReleaseOnDeadMansSwitch = _tmp_2 != 0
              val _tmpIsFavorite: Boolean
              val _tmp_3: Int
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsFavorite)
              _tmpIsFavorite = _tmp_3 != 0
              val _tmpIsArchived: Boolean
              val _tmp_4: Int
              _tmp_4 = _cursor.getInt(_cursorIndexOfIsArchived)
              _tmpIsArchived = _tmp_4 != 0
              val _tmpCreatedAt: Instant
              val _tmp_5: Long?
              if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                _tmp_5 = null
              } else {
                _tmp_5 = _cursor.getLong(_cursorIndexOfCreatedAt)
              }
              val _tmp_6: Instant? = __converters.epochMillisToInstant(_tmp_5)
              if (_tmp_6 == null) {
                error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
              } else {
                _tmpCreatedAt = _tmp_6
              }
              val _tmpUpdatedAt: Instant
              val _tmp_7: Long?
              if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                _tmp_7 = null
              } else {
                _tmp_7 = _cursor.getLong(_cursorIndexOfUpdatedAt)
              }
              val _tmp_8: Instant? = __converters.epochMillisToInstant(_tmp_7)
              if (_tmp_8 == null) {
                error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
              } else {
                _tmpUpdatedAt = _tmp_8
              }
              val _tmpAccessedAt: Instant?
              val _tmp_9: Long?
              if (_cursor.isNull(_cursorIndexOfAccessedAt)) {
                _tmp_9 = null
              } else {
                _tmp_9 = _cursor.getLong(_cursorIndexOfAccessedAt)
              }
              _tmpAccessedAt = __converters.epochMillisToInstant(_tmp_9)
              val _tmpLatitude: Double?
              if (_cursor.isNull(_cursorIndexOfLatitude)) {
                _tmpLatitude = null
              } else {
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude)
              }
              val _tmpLongitude: Double?
              if (_cursor.isNull(_cursorIndexOfLongitude)) {
                _tmpLongitude = null
              } else {
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude)
              }
              val _tmpLocationAccuracyMeters: Float?
              if (_cursor.isNull(_cursorIndexOfLocationAccuracyMeters)) {
                _tmpLocationAccuracyMeters = null
              } else {
                _tmpLocationAccuracyMeters = _cursor.getFloat(_cursorIndexOfLocationAccuracyMeters)
              }
              val _tmpLocationAt: Instant?
              val _tmp_10: Long?
              if (_cursor.isNull(_cursorIndexOfLocationAt)) {
                _tmp_10 = null
              } else {
                _tmp_10 = _cursor.getLong(_cursorIndexOfLocationAt)
              }
              _tmpLocationAt = __converters.epochMillisToInstant(_tmp_10)
              _tmpEntry = VaultEntryEntity(_tmpId,_tmpLayer,_tmpType,_tmpTitle,_tmpBody,_tmpPrincipal,_tmpSecret,_tmpEndpoint,_tmpReleaseOnDeadMansSwitch,_tmpIsFavorite,_tmpIsArchived,_tmpCreatedAt,_tmpUpdatedAt,_tmpAccessedAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationAt)
              val _tmpAttachmentsCollection: ArrayList<VaultAttachmentEntity>
              val _tmpKey_1: String
              _tmpKey_1 = _cursor.getString(_cursorIndexOfId)
              // getValue cannot miss here, because the first pass put every row's id into the map.
              // Otherwise it would throw NoSuchElementException.
              _tmpAttachmentsCollection = _collectionattachments.getValue(_tmpKey_1)
              _result = VaultEntryWithAttachments(_tmpEntry,_tmpAttachmentsCollection)
            } else {
              _result = null
            }
            // Marked successful only after the result is fully built. If anything throws earlier,
            // endTransaction ends the read transaction without committing.
            __db.setTransactionSuccessful()
            return _result
          } finally {
            _cursor.close()
          }
        } finally {
          __db.endTransaction()
        }
      }

      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Collects every unarchived entry whose release_on_dead_mans_switch is 1, each with all of its
   * attachments. It runs as a single transaction on the transaction executor and returns one list
   * without observing later changes.
   */
  public override suspend fun getDeadMansSwitchPayload(): List<VaultEntryWithAttachments> {
    // Sorted by the stored layer string in ascending text order, then by newest updated_at within
    // each layer. The order follows the converter's text, not the declaration order of VaultLayer.
    val _sql: String = "\n        SELECT * FROM vault_entry\n        WHERE release_on_dead_mans_switch = 1 AND is_archived = 0\n        ORDER BY layer, updated_at DESC\n        "
    // Zero arguments, because both filter values are written into the SQL as literals.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, object : Callable<List<VaultEntryWithAttachments>> {
      public override fun call(): List<VaultEntryWithAttachments> {
        __db.beginTransaction()
        try {
          // Copy allowed for the same two-pass reason as in observeEntryWithAttachments.
          val _cursor: Cursor = query(__db, _statement, true, null)
          try {
            val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
            val _cursorIndexOfLayer: Int = getColumnIndexOrThrow(_cursor, "layer")
            val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
            val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
            val _cursorIndexOfBody: Int = getColumnIndexOrThrow(_cursor, "body")
            val _cursorIndexOfPrincipal: Int = getColumnIndexOrThrow(_cursor, "principal")
            val _cursorIndexOfSecret: Int = getColumnIndexOrThrow(_cursor, "secret")
            val _cursorIndexOfEndpoint: Int = getColumnIndexOrThrow(_cursor, "endpoint")
            val _cursorIndexOfReleaseOnDeadMansSwitch: Int = getColumnIndexOrThrow(_cursor,
                "release_on_dead_mans_switch")
            val _cursorIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "is_favorite")
            val _cursorIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
            val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
            val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updated_at")
            val _cursorIndexOfAccessedAt: Int = getColumnIndexOrThrow(_cursor, "accessed_at")
            val _cursorIndexOfLatitude: Int = getColumnIndexOrThrow(_cursor, "latitude")
            val _cursorIndexOfLongitude: Int = getColumnIndexOrThrow(_cursor, "longitude")
            val _cursorIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_cursor,
                "location_accuracy")
            val _cursorIndexOfLocationAt: Int = getColumnIndexOrThrow(_cursor, "location_at")
            // One list per qualifying entry id, filled in place by the attachment fetch helper.
            val _collectionattachments: ArrayMap<String, ArrayList<VaultAttachmentEntity>> = ArrayMap<String, ArrayList<VaultAttachmentEntity>>()
            while (_cursor.moveToNext()) {
              val _tmpKey: String
              _tmpKey = _cursor.getString(_cursorIndexOfId)
              if (!_collectionattachments.containsKey(_tmpKey)) {
                _collectionattachments.put(_tmpKey, ArrayList<VaultAttachmentEntity>())
              }
            }
            // Rewind required: the loop below uses moveToNext, which would return false at once if
            // the cursor were left after the last row.
            _cursor.moveToPosition(-1)
            __fetchRelationshipvaultAttachmentAscomBlackboxVaultDataDbEntityVaultAttachmentEntity(_collectionattachments)
            // Capacity equals the number of qualifying entries; each row produces one
            // VaultEntryWithAttachments.
            val _result: MutableList<VaultEntryWithAttachments> = ArrayList<VaultEntryWithAttachments>(_cursor.getCount())
            while (_cursor.moveToNext()) {
              val _item: VaultEntryWithAttachments
              val _tmpEntry: VaultEntryEntity
              val _tmpId: String
              _tmpId = _cursor.getString(_cursorIndexOfId)
              val _tmpLayer: VaultLayer
              val _tmp: String
              _tmp = _cursor.getString(_cursorIndexOfLayer)
              _tmpLayer = __converters.stringToVaultLayer(_tmp)
              val _tmpType: VaultEntryType
              val _tmp_1: String
              _tmp_1 = _cursor.getString(_cursorIndexOfType)
              _tmpType = __converters.stringToVaultEntryType(_tmp_1)
              val _tmpTitle: String
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
              val _tmpBody: String?
              if (_cursor.isNull(_cursorIndexOfBody)) {
                _tmpBody = null
              } else {
                _tmpBody = _cursor.getString(_cursorIndexOfBody)
              }
              val _tmpPrincipal: String?
              if (_cursor.isNull(_cursorIndexOfPrincipal)) {
                _tmpPrincipal = null
              } else {
                _tmpPrincipal = _cursor.getString(_cursorIndexOfPrincipal)
              }
              val _tmpSecret: String?
              if (_cursor.isNull(_cursorIndexOfSecret)) {
                _tmpSecret = null
              } else {
                _tmpSecret = _cursor.getString(_cursorIndexOfSecret)
              }
              val _tmpEndpoint: String?
              if (_cursor.isNull(_cursorIndexOfEndpoint)) {
                _tmpEndpoint = null
              } else {
                _tmpEndpoint = _cursor.getString(_cursorIndexOfEndpoint)
              }
              val _tmpReleaseOnDeadMansSwitch: Boolean
              val _tmp_2: Int
              _tmp_2 = _cursor.getInt(_cursorIndexOfReleaseOnDeadMansSwitch)
              _tmpReleaseOnDeadMansSwitch = _tmp_2 != 0
              val _tmpIsFavorite: Boolean
              val _tmp_3: Int
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsFavorite)
              _tmpIsFavorite = _tmp_3 != 0
              val _tmpIsArchived: Boolean
              val _tmp_4: Int
              _tmp_4 = _cursor.getInt(_cursorIndexOfIsArchived)
              _tmpIsArchived = _tmp_4 != 0
              val _tmpCreatedAt: Instant
              val _tmp_5: Long?
              if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                _tmp_5 = null
              } else {
                _tmp_5 = _cursor.getLong(_cursorIndexOfCreatedAt)
              }
              val _tmp_6: Instant? = __converters.epochMillisToInstant(_tmp_5)
              if (_tmp_6 == null) {
                error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
              } else {
                _tmpCreatedAt = _tmp_6
              }
              val _tmpUpdatedAt: Instant
              val _tmp_7: Long?
              if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                _tmp_7 = null
              } else {
                _tmp_7 = _cursor.getLong(_cursorIndexOfUpdatedAt)
              }
              val _tmp_8: Instant? = __converters.epochMillisToInstant(_tmp_7)
              if (_tmp_8 == null) {
                error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
              } else {
                _tmpUpdatedAt = _tmp_8
              }
              val _tmpAccessedAt: Instant?
              val _tmp_9: Long?
              if (_cursor.isNull(_cursorIndexOfAccessedAt)) {
                _tmp_9 = null
              } else {
                _tmp_9 = _cursor.getLong(_cursorIndexOfAccessedAt)
              }
              _tmpAccessedAt = __converters.epochMillisToInstant(_tmp_9)
              val _tmpLatitude: Double?
              if (_cursor.isNull(_cursorIndexOfLatitude)) {
                _tmpLatitude = null
              } else {
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude)
              }
              val _tmpLongitude: Double?
              if (_cursor.isNull(_cursorIndexOfLongitude)) {
                _tmpLongitude = null
              } else {
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude)
              }
              val _tmpLocationAccuracyMeters: Float?
              if (_cursor.isNull(_cursorIndexOfLocationAccuracyMeters)) {
                _tmpLocationAccuracyMeters = null
              } else {
                _tmpLocationAccuracyMeters = _cursor.getFloat(_cursorIndexOfLocationAccuracyMeters)
              }
              val _tmpLocationAt: Instant?
              val _tmp_10: Long?
              if (_cursor.isNull(_cursorIndexOfLocationAt)) {
                _tmp_10 = null
              } else {
                _tmp_10 = _cursor.getLong(_cursorIndexOfLocationAt)
              }
              _tmpLocationAt = __converters.epochMillisToInstant(_tmp_10)
              _tmpEntry = VaultEntryEntity(_tmpId,_tmpLayer,_tmpType,_tmpTitle,_tmpBody,_tmpPrincipal,_tmpSecret,_tmpEndpoint,_tmpReleaseOnDeadMansSwitch,_tmpIsFavorite,_tmpIsArchived,_tmpCreatedAt,_tmpUpdatedAt,_tmpAccessedAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationAt)
              val _tmpAttachmentsCollection: ArrayList<VaultAttachmentEntity>
              val _tmpKey_1: String
              _tmpKey_1 = _cursor.getString(_cursorIndexOfId)
              // Each entry gets the list that belongs to its own id. An entry with no attachments
              // receives the empty list created in the first pass.
              _tmpAttachmentsCollection = _collectionattachments.getValue(_tmpKey_1)
              _item = VaultEntryWithAttachments(_tmpEntry,_tmpAttachmentsCollection)
              _result.add(_item)
            }
            __db.setTransactionSuccessful()
            return _result
          } finally {
            _cursor.close()
            // Released while still inside the transaction. The transaction itself ends in the
            // outer finally.
            _statement.release()
          }
        } finally {
          __db.endTransaction()
        }
      }
    })
  }

  /**
   * Returns live results for a text search within one layer, newest updated_at first, re-emitting
   * whenever vault_entry changes.
   */
  public override fun search(
    layer: VaultLayer,
    query: String,
  ): Flow<List<VaultEntryEntity>> {
    // Each of the four ? after the layer receives the same query text, wrapped in % for a
    // substring match. The query "bank" matches a title "My Bank", since SQLite LIKE ignores ASCII
    // case by default. secret is not searched, archived rows never appear, and % or _ inside the
    // query keep their LIKE meaning.
    val _sql: String = "\n        SELECT * FROM vault_entry\n        WHERE layer = ?\n          AND is_archived = 0\n          AND (\n                title LIKE '%' || ? || '%'\n             OR body LIKE '%' || ? || '%'\n             OR principal LIKE '%' || ? || '%'\n             OR endpoint LIKE '%' || ? || '%'\n          )\n        ORDER BY updated_at DESC\n        "
    // Five arguments: the layer at position 1, then the same query text at positions 2 through 5.
    val _statement: RoomSQLiteQuery = acquire(_sql, 5)
    var _argIndex: Int = 1
    val _tmp: String = __converters.vaultLayerToString(layer)
    _statement.bindString(_argIndex, _tmp)
    _argIndex = 2
    // Positions 2 to 5 bind the identical string, one per LIKE. An empty query turns every pattern
    // into '%%', which matches any non-null title, so every unarchived entry in the layer is
    // returned.
    _statement.bindString(_argIndex, query)
    _argIndex = 3
    _statement.bindString(_argIndex, query)
    _argIndex = 4
    _statement.bindString(_argIndex, query)
    _argIndex = 5
    _statement.bindString(_argIndex, query)
    // Watches vault_entry only. The list re-emits after any entry change, including changes to
    // rows that do not match.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("vault_entry"), object : Callable<List<VaultEntryEntity>> {
      public override fun call(): List<VaultEntryEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfLayer: Int = getColumnIndexOrThrow(_cursor, "layer")
          val _cursorIndexOfType: Int = getColumnIndexOrThrow(_cursor, "type")
          val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_cursor, "title")
          val _cursorIndexOfBody: Int = getColumnIndexOrThrow(_cursor, "body")
          val _cursorIndexOfPrincipal: Int = getColumnIndexOrThrow(_cursor, "principal")
          val _cursorIndexOfSecret: Int = getColumnIndexOrThrow(_cursor, "secret")
          val _cursorIndexOfEndpoint: Int = getColumnIndexOrThrow(_cursor, "endpoint")
          val _cursorIndexOfReleaseOnDeadMansSwitch: Int = getColumnIndexOrThrow(_cursor,
              "release_on_dead_mans_switch")
          val _cursorIndexOfIsFavorite: Int = getColumnIndexOrThrow(_cursor, "is_favorite")
          val _cursorIndexOfIsArchived: Int = getColumnIndexOrThrow(_cursor, "is_archived")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
          val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_cursor, "updated_at")
          val _cursorIndexOfAccessedAt: Int = getColumnIndexOrThrow(_cursor, "accessed_at")
          val _cursorIndexOfLatitude: Int = getColumnIndexOrThrow(_cursor, "latitude")
          val _cursorIndexOfLongitude: Int = getColumnIndexOrThrow(_cursor, "longitude")
          val _cursorIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_cursor,
              "location_accuracy")
          val _cursorIndexOfLocationAt: Int = getColumnIndexOrThrow(_cursor, "location_at")
          val _result: MutableList<VaultEntryEntity> = ArrayList<VaultEntryEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: VaultEntryEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpLayer: VaultLayer
            val _tmp: String
            _tmp = _cursor.getString(_cursorIndexOfLayer)
            _tmpLayer = __converters.stringToVaultLayer(_tmp)
            val _tmpType: VaultEntryType
            val _tmp_1: String
            _tmp_1 = _cursor.getString(_cursorIndexOfType)
            _tmpType = __converters.stringToVaultEntryType(_tmp_1)
            val _tmpTitle: String
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle)
            val _tmpBody: String?
            if (_cursor.isNull(_cursorIndexOfBody)) {
              _tmpBody = null
            } else {
              _tmpBody = _cursor.getString(_cursorIndexOfBody)
            }
            val _tmpPrincipal: String?
            if (_cursor.isNull(_cursorIndexOfPrincipal)) {
              _tmpPrincipal = null
            } else {
              _tmpPrincipal = _cursor.getString(_cursorIndexOfPrincipal)
            }
            val _tmpSecret: String?
            if (_cursor.isNull(_cursorIndexOfSecret)) {
              _tmpSecret = null
            } else {
              _tmpSecret = _cursor.getString(_cursorIndexOfSecret)
            }
            val _tmpEndpoint: String?
            if (_cursor.isNull(_cursorIndexOfEndpoint)) {
              _tmpEndpoint = null
            } else {
              _tmpEndpoint = _cursor.getString(_cursorIndexOfEndpoint)
            }
            val _tmpReleaseOnDeadMansSwitch: Boolean
            val _tmp_2: Int
            _tmp_2 = _cursor.getInt(_cursorIndexOfReleaseOnDeadMansSwitch)
            _tmpReleaseOnDeadMansSwitch = _tmp_2 != 0
            val _tmpIsFavorite: Boolean
            val _tmp_3: Int
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsFavorite)
            _tmpIsFavorite = _tmp_3 != 0
            val _tmpIsArchived: Boolean
            val _tmp_4: Int
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsArchived)
            _tmpIsArchived = _tmp_4 != 0
            val _tmpCreatedAt: Instant
            val _tmp_5: Long?
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_5 = null
            } else {
              _tmp_5 = _cursor.getLong(_cursorIndexOfCreatedAt)
            }
            val _tmp_6: Instant? = __converters.epochMillisToInstant(_tmp_5)
            if (_tmp_6 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpCreatedAt = _tmp_6
            }
            val _tmpUpdatedAt: Instant
            val _tmp_7: Long?
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_7 = null
            } else {
              _tmp_7 = _cursor.getLong(_cursorIndexOfUpdatedAt)
            }
            val _tmp_8: Instant? = __converters.epochMillisToInstant(_tmp_7)
            if (_tmp_8 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpUpdatedAt = _tmp_8
            }
            val _tmpAccessedAt: Instant?
            val _tmp_9: Long?
            if (_cursor.isNull(_cursorIndexOfAccessedAt)) {
              _tmp_9 = null
            } else {
              _tmp_9 = _cursor.getLong(_cursorIndexOfAccessedAt)
            }
            _tmpAccessedAt = __converters.epochMillisToInstant(_tmp_9)
            val _tmpLatitude: Double?
            if (_cursor.isNull(_cursorIndexOfLatitude)) {
              _tmpLatitude = null
            } else {
              _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude)
            }
            val _tmpLongitude: Double?
            if (_cursor.isNull(_cursorIndexOfLongitude)) {
              _tmpLongitude = null
            } else {
              _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude)
            }
            val _tmpLocationAccuracyMeters: Float?
            if (_cursor.isNull(_cursorIndexOfLocationAccuracyMeters)) {
              _tmpLocationAccuracyMeters = null
            } else {
              _tmpLocationAccuracyMeters = _cursor.getFloat(_cursorIndexOfLocationAccuracyMeters)
            }
            val _tmpLocationAt: Instant?
            val _tmp_10: Long?
            if (_cursor.isNull(_cursorIndexOfLocationAt)) {
              _tmp_10 = null
            } else {
              _tmp_10 = _cursor.getLong(_cursorIndexOfLocationAt)
            }
            _tmpLocationAt = __converters.epochMillisToInstant(_tmp_10)
            _item = VaultEntryEntity(_tmpId,_tmpLayer,_tmpType,_tmpTitle,_tmpBody,_tmpPrincipal,_tmpSecret,_tmpEndpoint,_tmpReleaseOnDeadMansSwitch,_tmpIsFavorite,_tmpIsArchived,_tmpCreatedAt,_tmpUpdatedAt,_tmpAccessedAt,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // Released on collection of the callable, since the Flow re-runs this bound statement.
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * Counts the unarchived entries in one layer and re-emits after any change to vault_entry,
   * including updates that leave the count unchanged.
   */
  public override fun observeCount(layer: VaultLayer): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM vault_entry WHERE layer = ? AND is_archived = 0"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    val _tmp: String = __converters.vaultLayerToString(layer)
    _statement.bindString(_argIndex, _tmp)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("vault_entry"), object : Callable<Int> {
      public override fun call(): Int {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Int
          // COUNT(*) always yields one row, so the 0 branch only covers a cursor that is somehow
          // empty.
          if (_cursor.moveToFirst()) {
            val _tmp_1: Int
            // Column 0 is the only column, which holds the count.
            _tmp_1 = _cursor.getInt(0)
            _result = _tmp_1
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

  /**
   * Emits one entry's attachments in ascending created_at order. It re-runs only on changes to
   * vault_attachment, and an unknown entryId gives an empty list.
   */
  public override fun observeAttachments(entryId: String): Flow<List<VaultAttachmentEntity>> {
    val _sql: String = "SELECT * FROM vault_attachment WHERE entry_id = ? ORDER BY created_at"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, entryId)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("vault_attachment"), object : Callable<List<VaultAttachmentEntity>> {
      public override fun call(): List<VaultAttachmentEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfEntryId: Int = getColumnIndexOrThrow(_cursor, "entry_id")
          val _cursorIndexOfRelativePath: Int = getColumnIndexOrThrow(_cursor, "relative_path")
          val _cursorIndexOfDisplayName: Int = getColumnIndexOrThrow(_cursor, "display_name")
          val _cursorIndexOfMimeType: Int = getColumnIndexOrThrow(_cursor, "mime_type")
          val _cursorIndexOfSizeBytes: Int = getColumnIndexOrThrow(_cursor, "size_bytes")
          val _cursorIndexOfCipherIv: Int = getColumnIndexOrThrow(_cursor, "cipher_iv")
          val _cursorIndexOfPlaintextSha256: Int = getColumnIndexOrThrow(_cursor,
              "plaintext_sha256")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
          val _result: MutableList<VaultAttachmentEntity> = ArrayList<VaultAttachmentEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: VaultAttachmentEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpEntryId: String
            _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId)
            val _tmpRelativePath: String
            _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath)
            val _tmpDisplayName: String
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName)
            val _tmpMimeType: String
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType)
            val _tmpSizeBytes: Long
            _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes)
            val _tmpCipherIv: ByteArray
            // Read with getBlob and no null check, matching the non-null byte arrays the insertion
            // adapter binds.
            _tmpCipherIv = _cursor.getBlob(_cursorIndexOfCipherIv)
            val _tmpPlaintextSha256: ByteArray
            _tmpPlaintextSha256 = _cursor.getBlob(_cursorIndexOfPlaintextSha256)
            val _tmpCreatedAt: Instant
            val _tmp: Long?
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp = null
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreatedAt)
            }
            // A missing created_at aborts the emission, as it does for entries.
            val _tmp_1: Instant? = __converters.epochMillisToInstant(_tmp)
            if (_tmp_1 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpCreatedAt = _tmp_1
            }
            // Positional constructor: the order must follow VaultAttachmentEntity's parameters,
            // which match the nine columns of the insert.
            _item = VaultAttachmentEntity(_tmpId,_tmpEntryId,_tmpRelativePath,_tmpDisplayName,_tmpMimeType,_tmpSizeBytes,_tmpCipherIv,_tmpPlaintextSha256,_tmpCreatedAt)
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

  /**
   * Returns the attachment with this id, or null when none exists. The query runs once, with no
   * later updates.
   */
  public override suspend fun getAttachment(id: String): VaultAttachmentEntity? {
    val _sql: String = "SELECT * FROM vault_attachment WHERE id = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, id)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<VaultAttachmentEntity?> {
      public override fun call(): VaultAttachmentEntity? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfEntryId: Int = getColumnIndexOrThrow(_cursor, "entry_id")
          val _cursorIndexOfRelativePath: Int = getColumnIndexOrThrow(_cursor, "relative_path")
          val _cursorIndexOfDisplayName: Int = getColumnIndexOrThrow(_cursor, "display_name")
          val _cursorIndexOfMimeType: Int = getColumnIndexOrThrow(_cursor, "mime_type")
          val _cursorIndexOfSizeBytes: Int = getColumnIndexOrThrow(_cursor, "size_bytes")
          val _cursorIndexOfCipherIv: Int = getColumnIndexOrThrow(_cursor, "cipher_iv")
          val _cursorIndexOfPlaintextSha256: Int = getColumnIndexOrThrow(_cursor,
              "plaintext_sha256")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
          val _result: VaultAttachmentEntity?
          if (_cursor.moveToFirst()) {
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpEntryId: String
            _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId)
            val _tmpRelativePath: String
            _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath)
            val _tmpDisplayName: String
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName)
            val _tmpMimeType: String
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType)
            val _tmpSizeBytes: Long
            _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes)
            val _tmpCipherIv: ByteArray
            _tmpCipherIv = _cursor.getBlob(_cursorIndexOfCipherIv)
            val _tmpPlaintextSha256: ByteArray
            _tmpPlaintextSha256 = _cursor.getBlob(_cursorIndexOfPlaintextSha256)
            val _tmpCreatedAt: Instant
            val _tmp: Long?
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp = null
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreatedAt)
            }
            val _tmp_1: Instant? = __converters.epochMillisToInstant(_tmp)
            if (_tmp_1 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpCreatedAt = _tmp_1
            }
            _result = VaultAttachmentEntity(_tmpId,_tmpEntryId,_tmpRelativePath,_tmpDisplayName,_tmpMimeType,_tmpSizeBytes,_tmpCipherIv,_tmpPlaintextSha256,_tmpCreatedAt)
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

  /**
   * One-shot counterpart of observeAttachments, with the same filter and created_at ordering.
   */
  public override suspend fun getAttachments(entryId: String): List<VaultAttachmentEntity> {
    val _sql: String = "SELECT * FROM vault_attachment WHERE entry_id = ? ORDER BY created_at"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, entryId)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<VaultAttachmentEntity>> {
      public override fun call(): List<VaultAttachmentEntity> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfEntryId: Int = getColumnIndexOrThrow(_cursor, "entry_id")
          val _cursorIndexOfRelativePath: Int = getColumnIndexOrThrow(_cursor, "relative_path")
          val _cursorIndexOfDisplayName: Int = getColumnIndexOrThrow(_cursor, "display_name")
          val _cursorIndexOfMimeType: Int = getColumnIndexOrThrow(_cursor, "mime_type")
          val _cursorIndexOfSizeBytes: Int = getColumnIndexOrThrow(_cursor, "size_bytes")
          val _cursorIndexOfCipherIv: Int = getColumnIndexOrThrow(_cursor, "cipher_iv")
          val _cursorIndexOfPlaintextSha256: Int = getColumnIndexOrThrow(_cursor,
              "plaintext_sha256")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "created_at")
          val _result: MutableList<VaultAttachmentEntity> = ArrayList<VaultAttachmentEntity>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: VaultAttachmentEntity
            val _tmpId: String
            _tmpId = _cursor.getString(_cursorIndexOfId)
            val _tmpEntryId: String
            _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId)
            val _tmpRelativePath: String
            _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath)
            val _tmpDisplayName: String
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName)
            val _tmpMimeType: String
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType)
            val _tmpSizeBytes: Long
            _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes)
            val _tmpCipherIv: ByteArray
            _tmpCipherIv = _cursor.getBlob(_cursorIndexOfCipherIv)
            val _tmpPlaintextSha256: ByteArray
            _tmpPlaintextSha256 = _cursor.getBlob(_cursorIndexOfPlaintextSha256)
            val _tmpCreatedAt: Instant
            val _tmp: Long?
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp = null
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreatedAt)
            }
            val _tmp_1: Instant? = __converters.epochMillisToInstant(_tmp)
            if (_tmp_1 == null) {
              error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
            } else {
              _tmpCreatedAt = _tmp_1
            }
            _item = VaultAttachmentEntity(_tmpId,_tmpEntryId,_tmpRelativePath,_tmpDisplayName,_tmpMimeType,_tmpSizeBytes,_tmpCipherIv,_tmpPlaintextSha256,_tmpCreatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          // Released after one use, as in the other suspend readers.
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns relative_path for every attachment row across all entries. There is no ORDER BY, so
   * the order is whatever SQLite returns, and repeated paths appear once per row.
   */
  public override suspend fun getAllAttachmentPaths(): List<String> {
    val _sql: String = "SELECT relative_path FROM vault_attachment"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal? = createCancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<String>> {
      public override fun call(): List<String> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: MutableList<String> = ArrayList<String>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: String
            // Column 0 is relative_path, the only selected column. The writers bind it as
            // non-null.
            _item = _cursor.getString(0)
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

  /**
   * Fills the lists in _map with the attachments whose entry_id is a key in the map. Lists are
   * appended to in place and nothing is returned. Both relation readers call it between their two
   * cursor passes.
   */
  private fun __fetchRelationshipvaultAttachmentAscomBlackboxVaultDataDbEntityVaultAttachmentEntity(_map: ArrayMap<String, ArrayList<VaultAttachmentEntity>>) {
    val __mapKeySet: Set<String> = _map.keys
    // No ids means no query. An empty entry result skips the attachment lookup entirely.
    if (__mapKeySet.isEmpty()) {
      return
    }
    // 999 is the long-standing SQLite limit on bound parameters per statement.
    // recursiveFetchArrayMap splits larger maps into batches of at most 999 keys and passes each
    // batch back into this method. For example, 2,500 ids become three queries with 999, 999 and
    // 502 placeholders.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) {
        __fetchRelationshipvaultAttachmentAscomBlackboxVaultDataDbEntityVaultAttachmentEntity(it)
      }
      return
    }
    // For three keys this builds the SQL text ending in IN (?,?,?); appendPlaceholders writes one
    // ? per key, separated by commas.
    val _stringBuilder: StringBuilder = newStringBuilder()
    _stringBuilder.append("SELECT `id`,`entry_id`,`relative_path`,`display_name`,`mime_type`,`size_bytes`,`cipher_iv`,`plaintext_sha256`,`created_at` FROM `vault_attachment` WHERE `entry_id` IN (")
    val _inputSize: Int = __mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The argument count equals the number of keys; the 0 + means there are no other parameters.
    val _argCount: Int = 0 + _inputSize
    val _stmt: RoomSQLiteQuery = acquire(_sql, _argCount)
    var _argIndex: Int = 1
    // Binds keys from position 1 in the key set's iteration order. The IN test does not depend on
    // that order.
    for (_item: String in __mapKeySet) {
      _stmt.bindString(_argIndex, _item)
      _argIndex++
    }
    // No ORDER BY, so attachments land in each list in whatever order SQLite returns them, unlike
    // observeAttachments, which sorts by created_at.
    val _cursor: Cursor = query(__db, _stmt, false, null)
    try {
      // entry_id is found by name. If it were absent from the result, the method returns and
      // leaves the lists as they are.
      val _itemKeyIndex: Int = getColumnIndex(_cursor, "entry_id")
      if (_itemKeyIndex == -1) {
        return
      }
      // Indices 0 to 8 are fixed because the SELECT above names the nine columns in exactly this
      // order. Changing that column list means changing these numbers too.
      val _cursorIndexOfId: Int = 0
      val _cursorIndexOfEntryId: Int = 1
      val _cursorIndexOfRelativePath: Int = 2
      val _cursorIndexOfDisplayName: Int = 3
      val _cursorIndexOfMimeType: Int = 4
      val _cursorIndexOfSizeBytes: Int = 5
      val _cursorIndexOfCipherIv: Int = 6
      val _cursorIndexOfPlaintextSha256: Int = 7
      val _cursorIndexOfCreatedAt: Int = 8
      while (_cursor.moveToNext()) {
        val _tmpKey: String
        _tmpKey = _cursor.getString(_itemKeyIndex)
        // A row whose entry_id is not a key is skipped. Within a batch every row should match,
        // because the IN list was built from the same keys.
        val _tmpRelation: ArrayList<VaultAttachmentEntity>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: VaultAttachmentEntity
          val _tmpId: String
          _tmpId = _cursor.getString(_cursorIndexOfId)
          val _tmpEntryId: String
          _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId)
          val _tmpRelativePath: String
          _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath)
          val _tmpDisplayName: String
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes)
          val _tmpCipherIv: ByteArray
          _tmpCipherIv = _cursor.getBlob(_cursorIndexOfCipherIv)
          val _tmpPlaintextSha256: ByteArray
          _tmpPlaintextSha256 = _cursor.getBlob(_cursorIndexOfPlaintextSha256)
          val _tmpCreatedAt: Instant
          val _tmp: Long?
          if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
            _tmp = null
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreatedAt)
          }
          val _tmp_1: Instant? = __converters.epochMillisToInstant(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_1
          }
          _item_1 = VaultAttachmentEntity(_tmpId,_tmpEntryId,_tmpRelativePath,_tmpDisplayName,_tmpMimeType,_tmpSizeBytes,_tmpCipherIv,_tmpPlaintextSha256,_tmpCreatedAt)
          // Appends to the list already stored in the map, so the caller's entries see the
          // attachment without any further lookup.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _cursor.close()
    }
  }

  /**
   * Tells Room that no externally provided converter instances are needed, because the converter
   * used here is created by this class itself.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
