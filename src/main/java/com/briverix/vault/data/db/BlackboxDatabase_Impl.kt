/*
 * Provides the concrete Room database behind BlackboxDatabase, covering vault entries with their
 * attachments, emergency sessions with their messages, and life signs. createOpenHelper hands
 * RoomOpenHelper a delegate that creates, drops, opens and validates those five tables against one
 * fixed layout. createInvalidationTracker registers the same five tables so that observers are
 * told about writes. clearAllTables empties all of them in a single transaction. Each DAO accessor
 * builds its implementation lazily around this instance, so every DAO shares the helper, the
 * connection and the tracker that the open path sets up.
 */
package com.briverix.vault.data.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

import com.briverix.vault.data.db.dao.EmergencyDao
import com.briverix.vault.data.db.dao.EmergencyDao_Impl
import com.briverix.vault.data.db.dao.LifeSignDao
import com.briverix.vault.data.db.dao.LifeSignDao_Impl
import com.briverix.vault.data.db.dao.VaultDao
import com.briverix.vault.data.db.dao.VaultDao_Impl

/**
 * Overrides the hooks RoomDatabase calls while it initializes (open helper, invalidation tracker,
 * converter and auto-migration lookups) and supplies the three DAO accessors declared by
 * BlackboxDatabase.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BlackboxDatabase_Impl : BlackboxDatabase() {
  /**
   * Built on first use rather than at construction; Kotlin's default lazy mode is synchronized, so
   * two threads calling vaultDao() for the first time still get one shared VaultDao_Impl.
   */
  private val _vaultDao: Lazy<VaultDao> = lazy {
    VaultDao_Impl(this)
  }

  /**
   * Same lazy, synchronized pattern as the vault DAO: one EmergencyDao_Impl per database object,
   * created on first request.
   */
  private val _emergencyDao: Lazy<EmergencyDao> = lazy {
    EmergencyDao_Impl(this)
  }

  /**
   * One LifeSignDao_Impl per database object, also created only when lifeSignDao() is first
   * called.
   */
  private val _lifeSignDao: Lazy<LifeSignDao> = lazy {
    LifeSignDao_Impl(this)
  }

  /**
   * Wires the schema delegate into the platform helper; RoomDatabase calls this once during init
   * and uses the returned helper for every connection afterwards.
   */
  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // BlackboxDatabase.VERSION is the schema version the helper opens and migrates to; the two
    // strings passed at the end of this call are compared with what room_master_table holds.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(BlackboxDatabase.VERSION) {
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // Text primary key, so ids come from the caller; the three flag columns default to 0 when
        // an insert omits them, and the location columns are all nullable.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vault_entry` (`id` TEXT NOT NULL, `layer` TEXT NOT NULL, `type` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT, `principal` TEXT, `secret` TEXT, `endpoint` TEXT, `release_on_dead_mans_switch` INTEGER NOT NULL DEFAULT 0, `is_favorite` INTEGER NOT NULL DEFAULT 0, `is_archived` INTEGER NOT NULL DEFAULT 0, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `accessed_at` INTEGER, `latitude` REAL, `longitude` REAL, `location_accuracy` REAL, `location_at` INTEGER, PRIMARY KEY(`id`))")
        // Column order matters for SQLite's leftmost-prefix rule: the index can serve a filter on
        // layer alone or on layer plus is_archived, and then ordering by updated_at, but not a
        // filter on is_archived alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vault_entry_layer_is_archived_updated_at` ON `vault_entry` (`layer`, `is_archived`, `updated_at`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vault_entry_release_on_dead_mans_switch` ON `vault_entry` (`release_on_dead_mans_switch`)")
        // ON DELETE CASCADE removes an entry's attachments together with the entry, and ON UPDATE
        // CASCADE rewrites entry_id when an entry id changes; SQLite only enforces this once
        // onOpen has turned foreign_keys on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vault_attachment` (`id` TEXT NOT NULL, `entry_id` TEXT NOT NULL, `relative_path` TEXT NOT NULL, `display_name` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `size_bytes` INTEGER NOT NULL, `cipher_iv` BLOB NOT NULL, `plaintext_sha256` BLOB NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`entry_id`) REFERENCES `vault_entry`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // Lets the cascade and any per-entry attachment lookup find child rows by entry_id without
        // scanning the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vault_attachment_entry_id` ON `vault_attachment` (`entry_id`)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `emergency_session` (`id` TEXT NOT NULL, `started_at` INTEGER NOT NULL, `ended_at` INTEGER, `trigger` TEXT NOT NULL, `model_id` TEXT, `distress_before` INTEGER, `distress_after` INTEGER, `closing_note` TEXT, `is_pinned` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_emergency_session_started_at` ON `emergency_session` (`started_at`)")
        // Messages hang off a session the same way attachments hang off an entry: deleting or
        // renaming a session cascades to its messages.
        db.execSQL("CREATE TABLE IF NOT EXISTS `emergency_message` (`id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `token_count` INTEGER, `generation_millis` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`session_id`) REFERENCES `emergency_session`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // Because the index is unique, a second message with the same sequence in the same session
        // fails; for example, two rows for session S with sequence 3 raise a constraint error,
        // while sequence 3 in another session is allowed.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_emergency_message_session_id_sequence` ON `emergency_message` (`session_id`, `sequence`)")
        // AUTOINCREMENT keeps SQLite from handing out an id again after its row is deleted, so ids
        // only grow.
        db.execSQL("CREATE TABLE IF NOT EXISTS `life_sign` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `occurred_at` INTEGER NOT NULL, `source` TEXT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_life_sign_occurred_at` ON `life_sign` (`occurred_at`)")
        // Room's bookkeeping table holds a single row with the schema identity string.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // This string has to stay identical to the first string passed to RoomOpenHelper below, or
        // the next open treats the stored schema as different.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '88143f707538226f50be00ab41d69e0e')")
      }

      // Runs when a destructive fallback replaces the schema; the tables are dropped first, and
      // only then are the registered callbacks told through onDestructiveMigration.
      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `vault_entry`")
        db.execSQL("DROP TABLE IF EXISTS `vault_attachment`")
        db.execSQL("DROP TABLE IF EXISTS `emergency_session`")
        db.execSQL("DROP TABLE IF EXISTS `emergency_message`")
        db.execSQL("DROP TABLE IF EXISTS `life_sign`")
        // mCallbacks is null when the builder registered no callbacks, so each notifier here and
        // below checks for that before looping.
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      // Called only for a new database file after createAllTables, so user callbacks can seed data
      // into tables that already exist.
      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      // Runs on every open, whether the file is new or existing, and stores the connection so
      // RoomDatabase can reach it.
      public override fun onOpen(db: SupportSQLiteDatabase) {
        mDatabase = db
        db.execSQL("PRAGMA foreign_keys = ON")
        // The tracker is set up on this connection before user onOpen callbacks run, so it is
        // already in place when they execute.
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      // Removes Room's FTS content-sync triggers before any migration step runs.
      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(db)
      }

      // Nothing needs to happen after migrations; validation runs separately through
      // onValidateSchema.
      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Rebuilds the expected description of each table, in the same order createAllTables uses,
      // and compares it with the live schema. The first mismatch returns false with an
      // expected/found message, and RoomOpenHelper treats that result as a failed open.
      public override fun onValidateSchema(db: SupportSQLiteDatabase):
          RoomOpenHelper.ValidationResult {
        // Column arguments are the name, the affinity, whether it is NOT NULL, the position in the
        // primary key (1 for the single key column, 0 otherwise), the default value and the origin
        // marker. The capacity of 18 matches the column count.
        val _columnsVaultEntry: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(18)
        _columnsVaultEntry.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("layer", TableInfo.Column("layer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("body", TableInfo.Column("body", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("principal", TableInfo.Column("principal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("secret", TableInfo.Column("secret", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("endpoint", TableInfo.Column("endpoint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default string "0" must stay in step with DEFAULT 0 in the CREATE statement; Room
        // compares defaults for entity-declared columns, so a mismatch here fails validation.
        _columnsVaultEntry.put("release_on_dead_mans_switch", TableInfo.Column("release_on_dead_mans_switch", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("is_favorite", TableInfo.Column("is_favorite", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("is_archived", TableInfo.Column("is_archived", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("accessed_at", TableInfo.Column("accessed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("location_accuracy", TableInfo.Column("location_accuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntry.put("location_at", TableInfo.Column("location_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set means vault_entry references no other table, so the check passes only if
        // the live table has no foreign keys either.
        val _foreignKeysVaultEntry: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        // Both entries must match the CREATE INDEX statements exactly in name, uniqueness, columns
        // and ASC order.
        val _indicesVaultEntry: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(2)
        _indicesVaultEntry.add(TableInfo.Index("index_vault_entry_layer_is_archived_updated_at", false, listOf("layer", "is_archived", "updated_at"), listOf("ASC", "ASC", "ASC")))
        _indicesVaultEntry.add(TableInfo.Index("index_vault_entry_release_on_dead_mans_switch", false, listOf("release_on_dead_mans_switch"), listOf("ASC")))
        val _infoVaultEntry: TableInfo = TableInfo("vault_entry", _columnsVaultEntry, _foreignKeysVaultEntry, _indicesVaultEntry)
        val _existingVaultEntry: TableInfo = TableInfo.read(db, "vault_entry")
        // Returns at the first mismatching table, so tables after it are not checked on this open.
        if (!_infoVaultEntry.equals(_existingVaultEntry)) {
          // trimMargin strips each line up to its margin bar, giving the table name with its
          // entity class, then the expected and the found descriptions printed one after the
          // other.
          return RoomOpenHelper.ValidationResult(false, """
              |vault_entry(com.briverix.vault.data.db.entity.VaultEntryEntity).
              | Expected:
              |""".trimMargin() + _infoVaultEntry + """
              |
              | Found:
              |""".trimMargin() + _existingVaultEntry)
        }
        // Nine columns, with cipher_iv and plaintext_sha256 both declared as non-null BLOBs,
        // matching the CREATE statement.
        val _columnsVaultAttachment: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(9)
        _columnsVaultAttachment.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultAttachment.put("entry_id", TableInfo.Column("entry_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultAttachment.put("relative_path", TableInfo.Column("relative_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultAttachment.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultAttachment.put("mime_type", TableInfo.Column("mime_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultAttachment.put("size_bytes", TableInfo.Column("size_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultAttachment.put("cipher_iv", TableInfo.Column("cipher_iv", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultAttachment.put("plaintext_sha256", TableInfo.Column("plaintext_sha256", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultAttachment.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVaultAttachment: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(1)
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, then
        // the local and referenced column lists; both CASCADE values must match the DDL.
        _foreignKeysVaultAttachment.add(TableInfo.ForeignKey("vault_entry", "CASCADE", "CASCADE", listOf("entry_id"), listOf("id")))
        val _indicesVaultAttachment: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesVaultAttachment.add(TableInfo.Index("index_vault_attachment_entry_id", false, listOf("entry_id"), listOf("ASC")))
        val _infoVaultAttachment: TableInfo = TableInfo("vault_attachment", _columnsVaultAttachment, _foreignKeysVaultAttachment, _indicesVaultAttachment)
        val _existingVaultAttachment: TableInfo = TableInfo.read(db, "vault_attachment")
        if (!_infoVaultAttachment.equals(_existingVaultAttachment)) {
          return RoomOpenHelper.ValidationResult(false, """
              |vault_attachment(com.briverix.vault.data.db.entity.VaultAttachmentEntity).
              | Expected:
              |""".trimMargin() + _infoVaultAttachment + """
              |
              | Found:
              |""".trimMargin() + _existingVaultAttachment)
        }
        // The emergency_session check follows the same pattern; only is_pinned carries a default,
        // "0".
        val _columnsEmergencySession: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(9)
        _columnsEmergencySession.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySession.put("started_at", TableInfo.Column("started_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySession.put("ended_at", TableInfo.Column("ended_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySession.put("trigger", TableInfo.Column("trigger", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySession.put("model_id", TableInfo.Column("model_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySession.put("distress_before", TableInfo.Column("distress_before", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySession.put("distress_after", TableInfo.Column("distress_after", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySession.put("closing_note", TableInfo.Column("closing_note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencySession.put("is_pinned", TableInfo.Column("is_pinned", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // Sessions reference nothing; the reference runs the other way, from emergency_message.
        val _foreignKeysEmergencySession: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesEmergencySession: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesEmergencySession.add(TableInfo.Index("index_emergency_session_started_at", false, listOf("started_at"), listOf("ASC")))
        val _infoEmergencySession: TableInfo = TableInfo("emergency_session", _columnsEmergencySession, _foreignKeysEmergencySession, _indicesEmergencySession)
        val _existingEmergencySession: TableInfo = TableInfo.read(db, "emergency_session")
        if (!_infoEmergencySession.equals(_existingEmergencySession)) {
          return RoomOpenHelper.ValidationResult(false, """
              |emergency_session(com.briverix.vault.data.db.entity.EmergencySessionEntity).
              | Expected:
              |""".trimMargin() + _infoEmergencySession + """
              |
              | Found:
              |""".trimMargin() + _existingEmergencySession)
        }
        // The message check expects the unique (session_id, sequence) index and the cascading key
        // to emergency_session.
        val _columnsEmergencyMessage: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(8)
        _columnsEmergencyMessage.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyMessage.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyMessage.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyMessage.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyMessage.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyMessage.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyMessage.put("token_count", TableInfo.Column("token_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyMessage.put("generation_millis", TableInfo.Column("generation_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEmergencyMessage: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(1)
        _foreignKeysEmergencyMessage.add(TableInfo.ForeignKey("emergency_session", "CASCADE", "CASCADE", listOf("session_id"), listOf("id")))
        val _indicesEmergencyMessage: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        // The true flag marks the index as unique; it has to agree with CREATE UNIQUE INDEX, or
        // the comparison fails.
        _indicesEmergencyMessage.add(TableInfo.Index("index_emergency_message_session_id_sequence", true, listOf("session_id", "sequence"), listOf("ASC", "ASC")))
        val _infoEmergencyMessage: TableInfo = TableInfo("emergency_message", _columnsEmergencyMessage, _foreignKeysEmergencyMessage, _indicesEmergencyMessage)
        val _existingEmergencyMessage: TableInfo = TableInfo.read(db, "emergency_message")
        if (!_infoEmergencyMessage.equals(_existingEmergencyMessage)) {
          return RoomOpenHelper.ValidationResult(false, """
              |emergency_message(com.briverix.vault.data.db.entity.EmergencyMessageEntity).
              | Expected:
              |""".trimMargin() + _infoEmergencyMessage + """
              |
              | Found:
              |""".trimMargin() + _existingEmergencyMessage)
        }
        // life_sign has three columns; id is the INTEGER primary key at position 1.
        val _columnsLifeSign: HashMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(3)
        _columnsLifeSign.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLifeSign.put("occurred_at", TableInfo.Column("occurred_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLifeSign.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLifeSign: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesLifeSign: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesLifeSign.add(TableInfo.Index("index_life_sign_occurred_at", false, listOf("occurred_at"), listOf("ASC")))
        val _infoLifeSign: TableInfo = TableInfo("life_sign", _columnsLifeSign, _foreignKeysLifeSign, _indicesLifeSign)
        val _existingLifeSign: TableInfo = TableInfo.read(db, "life_sign")
        if (!_infoLifeSign.equals(_existingLifeSign)) {
          return RoomOpenHelper.ValidationResult(false, """
              |life_sign(com.briverix.vault.data.db.entity.LifeSignEntity).
              | Expected:
              |""".trimMargin() + _infoLifeSign + """
              |
              | Found:
              |""".trimMargin() + _existingLifeSign)
        }
        // Reached only after all five tables have matched.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "88143f707538226f50be00ab41d69e0e", "573da7eccc3510be8ac3f1697c49e45a")
    // The database file name comes from config.name, so the builder's choice of file or in-memory
    // database is kept.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration =
        SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    // The factory comes from the configuration, so whichever SQLite helper factory the builder
    // supplied is the one that opens the file.
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  /**
   * Both maps are empty because no shadow (FTS) tables or views exist; the tracker watches exactly
   * the five table names listed.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "vault_entry",
        "vault_attachment", "emergency_session", "emergency_message", "life_sign")
  }

  /**
   * Empties every table while keeping the schema, in one transaction, and then reclaims the freed
   * space.
   */
  public override fun clearAllTables() {
    // Room throws here when called on the main thread, unless main-thread queries were allowed on
    // the builder.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      // Deferring foreign-key checks to commit time means the DELETE order does not matter; by
      // commit every table is empty, so no reference can be left dangling.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE")
      _db.execSQL("DELETE FROM `vault_entry`")
      _db.execSQL("DELETE FROM `vault_attachment`")
      _db.execSQL("DELETE FROM `emergency_session`")
      _db.execSQL("DELETE FROM `emergency_message`")
      _db.execSQL("DELETE FROM `life_sign`")
      super.setTransactionSuccessful()
    } finally {
      // In the finally block so the transaction always ends; if setTransactionSuccessful was not
      // reached because a DELETE threw, ending it rolls everything back.
      super.endTransaction()
      // A FULL checkpoint copies the write-ahead log back into the main file; the cursor is closed
      // at once because only that side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open, for example when this method is called from inside another transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation asks for, so Room can
   * check them against the converters registered on the builder.
   */
  protected override fun getRequiredTypeConverters(): Map<Class<out Any>, List<Class<out Any>>> {
    val _typeConvertersMap: HashMap<Class<out Any>, List<Class<out Any>>> = HashMap<Class<out Any>, List<Class<out Any>>>()
    _typeConvertersMap.put(VaultDao::class.java, VaultDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EmergencyDao::class.java, EmergencyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LifeSignDao::class.java, LifeSignDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are needed, so the set stays empty.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations, so only migrations added on the builder can move the schema
   * between versions.
   */
  public override
      fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Always returns the single lazily built instance for this database object; the same holds for
   * the two accessors below.
   */
  public override fun vaultDao(): VaultDao = _vaultDao.value

  public override fun emergencyDao(): EmergencyDao = _emergencyDao.value

  public override fun lifeSignDao(): LifeSignDao = _lifeSignDao.value
}
