package com.briverix.vault.ui.lock

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briverix.vault.R
import com.briverix.vault.core.crypto.BiometricUnlock
import com.briverix.vault.core.crypto.BiometricUnlockException
import com.briverix.vault.core.crypto.SecureBytes
import com.briverix.vault.core.crypto.VaultKeyException
import com.briverix.vault.core.deadman.DeadMansSwitch
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.VaultState
import com.briverix.vault.data.db.entity.LifeSignEntity
import com.briverix.vault.data.db.model.LifeSignSource
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the Unlock / Create screen: create a vault from a master password, unlock an existing
 * one by password or biometrics, and record a [LifeSignEntity] once access is granted.
 */
class LockViewModel(application: Application) : AndroidViewModel(application) {

    private val biometricUnlock = BiometricUnlock(application)
    private val deadMansSwitch = DeadMansSwitch(application)

    private val _uiState = MutableStateFlow(LockUiState())
    val uiState: StateFlow<LockUiState> = _uiState.asStateFlow()

    init {
        // Re-check the vault state on entry.
        DatabaseProvider.refreshState(application)
        // Set once before the first emission; the collector below then forces it false while the
        // vault is Unlocked.
        _uiState.value = _uiState.value.copy(biometricReady = biometricReady())
        viewModelScope.launch {
            DatabaseProvider.state.collect { vaultState ->
                _uiState.value = _uiState.value.copy(
                    vaultState = vaultState,
                    biometricReady = vaultState !is VaultState.Unlocked && biometricReady(),
                )
            }
        }
    }

    /**
     * Creates the vault when uninitialized, otherwise unlocks it. The password is copied into a
     * [CharArray] that is wiped on every path.
     */
    fun submit(password: String) {
        // Ignores taps while a create or unlock is running, so only one attempt is in flight.
        if (_uiState.value.isBusy) return
        val app = getApplication<Application>()

        // Too-short input is rejected before the busy flag is set, so no coroutine starts; the
        // length counts UTF-16 chars.
        if (password.length < MIN_PASSWORD_LENGTH) {
            _uiState.value = _uiState.value.copy(
                error = app.getString(R.string.lock_error_too_short, MIN_PASSWORD_LENGTH),
            )
            return
        }

        _uiState.value = _uiState.value.copy(isBusy = true, error = null)
        viewModelScope.launch {
            // The copy is made inside the coroutine so the finally block can always wipe it; the
            // String itself cannot be cleared.
            val chars = password.toCharArray()
            try {
                // Create versus unlock is decided from the state at launch time; any state other
                // than Uninitialized attempts an unlock.
                when (_uiState.value.vaultState) {
                    is VaultState.Uninitialized -> DatabaseProvider.createVault(app, chars)
                    else -> DatabaseProvider.unlock(app, chars)
                }
                // Success path reaches the heartbeat; the error path below does not.
                onUnlocked(LifeSignSource.PASSWORD_UNLOCK)
                _uiState.value = _uiState.value.copy(isBusy = false, error = null)
            } catch (e: VaultKeyException) {
                _uiState.value = _uiState.value.copy(isBusy = false, error = e.toMessage())
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isBusy = false, error = app.getString(R.string.lock_error_generic))
            } finally {
                SecureBytes.wipe(chars)
            }
        }
    }

    /** Biometric unlock — on success the database is opened by [DatabaseProvider] and a heartbeat is recorded. */
    fun unlockWithBiometrics(activity: FragmentActivity) {
        if (_uiState.value.isBusy) return
        val app = getApplication<Application>()
        _uiState.value = _uiState.value.copy(isBusy = true, error = null)
        viewModelScope.launch {
            var key: ByteArray? = null
            try {
                key = biometricUnlock.unlock(activity)
                DatabaseProvider.unlockWithDatabaseKey(app, key)
                // The provider owns the key from here and wipes it on lock.
                key = null
                onUnlocked(LifeSignSource.BIOMETRIC_UNLOCK)
                _uiState.value = _uiState.value.copy(isBusy = false, error = null)
            } catch (e: BiometricUnlockException.Cancelled) {
                _uiState.value = _uiState.value.copy(isBusy = false, error = null)
            } catch (e: BiometricUnlockException) {
                // Readiness is re-read here so the flag reflects the current availability and
                // enrollment after a biometric failure.
                _uiState.value = _uiState.value.copy(isBusy = false, error = e.message, biometricReady = biometricReady())
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isBusy = false, error = app.getString(R.string.lock_error_generic))
            } finally {
                // key is null when biometricUnlock.unlock throws before returning a key, and
                // once the provider has taken it over.
                SecureBytes.wipe(key)
            }
        }
    }

    fun dismissError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /** Writes the LifeSign row and records the sign with the Dead Man's Switch. */
    private suspend fun onUnlocked(source: LifeSignSource) {
        val now = Instant.now()
        // When no database is open, no row is written, but the sign is still recorded with the
        // switch, using the same instant.
        DatabaseProvider.databaseOrNull()?.lifeSignDao()?.insert(
            LifeSignEntity(occurredAt = now, source = source),
        )
        deadMansSwitch.recordSign(now)
    }

    private fun biometricReady(): Boolean = biometricUnlock.isAvailable() && biometricUnlock.isEnrolled()

    private fun VaultKeyException.toMessage(): String {
        val app = getApplication<Application>()
        return when (this) {
            is VaultKeyException.InvalidMasterPassword -> app.getString(R.string.lock_error_wrong_password)
            is VaultKeyException.HardwareKeyUnavailable -> app.getString(R.string.lock_error_hardware_key)
            is VaultKeyException.KeyFileCorrupted -> app.getString(R.string.lock_error_corrupted)
            is VaultKeyException.NotInitialized -> app.getString(R.string.lock_error_not_initialized)
            is VaultKeyException.AlreadyInitialized -> app.getString(R.string.lock_error_already_initialized)
        }
    }

    private companion object {
        const val MIN_PASSWORD_LENGTH = 8
    }
}
