package com.briverix.vault

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import android.hardware.biometrics.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.briverix.vault.core.security.SystemDialogGuard
import com.briverix.vault.core.state.DeviceStateStore
import com.briverix.vault.data.db.DatabaseProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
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

/**
 * The Compose rule for MainActivity. By default the rule resumes effects (rememberCoroutineScope,
 * LaunchedEffect) on whichever thread finished their work; the app's own dispatcher resumes them on
 * the main thread, and so does a standard test dispatcher, whose work runs as the test clock moves.
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun text(id: Int, vararg args: Any): String = appContext.getString(id, *args)

/**
 * Moves the test clock on until [matcher] finds a node: the constellation background animates
 * for ever, so tests drive the clock by hand (autoAdvance off) while the vault's work runs on
 * other threads.
 */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 30_000) =
    waitUntilTrue("something matching ${matcher.description}", timeoutMillis) {
        onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

/** Like [waitFor], until no node matches [matcher]. */
fun ComposeTestRule.waitForGone(matcher: SemanticsMatcher, timeoutMillis: Long = 30_000) =
    waitUntilTrue("nothing matching ${matcher.description}", timeoutMillis) {
        onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

/**
 * Moves the test clock on, as [waitFor] does, until [condition] holds. The main looper's clock
 * moves on with it, frame by frame, and by 300 ms before each check: a dialog's window is laid out
 * in the looper's frames, and while it opens or closes, Compose is not idle.
 */
fun ComposeTestRule.waitUntilTrue(what: String, timeoutMillis: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    do {
        check(System.currentTimeMillis() < end) {
            "Waited in vain for $what on\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
        }
        repeat(15) {
            mainClock.advanceTimeBy(20, ignoreFrameDuration = true)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
        Thread.sleep(10)
    } while (!condition())
}

/** Types [password] into the lock screen and presses its action ([actionText]). */
fun ComposeTestRule.submitPassword(password: String, actionText: String) {
    onNode(hasSetTextAction()).performTextInput(password)
    onNode(hasText(actionText)).performClick()
}

/**
 * Creates the vault behind the lock screen that MainActivity shows (as its create form would) and
 * waits until the vault screen has replaced it.
 */
fun ComposeTestRule.openVault(password: String = "correct horse") {
    runBlocking { DatabaseProvider.createVault(appContext, password.toCharArray()) }
    waitFor(hasText(text(R.string.vault_title)))
    waitForGone(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
}

/** Opens the vault row menu of the entry [title], picks [item] and waits for the menu to close. */
fun ComposeTestRule.rowMenu(title: String, item: Int) {
    waitFor(hasText(title))
    onNode(hasText(title)).performClick()
    waitFor(hasText(text(item)))
    onNode(hasText(text(item))).performClick()
    waitForGone(isPopup())
}

/**
 * Answers the permission request the activity made last, which must ask for [permission] alone,
 * as the user would by allowing it in the system dialog.
 */
fun ComposeTestRule.allowRequestedPermission(activity: Activity, permission: String) {
    val request = checkNotNull(shadowOf(activity).lastRequestedPermission) { "No permission was asked for" }
    check(request.requestedPermissions.toList() == listOf(permission)) { "Asked for ${request.requestedPermissions.toList()}" }
    shadowOf(activity.application).grantPermissions(permission)
    runOnUiThread {
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
    }
}

/**
 * Robolectric's prompt shadow succeeds without the CryptoObject, so BiometricUnlock would get
 * no authorised cipher back. Stands in for the sensor one step further: answers the pending
 * prompt with the cipher that androidx.biometric holds for it.
 */
fun AndroidComposeTestRule<*, out FragmentActivity>.succeedBiometricPrompt() {
    waitUntilTrue("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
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
