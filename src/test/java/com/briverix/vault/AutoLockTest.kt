/*
 * Drives MainActivity through its lifecycle to check when the app locks the vault on going to the
 * background. Each test's setup creates a vault with one note, then the test moves the activity
 * between CREATED and RESUMED and reads DatabaseProvider.state. The lock happens off the test
 * thread, so the checks use real sleeps and polling rather than the Compose clock.
 */
package com.briverix.vault

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.lifecycle.Lifecycle
import com.briverix.vault.core.security.AutoLockDelay
import com.briverix.vault.core.security.LockPolicy
import com.briverix.vault.core.security.SystemDialogGuard
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.VaultState
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.ui.AppContainer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Auto-lock: BlackboxApp locks the vault when the process goes to the background. */
@RunWith(RobolectricTestRunner::class)
class AutoLockTest {

    private val compose = mainActivityRule()

    /**
     * AppStateRule is the outer rule, so the shared vault and device state are reset before the
     * activity launches and again after it closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    @Before
    fun openVaultWithAnEntry() {
        compose.mainClock.autoAdvance = false
        compose.waitFor(hasText(text(R.string.lock_action_create)))
        compose.submitPassword("correct horse", text(R.string.lock_action_create))
        compose.waitFor(hasText(text(R.string.vault_title)))
        // The entry is written through the repository rather than the UI, and its title on screen
        // is what the unlock test later looks for.
        runBlocking { AppContainer.vaultRepository(appContext).createEntry(VaultLayer.UTILITY, VaultEntryType.NOTE, "Паспорт") }
        compose.waitFor(hasText("Паспорт"))
        // Lets the lock screen finish fading out.
        compose.mainClock.advanceTimeBy(1_000)
    }

    /** Moves the only activity to [state]; ProcessLifecycleOwner reports a stop 700 ms later. */
    private fun moveTo(state: Lifecycle.State) {
        compose.activityRule.scenario.moveToState(state)
        // Idling one second of looper time lets the delayed stop report run before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun vaultStateAfter(millis: Long): VaultState {
        Thread.sleep(millis)
        return DatabaseProvider.state.value
    }

    @Test
    fun backgroundLocksAtOnceByDefaultAndUnlockingShowsTheEntriesAgain() {
        moveTo(Lifecycle.State.CREATED)
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to ten seconds and fails if the vault is still open by then.
        while (DatabaseProvider.state.value != VaultState.Locked) {
            check(System.currentTimeMillis() < end) { "The vault stayed open" }
            Thread.sleep(50)
        }
        moveTo(Lifecycle.State.RESUMED)
        compose.waitFor(hasText(text(R.string.lock_action_unlock)))
        compose.mainClock.advanceTimeBy(1_000)
        compose.submitPassword("correct horse", text(R.string.lock_action_unlock))
        compose.waitFor(hasText("Паспорт"))
    }

    @Test
    fun anOpenSystemDialogKeepsTheVaultOpen() {
        // Nothing ends the guard in this test; AppStateRule resets it afterwards.
        SystemDialogGuard.begin()
        moveTo(Lifecycle.State.CREATED)
        assertEquals(VaultState.Unlocked, vaultStateAfter(2_000))
    }

    @Test
    fun aDelayedLockWaitsAndAReturnBeforeItCancelsIt() {
        LockPolicy(appContext).delay = AutoLockDelay.HALF_MINUTE
        moveTo(Lifecycle.State.CREATED)
        assertEquals(VaultState.Unlocked, vaultStateAfter(2_000))
        moveTo(Lifecycle.State.RESUMED)
        // Thirty seconds after returning is past a half-minute delay counted from leaving, so a
        // vault still open shows that the return cancelled the pending lock.
        assertEquals(VaultState.Unlocked, vaultStateAfter(30_000))
    }
}
