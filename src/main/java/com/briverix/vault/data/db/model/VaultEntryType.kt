package com.briverix.vault.data.db.model

/**
 * Payload category of a vault entry.
 */
enum class VaultEntryType {
    PASSWORD,
    SERVER_ACCESS,
    NOTE,
    DOCUMENT,
    /** Photograph or screenshot. */
    PHOTO,
    /** Video recording. */
    VIDEO,
    /** Audio recording or dictation. */
    AUDIO
}
