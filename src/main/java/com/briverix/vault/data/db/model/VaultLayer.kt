package com.briverix.vault.data.db.model

/**
 * Identifies which storage layer a vault entry or attachment belongs to.
 */
enum class VaultLayer {
    /** Layer 1 — utility entries. */
    UTILITY,
    /** Layer 2 — the protected secrets. */
    LEGACY,
    /** Quarantine zone for entries not yet admitted. */
    QUARANTINE,
}
