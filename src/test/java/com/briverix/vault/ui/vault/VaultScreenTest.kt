/*
 * Drives the vault list screen through the UI under Robolectric. Each test seeds entries directly
 * through the DAO or the repository, waits for the Compose tree to show them, and then acts on the
 * screen. AppStateRule wraps the activity rule, so its setup runs before the activity starts and
 * its teardown runs after the activity ends. The @Before step stops the main clock from advancing
 * on its own and opens the vault, so every test waits on the UI only through waitFor, waitForGone
 * and waitUntilTrue. The tests cover list order and layer switching, search scope, quick capture,
 * the row menu's move and delete, and encrypted export of a selection.
 */
package com.briverix.vault.ui.vault

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.R
import com.briverix.vault.appContext
import com.briverix.vault.core.crypto.KeyDerivation
import com.briverix.vault.core.evacuation.ChunkedGcmInputStream
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.data.db.entity.VaultEntryEntity
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.mainActivityRule
import com.briverix.vault.openVault
import com.briverix.vault.rowMenu
import com.briverix.vault.text
import com.briverix.vault.ui.AppContainer
import com.briverix.vault.waitFor
import com.briverix.vault.waitForGone
import com.briverix.vault.waitUntilTrue
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A phone-sized screen, so that the list below the header, quick actions and search shows rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class VaultScreenTest {

    private val compose = mainActivityRule()

    /**
     * The outer rule's setup runs first and its teardown runs last, so the app state exists for
     * the whole life of the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    /**
     * A getter rather than a stored value, so every use asks DatabaseProvider at that moment and
     * not at construction, which happens before any rule has run.
     */
    private val dao get() = DatabaseProvider.requireDatabase().vaultDao()

    @Before
    fun openVault() {
        // With auto-advance off, the Compose clock moves only when the test or its wait helpers
        // move it.
        compose.mainClock.autoAdvance = false
        compose.openVault()
    }

    /**
     * Blocks until the NOTE row is written, so it exists before the UI is awaited. createdAt and
     * updatedAt both sit minutesAgo before now, which lets the tests set recency. The returned
     * entity carries the id for later DAO calls.
     */
    private fun seed(
        title: String,
        layer: VaultLayer = VaultLayer.UTILITY,
        minutesAgo: Long = 0,
        favourite: Boolean = false,
        body: String? = null,
    ): VaultEntryEntity {
        val at = Instant.now().minus(minutesAgo, ChronoUnit.MINUTES)
        val entry = VaultEntryEntity(
            layer = layer, type = VaultEntryType.NOTE, title = title, body = body,
            isFavorite = favourite, createdAt = at, updatedAt = at,
        )
        runBlocking { dao.upsert(entry) }
        return entry
    }

    /**
     * Attaches 3000 bytes of 0, 1, 2 and so on, wrapping through the signed byte range. The test
     * below finds both this blob and a thumbnail file on disk after the call.
     */
    private fun attachTo(entry: VaultEntryEntity): VaultAttachmentEntity = runBlocking {
        AppContainer.vaultRepository(appContext)
            .attach(entry.id, ByteArrayInputStream(ByteArray(3000) { it.toByte() }), "file.bin", "application/octet-stream", byteArrayOf(1, 2, 3))
    }

    /**
     * Reads the unmerged tree, so the title text is its own node, and takes the top edge in root
     * coordinates. A smaller value means higher on the screen.
     */
    private fun top(title: String) =
        compose.onNodeWithText(title, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top

    /**
     * Sends back through the activity's dispatcher on the UI thread, as a system back press would.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun listsALayerFavouritesFirstThenNewestAndSwitchesLayers() {
        // This entry is the oldest but a favourite. The expected order is therefore this one, then
        // the 1-minute entry, then the 60-minute one, as the assertion below checks.
        seed("Старая любимая", minutesAgo = 90, favourite = true)
        seed("Вчерашняя", minutesAgo = 60)
        seed("Свежая", minutesAgo = 1)
        seed("В ковчеге", layer = VaultLayer.LEGACY)
        compose.waitFor(hasText("Вчерашняя"))
        assertTrue(top("Старая любимая") < top("Свежая") && top("Свежая") < top("Вчерашняя"))
        // Only the current layer (UTILITY by default) is listed.
        compose.onNodeWithText("В ковчеге").assertDoesNotExist()

        compose.onNodeWithText(text(R.string.vault_layer_legacy)).performClick()
        compose.waitFor(hasText("В ковчеге"))
        compose.waitForGone(hasText("Свежая"))
        // single() throws unless the LEGACY layer holds exactly one entry. Deleting it through the
        // DAO alone must still turn the list into its empty message.
        runBlocking { dao.deleteById(dao.observeEntries(VaultLayer.LEGACY, false).first().single().id) }
        compose.waitFor(hasText(text(R.string.vault_empty_ark)))
    }

    @Test
    fun searchFindsTextInTheCurrentLayerOnly() {
        seed("Покупки", body = "молоко и хлеб")
        seed("Почта", body = "пароль")
        seed("Запас", layer = VaultLayer.LEGACY, body = "сухое молоко")
        compose.waitFor(hasText("Почта"))
        // The search field is the only node on this screen that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("молоко")
        // Waits for a non-matching row to vanish before checking. The LEGACY entry's body also
        // contains the search word but must stay hidden, because it is in another layer.
        compose.waitForGone(hasText("Почта"))
        compose.onNodeWithText("Покупки").assertExists()
        compose.onNodeWithText("Запас").assertDoesNotExist()
    }

    @Test
    fun quickCaptureCreatesATitledEntryThenOpensItsCaptureScreen() {
        // Taps a quick action, waits for its screen, then goes back and waits for that screen to
        // disappear, so the next tap lands on the vault list again.
        fun capture(label: Int, screen: SemanticsMatcher, goBack: Boolean = true) {
            compose.onNode(hasText(text(label)) and hasClickAction()).performClick()
            compose.waitFor(screen)
            if (goBack) {
                back()
                compose.waitForGone(screen)
            }
        }
        // The camera screen is recognised by its selected mode tab containing the expected mode
        // label.
        capture(R.string.quick_photo, isSelected() and hasAnyDescendant(hasText(text(R.string.camera_mode_photo))))
        capture(R.string.quick_video, isSelected() and hasAnyDescendant(hasText(text(R.string.camera_mode_video))))
        capture(R.string.quick_audio, hasText(text(R.string.audio_title)))
        // The text capture stays on the entry editor, which the last assertion below relies on.
        capture(R.string.quick_text, hasText(text(R.string.entry_action_files)), goBack = false)

        // The DAO lists newest first when nothing is a favourite, so reversing gives the order of
        // the four captures.
        val entries = runBlocking { dao.observeEntries(VaultLayer.UTILITY, false).first() }.reversed()
        assertEquals(
            listOf(VaultEntryType.PHOTO, VaultEntryType.VIDEO, VaultEntryType.AUDIO, VaultEntryType.NOTE),
            entries.map { it.type },
        )
        // Two digits, a dot, two digits, a dot, four digits, a space, then hours and minutes.
        val stamp = "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"
        // Pairs each expected leading word with the entry of the same position. The failure
        // message is the actual title.
        listOf("Фото", "Видео", "Аудио", "Заметка").zip(entries).forEach { (word, entry) ->
            assertTrue(entry.title, entry.title.matches(Regex("$word $stamp")))
        }
        // The text entry's editor shows its title.
        compose.waitFor(hasText(entries.last().title))
    }

    @Test
    fun rowMenuMovesAnEntryToTheArkAndDeletesAnotherWithItsAttachmentFiles() {
        seed("Переезжает")
        val doomed = seed("Удаляется")
        val attachment = attachTo(doomed)
        val store = DatabaseProvider.fileStore(appContext)
        val files = listOf(attachment.relativePath, store.thumbnailPathFor(attachment))
        // Both the blob and its thumbnail must exist first, or the later absence check would prove
        // nothing.
        assertTrue(files.all(store::exists))
        compose.waitFor(hasText("Удаляется"))

        compose.rowMenu("Переезжает", R.string.entry_menu_move_ark)
        compose.waitForGone(hasText("Переезжает"))
        compose.rowMenu("Удаляется", R.string.entry_menu_delete)
        compose.waitForGone(hasText("Удаляется"))
        // The files are removed after the row has already left the list, so this polls until
        // neither exists.
        compose.waitUntilTrue("the attachment files shredded") { files.none(store::exists) }
        // Deleting the entry also removes its attachment rows.
        assertEquals(emptyList<VaultAttachmentEntity>(), runBlocking { dao.getAttachments(doomed.id) })

        compose.onNodeWithText(text(R.string.vault_layer_legacy)).performClick()
        // The moved entry turns up in the ark layer.
        compose.waitFor(hasText("Переезжает"))
    }

    @Test
    fun exportsTheSelectedEntriesToAnEncryptedContainer() {
        val kept = attachTo(seed("Уходит в контейнер"))
        // This entry also has an attachment, so the export must leave its files out, as the final
        // assertion checks.
        attachTo(seed("Остаётся"))
        compose.waitFor(hasText("Остаётся"))
        compose.rowMenu("Уходит в контейнер", R.string.vault_select)
        // The selection counter must read 1 before the export action is offered.
        compose.waitFor(hasText(text(R.string.vault_selected, 1)))
        compose.onNodeWithText(text(R.string.vault_select_export)).performClick()
        compose.waitFor(isDialog())
        // Types the password into the text field inside the dialog, not into the search field
        // behind it.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("двенадцать знаков")
        compose.onNode(hasText(text(R.string.vault_select_export)) and hasAnyAncestor(isDialog())).performClick()
        compose.waitForGone(isDialog())

        // The system save picker answers with the file the test names.
        val target = File(appContext.filesDir, "выбранное.bbx")
        val activity = shadowOf(compose.activity)
        // Takes the activity started for a result by the export, which must be the system document
        // creator.
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        compose.runOnUiThread {
            // Delivers RESULT_OK with the target file's Uri, as if the user had picked that file.
            activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        }
        compose.waitForGone(hasText(text(R.string.vault_export_running)))
        // The kept attachment goes with its thumbnail: two files.
        compose.onNodeWithText("Контейнер собран: записей 1, вложений 2, ${target.length() / 1024} КБ").assertExists()
        // The header holds an int marker, five skipped bytes and a one-byte salt length followed
        // by the salt. Everything after that is read as a chunked GCM stream holding a zip.
        val names = DataInputStream(target.inputStream()).use { input ->
            assertEquals(0x42424558, input.readInt())
            input.skipBytes(5) // version, iterations
            val salt = ByteArray(input.readByte().toInt()).also(input::readFully)
            // The key is derived from the same password typed into the dialog and the salt taken
            // from the header.
            val key = KeyDerivation.deriveKek("двенадцать знаков".toCharArray(), salt)
            val zip = ZipInputStream(ChunkedGcmInputStream(input, key))
            // Reads entry names until nextEntry returns null, and keeps only those under blobs/.
            generateSequence { zip.nextEntry?.name }.filter { it.startsWith("blobs/") }.toSet()
        }
        val store = DatabaseProvider.fileStore(appContext)
        // Exactly the selected entry's blob and thumbnail, and nothing from the other entry.
        assertEquals(setOf("blobs/${kept.relativePath}", "blobs/${store.thumbnailPathFor(kept)}"), names)
    }
}
