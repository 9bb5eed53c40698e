package com.briverix.vault.data.repository

import com.briverix.vault.core.geo.GeoTagger
import com.briverix.vault.core.io.VaultBlobSource
import com.briverix.vault.core.io.VaultFileStore
import com.briverix.vault.data.db.BlackboxDatabase
import com.briverix.vault.data.db.entity.LifeSignEntity
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.data.db.entity.VaultEntryEntity
import com.briverix.vault.data.db.model.LifeSignSource
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.data.db.relation.VaultEntryWithAttachments
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.InputStream
import java.time.Instant

/**
 * Gateway to vault entries and their attachments.
 *
 *  - Entry writes (create, update, move, delete) and attachment imports are
 *    recorded as life-signs.
 *  - Deleting an entry or detaching an attachment shreds the attachment and
 *    thumbnail files after the database rows are removed.
 */
class VaultRepository(
    private val database: BlackboxDatabase,
    private val fileStore: VaultFileStore,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val onLifeSign: ((Instant) -> Unit)? = null,
    private val geoTagger: GeoTagger? = null,
) {
    /**
     * Custom getter, so database.vaultDao() is called on every access rather than cached in a
     * field.
     */
    private val vaultDao get() = database.vaultDao()

    // ---- Reads ----

    fun observeEntries(layer: VaultLayer): Flow<List<VaultEntryEntity>> =
        vaultDao.observeEntries(layer, false)

    fun observeEntry(id: String): Flow<VaultEntryWithAttachments?> =
        vaultDao.observeEntryWithAttachments(id)

    /** Number of entries in a layer. */
    fun observeCount(layer: VaultLayer): Flow<Int> = vaultDao.observeCount(layer)

    fun search(layer: VaultLayer, query: String): Flow<List<VaultEntryEntity>> =
        vaultDao.search(layer, query)

    // ---- Entry mutations ----

    suspend fun createEntry(
        layer: VaultLayer,
        type: VaultEntryType,
        title: String,
        body: String? = null,
    ): String = withContext(dispatcher) {
        // One instant for both stamps, so a new entry has createdAt equal to updatedAt.
        val now = Instant.now()
        // Optional location fix stored with the entry; null when no tagger is set.
        val fix = geoTagger?.locate()
        val entry = VaultEntryEntity(
            layer = layer,
            type = type,
            title = title,
            body = body,
            createdAt = now,
            updatedAt = now,
            latitude = fix?.latitude,
            longitude = fix?.longitude,
            locationAccuracyMeters = fix?.accuracyMeters,
            locationAt = fix?.at,
        )
        vaultDao.upsert(entry)
        recordLifeSign(LifeSignSource.VAULT_WRITE)
        entry.id
    }

    suspend fun updateEntry(entry: VaultEntryEntity) = withContext(dispatcher) {
        // The caller's updatedAt is always replaced with the current time.
        vaultDao.update(entry.copy(updatedAt = Instant.now()))
        recordLifeSign(LifeSignSource.VAULT_WRITE)
    }

    /** Move an entry to another layer. */
    suspend fun moveToLayer(id: String, layer: VaultLayer) = withContext(dispatcher) {
        vaultDao.setLayer(id, layer, Instant.now())
        recordLifeSign(LifeSignSource.VAULT_WRITE)
    }

    /** Stamp the entry's last-accessed time. */
    suspend fun touch(id: String) = withContext(dispatcher) {
        // Access stamps record no life-sign.
        vaultDao.touchAccessed(id, Instant.now())
    }

    /** Mark whether this entry is part of the dead-man's-switch release payload. */
    suspend fun setReleaseOnDeadMansSwitch(id: String, release: Boolean) = withContext(dispatcher) {
        // Changing the release flag records no life-sign.
        vaultDao.setReleaseOnDeadMansSwitch(id, release, Instant.now())
    }

    /**
     * Delete an entry and shred every attachment that belonged to it.
     * The attachment list is read first, the entry row is deleted, then the
     * attachment and thumbnail files are shredded.
     */
    suspend fun deleteEntry(id: String) = withContext(dispatcher) {
        // Read before the delete so the file paths are still known once the entry row is gone.
        val attachments = vaultDao.getAttachments(id)
        // Files are shredded only after this row removal, so no remaining row points at a shredded
        // file; if a shred throws, the file stays on disk unreferenced and the life-sign is
        // skipped.
        vaultDao.deleteById(id)
        for (a in attachments) {
            fileStore.shred(a.relativePath)
            fileStore.shred(fileStore.thumbnailPathFor(a))
        }
        recordLifeSign(LifeSignSource.VAULT_WRITE)
    }

    // ---- Attachments ----

    /** Import an attachment's bytes and record its metadata. */
    suspend fun attach(
        entryId: String,
        source: InputStream,
        displayName: String,
        mimeType: String,
        thumbnail: ByteArray? = null,
    ): VaultAttachmentEntity = withContext(dispatcher) {
        // use closes the caller's stream even when the import throws.
        val attachment = source.use { fileStore.importStream(it, entryId, displayName, mimeType) }
        // The thumbnail path is derived from the imported attachment, so this must follow the
        // import; the thumbnail is written before the row exists.
        if (thumbnail != null) fileStore.writeBlob(thumbnail, fileStore.thumbnailPathFor(attachment))
        // If this insert fails, the imported files remain with no row referencing them.
        vaultDao.insertAttachment(attachment)
        // The parent entry's access time is bumped; its updatedAt is left as is.
        vaultDao.touchAccessed(entryId, Instant.now())
        recordLifeSign(LifeSignSource.VAULT_WRITE)
        attachment
    }

    /** Remove one attachment: delete the row, then shred the payload and thumbnail. */
    suspend fun detach(attachment: VaultAttachmentEntity) = withContext(dispatcher) {
        // Detaching records no life-sign.
        vaultDao.deleteAttachment(attachment)
        fileStore.shred(attachment.relativePath)
        fileStore.shred(fileStore.thumbnailPathFor(attachment))
    }

    suspend fun getAttachment(id: String): VaultAttachmentEntity? =
        withContext(dispatcher) { vaultDao.getAttachment(id) }

    /**
     * The attachment's thumbnail bytes, or null if it has none.
     */
    suspend fun readThumbnail(attachment: VaultAttachmentEntity): ByteArray? =
        withContext(dispatcher) {
            val path = fileStore.thumbnailPathFor(attachment)
            // Checked first so an attachment without a thumbnail yields null.
            if (fileStore.exists(path)) fileStore.readBlob(path) else null
        }

    /**
     * Open an attachment for synchronous reads through the file store.
     *
     * Deliberately not `suspend`, so it can be called from blocking code.
     */
    @Throws(IOException::class)
    fun open(attachment: VaultAttachmentEntity): VaultBlobSource = fileStore.open(attachment)

    /**
     * The attachment's contents as a stream, opened through the file store.
     */
    @Throws(IOException::class)
    fun openStream(attachment: VaultAttachmentEntity): InputStream =
        fileStore.openStream(attachment)

    // ---- Dead-man's-switch integration ----

    /**
     * Entries marked [VaultEntryEntity.releaseOnDeadMansSwitch], with their attachments.
     */
    suspend fun releasePayload(): List<VaultEntryWithAttachments> =
        withContext(dispatcher) { vaultDao.getDeadMansSwitchPayload() }

    /** Remove stored files that no attachment row references; returns the count. */
    suspend fun sweepOrphans(): Int = withContext(dispatcher) {
        // Paths become a set once, so duplicates collapse and membership checks stay cheap.
        fileStore.sweepOrphans(vaultDao.getAllAttachmentPaths().toSet())
    }

    /**
     * Runs on the caller's context; callers in this class invoke it inside the dispatcher. The
     * listener fires only after the insert succeeds.
     */
    suspend fun recordLifeSign(source: LifeSignSource) {
        val now = Instant.now()
        database.lifeSignDao().insert(LifeSignEntity(occurredAt = now, source = source))
        // Pass the pulse time to the listener, if any.
        onLifeSign?.invoke(now)
    }
}
