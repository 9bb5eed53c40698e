package com.briverix.vault.data.db.model

/**
 * Source identifiers for a Life-Sign event.
 */
enum class LifeSignSource {
    /** App was launched. */
    APP_LAUNCH,
    /** Successful biometric unlock. */
    BIOMETRIC_UNLOCK,
    /** Successful password unlock. */
    PASSWORD_UNLOCK,
    /** A vault write was performed. */
    VAULT_WRITE,
    /** Manual check-in by the user. */
    MANUAL_CHECK_IN,
    /** Emergency AI Chat session started. */
    EMERGENCY_SESSION
}
