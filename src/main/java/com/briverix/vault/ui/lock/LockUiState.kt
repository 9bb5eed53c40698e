package com.briverix.vault.ui.lock

import com.briverix.vault.data.db.VaultState

/** UI state for the lock screen. */
data class LockUiState(
    val vaultState: VaultState = VaultState.Locked,
    val isBusy: Boolean = false,
    val error: String? = null,
    val biometricReady: Boolean = false,
)
