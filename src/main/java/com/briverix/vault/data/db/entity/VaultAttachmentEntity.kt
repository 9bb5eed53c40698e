/*
 * Holds the stored record of one file attached to a vault entry, linked to that entry by entryId.
 * Equality and hashing are written by hand so the cipherIv and plaintextSha256 arrays count by
 * content, which keeps equals and hashCode in agreement.
 */
package com.briverix.vault.data.db.entity

import java.time.Instant
import java.util.UUID

data class VaultAttachmentEntity(
    val id: String = UUID.randomUUID().toString(),
    val entryId: String,
    val relativePath: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val cipherIv: ByteArray,
    /** SHA-256 of the plaintext file. */
    val plaintextSha256: ByteArray,
    val createdAt: Instant,
) {
    // Byte arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        // Same reference returns true before any field is compared.
        if (this === other) return true
        if (other !is VaultAttachmentEntity) return false
        return id == other.id &&
            entryId == other.entryId &&
            relativePath == other.relativePath &&
            displayName == other.displayName &&
            mimeType == other.mimeType &&
            sizeBytes == other.sizeBytes &&
            cipherIv.contentEquals(other.cipherIv) &&
            plaintextSha256.contentEquals(other.plaintextSha256) &&
            createdAt == other.createdAt
    }

    /**
     * Folds every field in declaration order with multiplier 31, using contentHashCode for the
     * arrays, so two copies holding separately allocated but identical byte arrays hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + entryId.hashCode()
        result = 31 * result + relativePath.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + sizeBytes.hashCode()
        result = 31 * result + cipherIv.contentHashCode()
        result = 31 * result + plaintextSha256.contentHashCode()
        result = 31 * result + createdAt.hashCode()
        return result
    }
}
