package com.briverix.vault

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.briverix.vault.core.security.SystemDialogGuard
import com.briverix.vault.core.state.DeviceStateStore
import com.briverix.vault.data.db.DatabaseProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

/**
 * The app keeps the open vault and the device state in process-wide objects, which outlive one
 * test's Application in the shared Robolectric sandbox: each test starts and ends with them reset.
 * So does the lifecycle library's shared view model factory, which would otherwise hand every
 * later test's view models the first test's Application.
 */
class AppStateRule : ExternalResource() {
    override fun before() {
        reset()
        // On a device the manifest's androidx.startup provider runs ProcessLifecycleInitializer
        // before the app starts; Robolectric starts no content providers, so the process
        // lifecycle (which auto-lock listens to) is attached to this test's Application here.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java)
            .invoke(null, appContext)
    }

    override fun after() = reset()

    private fun reset() {
        runBlocking { DatabaseProvider.lock() }
        forgetDeviceStateCache()
        SystemDialogGuard.reset()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/** Drops DeviceStateStore's in-memory copy, as a new process starts without it. */
fun forgetDeviceStateCache() {
    DeviceStateStore::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun text(id: Int, vararg args: Any): String = appContext.getString(id, *args)

/**
 * Moves the test clock on until [matcher] finds a node: the constellation background animates
 * for ever, so tests drive the clock by hand (autoAdvance off) while the vault's work runs on
 * other threads.
 */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 30_000) =
    waitUntilNodes(matcher, timeoutMillis) { it > 0 }

/** Moves the test clock on, as [waitFor] does, until no node matches [matcher]. */
fun ComposeTestRule.waitForNone(matcher: SemanticsMatcher, timeoutMillis: Long = 30_000) =
    waitUntilNodes(matcher, timeoutMillis) { it == 0 }

private fun ComposeTestRule.waitUntilNodes(matcher: SemanticsMatcher, timeoutMillis: Long, done: (Int) -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done(onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().size)) {
        check(System.currentTimeMillis() < end) {
            "Waited in vain on ${matcher.description} on\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
        }
        mainClock.advanceTimeBy(100)
        waitForIdle()
        Thread.sleep(10)
    }
}

/** Types [password] into the lock screen and presses its action ([actionText]). */
fun ComposeTestRule.submitPassword(password: String, actionText: String) {
    onNode(hasSetTextAction()).performTextInput(password)
    onNode(hasText(actionText)).performClick()
}

/**
 * Robolectric's prompt shadow succeeds without the CryptoObject, so BiometricUnlock would get
 * no authorised cipher back. Stands in for the sensor one step further: answers the pending
 * prompt with the cipher that androidx.biometric holds for it.
 */
fun AndroidComposeTestRule<*, out FragmentActivity>.succeedBiometricPrompt() {
    val end = System.currentTimeMillis() + 20_000
    while (ShadowBiometricPrompt.getCurrentPrompt() == null) {
        check(System.currentTimeMillis() < end) { "No biometric prompt" }
        mainClock.advanceTimeBy(100)
        waitForIdle()
        Thread.sleep(10)
    }
    val model = ViewModelProvider(activity)[BiometricViewModel::class.java]
    val cipher = ReflectionHelpers.callInstanceMethod<androidx.biometric.BiometricPrompt.CryptoObject>(model, "getCryptoObject").cipher!!
    val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
    val callback = ReflectionHelpers.getField<BiometricPrompt.AuthenticationCallback>(session, "callback")
    val result = ReflectionHelpers.callConstructor(
        BiometricPrompt.AuthenticationResult::class.java,
        ReflectionHelpers.ClassParameter.from(BiometricPrompt.CryptoObject::class.java, BiometricPrompt.CryptoObject(cipher)),
        ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
    )
    ShadowBiometricPrompt.reset()
    runOnUiThread { callback.onAuthenticationSucceeded(result) }
}
