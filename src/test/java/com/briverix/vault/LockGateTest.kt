/*
 * Exercises the lock screen end to end: creating a vault, refusing a short password, unlocking
 * with a wrong and then the right password, and unlocking by biometrics. Helpers drive the gate
 * through typed text and button labels. The tests then check the key file, the database and
 * DatabaseProvider.state directly. Every test runs on a manual Compose clock, so each wait
 * advances time explicitly.
 */
package com.briverix.vault

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.briverix.vault.core.crypto.BiometricUnlock
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.VaultState
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.ui.AppContainer
import java.io.File
import java.time.Instant
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The lock gate in front of the vault, driven through MainActivity's lock screen. */
@RunWith(RobolectricTestRunner::class)
class LockGateTest {

    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    /**
     * The tests use whether this file exists to tell whether a vault was created.
     */
    private val keyFile get() = File(appContext.noBackupFilesDir, "keyfile.bin")

    @Before
    fun manualClock() {
        compose.mainClock.autoAdvance = false
    }

    private fun createVault(password: String = "correct horse") {
        compose.waitFor(hasText(text(R.string.lock_action_create)))
        compose.submitPassword(password, text(R.string.lock_action_create))
        compose.waitFor(hasText(text(R.string.vault_title)))
        // Lets the lock screen finish fading out.
        compose.mainClock.advanceTimeBy(1_000)
    }

    /**
     * Locks from outside the UI and waits until the unlock button appears.
     */
    private fun lockAndWaitForTheGate() {
        runBlocking { DatabaseProvider.lock() }
        compose.waitFor(hasText(text(R.string.lock_action_unlock)))
        // Lets the vault finish fading out.
        compose.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun freshInstallCreatesTheVaultAndShowsIt() {
        val before = Instant.now()
        createVault()
        assertTrue(keyFile.length() > 0)
        val db = DatabaseProvider.requireDatabase()
        // Counting from a moment taken before creation, creating the vault is expected to leave
        // exactly one life sign.
        assertEquals(1, runBlocking { db.lifeSignDao().countSince(before) })
    }

    @Test
    fun shortPasswordIsRefusedAndCreatesNothing() {
        compose.waitFor(hasText(text(R.string.lock_action_create)))
        // Seven characters, one short of the minimum of 8 that the error shows.
        compose.submitPassword("seven77", text(R.string.lock_action_create))
        compose.waitFor(hasText(text(R.string.lock_error_too_short, 8)))
        // No key file and an Uninitialized state show that the refusal came before anything was
        // written.
        assertFalse(keyFile.exists())
        assertEquals(VaultState.Uninitialized, DatabaseProvider.state.value)
    }

    @Test
    fun unlockOpensTheSameEntriesAndAWrongPasswordStaysLocked() {
        createVault()
        runBlocking { AppContainer.vaultRepository(appContext).createEntry(VaultLayer.UTILITY, VaultEntryType.NOTE, "Ключи от дачи") }
        lockAndWaitForTheGate()

        compose.submitPassword("wrong horse", text(R.string.lock_action_unlock))
        compose.waitFor(hasText(text(R.string.lock_error_wrong_password)))
        assertEquals(VaultState.Locked, DatabaseProvider.state.value)

        // The field still holds the wrong password and typing would add to it, so it is cleared
        // first.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.submitPassword("correct horse", text(R.string.lock_action_unlock))
        compose.waitFor(hasText("Ключи от дачи"))
    }

    @Test
    fun biometricUnlockOpensTheVaultWithTheEnrolledKey() {
        // Makes the shadow manager report that biometrics can authenticate.
        Shadow.extract<ShadowBiometricManager>(appContext.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        createVault()
        val biometric = BiometricUnlock(appContext)
        compose.runOnUiThread {
            // Enrolment runs in the activity's scope and hands BiometricUnlock a copy of the open
            // vault's key; the prompt it raises is answered on the next line.
            compose.activity.lifecycleScope.launch { biometric.enable(compose.activity, DatabaseProvider.databaseKeyCopy()!!) }
        }
        compose.succeedBiometricPrompt()
        compose.waitForIdle()
        assertTrue(biometric.isEnrolled())
        lockAndWaitForTheGate()
        // The view model reads readiness when the vault state changes, so the button shows now.
        compose.waitFor(hasText("  " + text(R.string.lock_action_biometric)))
        compose.onNode(hasText("  " + text(R.string.lock_action_biometric))).performClick()
        compose.succeedBiometricPrompt()
        compose.waitFor(hasText(text(R.string.vault_title)))
        assertEquals(VaultState.Unlocked, DatabaseProvider.state.value)
        // The provider owns the key it was handed (an export later writes it): nobody wipes it.
        assertFalse(DatabaseProvider.databaseKeyCopy()!!.all { it == 0.toByte() })
    }
}
