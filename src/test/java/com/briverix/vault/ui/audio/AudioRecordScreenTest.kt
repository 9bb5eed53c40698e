/*
 * Checks the audio screen from the quick action through to a stored recording. The vault is
 * opened, the microphone permission granted through the prompt, and recording started and stopped.
 * Because the shadowed MediaRecorder writes no sound, the first pass stores no attachment. The
 * second pass drives VaultAudioRecorder directly: it writes known bytes into the recorder's
 * private target file and checks that stopAndStore stores them as an attachment readable from the
 * repository, and that the file is removed afterwards.
 */
package com.briverix.vault.ui.audio

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.R
import com.briverix.vault.allowRequestedPermission
import com.briverix.vault.appContext
import com.briverix.vault.core.media.VaultAudioRecorder
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.mainActivityRule
import com.briverix.vault.openVault
import com.briverix.vault.text
import com.briverix.vault.ui.AppContainer
import com.briverix.vault.waitFor
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class AudioRecordScreenTest {

    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    @Test
    fun asksForTheMicrophoneRecordsAndStoresTheRecordingInTheEntry() {
        compose.mainClock.autoAdvance = false
        compose.openVault()
        // hasClickAction narrows the match to the clickable quick action, in case the same text
        // appears on another node.
        compose.onNode(hasText(text(R.string.quick_audio)) and hasClickAction()).performClick()
        compose.waitFor(hasText(text(R.string.audio_permission)))
        // Grants RECORD_AUDIO in answer to the screen's request.
        compose.allowRequestedPermission(compose.activity, Manifest.permission.RECORD_AUDIO)
        compose.waitFor(hasText(text(R.string.audio_start)))

        // Robolectric's MediaRecorder starts and stops, but writes no sound: nothing is stored and
        // the screen goes back to the vault.
        compose.onNode(hasContentDescription(text(R.string.audio_start)) and hasClickAction()).performClick()
        // The timer at 00:00 shows recording has started; with the clock held, it does not move
        // on.
        compose.waitFor(hasText("00:00"))
        compose.onNode(hasContentDescription(text(R.string.audio_stop)) and hasClickAction()).performClick()
        compose.waitFor(hasText(text(R.string.vault_title)))
        val dao = DatabaseProvider.requireDatabase().vaultDao()
        // single() asserts that the quick action created exactly one entry in the utility layer.
        val entryId = runBlocking { dao.observeEntries(VaultLayer.UTILITY, false).first() }.single().id
        assertEquals(0, runBlocking { dao.getAttachments(entryId) }.size)

        // The recording the test gives in the recorder's file is stored encrypted, then shredded.
        val recorder = VaultAudioRecorder(appContext, AppContainer.vaultRepository(appContext))
        recorder.start()
        // The output file is read from the recorder's private field, so the test can fill it with
        // bytes as if recording had produced them.
        val file = VaultAudioRecorder::class.java.getDeclaredField("target").apply { isAccessible = true }.get(recorder) as File
        // 70,000 bytes of a repeating pattern from 0 to 250, so that a shifted or cut read would
        // not match.
        val voice = ByteArray(70_000) { (it % 251).toByte() }
        file.writeBytes(voice)
        // !! fails the test if stopAndStore stores nothing.
        val attachment = runBlocking { recorder.stopAndStore(entryId) }!!
        assertEquals("audio/mp4" to file.name, attachment.mimeType to attachment.displayName)
        // Reading the attachment through the repository must give back the exact bytes written.
        assertArrayEquals(voice, AppContainer.vaultRepository(appContext).openStream(attachment).use { it.readBytes() })
        // After storing, the recorder's file is gone and the recorder is no longer recording.
        assertFalse(file.exists() || recorder.isRecording)
    }
}
