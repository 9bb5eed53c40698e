/*
 * Checks three switches on the settings screen (biometric unlock, geotagging and screenshot
 * blocking), the auto-lock delay choice, and the about card's dial and site links. Each test
 * checks the stored setting through its own class (BiometricUnlock, GeoTagger, LockPolicy or
 * SettingsViewModel) as well as the control's state. Robolectric shadows stand in for the system.
 * ShadowBiometricManager decides whether the device can authenticate, and the activity shadow
 * records permission requests and started intents, so tests answer or inspect them directly.
 */
package com.briverix.vault.ui.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.R
import com.briverix.vault.appContext
import com.briverix.vault.core.crypto.BiometricUnlock
import com.briverix.vault.core.geo.GeoTagger
import com.briverix.vault.core.security.AutoLockDelay
import com.briverix.vault.core.security.LockPolicy
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.VaultState
import com.briverix.vault.mainActivityRule
import com.briverix.vault.succeedBiometricPrompt
import com.briverix.vault.text
import com.briverix.vault.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * The tall qualifier keeps every card on screen, so node lookups find rows without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class SettingsScreenTest {

    private val compose = mainActivityRule()

    /**
     * AppStateRule wraps the activity rule, so its setup runs before the activity starts and its
     * teardown runs after it closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    @Before
    fun manualClock() {
        // Frames advance only when the test moves the clock.
        compose.mainClock.autoAdvance = false
    }

    @Test
    fun biometricToggleSealsTheOpenVaultsKeyWhereTheDeviceCan() {
        val label = text(R.string.settings_biometric)
        // Biometrics are turned off before settings opens, so the switch renders disabled with the
        // unavailable notice.
        biometrics(false)
        compose.openSettings()
        compose.toggle(label).assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.settings_biometric_unavailable)).assertExists()

        biometrics(true)
        // Leaving and re-entering settings builds the screen again after the capability change.
        compose.onNode(hasContentDescription(text(R.string.common_back))).performClick()
        compose.waitGone(hasText(label))
        compose.openSettingsFromVault()
        compose.toggle(label).performClick()
        // Turning the switch on requires a successful prompt before it reports success.
        compose.succeedBiometricPrompt()
        compose.waitFor(hasText("Вход по биометрии включён"))
        compose.settle()
        compose.toggle(label).assertIsOn()

        // The sealed key is the open vault's: the lock screen opens the vault with it.
        runBlocking { DatabaseProvider.lock() }
        // A substring match is used because the button text holds this label among other text.
        val biometricUnlock = hasText(text(R.string.lock_action_biometric), substring = true)
        compose.waitFor(biometricUnlock)
        // The settings label disappearing shows the lock screen has replaced settings.
        compose.waitGone(hasText(label))
        compose.onNode(biometricUnlock).performClick()
        compose.succeedBiometricPrompt()
        // After the biometric unlock, the app returns to settings, where the label shows again.
        compose.waitFor(hasText(label))
        assertEquals(VaultState.Unlocked, DatabaseProvider.state.value)

        // Turning the switch off needs no prompt, and it removes the enrolled key.
        compose.toggle(label).performClick()
        compose.settle()
        compose.toggle(label).assertIsOff()
        assertFalse(BiometricUnlock(appContext).isEnrolled())
    }

    /**
     * This sets what the shadowed BiometricManager reports as the device's ability to
     * authenticate.
     */
    private fun biometrics(can: Boolean) =
        Shadow.extract<ShadowBiometricManager>(appContext.getSystemService(BiometricManager::class.java)).setCanAuthenticate(can)

    @Test
    fun geotaggingAsksForLocationAndARefusalTurnsItOff() {
        val label = text(R.string.settings_geo)
        compose.openSettings()
        compose.toggle(label).performClick()
        // The first switch-on asks only for coarse location.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // The denial is delivered straight to the activity, as the system dialog would deliver it.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.settle()
        compose.toggle(label).assertIsOff()
        assertFalse(GeoTagger(appContext).enabled)

        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        compose.toggle(label).performClick()
        compose.settle()
        compose.toggle(label).assertIsOn()
        assertTrue(GeoTagger(appContext).enabled)
        // With the permission already granted, the second switch-on makes no new request, so the
        // last recorded request is still the first one.
        assertSame(request, shadowOf(compose.activity).lastRequestedPermission)
    }

    /** BlackboxApp's use of the stored delay is AutoLockTest's. */
    @Test
    fun autoLockDelayChosenInSettingsIsStoredInTheLockPolicy() {
        compose.openSettings()
        // Clicking the 5-minute option requires it to start unselected.
        compose.onNode(hasText("5 мин") and isSelectable()).assertIsNotSelected().performClick()
        compose.settle()
        assertEquals(AutoLockDelay.FIVE_MINUTES, LockPolicy(appContext).delay)
        compose.onNode(hasText("5 мин") and isSelectable()).assertIsSelected()
    }

    @Test
    fun screenshotBlockingIsOnByDefaultAndAppliedAtStart() {
        // The lambda reads the window flags afresh on every call.
        val secure = { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        // FLAG_SECURE is set at start without any visit to settings.
        assertTrue(secure())
        compose.openSettings()
        val label = text(R.string.settings_screenshot_block)
        // The open window follows each toggle at once.
        compose.toggle(label).assertIsOn().performClick()
        compose.settle()
        assertFalse(secure())
        compose.toggle(label).performClick()
        compose.settle()
        assertTrue(secure())
        compose.toggle(label).performClick()
        compose.settle()
        compose.toggle(label).assertIsOff()
        assertFalse(secure())
        // Turning the switch off stores the off setting, not just a change to the window.
        assertFalse(SettingsViewModel.screenshotsBlocked(appContext))
        // After recreation the window stays unsecured, so the stored setting is applied at start.
        compose.activityRule.scenario.recreate()
        assertFalse(secure())
    }

    @Test
    fun aboutCardDialsAndOpensTheSite() {
        compose.openSettings()
        compose.onNodeWithText(text(R.string.about_phone)).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so the next read gets the
        // site's intent.
        val dial = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel", dial.data?.scheme)
        compose.onNodeWithText(text(R.string.about_site)).performClick()
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https", view.data?.scheme)
    }
}
