/*
 * Exercises the dead man's switch screen through its UI, which every test reaches by creating the
 * vault in openScreen and tapping the switch's tab. The tests arm and disarm the switch, pick day
 * counts and check the state line, and build and verify the release archive. They also edit herald
 * recipients and the mailbox and run the rehearsal. Results are read back from the app's stores
 * (DeadMansSwitch, HeraldSettings, DeviceStateStore), from WorkManager's test instance, and from
 * Robolectric shadows of the alarm, power, SMS and activity services. The compose clock is driven
 * by hand, so click and type move it on and do their own scrolling.
 */
package com.briverix.vault.ui.deadman

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.os.PowerManager
import android.telephony.SmsManager
import androidx.compose.ui.test.assertIsNotEnabled
import com.briverix.vault.core.crypto.KeyDerivation
import com.briverix.vault.core.herald.HeraldChannel
import com.briverix.vault.core.herald.HeraldRecipient
import com.briverix.vault.core.herald.HeraldSettings
import com.briverix.vault.core.herald.MailProvider
import com.briverix.vault.core.herald.TestMailServer
import com.briverix.vault.core.io.VaultFileStore
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.mainActivityRule
import com.briverix.vault.rowMenu
import com.briverix.vault.ui.AppContainer
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.R
import com.briverix.vault.appContext
import com.briverix.vault.core.deadman.DeadMansSwitch
import com.briverix.vault.core.state.DeviceStateStore
import com.briverix.vault.submitPassword
import com.briverix.vault.text
import com.briverix.vault.waitFor
import java.time.Duration
import java.time.Instant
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

/** The dead man's switch screen, reached from the vault as the owner reaches it. */
@RunWith(RobolectricTestRunner::class)
class DeadMansScreenTest {

    /**
     * Kept as a plain field so that it starts only inside the rule chain.
     */
    private val compose = mainActivityRule()
    /**
     * A local SMTP server that serves as a rule and as the mailbox that HeraldSettings is pointed
     * at in the rehearsal test.
     */
    private val mail = TestMailServer()

    /**
     * From outside to inside the order is app state, then mail server, then activity. The server
     * is therefore up for as long as the activity runs.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(mail).around(compose)

    /**
     * A getter, so each read builds a new DeadMansSwitch over the app context instead of keeping
     * one instance across the test.
     */
    private val dms get() = DeadMansSwitch(appContext)
    /**
     * Shadow of the alarm manager, whose scheduledAlarms list shows what arming scheduled.
     */
    private val alarms get() = shadowOf(appContext.getSystemService(AlarmManager::class.java))

    /**
     * JUnit runs this inside the rules, so the activity is already launched when the clock is
     * switched to manual.
     */
    @Before
    fun setUp() {
        compose.mainClock.autoAdvance = false
        // Swaps in WorkManager's synchronous test instance. Enqueued work then shows up in
        // getWorkInfos without running on a background executor.
        WorkManagerTestInitHelper.initializeTestWorkManager(appContext)
    }

    @Test
    fun toggleArmsWithDailyCheckAlarmAndNotificationRequestAndDisarms() {
        openScreen()
        // The first toggleable node on the screen is the arming switch.
        click(isToggleable())
        compose.waitFor(hasText(text(R.string.settings_silence_days)))
        assertEquals(WorkInfo.State.ENQUEUED, dailyWork().state)
        // Arming schedules exactly one alarm next to the daily work.
        assertEquals(1, alarms.scheduledAlarms.size)
        // Arming also asks for the notification permission, as the activity's last permission
        // request shows.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)

        // A second tap on the same switch disarms it.
        click(isToggleable())
        compose.waitForIdle()
        // Disarming cancels the daily work instead of removing it, so its state reads CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, dailyWork().state)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(dms.enabled)
    }

    @Test
    fun daysChoiceAndLastSignSetTheStateLine() {
        openScreen()
        // Twenty days of silence: with 30 and 7 days the switch is armed, 10 days before release.
        DeviceStateStore(appContext).put(DeadMansSwitch.KEY_LAST_SIGN, Instant.now().minus(Duration.ofDays(20)).toEpochMilli())
        click(isToggleable())
        compose.waitFor(hasText(text(R.string.deadman_state_armed, 10)))
        // Two chips read "14". Index 1 is taken to be the warning row, so the warning becomes 14
        // days. With 30 − 20 = 10 days left, which is within 14, the line changes to warning.
        click(hasText("14"), index = 1)
        compose.waitFor(hasText(text(R.string.deadman_state_warning, 10)))
        // Index 0 sets the silence to 14 days. Twenty days have already passed, so the line shows
        // the switch as triggered.
        click(hasText("14"), index = 0)
        compose.waitFor(hasText(text(R.string.deadman_state_triggered)))
        // Silence of 90 days leaves 90 − 20 = 70 days, which is more than the 14-day warning, so
        // the switch is armed again.
        click(hasText("90"))
        compose.waitFor(hasText(text(R.string.deadman_state_armed, 70)))
        assertEquals(90 to 14, dms.silenceDays to dms.warningDays)
    }

    @Test
    fun healthCardShowsTheChecksAndRecheckReadsThemAgain() {
        openScreen()
        click(isToggleable())
        compose.waitFor(hasText(text(R.string.health_title)))
        // With battery optimisation still applied, the health card warns that the system may delay
        // the daily check.
        compose.waitFor(hasText("Система вправе откладывать", substring = true))
        // The owner lifts the battery restriction in the system's settings, then comes back.
        shadowOf(appContext.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(appContext.packageName, true)
        // Pressing recheck makes the card read the power manager again and show the new result.
        click(hasText(text(R.string.health_recheck)))
        compose.waitFor(hasText("Система не усыпляет ежедневную проверку."))
    }

    /** A phone-sized screen, so that the vault's list shows both rows. */
    @Test
    @Config(qualifiers = "w411dp-h914dp")
    fun archiveIsBuiltFromMarkedEntriesAndVerifiesItsPassphrase() {
        // These are lateinit because they are assigned inside the lambda passed to openScreen.
        lateinit var marked: String
        lateinit var unmarked: String
        openScreen {
            runBlocking {
                val repository = AppContainer.vaultRepository(appContext)
                // A body of 100 random UUIDs is 100 × 36 characters plus 99 newlines, 3699
                // characters in all. That is enough to push the archive past the 1024-byte check
                // below.
                val body = List(100) { UUID.randomUUID().toString() }.joinToString("\n")
                marked = repository.createEntry(VaultLayer.UTILITY, VaultEntryType.NOTE, "Завещание", body)
                // Two attachments under one name each get their own entry in the archive.
                repeat(2) { repository.attach(marked, "скан $it".byteInputStream(), "скан.txt", "text/plain") }
                unmarked = repository.createEntry(VaultLayer.UTILITY, VaultEntryType.NOTE, "Личное")
            }
            // Both are marked in the vault's row menu, whose item then unmarks the second.
            compose.rowMenu("Завещание", R.string.entry_menu_release_mark)
            compose.rowMenu("Личное", R.string.entry_menu_release_mark)
            compose.rowMenu("Личное", R.string.entry_menu_release_unmark)
        }
        click(isToggleable())
        // Once the switch is armed, the archive section reports that no archive has been built
        // yet.
        compose.waitFor(hasText(text(R.string.settings_archive_missing)))
        type(hasSetTextAction(), "short pass")
        // With the short phrase in the field, the build button stays disabled.
        compose.onNode(hasText(text(R.string.settings_archive_build))).assertIsNotEnabled()
        // performTextReplacement replaces the field's text rather than adding to it.
        type(hasSetTextAction(), "long release phrase")
        click(hasText(text(R.string.settings_archive_build)))
        // The archive is written to release/archive.bin under noBackupFilesDir.
        val archive = File(appContext.noBackupFilesDir, "release/archive.bin")
        compose.waitFor(SemanticsMatcher("archive size") {
            // The file's length is read on every check, so the wait ends only once the file is
            // over 1 KiB and the screen shows its size in whole KiB. For example, 3000 bytes shows
            // as 2.
            archive.length() > 1024 && hasText(text(R.string.settings_archive_ready, archive.length() / 1024)).matches(it)
        })
        click(hasText(text(R.string.settings_archive_verify)))
        compose.waitFor(hasText("Фраза подходит: архив открывается"))
        // Verifying with a different phrase must give the failure message.
        type(hasSetTextAction(), "wrong release phrase")
        click(hasText(text(R.string.settings_archive_verify)))
        compose.waitFor(hasText("Фраза не подходит или архив не собран"))

        // Opened with its phrase, the archive holds the marked entry and its attachments only.
        val salt = Base64.getDecoder().decode(DeviceStateStore(appContext).getString("release.salt"))
        val key = KeyDerivation.deriveKek("long release phrase".toCharArray(), salt)
        // A VaultFileStore over the release folder decrypts archive.bin with that key, and the
        // result is read as a ZIP.
        val zip = ZipInputStream(VaultFileStore(key, archive.parentFile!!).readBlob("archive.bin").inputStream())
        // The sequence ends at the first null, which is when the ZIP has no more entries.
        val names = generateSequence { zip.nextEntry?.name }.toList()
        // The manifest comes first, then the note's text, then its first attachment under its
        // plain name.
        assertEquals(listOf("manifest.txt", "entries/$marked.txt", "entries/$marked/скан.txt"), names.take(3))
        // The second attachment with the same name gets a 36-character UUID and a dash before its
        // name, which makes 4 entries in all.
        assertTrue(names.size == 4 && names[3].matches(Regex("entries/$marked/[-0-9a-f]{36}-скан.txt")))
        // No entry path contains the unmarked entry's id.
        assertFalse(names.any { unmarked in it })
    }

    @Test
    fun recipientsAreAddedChangedSavedRemovedAndFlushedOnLeaving() {
        openScreen()
        click(isToggleable())
        // Adding an SMS recipient asks for the SEND_SMS permission.
        click(hasText(text(R.string.herald_add_sms)))
        assertTrue(Manifest.permission.SEND_SMS in
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        // Fields are found by their label text, so each one is typed into while it is still
        // showing that label.
        type(hasText(text(R.string.herald_target_phone)), "+15550100")
        type(hasText(text(R.string.herald_message_for)), "Ключ у нотариуса")
        click(hasText(text(R.string.herald_save)))
        // The saved notice confirms the first recipient was stored before the second one is added.
        compose.waitFor(hasText(text(R.string.herald_saved)))
        click(hasText(text(R.string.herald_add_email)))
        type(hasText(text(R.string.herald_target_email)), "friend@example.org")
        type(hasText(text(R.string.herald_message_for)), "Архив во вложении")
        click(isToggleable(), index = 1)
        click(hasText(text(R.string.herald_save)))
        compose.waitFor(hasText("friend@example.org"))
        val herald = HeraldSettings(appContext)
        assertEquals(
            listOf(
                Triple("+15550100", "Ключ у нотариуса", false),
                Triple("friend@example.org", "Архив во вложении", false),
            ),
            herald.recipients.map { Triple(it.target, it.message, it.attachArchive) },
        )

        // An edit left unsaved is stored when the screen is left.
        click(hasText("+15550100"))
        type(hasText("Ключ у нотариуса"), "Ключ у соседа")
        // The second remove button belongs to the email recipient. Removing it is stored at once,
        // as the next assertion shows.
        click(hasContentDescription(text(R.string.herald_remove)), index = 1)
        assertEquals(listOf("+15550100"), herald.recipients.map { it.target })
        click(hasContentDescription(text(R.string.common_back)))
        compose.waitFor(hasText(text(R.string.vault_title)))
        // After leaving, the clock is moved on by 2 s. Only then must the unsaved message edit
        // have been written.
        compose.mainClock.advanceTimeBy(2_000)
        assertEquals(listOf("Ключ у соседа"), herald.recipients.map { it.message })
    }

    @Test
    fun mailboxTakesAPresetOrACustomServerWithItsAppPassword() {
        openScreen()
        click(isToggleable())
        click(hasText(text(R.string.herald_add_email)))
        // Choosing a preset fills in its SMTP host and port.
        click(hasText(MailProvider.YANDEX.label))
        val herald = HeraldSettings(appContext)
        assertEquals("smtp.yandex.ru" to 465, herald.mailHost to herald.mailPort)
        click(hasText(MailProvider.CUSTOM.label))
        // Two nodes carry the address label text, and the second of them is typed into.
        type(hasText(text(R.string.mailbox_address)), "owner@example.org", index = 1)
        type(hasText(text(R.string.mailbox_password)), "app password")
        type(hasText(text(R.string.mailbox_host)), "127.0.0.1")
        // The port field is found by the 465 that the preset left in it. hasSetTextAction excludes
        // any plain text that reads the same.
        type(hasText("465") and hasSetTextAction(), "2465")
        click(hasText(text(R.string.mailbox_save)))
        compose.waitFor(hasText("Ящик сохранён. Проверьте его тестовой отправкой"))
        assertEquals(MailProvider.CUSTOM, herald.mailProvider)
        assertEquals(listOf("owner@example.org", "app password", "127.0.0.1", "2465"),
            listOf(herald.smtpUser, herald.smtpPassword, herald.mailHost, herald.mailPort.toString()))
        // With user, password, host and port all set, the herald plan reports the mail account as
        // ready.
        assertTrue(herald.plan().mailAccountReady)
    }

    @Test
    fun rehearsalSimulatesTheTriggerTestsTheHeraldAndResetsTheDeliveredMark() {
        // The permission is granted before the screen opens, so the rehearsal can send the SMS
        // without a prompt.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.SEND_SMS)
        val herald = HeraldSettings(appContext)
        // One recipient for each channel, stored directly instead of through the UI.
        herald.recipients = listOf(
            HeraldRecipient("s", HeraldChannel.SMS, "+15550100", "Ключ у нотариуса", false),
            HeraldRecipient("m", HeraldChannel.EMAIL, "friend@example.org", "Архив во вложении", true),
        )
        // Points the herald's mail settings at the local test server.
        mail.configure(herald)
        // The delivered mark is set beforehand so that the reset at the end has something to
        // clear.
        herald.delivered = true
        // The switch is armed before the screen opens, so the rehearsal button is there from the
        // start.
        dms.enabled = true
        openScreen()

        click(hasText(text(R.string.deadman_rehearsal_run)))
        // Both matchers must hold on the same node. Formatting the last-check string with an empty
        // argument leaves its fixed prefix, which is then matched as a substring.
        compose.waitFor(hasText(text(R.string.deadman_last_check, ""), substring = true) and
            hasText("тест: SMS — 1 из 1, писем — 1 из 1", substring = true))
        // The rehearsal email's subject carries the test prefix.
        assertEquals("[ТЕСТ] Сообщение, оставленное для вас", mail.received(1).single().subject)
        val sms = shadowOf(appContext.getSystemService(SmsManager::class.java))
        // The rehearsal SMS is the recipient's own message with the same test prefix.
        assertEquals("[ТЕСТ] Ключ у нотариуса", sms.lastSentTextMessageParams.text)

        click(hasText(text(R.string.settings_herald_test)))
        compose.waitFor(hasText("Тестовая отправка: тест: SMS — 1 из 1, писем — 1 из 1"))
        // The herald test sends one more email, which makes two in all.
        assertEquals(2, mail.received(2).size)

        click(hasText(text(R.string.settings_herald_reset)))
        compose.waitFor(hasText("Отметка сброшена", substring = true))
        assertFalse(herald.delivered)
        // Once the mark is reset, no node shows the delivered label.
        assertTrue(compose.onAllNodes(hasText(text(R.string.settings_herald_delivered))).fetchSemanticsNodes().isEmpty())
    }

    /** Creates the vault on the lock screen and opens the switch's screen from the vault. */
    /** Creates the vault, runs [inVault] on the vault screen, then opens the dead man's screen. */
    private fun openScreen(inVault: () -> Unit = {}) {
        compose.waitFor(hasText(text(R.string.lock_action_create)))
        compose.submitPassword("correct horse", text(R.string.lock_action_create))
        // The switch's tab shows up only once the vault screen is open.
        compose.waitFor(hasContentDescription(text(R.string.deadman_tab)))
        // The clock is moved on by a second so the vault screen can finish its transition before
        // inVault runs.
        compose.mainClock.advanceTimeBy(1_000)
        inVault()
        compose.onNode(hasContentDescription(text(R.string.deadman_tab))).performClick()
        compose.waitFor(hasText(text(R.string.settings_deadman_hint)))
        // The same one-second step lets the dead man's screen settle before the test starts acting
        // on it.
        compose.mainClock.advanceTimeBy(1_000)
    }

    /**
     * Scrolls the screen to a node and clicks it. The screen scrolls with an animation, which
     * runs only as the hand-driven clock is moved on (performScrollTo would wait for ever).
     */
    private fun click(matcher: SemanticsMatcher, index: Int = 0) {
        // The clock is moved on first, so any earlier change has been drawn before the node is
        // looked up.
        compose.mainClock.advanceTimeBy(1_000)
        val node = compose.onAllNodes(matcher)[index]
        // The first scrollable node is taken to be the screen's scrolling column.
        val screen = compose.onAllNodes(hasScrollAction()).onFirst()
        val view = screen.fetchSemanticsNode().boundsInRoot
        // The target is the node's vertical centre in root coordinates.
        val target = node.fetchSemanticsNode().let { it.positionInRoot.y + it.size.height / 2 }
        if (target !in view.top..view.bottom) {
            // Scrolls by the distance from the view's centre to the target. For example, a target
            // at 1500 with the view spanning 0 to 900 scrolls by 1500 − 450 = 1050.
            screen.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, target - view.center.y) }
            compose.mainClock.advanceTimeBy(1_000)
        }
        node.performClick()
        // waitForIdle lets the click's effects settle before the caller asserts anything.
        compose.waitForIdle()
    }

    private fun type(matcher: SemanticsMatcher, value: String, index: Int = 0) {
        compose.mainClock.advanceTimeBy(1_000)
        // Replaces the field's whole text, so a field that was filled in earlier ends up holding
        // only the new value.
        compose.onAllNodes(matcher)[index].performTextReplacement(value)
        compose.waitForIdle()
    }

    /**
     * single() fails unless exactly one piece of work exists under the switch's unique name.
     */
    private fun dailyWork(): WorkInfo =
        WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(DeadMansSwitch.WORK_NAME).get().single()
}
