package com.briverix.vault.ui.settings

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavControllerViewModel
import com.briverix.vault.R
import com.briverix.vault.appContext
import com.briverix.vault.submitPassword
import com.briverix.vault.text
import com.briverix.vault.waitFor
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

const val MASTER = "correct horse"

/** Creates the vault on the lock screen, then opens the settings from the vault screen. */
fun ComposeTestRule.openSettings() {
    waitFor(hasText(text(R.string.lock_action_create)))
    submitPassword(MASTER, text(R.string.lock_action_create))
    openSettingsFromVault()
}

fun ComposeTestRule.openSettingsFromVault() {
    val button = hasContentDescription(text(R.string.settings_title))
    waitFor(button)
    onNode(button).performClick()
    waitFor(hasText(text(R.string.settings_biometric)))
    // Lets the screen's entrance end.
    mainClock.advanceTimeBy(1_000)
    waitForIdle()
}

/**
 * Moves both clocks on a few frames: Compose's test clock and the main looper's, whose frames lay
 * out a dialog's window (while one opens or closes, Compose is not idle).
 */
fun ComposeTestRule.settle() {
    repeat(40) {
        mainClock.advanceTimeBy(20, ignoreFrameDuration = true)
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }
}

/** Settles until something matches [matcher]; unlike waitFor, also while a dialog comes or goes. */
fun ComposeTestRule.waitShown(matcher: SemanticsMatcher) =
    settleUntil(matcher.description) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Settles until nothing matches [matcher] (a screen or dialog has left). */
fun ComposeTestRule.waitGone(matcher: SemanticsMatcher) =
    settleUntil("no ${matcher.description}") { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

fun ComposeTestRule.settleUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    do {
        check(System.currentTimeMillis() < end) { "Waited in vain on $what" }
        settle()
        Thread.sleep(10)
    } while (!condition())
}

/** The switch of the settings row titled [label] (beside it, on the same line). */
fun ComposeTestRule.toggle(label: String): SemanticsNodeInteraction =
    onNode(
        isToggleable() and SemanticsMatcher("beside '$label'") { node ->
            node.parent?.children.orEmpty().any { other ->
                other.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true &&
                    abs(other.boundsInRoot.center.y - node.boundsInRoot.center.y) < 1f
            }
        },
    )

/** The view model of the settings screen on show: its navigation entry holds it. */
fun FragmentActivity.settingsModel(): SettingsViewModel {
    val navigation = NavControllerViewModel.getInstance(viewModelStore)
    val stores = ReflectionHelpers.getField<Map<String, androidx.lifecycle.ViewModelStore>>(navigation, "viewModelStores")
    return stores.values.flatMap { store -> store.keys().mapNotNull { store[it] } }
        .filterIsInstance<SettingsViewModel>().single()
}

/** Answers the system picker the screen started with the document at [uri]. */
fun Activity.answerPicker(uri: Uri) {
    val shadow = shadowOf(this)
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * Stands in for the documents provider behind the system picker: `content://picked/<name>` has
 * that display name and the contents of the file of that name in the test's folder, which
 * Robolectric's content resolver hands out as streams (it opens no file descriptors here).
 */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun install() {
            Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        }

        fun uri(name: String): Uri = Uri.parse("content://picked/$name").also { uri ->
            val resolver = shadowOf(appContext.contentResolver)
            resolver.registerInputStreamSupplier(uri) { pickedFile(name).inputStream() }
            resolver.registerOutputStreamSupplier(uri) { pickedFile(name).outputStream() }
        }
    }
}

fun pickedFile(name: String): File = File(appContext.cacheDir, "picked").apply { mkdirs() }.resolve(name)

/** A screen tall enough for the whole settings column: its cards need no scrolling to reach. */
const val TALL = "w411dp-h4000dp"
