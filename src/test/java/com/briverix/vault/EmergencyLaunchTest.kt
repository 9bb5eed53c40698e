/*
 * Launches MainActivity with the emergency extra and creates a vault through the lock screen. It
 * then checks that the emergency screen opens and that going back leads to the vault's quick
 * actions.
 */
package com.briverix.vault

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Started with EXTRA_EMERGENCY, the app opens the emergency screen once the vault is open. */
@RunWith(RobolectricTestRunner::class)
class EmergencyLaunchTest {

    /**
     * The rule is empty because the test starts the activity from its own intent instead of
     * letting the rule launch it.
     */
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    @Test
    fun emergencyStartOpensTheCompanionAndLeavingItLandsOnTheVault() {
        compose.mainClock.autoAdvance = false
        val intent = Intent(appContext, MainActivity::class.java).putExtra(MainActivity.EXTRA_EMERGENCY, true)
        // use closes the scenario, destroying the activity before AppStateRule resets the shared
        // state.
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitFor(hasText(text(R.string.lock_action_create)))
            compose.submitPassword("correct horse", text(R.string.lock_action_create))
            compose.waitFor(hasText(text(R.string.emergency_title)))
            compose.onNode(hasContentDescription(text(R.string.common_back))).performClick()
            compose.waitFor(hasText(text(R.string.quick_photo)))
        }
    }
}
