package com.briverix.vault.data.repository

import com.briverix.vault.core.llm.ChatTurn
import com.briverix.vault.data.db.BlackboxDatabase
import com.briverix.vault.data.db.entity.EmergencyMessageEntity
import com.briverix.vault.data.db.entity.EmergencySessionEntity
import com.briverix.vault.data.db.model.ChatRole
import com.briverix.vault.data.db.model.EmergencyTrigger
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Owns the transcript store for the AI Emergency Mode.
 *
 * The repository also provides [buildPrompt] which stitches the last few
 * turns of a session into a [ChatTurn] list.
 */
class EmergencyRepository(
    private val database: BlackboxDatabase,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * This getter calls emergencyDao() on every access instead of caching the DAO.
     */
    private val dao get() = database.emergencyDao()

    // ---- Observation helpers (live UI) ----

    fun observeSessions(): Flow<List<EmergencySessionEntity>> = dao.observeSessions()

    fun observeMessages(sessionId: String): Flow<List<EmergencyMessageEntity>> =
        dao.observeMessages(sessionId)

    // ---- Session lifecycle ----

    suspend fun startSession(
        trigger: EmergencyTrigger,
        modelId: String?,
    ): String = withContext(dispatcher) {
        val session = EmergencySessionEntity(
            startedAt = Instant.now(),
            trigger = trigger,
            modelId = modelId,
        )
        dao.insertSession(session)
        // The id is read from the entity built above, not from the insert result.
        session.id
    }

    suspend fun appendUserMessage(sessionId: String, text: String): EmergencyMessageEntity =
        withContext(dispatcher) {
            // appendMessage replaces the sequence with the session's next free number.
            val message = EmergencyMessageEntity(
                sessionId = sessionId,
                sequence = 0,
                tokenCount = 0,
                role = ChatRole.USER,
                content = text,
                createdAt = Instant.now(),
            )
            dao.appendMessage(message)
        }

    suspend fun appendAssistantMessage(
        sessionId: String,
        text: String,
        generationMillis: Long,
    ): EmergencyMessageEntity = withContext(dispatcher) {
        val message = EmergencyMessageEntity(
            sessionId = sessionId,
            sequence = 0,
            tokenCount = 0,
            role = ChatRole.ASSISTANT,
            content = text,
            createdAt = Instant.now(),
            generationMillis = generationMillis,
        )
        dao.appendMessage(message)
    }

    suspend fun endSession(
        sessionId: String,
        distressAfter: Int? = null,
        note: String? = null,
    ) {
        withContext(dispatcher) {
            dao.endSession(sessionId, Instant.now(), distressAfter, note)
        }
    }

    /**
     * Mark any sessions that were left open (app crash, process death, etc) as
     * ended now, without a distress rating or note.
     */
    suspend fun repairUnclosedSessions() {
        withContext(dispatcher) {
            val open = dao.getUnclosedSessions()
            // Each session gets its own Instant.now(), so sessions closed in one repair pass can
            // have slightly different end times.
            open.forEach { session ->
                dao.endSession(
                    id = session.id,
                    endedAt = Instant.now(),
                    distressAfter = null,
                    closingNote = null,
                )
            }
        }
    }

    suspend fun deleteSession(sessionId: String) {
        withContext(dispatcher) { dao.deleteSession(sessionId) }
    }

    /** Delete any sessions older than [days] days. Returns count purged. */
    suspend fun purgeOlderThan(days: Long): Int = withContext(dispatcher) {
        // Each day is 86,400 seconds, so 30 days moves the cutoff back 2,592,000 seconds. A
        // negative days value puts the cutoff in the future.
        val cutoff = Instant.now().minusSeconds(days * 24 * 60 * 60)
        dao.purgeSessionsBefore(cutoff)
    }

    // ---- Prompt building ----

    /**
     * Build a conversation prompt. Pulls the most recent [maxTurns] messages
     * and prepends the [systemPrompt].
     */
    suspend fun buildPrompt(
        sessionId: String,
        systemPrompt: String,
        maxTurns: Int = 12,
    ): List<ChatTurn> = withContext(dispatcher) {
        val recent = dao.getRecentMessages(sessionId, maxTurns)
        // The rows come back newest first, so reverse them to give the model turns in
        // oldest-to-newest order.
        val ordered = recent.reversed()
        buildList {
            // The system prompt always comes first and is not counted in maxTurns, so the list
            // holds up to maxTurns + 1 turns.
            add(ChatTurn(role = ChatTurn.ROLE_SYSTEM, content = systemPrompt))
            ordered.forEach { msg ->
                val role = when (msg.role) {
                    ChatRole.USER -> ChatTurn.ROLE_USER
                    ChatRole.ASSISTANT -> ChatTurn.ROLE_ASSISTANT
                    ChatRole.SYSTEM -> ChatTurn.ROLE_SYSTEM
                }
                add(ChatTurn(role = role, content = msg.content))
            }
        }
    }
}
