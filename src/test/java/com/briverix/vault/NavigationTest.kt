/*
 * Drives the unlocked app through Compose UI tests on a Robolectric-run MainActivity. Before each
 * test, a vault is created with a password, and the test waits until the vault title shows. Each
 * test then clicks nodes found by text or content description and goes back through the activity's
 * back dispatcher. The main clock only moves when the test advances it, so every step either waits
 * for a node or advances time itself. One test walks the header's sections; the other stores an
 * entry with a PNG attachment through the repository and walks the entry editor's actions.
 */
package com.briverix.vault

import android.graphics.Bitmap
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import com.briverix.vault.core.media.MediaTools
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.ui.AppContainer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Moving around the unlocked app: the vault's header, and an entry's editor with its actions.
 * A phone-sized screen, so that an attachment tile's centre is the tile and not its remove button.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NavigationTest {

    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    @Before
    fun openVault() {
        // With autoAdvance off, animations move only when the test advances the clock, as back()
        // does.
        compose.mainClock.autoAdvance = false
        compose.waitFor(hasText(text(R.string.lock_action_create)))
        // On a first launch the lock screen offers the create action, and submitting through it
        // creates the vault with this password.
        compose.submitPassword("correct horse", text(R.string.lock_action_create))
        compose.waitFor(hasText(text(R.string.vault_title)))
    }

    /**
     * Waiting first means a node that is still being composed is found rather than failing onNode
     * at once.
     */
    private fun click(matcher: androidx.compose.ui.test.SemanticsMatcher) {
        compose.waitFor(matcher)
        compose.onNode(matcher).performClick()
    }

    private fun back() {
        // The back press goes through the activity's dispatcher on the UI thread. A second then
        // passes on the manual clock so the leaving screen's transition can finish.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun theHeaderOpensEachSectionAndBackReturns() {
        // Each pair maps a header button's content description to the title expected on the screen
        // it opens; here both strings are the same.
        for ((button, title) in listOf(
            R.string.emergency_title to R.string.emergency_title,
            R.string.deadman_tab to R.string.deadman_tab,
            R.string.settings_title to R.string.settings_title,
        )) {
            click(hasContentDescription(text(button)))
            compose.waitFor(hasText(text(title)))
            back()
            // The quick photo action marks the vault screen again, so each round starts from the
            // same place.
            compose.waitFor(hasText(text(R.string.quick_photo)))
        }
    }

    @Test
    fun anEntryOpensItsEditorWhoseActionsOpenTheirRoutes() {
        // A real 40×30 PNG, so the attachment is a decodable image and MediaTools can make its
        // thumbnail.
        val photo = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        runBlocking {
            val repository = AppContainer.vaultRepository(appContext)
            val id = repository.createEntry(VaultLayer.UTILITY, VaultEntryType.NOTE, "Дача")
            repository.attach(id, photo.inputStream(), "dacha.png", "image/png", MediaTools.thumbnailFromImage(photo))
        }
        click(hasText("Дача"))
        // The open action sits in the menu that clicking the entry shows.
        click(hasText(text(R.string.entry_menu_open)))
        compose.waitFor(hasText(text(R.string.entry_action_camera)))

        click(hasText(text(R.string.entry_action_camera)))
        compose.waitFor(hasText(text(R.string.camera_mode_photo)))
        back()

        click(hasText(text(R.string.entry_action_import)))
        // Robolectric records the activity started for a result instead of running it, so a
        // non-null record proves the import action launched a picker.
        assertNotNull(shadowOf(compose.activity).nextStartedActivityForResult)

        // The attachment tile is found by its display name. On the phone-sized screen configured
        // above, its centre is the tile itself.
        click(hasContentDescription("dacha.png"))
        compose.waitFor(hasContentDescription(text(R.string.common_close)))
        // The viewer has finished loading once its indeterminate progress indicator is gone; only
        // then is the absence of the missing-file text meaningful.
        compose.waitForGone(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
        assertEquals(0, compose.onAllNodes(hasText(text(R.string.viewer_missing))).fetchSemanticsNodes().size)
    }
}
