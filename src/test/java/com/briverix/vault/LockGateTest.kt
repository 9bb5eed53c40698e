package com.briverix.vault

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockGateTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    @Before
    fun manualClock() {
        compose.mainClock.autoAdvance = false
    }

    @Test
    fun freshInstallCreatesTheVaultAndShowsIt() {
        compose.waitFor(hasText(text(R.string.lock_action_create)))
        compose.submitPassword("correct horse", text(R.string.lock_action_create))
        compose.waitFor(hasText(text(R.string.vault_title)))
    }
}
