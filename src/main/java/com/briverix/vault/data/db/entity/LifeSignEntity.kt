package com.briverix.vault.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.briverix.vault.data.db.model.LifeSignSource
import java.time.Instant

/**
 * Life Sign — a single timestamped sign-of-life event.
 */
@Entity(tableName = "life_signs")
data class LifeSignEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val occurredAt: Instant,
    val source: LifeSignSource,
)
