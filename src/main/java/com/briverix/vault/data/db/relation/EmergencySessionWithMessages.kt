package com.briverix.vault.data.db.relation

import com.briverix.vault.data.db.entity.EmergencyMessageEntity
import com.briverix.vault.data.db.entity.EmergencySessionEntity

/** One session with all its messages. */
data class EmergencySessionWithMessages(
    val session: EmergencySessionEntity,
    val messages: List<EmergencyMessageEntity>,
)
