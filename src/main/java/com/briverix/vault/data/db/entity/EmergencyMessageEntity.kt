/*
 * Room row for one message within an emergency session, tied to its session through sessionId.
 * Deleting a session cascades to its messages. The unique index on sessionId and sequence lets
 * each position in a session hold one message, so inserting a second message with the same
 * sequence in that session fails.
 */
package com.briverix.vault.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.briverix.vault.data.db.model.ChatRole
import java.time.Instant
import java.util.UUID

/** A single message in an emergency session. */
@Entity(
    tableName = "emergency_messages",
    foreignKeys = [
        ForeignKey(
            entity = EmergencySessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index("sessionId"),
        Index("sessionId", "sequence", unique = true),
    ],
)
/**
 * id defaults to a random UUID string; tokenCount and generationMillis stay null unless the caller
 * supplies them.
 */
data class EmergencyMessageEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val sessionId: String,
    val sequence: Int,
    val role: ChatRole,
    val content: String,
    val createdAt: Instant,
    val tokenCount: Int? = null,
    val generationMillis: Long? = null,
)
