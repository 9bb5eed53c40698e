/*
 * Checks, through the UI and the repository, that unlocking the vault and writing to it move
 * DeadMansSwitch's last life sign forward and clear its trigger time. The test creates the vault
 * through the lock screen and waits for that first sign. It then marks the switch triggered, locks
 * the vault from outside and unlocks it again, expecting a later sign and no trigger. Finally it
 * marks the switch triggered once more and creates an entry through the repository. The Compose
 * clock is advanced by hand throughout, so each fade is given its time explicitly.
 */
package com.briverix.vault.core.deadman

import androidx.compose.ui.test.hasText
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.R
import com.briverix.vault.appContext
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.mainActivityRule
import com.briverix.vault.submitPassword
import com.briverix.vault.text
import com.briverix.vault.ui.AppContainer
import com.briverix.vault.waitFor
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Life signs: unlocking the vault and writing to it move the switch's anchor and clear a trigger. */
@RunWith(RobolectricTestRunner::class)
class LifeSignTest {

    /**
     * Wrapped by AppStateRule in the chain below, so app state is set up before the activity
     * starts.
     */
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    @Before
    fun manualClock() {
        compose.mainClock.autoAdvance = false
    }

    @Test
    fun unlockAndVaultWritesMoveTheAnchorAndClearATrigger() {
        compose.waitFor(hasText(text(R.string.lock_action_create)))
        compose.submitPassword("correct horse", text(R.string.lock_action_create))
        compose.waitFor(hasText(text(R.string.vault_title)))
        // Instant.EPOCH as the lower bound accepts any recorded sign as the one from creating the
        // vault.
        val created = awaitSignAfter(Instant.EPOCH)
        // The trigger is set here so that the unlock below has one to clear.
        dms.markTriggered()

        // The gate's fade ends before the vault locks again, and again before the password goes in.
        compose.mainClock.advanceTimeBy(1_000)
        // Locking outside the UI should bring the lock screen back with the unlock action.
        runBlocking { DatabaseProvider.lock() }
        compose.waitFor(hasText(text(R.string.lock_action_unlock)))
        compose.mainClock.advanceTimeBy(1_000)
        compose.submitPassword("correct horse", text(R.string.lock_action_unlock))
        // The sign must be later than the creation's, so the unlock recorded a new one.
        val unlocked = awaitSignAfter(created)
        assertNull(dms.triggeredAt)

        dms.markTriggered()
        // The entry is created inside runBlocking, so the sign and trigger are read only after
        // createEntry has returned; no polling is used.
        runBlocking { AppContainer.vaultRepository(appContext).createEntry(VaultLayer.UTILITY, VaultEntryType.NOTE, "Заметка") }
        assertTrue(dms.lastSignAt!! > unlocked)
        assertNull(dms.triggeredAt)
    }

    private val dms get() = DeadMansSwitch(appContext)

    /** The vault opens before the unlock's sign is recorded: waits for a sign later than [previous]. */
    private fun awaitSignAfter(previous: Instant): Instant {
        // Polls for up to ten seconds. check throws IllegalStateException naming the bound if no
        // later sign appears.
        val end = System.currentTimeMillis() + 10_000
        while (dms.lastSignAt?.takeIf { it > previous } == null) {
            check(System.currentTimeMillis() < end) { "No life sign after $previous" }
            // waitForIdle lets the UI finish pending work between polls of the stored sign.
            compose.waitForIdle()
            Thread.sleep(10)
        }
        return dms.lastSignAt!!
    }
}
