/*
 * Room row for one emergency session, indexed on startedAt for lookups by start time. Apart from
 * startedAt and trigger, every field has a default: nulls for the end, model and distress details,
 * false for isPinned.
 */
package com.briverix.vault.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.briverix.vault.data.db.model.EmergencyTrigger
import java.time.Instant
import java.util.UUID

/** A single emergency session. */
@Entity(
    tableName = "emergency_sessions",
    indices = [
        Index("startedAt"),
    ],
)
/**
 * Each instance built without an id gets a fresh random UUID as its key.
 */
data class EmergencySessionEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val startedAt: Instant,
    val endedAt: Instant? = null,
    val trigger: EmergencyTrigger,
    val modelId: String? = null,
    val distressBefore: Int? = null,
    val distressAfter: Int? = null,
    val closingNote: String? = null,
    val isPinned: Boolean = false,
)
