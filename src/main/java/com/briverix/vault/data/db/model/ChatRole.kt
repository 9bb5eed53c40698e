package com.briverix.vault.data.db.model

/** Role of a message in the Emergency AI Chat conversation. */
enum class ChatRole { SYSTEM, USER, ASSISTANT }
