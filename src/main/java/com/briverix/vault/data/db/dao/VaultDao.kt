/*
 * Room data-access interface over the vault_entries and vault_attachments tables. Flow-returning
 * queries re-emit whenever their table changes, while suspend functions run one-shot reads and
 * writes. Entries are filtered by layer and archived flag, and the setters for archive, layer,
 * favorite and release flag also stamp updatedAt, which drives list ordering. Attachments are
 * inserted with ABORT on conflict, so in insertEntryWithAttachments a duplicate attachment id
 * rolls back the entry as well.
 */
package com.briverix.vault.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.data.db.entity.VaultEntryEntity
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.data.db.relation.VaultEntryWithAttachments
import java.time.Instant
import kotlinx.coroutines.flow.Flow

@Dao
interface VaultDao {

    // --- List queries ----------------------------------------------------

    @Query(
        """
        SELECT * FROM vault_entries
         WHERE layer = :layer
           AND isArchived = :archived
         ORDER BY isFavorite DESC, updatedAt DESC
        """
    )
    /**
     * Favorites sort first, then newest update, so a favorite edited last week still sits above a
     * non-favorite edited today.
     */
    fun observeEntries(layer: VaultLayer, archived: Boolean): Flow<List<VaultEntryEntity>>

    @Query(
        """
        SELECT * FROM vault_entries
         WHERE layer = :layer
           AND (title LIKE '%' || :query || '%' OR body LIKE '%' || :query || '%')
         ORDER BY updatedAt DESC
         LIMIT 200
        """
    )
    /**
     * The query is bound as a parameter, but any % or _ in it still acts as a LIKE wildcard; an
     * empty query becomes '%%' and matches every entry in the layer, archived ones included,
     * capped at the 200 most recently updated.
     */
    fun search(layer: VaultLayer, query: String): Flow<List<VaultEntryEntity>>

    @Query(
        """
        SELECT COUNT(*) FROM vault_entries
         WHERE layer = :layer
           AND isArchived = 0
        """
    )
    /**
     * Counts only non-archived entries, unlike search, which ignores the archived flag.
     */
    fun observeCount(layer: VaultLayer): Flow<Int>

    // --- Single entry ----------------------------------------------------

    @Query("SELECT * FROM vault_entries WHERE id = :id")
    fun observeEntry(id: String): Flow<VaultEntryEntity?>

    /**
     * One-shot form of observeEntry, returning null when no row has this id.
     */
    @Query("SELECT * FROM vault_entries WHERE id = :id")
    suspend fun getEntry(id: String): VaultEntryEntity?

    @Transaction
    @Query("SELECT * FROM vault_entries WHERE id = :id")
    fun observeEntryWithAttachments(id: String): Flow<VaultEntryWithAttachments?>

    // --- Mutations -------------------------------------------------------

    @Update
    suspend fun update(entry: VaultEntryEntity)

    /**
     * REPLACE overwrites any row with the same primary key using every column from the argument,
     * so fields not set on the passed entity are lost.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: VaultEntryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entries: List<VaultEntryEntity>)

    @Delete
    suspend fun delete(entry: VaultEntryEntity)

    /**
     * Deletes by id alone, so the caller needs no loaded entity, and an unknown id is a silent
     * no-op.
     */
    @Query("DELETE FROM vault_entries WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Atomic insert of an entry plus all its blob attachments.
     * Crucial: if any INSERT fails the whole transaction rolls back,
     * so the client never sees an entry whose blobs are missing.
     */
    @Transaction
    suspend fun insertEntryWithAttachments(
        entry: VaultEntryEntity,
        attachments: List<VaultAttachmentEntity>,
    ) {
        // The entry row is written first, then each attachment, all inside one transaction.
        upsert(entry)
        // An empty list just upserts the entry; a duplicate attachment id throws and undoes the
        // upsert too.
        for (att in attachments) insertAttachment(att)
    }

    /**
     * Leaves updatedAt untouched, so opening an entry does not move it in observeEntries ordering.
     */
    @Query("UPDATE vault_entries SET lastAccessedAt = :at WHERE id = :id")
    suspend fun touchAccessed(id: String, at: Instant)

    /**
     * Stamping updatedAt here, and in the setters below, moves the changed entry to the top of its
     * list ordering.
     */
    @Query("UPDATE vault_entries SET isArchived = :archived, updatedAt = :at WHERE id = :id")
    suspend fun setArchived(id: String, archived: Boolean, at: Instant)

    @Query("UPDATE vault_entries SET layer = :layer, updatedAt = :at WHERE id = :id")
    suspend fun setLayer(id: String, layer: VaultLayer, at: Instant)

    @Query("UPDATE vault_entries SET isFavorite = :favorite, updatedAt = :at WHERE id = :id")
    suspend fun setFavorite(id: String, favorite: Boolean, at: Instant)

    /** Batch fetch entries flagged for release on death. */
    @Transaction
    @Query(
        """
        SELECT * FROM vault_entries
         WHERE releaseOnDeadMansSwitch = 1
           AND layer IN ('OPERATIONS', 'SHADOW')
           AND isArchived = 0
         ORDER BY updatedAt DESC
        """
    )
    /**
     * The layer filter compares with the literal strings 'OPERATIONS' and 'SHADOW', so it matches
     * only if VaultLayer values are stored as those names.
     */
    suspend fun getDeadMansSwitchPayload(): List<VaultEntryWithAttachments>

    /**
     * Toggling the flag also bumps updatedAt, which reorders the payload returned above.
     */
    @Query("UPDATE vault_entries SET releaseOnDeadMansSwitch = :release, updatedAt = :at WHERE id = :id")
    suspend fun setReleaseOnDeadMansSwitch(id: String, release: Boolean, at: Instant)

    // --- Attachments -----------------------------------------------------

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAttachment(attachment: VaultAttachmentEntity)

    /**
     * Returns an empty list, not null, when the entry has no attachments.
     */
    @Query("SELECT * FROM vault_attachments WHERE entryId = :entryId")
    suspend fun getAttachments(entryId: String): List<VaultAttachmentEntity>

    @Query("SELECT * FROM vault_attachments WHERE entryId = :entryId")
    fun observeAttachments(entryId: String): Flow<List<VaultAttachmentEntity>>

    @Query("SELECT * FROM vault_attachments WHERE id = :id")
    suspend fun getAttachment(id: String): VaultAttachmentEntity?

    @Delete
    suspend fun deleteAttachment(attachment: VaultAttachmentEntity)

    /**
     * Returns the path of every attachment row across all entries and layers, with no
     * de-duplication.
     */
    @Query("SELECT encryptedBlobPath FROM vault_attachments")
    suspend fun getAllAttachmentPaths(): List<String>
}
