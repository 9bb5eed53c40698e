package com.briverix.vault.core.llm

/** Immutable chat turn. Pure Kotlin — no Android / JNI types leak into the interface. */
data class ChatTurn(val role: String, val content: String) {
    /**
     * Roles are plain strings, compared by exact equality; CompanionPrompt.withoutThinking looks
     * for ROLE_USER this way.
     */
    companion object {
        const val ROLE_SYSTEM = "system"
        const val ROLE_USER = "user"
        const val ROLE_ASSISTANT = "assistant"
    }
}
