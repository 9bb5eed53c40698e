package com.briverix.vault.data.db.entity

import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import java.time.Instant
import java.util.UUID

/**
 * The id defaults to a new random UUID. copy() keeps the existing id, but separately constructed
 * entries get different ids unless one is passed.
 */
data class VaultEntryEntity(
    val id: String = UUID.randomUUID().toString(),
    val layer: VaultLayer,
    val type: VaultEntryType,
    val title: String,
    val body: String? = null,
    val principal: String? = null,
    val secret: String? = null,
    val endpoint: String? = null,
    /** When true, this entry is released by the dead man's switch. */
    val releaseOnDeadMansSwitch: Boolean = false,
    val isFavorite: Boolean = false,
    val isArchived: Boolean = false,
    val createdAt: Instant,
    val updatedAt: Instant,
    val accessedAt: Instant? = null,
    /** Optional location; present only when both coordinates are set. */
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationAccuracyMeters: Float? = null,
    /** When the location was recorded. */
    val locationAt: Instant? = null,
) {
    /**
     * Both coordinates must be set. A single coordinate, or accuracy and timestamp alone, gives
     * false.
     */
    val hasLocation: Boolean get() = latitude != null && longitude != null
}
