/*
 * Drives the capture flow with Robolectric's camera service, which registers one back camera so
 * CameraX can start on it but never produces a frame. The test reaches quick photo from the vault
 * and grants the camera prompt, then sees the photo shutter fail because no frame arrives. It
 * switches to video and grants the microphone. The recording half is then called directly: a
 * prepared MP4 is sealed through VaultCamera into the only utility-layer entry. The test checks
 * the stored name, type and bytes, and that the temporary file was deleted.
 */
package com.briverix.vault.ui.capture

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.R
import com.briverix.vault.allowRequestedPermission
import com.briverix.vault.appContext
import com.briverix.vault.core.media.VaultCamera
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.mainActivityRule
import com.briverix.vault.openVault
import com.briverix.vault.text
import com.briverix.vault.ui.AppContainer
import com.briverix.vault.ui.viewer.tinyMp4
import com.briverix.vault.waitFor
import com.briverix.vault.waitForGone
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class CameraScreenTest {

    /**
     * Kept as a plain field rather than a rule of its own, so that it runs only inside the rule
     * chain below.
     */
    private val compose = mainActivityRule()

    /**
     * The chain makes AppStateRule the outer rule, so its setup runs before the activity launches
     * and its cleanup runs after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    @Test
    fun asksForTheCameraAndMicrophoneThenStoresWhatTheCameraDelivers() {
        // Robolectric's camera service with one back camera: CameraX starts on it, but it gives
        // no frames.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // CameraX chooses a camera by lens facing, so the characteristics must say that this is a
        // back camera.
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // Registers the camera under id "0" with the shadow camera manager that the app's context
        // returns.
        shadowOf(appContext.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        // From here the compose clock moves only when it is advanced, so the screen's animations
        // cannot run on by themselves.
        compose.mainClock.autoAdvance = false
        compose.openVault()
        // Adding hasClickAction makes the match hit the button and not some other text that
        // carries the same label.
        compose.onNode(hasText(text(R.string.quick_photo)) and hasClickAction()).performClick()
        // Until the permission is granted, the capture screen shows its permission notice instead
        // of the camera.
        compose.waitFor(hasText(text(R.string.camera_permission_required)))
        compose.allowRequestedPermission(compose.activity, Manifest.permission.CAMERA)
        // The notice going away shows that the screen has seen the grant and gone on to open the
        // camera.
        compose.waitForGone(hasText(text(R.string.camera_permission_required)))

        // No frame comes, so the shutter reports the failed shot.
        compose.waitFor(hasContentDescription(text(R.string.camera_mode_photo)))
        // This is the clickable node carrying the photo-mode description, which is the shutter.
        // Without frames the shot cannot complete.
        compose.onNode(hasContentDescription(text(R.string.camera_mode_photo)) and hasClickAction()).performClick()
        compose.waitFor(hasText(text(R.string.camera_failed)))

        // Video mode asks for the microphone too.
        compose.onNodeWithText(text(R.string.camera_mode_video)).performClick()
        // Waits until the video chip is selected. Only then is the microphone request expected, so
        // it can be granted.
        compose.waitFor(isSelected() and hasAnyDescendant(hasText(text(R.string.camera_mode_video))))
        compose.allowRequestedPermission(compose.activity, Manifest.permission.RECORD_AUDIO)

        // What the recorder would have finalised: the test's file is sealed into the entry and
        // the temporary file shredded.
        val entryId = runBlocking { DatabaseProvider.requireDatabase().vaultDao().observeEntries(VaultLayer.UTILITY, false).first() }.single().id
        // The recording is written under noBackupFilesDir/capture. mkdirs creates that folder,
        // because nothing else has made it yet.
        val recording = File(appContext.noBackupFilesDir, "capture/rec-1.mp4").apply { parentFile!!.mkdirs(); writeBytes(tinyMp4()) }
        val repository = AppContainer.vaultRepository(appContext)
        // Calls sealRecording directly, because no real recording can finish without camera
        // frames.
        val attachment = runBlocking { VaultCamera(appContext, repository).sealRecording(entryId, recording) }
        // The display name comes from the file's name, and the type is the MP4 video type.
        assertEquals("video/mp4" to "rec-1.mp4", attachment.mimeType to attachment.displayName)
        // Reading the attachment back through the repository must give the original bytes exactly.
        assertArrayEquals(tinyMp4(), repository.openStream(attachment).use { it.readBytes() })
        // Sealing must delete the plain recording, so no copy stays outside the vault.
        assertFalse(recording.exists())
    }
}
