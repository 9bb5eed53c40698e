package com.briverix.vault.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.briverix.vault.data.db.entity.LifeSignEntity

import java.time.Instant

import kotlinx.coroutines.flow.Flow

/**
 * occurred_at holds epoch millis through Converters, so MAX and the range filters compare plain
 * numbers.
 */
@Dao
interface LifeSignDao {

    /**
     * A clashing id throws rather than replacing the stored sign.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(sign: LifeSignEntity)

    /** Most recent life sign, or null if none recorded yet. */
    @Query("SELECT MAX(occurred_at) FROM life_sign")
    suspend fun getLastSignAt(): Instant?

    /** The same, observed. */
    @Query("SELECT MAX(occurred_at) FROM life_sign")
    fun observeLastSignAt(): Flow<Instant?>

    /** Most recent signs, newest first. */
    @Query("SELECT * FROM life_sign ORDER BY occurred_at DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<LifeSignEntity>>

    /** Count of signs at or after [since]. */
    @Query("SELECT COUNT(*) FROM life_sign WHERE occurred_at >= :since")
    suspend fun countSince(since: Instant): Int

    /** Deletes signs older than [before]; returns the number removed. */
    @Query("DELETE FROM life_sign WHERE occurred_at < :before")
    suspend fun pruneBefore(before: Instant): Int
}
