package com.briverix.vault

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.briverix.vault.core.security.SystemDialogGuard
import com.briverix.vault.core.state.DeviceStateStore
import com.briverix.vault.data.db.DatabaseProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * The app keeps the open vault and the device state in process-wide objects, which outlive one
 * test's Application in the shared Robolectric sandbox (so does lifecycle's view model factory):
 * each test starts and ends with them reset.
 */
class AppStateRule : ExternalResource() {
    override fun before() = reset()
    override fun after() = reset()

    private fun reset() {
        runBlocking { DatabaseProvider.lock() }
        DeviceStateStore::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
        SystemDialogGuard.reset()
        // Lifecycle's factory keeps the first Application it is given and builds every later
        // AndroidViewModel with it, which would be an earlier test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun text(id: Int, vararg args: Any): String = appContext.getString(id, *args)

/**
 * Moves the test clock on until [matcher] finds a node: the constellation background animates
 * for ever, so tests drive the clock by hand (autoAdvance off) while the vault's work runs on
 * other threads.
 */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 30_000) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "Nothing matched ${matcher.description}" }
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
