/*
 * Declares Room access to emergency sessions and to the messages recorded in them. It covers
 * inserting, observing, closing, pinning, deleting and age-based pruning of sessions. Messages
 * carry a per-session sequence number: appendMessage assigns it from getNextSequence inside one
 * transaction, and observeMessages replays messages in that order. Sessions stay open until
 * endSession sets closedAt, and getUnclosedSessions finds the ones still open.
 */
package com.briverix.vault.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.briverix.vault.data.db.entity.EmergencyMessageEntity
import com.briverix.vault.data.db.entity.EmergencySessionEntity
import com.briverix.vault.data.db.relation.EmergencySessionWithMessages

import java.time.Instant

import kotlinx.coroutines.flow.Flow

@Dao
interface EmergencyDao {

    /**
     * With ABORT, inserting a session that conflicts with an existing row throws rather than
     * replacing it.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertSession(session: EmergencySessionEntity)

    /**
     * Inserted as given, with the sequence the caller set; appendMessage is the path that assigns
     * sequence itself.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMessage(message: EmergencyMessageEntity)

    /** Next free sequence number for the session. */
    @Query("SELECT COALESCE(MAX(sequence), -1) + 1 FROM emergency_messages WHERE sessionId = :sessionId")
    suspend fun getNextSequence(sessionId: String): Int

    /**
     * Whatever sequence the caller put on the message is ignored. With stored sequences 0, 1 and
     * 2, getNextSequence returns 3. For a session with no messages, MAX is NULL, COALESCE turns it
     * into -1, and adding 1 gives 0. The transaction keeps the read and the insert together as one
     * unit.
     */
    @Transaction
    suspend fun appendMessage(message: EmergencyMessageEntity): EmergencyMessageEntity {
        val sequence = getNextSequence(message.sessionId)
        val sequenced = message.copy(sequence = sequence)
        insertMessage(sequenced)
        // The copy is returned so the caller learns the assigned sequence number.
        return sequenced
    }

    /**
     * Newest-opened sessions come first, and the list re-emits whenever the table changes.
     */
    @Query("SELECT * FROM emergency_sessions ORDER BY openedAt DESC")
    fun observeSessions(): Flow<List<EmergencySessionEntity>>

    @Query("SELECT * FROM emergency_sessions WHERE id = :id")
    suspend fun getSession(id: String): EmergencySessionEntity?

    @Transaction
    @Query("SELECT * FROM emergency_sessions WHERE id = :id")
    suspend fun getSessionWithMessages(id: String): EmergencySessionWithMessages?

    @Query("SELECT * FROM emergency_messages WHERE sessionId = :sessionId ORDER BY sequence ASC")
    fun observeMessages(sessionId: String): Flow<List<EmergencyMessageEntity>>

    /** Most recent messages only. */
    @Query("SELECT * FROM emergency_messages WHERE sessionId = :sessionId ORDER BY sequence DESC LIMIT :limit")
    suspend fun getRecentMessages(sessionId: String, limit: Int): List<EmergencyMessageEntity>

    /**
     * All three columns are overwritten, so passing null clears distressAfter or closingNote. An
     * unknown id changes no rows and raises no error.
     */
    @Query("UPDATE emergency_sessions SET closedAt = :endedAt, distressAfter = :distressAfter, closingNote = :closingNote WHERE id = :id")
    suspend fun endSession(id: String, endedAt: Instant, distressAfter: Int?, closingNote: String?)

    /**
     * Pinning exempts a session from purgeSessionsBefore.
     */
    @Query("UPDATE emergency_sessions SET isPinned = :pinned WHERE id = :id")
    suspend fun setPinned(id: String, pinned: Boolean)

    /**
     * Returns sessions on which endSession has never been called.
     */
    @Query("SELECT * FROM emergency_sessions WHERE closedAt IS NULL")
    suspend fun getUnclosedSessions(): List<EmergencySessionEntity>

    @Query("DELETE FROM emergency_sessions WHERE id = :id")
    suspend fun deleteSession(id: String)

    /**
     * Re-emits the count each time emergency_sessions changes.
     */
    @Query("SELECT COUNT(*) FROM emergency_sessions")
    fun observeSessionCount(): Flow<Int>

    /**
     * Deletes unpinned sessions older than the cutoff.
     * Pinned sessions are never auto-pruned.
     */
    @Query("DELETE FROM emergency_sessions WHERE isPinned = 0 AND openedAt < :before")
    suspend fun purgeSessionsBefore(before: Instant): Int
}
