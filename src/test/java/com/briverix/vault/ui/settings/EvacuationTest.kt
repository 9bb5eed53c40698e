package com.briverix.vault.ui.settings

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.R
import com.briverix.vault.appContext
import com.briverix.vault.core.evacuation.VaultContainer
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.VaultState
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.mainActivityRule
import com.briverix.vault.submitPassword
import com.briverix.vault.text
import com.briverix.vault.ui.AppContainer
import com.briverix.vault.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Evacuation: export of the vault to an encrypted container and restore from one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class EvacuationTest {

    private val compose = mainActivityRule()

    /**
     * AppStateRule is the outer rule, so its setup runs before the activity starts and its
     * teardown runs after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    /**
     * This is a getter, so each use asks AppContainer again and the reads after the restore's
     * unlock get whatever repository it returns at that moment.
     */
    private val repository get() = AppContainer.vaultRepository(appContext)

    @Before
    fun openSettingsWithEntries() {
        // Frames now run only when settle, settleUntil or advanceTimeBy move the clock.
        compose.mainClock.autoAdvance = false
        PickedFiles.install()
        // This creates the vault with MASTER; the repository writes below need it open.
        compose.openSettings()
        runBlocking {
            // This note and its attachment are what the export counts and what the restore test
            // reads back byte for byte.
            val id = repository.createEntry(VaultLayer.UTILITY, VaultEntryType.NOTE, "Passport 4510")
            repository.attach(id, "scan of the passport".byteInputStream(), "scan.txt", "text/plain")
            // This legacy note is what an export of the utility layer alone must leave out.
            repository.createEntry(VaultLayer.LEGACY, VaultEntryType.NOTE, "Last will")
        }
    }

    /**
     * The field is cleared first so that a second call replaces the earlier passphrase instead of
     * appending to it. onNode needs exactly one editable field on screen.
     */
    private fun typePassphrase(passphrase: String) {
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(passphrase)
        compose.settle()
    }

    @Test
    fun exportWritesTheChosenLayerSealedByAPassphraseOfTwelveOrMore() {
        // "short" has 5 characters, so the hint is formatted with 7, the count still missing to
        // reach twelve.
        typePassphrase("short")
        compose.onNodeWithText(text(R.string.settings_passphrase_short, 7)).assertExists()
        // The disabled button takes the click but starts nothing, so no activity-for-result is
        // recorded.
        compose.onNodeWithText(text(R.string.settings_export)).assertIsNotEnabled().performClick()
        assertNull(shadowOf(compose.activity).nextStartedActivityForResult)

        // PHRASE has 20 characters, above the minimum, which enables the export.
        typePassphrase(PHRASE)
        compose.onNodeWithText(text(R.string.vault_layer_utility)).performClick()
        compose.onNodeWithText(text(R.string.settings_export)).performClick()
        // This answers the picker the export started with a URI whose output stream writes the
        // cache file utility.bbx.
        compose.activity.answerPicker(PickedFiles.uri("utility.bbx"))
        compose.waitFor(hasText("Контейнер выгружен: вложений 1", substring = true))
        val container = pickedFile("utility.bbx").readBytes()
        assertEquals("BBEX", String(container, 0, 4, Charsets.US_ASCII))
        // ISO-8859-1 maps each byte to one char, so a title stored in plain text anywhere in the
        // container would appear as this substring.
        assertFalse(String(container, Charsets.ISO_8859_1).contains("Passport 4510"))

        // What it holds, as a restore on this device finds it: the utility layer only.
        runBlocking {
            // The restore opens the container with PHRASE and re-keys it under NEW_MASTER; the
            // unlock is needed before the repository can be read.
            VaultContainer(appContext).restore(container.inputStream(), PHRASE.toCharArray(), NEW_MASTER.toCharArray())
            DatabaseProvider.unlock(appContext, NEW_MASTER.toCharArray())
            assertEquals(listOf("Passport 4510"), repository.observeEntries(VaultLayer.UTILITY).first().map { it.title })
            assertEquals(emptyList<String>(), repository.observeEntries(VaultLayer.LEGACY).first().map { it.title })
        }
    }

    @Test
    fun restoreReplacesTheVaultUnderANewMasterPasswordAndAWrongPassphraseLeavesItAlone() {
        // The export passes no layer argument, and it runs before the draft exists, so a
        // successful restore must drop the draft.
        pickedFile("vault.bbx").outputStream().use { runBlocking { VaultContainer(appContext).export(it, PHRASE.toCharArray()) } }
        runBlocking { repository.createEntry(VaultLayer.UTILITY, VaultEntryType.NOTE, "Draft after the export") }

        restoreThroughTheCard("not the phrase", NEW_MASTER)
        compose.waitShown(hasText("Контейнер не открывается этой фразой или повреждён"))
        assertEquals(VaultState.Unlocked, DatabaseProvider.state.value)
        // The count of 2 is the passport note plus the draft, so the failed restore changed
        // nothing.
        assertEquals(2, runBlocking { repository.observeEntries(VaultLayer.UTILITY).first() }.size)

        // The model is taken while the settings entry is still on show; settingsModel requires
        // exactly one SettingsViewModel across the navigation stores.
        val model = compose.activity.settingsModel()
        restoreThroughTheCard(PHRASE, NEW_MASTER)
        // This waits on the model's message rather than the screen, because a successful restore
        // locks the vault.
        compose.settleUntil("the restore") { model.uiState.value.message == "Сейф восстановлен. Откройте его новым мастер-паролем" }
        assertEquals(VaultState.Locked, DatabaseProvider.state.value)
        compose.waitShown(hasText(text(R.string.lock_action_unlock)))
        compose.submitPassword(NEW_MASTER, text(R.string.lock_action_unlock))
        compose.waitFor(hasContentDescription(text(R.string.common_back)))
        // Back leaves settings for the vault list, where the restored entries are checked.
        compose.onNode(hasContentDescription(text(R.string.common_back))).performClick()
        // The list shows what it last held until the restored vault's entries reach it.
        compose.waitShown(hasText("Passport 4510"))
        compose.waitGone(hasText("Draft after the export"))
        val entry = runBlocking { repository.observeEntries(VaultLayer.UTILITY).first() }.single()
        val scan = runBlocking { repository.observeEntry(entry.id).first() }!!.attachments.single()
        // The attachment's bytes survive the export and restore unchanged.
        assertEquals("scan of the passport", repository.openStream(scan).use { it.readBytes().decodeToString() })
    }

    /** Picks the container on the evacuation card and confirms the restore with [master]. */
    private fun restoreThroughTheCard(passphrase: String, master: String) {
        typePassphrase(passphrase)
        compose.onNodeWithText(text(R.string.settings_restore)).performClick()
        compose.activity.answerPicker(PickedFiles.uri("vault.bbx"))
        // waitShown is used because the dialog's window needs the main looper advanced as well as
        // the Compose clock.
        compose.waitShown(hasText(text(R.string.settings_restore_title)))
        // The master field is picked by its text, because the card's passphrase field also has a
        // set-text action.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.settings_restore_master))).performTextReplacement(master)
        compose.settle()
        compose.onNodeWithText(text(R.string.settings_restore_confirm)).performClick()
        // The dialog closes after a wrong phrase too, so callers check the outcome themselves.
        compose.waitGone(hasText(text(R.string.settings_restore_title)))
    }

    private companion object {
        /**
         * The phrase has 20 characters, enough to enable export and restore.
         */
        const val PHRASE = "twelve chars or more"
        const val NEW_MASTER = "new master pw"
    }
}
