package com.briverix.vault.data.db

/**
 * The states the vault can be in.
 */
sealed interface VaultState {
    /** Vault has not been set up yet. */
    data object Uninitialized : VaultState

    /** Vault is locked. */
    data object Locked : VaultState

    /** Vault is unlocked. */
    data object Unlocked : VaultState
}
