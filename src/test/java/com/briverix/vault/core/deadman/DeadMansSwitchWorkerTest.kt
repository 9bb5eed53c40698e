/*
 * Exercises the dead man's switch's background side with WorkManager's test driver, Robolectric
 * shadows for alarms, SMS and notifications, and a local TLS mail server. Each test moves the last
 * life sign some days into the past in DeviceStateStore and arms the switch. It then either forces
 * a run of the periodic daily work or fires the alarm. Progress is polled in real time while the
 * main looper is idled, because the work runs on other threads. The first test follows the
 * warning, the trigger, the herald's SMS and letter, and the delivered mark; the second follows
 * the alarm's rescheduling and the boot broadcast.
 */
package com.briverix.vault.core.deadman

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.briverix.vault.AppStateRule
import com.briverix.vault.R
import com.briverix.vault.appContext
import com.briverix.vault.core.herald.HeraldChannel
import com.briverix.vault.core.herald.HeraldRecipient
import com.briverix.vault.core.herald.HeraldSettings
import com.briverix.vault.core.herald.TestMailServer
import com.briverix.vault.core.state.DeviceStateStore
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.text
import com.briverix.vault.ui.AppContainer
import jakarta.mail.internet.MimeMultipart
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The switch's background side: the daily check, the herald it sends, the alarm and the reboot. */
@RunWith(RobolectricTestRunner::class)
class DeadMansSwitchWorkerTest {

    /**
     * A rule in the chain below, so the server is running before each test and stopped after it.
     */
    private val mail = TestMailServer()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(mail)

    private val dms get() = DeadMansSwitch(appContext)
    private val alarms get() = shadowOf(appContext.getSystemService(AlarmManager::class.java))

    @Before
    fun testWorkManager() {
        // The test WorkManager has to exist before arming the switch, since arming is what
        // enqueues the unique work that dailyWork() reads.
        WorkManagerTestInitHelper.initializeTestWorkManager(appContext)
        // SEND_SMS is granted up front so the herald's SMS recipient can be sent to through the
        // shadowed SmsManager.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.SEND_SMS)
    }

    @Test
    fun dailyCheckWarnsThenTriggersAndSendsTheHeraldOnce() {
        // The archive is built, and the vault locked, before any check runs, so the letter can
        // carry it.
        val archive = buildReleaseArchive()
        val herald = HeraldSettings(appContext)
        // One recipient per channel. Only the mail recipient's last flag is true, and only the
        // letter is checked for the archive.
        herald.recipients = listOf(
            HeraldRecipient("s", HeraldChannel.SMS, "+15550100", "Ключ у нотариуса", false),
            HeraldRecipient("m", HeraldChannel.EMAIL, "friend@example.org", "Архив во вложении", true),
        )
        mail.configure(herald)
        // Twenty-five days of silence under the default settings only raises the warning, as the
        // next assertions show: one warning notification and no SMS.
        lastSignDaysAgo(25)
        dms.enabled = true

        runDailyCheck()
        assertEquals(listOf(text(R.string.deadman_warning_title)), notificationTitles())
        assertNull(sms().lastSentTextMessageParams)

        // Lowering the limit to 14 days puts the same 25 days past it, so the next run triggers.
        dms.silenceDays = 14
        runDailyCheck()
        assertTrue(text(R.string.deadman_triggered_title) in notificationTitles())
        assertEquals("+15550100", sms().lastSentTextMessageParams.destinationAddress)
        assertEquals("Ключ у нотариуса", sms().lastSentTextMessageParams.text)
        // received(1) waits up to ten seconds for one letter, and single() requires that exactly
        // one arrived.
        val letter = mail.received(1).single()
        assertEquals("friend@example.org", letter.allRecipients.single().toString())
        assertEquals(TestMailServer.OWNER, letter.from.single().toString())
        // The letter is multipart: part 0 is the text holding the recipient's message, and part 1
        // must match the archive file byte for byte.
        val parts = letter.content as MimeMultipart
        assertTrue((parts.getBodyPart(0).content as String).contains("Архив во вложении"))
        assertArrayEquals(archive, parts.getBodyPart(1).inputStream.readBytes())
        assertTrue(herald.delivered)

        // The delivered mark stops a second sending until it is reset.
        sms().clearLastSentTextMessageParams()
        // The check runs again with the delivered mark still set, and no SMS goes out.
        runDailyCheck()
        assertNull(sms().lastSentTextMessageParams)
        herald.delivered = false
        runDailyCheck()
        // received counts every letter so far, so 2 means exactly one new letter after the mark
        // was reset.
        assertEquals(2, mail.received(2).size)
        assertEquals("+15550100", sms().lastSentTextMessageParams.destinationAddress)
    }

    @Test
    fun alarmRunsTheCheckAndSetsTheNextAlarmAndBootSchedulesAgainWhenArmed() {
        // Forty days of silence is enough to trigger under the default limit, as the wait below
        // requires.
        lastSignDaysAgo(40)
        dms.enabled = true
        // Arming sets exactly one alarm.
        val first = alarms.scheduledAlarms.single()
        alarms.fireAlarm(first)
        // Firing the alarm must both run the check, shown by the triggered notification, and set a
        // new alarm.
        waitUntil { text(R.string.deadman_triggered_title) in notificationTitles() && alarms.scheduledAlarms.isNotEmpty() }
        // The replacement alarm lies in the future, not at the moment just fired.
        assertTrue(alarms.scheduledAlarms.single().triggerAtMs > System.currentTimeMillis())

        // A reboot drops the alarm; the boot broadcast sets it again, but only while armed.
        DeadMansAlarm.cancel(appContext)
        dms.enabled = false
        appContext.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // A second of idling gives the boot receiver time to run; with the switch disarmed it must
        // set no alarm.
        idleFor(1_000)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        dms.enabled = true
        DeadMansAlarm.cancel(appContext)
        // Both the alarm and the unique work are removed, and result.get() blocks until the cancel
        // is applied. So the boot broadcast alone has to bring both back.
        WorkManager.getInstance(appContext).cancelUniqueWork(DeadMansSwitch.WORK_NAME).result.get()
        appContext.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }
        // ENQUEUED shows the boot broadcast scheduled the daily work again.
        assertEquals(WorkInfo.State.ENQUEUED, dailyWork().state)
    }

    /** Builds the release archive from one entry marked for release and returns its bytes. */
    private fun buildReleaseArchive(): ByteArray = runBlocking {
        // Building the archive needs an open vault holding an entry marked for release.
        DatabaseProvider.createVault(appContext, "correct horse".toCharArray())
        val repository = AppContainer.vaultRepository(appContext)
        val id = repository.createEntry(VaultLayer.UTILITY, VaultEntryType.NOTE, "Завещание", "У нотариуса")
        repository.setReleaseOnDeadMansSwitch(id, true)
        ReleaseArchive(appContext).build(repository, "long release phrase".toCharArray())
        // The check runs while the vault is locked.
        DatabaseProvider.lock()
        // The file the build left behind is read after locking; !! fails the test if no archive
        // file exists.
        ReleaseArchive(appContext).archiveFile()!!.readBytes()
    }

    /** The last life sign, as if the owner had been silent for [days]. */
    private fun lastSignDaysAgo(days: Long) = DeviceStateStore(appContext).put(
        DeadMansSwitch.KEY_LAST_SIGN,
        Instant.now().minus(Duration.ofDays(days)).toEpochMilli(),
    )

    /**
     * single() also asserts there is exactly one work item under the unique name.
     */
    private fun dailyWork(): WorkInfo =
        WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(DeadMansSwitch.WORK_NAME).get().single()

    /** Lets the period of the daily work pass and waits until that run has finished. */
    private fun runDailyCheck() {
        val id = dailyWork().id
        // Marking the period delay as met lets the periodic work run now instead of a day later.
        WorkManagerTestInitHelper.getTestDriver(appContext)!!.setPeriodDelayMet(id)
        waitUntil { dailyWork().state != WorkInfo.State.RUNNING }
    }

    private fun sms() = shadowOf(appContext.getSystemService(SmsManager::class.java))

    private fun notificationTitles(): List<String> =
        shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE).orEmpty() }

    private fun waitUntil(condition: () -> Boolean) {
        // Polls for up to 30 seconds of wall time and fails with "timed out" after that.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertFalse("timed out", System.currentTimeMillis() > end)
            idleFor(50)
        }
    }

    /**
     * Idles the main looper repeatedly, with 10 ms sleeps, for at least the given wall time.
     * Callbacks posted from background threads get run this way. The do-while idles at least once,
     * even for zero.
     */
    private fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }
}
