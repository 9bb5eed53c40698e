/*
 * Opens stored attachments in the full-screen viewer. view() attaches bytes to a new entry through
 * the repository and can cut the blob short. It then opens the entry, taps the attachment's tile
 * and waits until the close button shows and no progress indicator is left. The tests check a
 * photo, the missing state for a blob that cannot be decrypted, and video playback through the
 * Media3 player found in the activity's view tree. tinyMp4 builds that video in memory from nested
 * MP4 boxes, with int and short writing big-endian fields.
 */
package com.briverix.vault.ui.viewer

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.R
import com.briverix.vault.appContext
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.mainActivityRule
import com.briverix.vault.openVault
import com.briverix.vault.text
import com.briverix.vault.ui.AppContainer
import com.briverix.vault.ui.entry.openEntry
import com.briverix.vault.ui.entry.pngBytes
import com.briverix.vault.ui.entry.seedEntry
import com.briverix.vault.waitFor
import com.briverix.vault.waitForGone
import com.briverix.vault.waitUntilTrue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class AttachmentViewerScreenTest {

    /**
     * It takes effect only through the rule chain below, inside AppStateRule.
     */
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    /**
     * Matches any node that carries ProgressBarRangeInfo, as progress indicators do. Waiting for
     * it to go means loading has ended.
     */
    private val loading = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    @Before
    fun openVault() {
        // Manual clock, so waits go through the helpers, as in the vault tests.
        compose.mainClock.autoAdvance = false
        compose.openVault()
    }

    /** Stores [bytes] as [name] in a new entry, opens the entry and taps the attachment's tile. */
    private fun view(name: String, mime: String, bytes: ByteArray, damage: Boolean = false): VaultAttachmentEntity {
        val entry = seedEntry("Вложение $name")
        val attachment = runBlocking {
            AppContainer.vaultRepository(appContext).attach(entry.id, ByteArrayInputStream(bytes), name, mime, pngBytes())
        }
        // Cut short, the blob no longer holds a whole sealed chunk and cannot be decrypted.
        if (damage) RandomAccessFile(File(DatabaseProvider.blobRoot(appContext), attachment.relativePath), "rw").use {
            it.setLength(30)
        }
        // Opens the entry by title, then waits for a node described by the file name before
        // tapping.
        compose.openEntry(entry.title)
        compose.waitFor(hasContentDescription(name))
        // Only the clickable node with that description is tapped, which is the tile.
        compose.onNode(hasContentDescription(name) and hasClickAction()).performClick()
        compose.waitFor(hasContentDescription(text(R.string.common_close)))
        // Waits until loading ends, so the assertions see the final state: either the content or
        // the missing message.
        compose.waitForGone(loading)
        return attachment
    }

    @Test
    fun showsAPhotoFullScreen() {
        view("кадр.png", "image/png", pngBytes())
        compose.onNodeWithText(text(R.string.viewer_missing)).assertDoesNotExist()
        compose.onNodeWithContentDescription(text(R.string.common_close)).performClick()
        // Closing returns to the entry screen, recognised by its files action.
        compose.waitFor(hasText(text(R.string.entry_action_files)))
    }

    /**
     * Robolectric's bitmap stand-in (legacy graphics) decodes any bytes as a 100x100 picture, so the
     * attachment that cannot be decoded here is one whose blob cannot be decrypted.
     */
    @Test
    fun anAttachmentThatCannotBeDecodedShowsMissing() {
        view("испорчен.png", "image/png", pngBytes(), damage = true)
        compose.onNodeWithText(text(R.string.viewer_missing)).assertExists()
    }

    @Test
    fun playsAVideoThroughExoPlayerFromTheEncryptedBlob() {
        view("ролик.mp4", "video/mp4", tinyMp4())
        // The player view is a classic View inside the decor view and is found by walking the
        // tree. The !! makes the test fail if there is no view or no player.
        val player = playerView(compose.activity.window.decorView)!!.player!!
        compose.waitUntilTrue("the video read") {
            // Also stops on an error, so a failing decode ends the wait instead of letting it run
            // out, and the next assertion then reports that error.
            player.playerError != null || player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED
        }
        assertNull(player.playerError)
        // Exactly one track group is expected, and its format is the H.263 described in the s263
        // box.
        assertEquals(MimeTypes.VIDEO_H263, player.currentTracks.groups.single().getTrackFormat(0).sampleMimeType)
        // mvhd gives a timescale of 1000 and a duration of 1000, which is one second, reported in
        // milliseconds.
        assertEquals(1000L, player.duration)
    }

    /**
     * A depth-first search that returns the first PlayerView found, or null when the tree holds
     * none.
     */
    private fun playerView(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }
}

/** An MP4 of one second with one H.263 frame, 176x144: the smallest video Media3 parses without a codec. */
internal fun tinyMp4(): ByteArray {
    // The size field counts itself and the type: 8 bytes plus the body. For example, full("url ",
    // 1) has a 4-byte body, so it is 12 bytes long.
    fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        return int(8 + body.size) + type.toByteArray() + body
    }
    // The flags argument fills the whole leading 32-bit word, so its top byte, the version, stays
    // 0 for every value used here.
    fun full(type: String, flags: Int, vararg parts: ByteArray) = box(type, int(flags), *parts)
    val matrix = int(0x10000) + int(0) + int(0) + int(0) + int(0x10000) + int(0) + int(0) + int(0) + int(0x40000000)
    // The single 64-byte sample that mdat carries.
    val frame = ByteArray(64) { it.toByte() }
    // offset goes into stco as the absolute file position of the sample.
    fun moov(offset: Int) = box(
        "moov",
        full("mvhd", 0, int(0), int(0), int(1000), int(1000), int(0x10000), short(0x100), ByteArray(10), matrix, ByteArray(24), int(2)),
        box(
            "trak",
            full("tkhd", 7, int(0), int(0), int(1), int(0), int(1000), ByteArray(8), ByteArray(8), matrix, int(176 shl 16), int(144 shl 16)),
            box(
                "mdia",
                full("mdhd", 0, int(0), int(0), int(1000), int(1000), short(0x55c4), short(0)),
                full("hdlr", 0, int(0), "vide".toByteArray(), ByteArray(12), "Video\u0000".toByteArray()),
                box(
                    "minf",
                    full("vmhd", 1, ByteArray(8)),
                    box("dinf", full("dref", 0, int(1), full("url ", 1))),
                    box(
                        "stbl",
                        full(
                            "stsd", 0, int(1),
                            box(
                                "s263", ByteArray(6), short(1), ByteArray(16), short(176), short(144), int(0x480000), int(0x480000),
                                int(0), short(1), ByteArray(32), short(0x18), short(-1),
                                box("d263", "test".toByteArray(), byteArrayOf(0, 10, 0)),
                            ),
                        ),
                        full("stts", 0, int(1), int(1), int(1000)),
                        full("stsc", 0, int(1), int(1), int(1), int(1)),
                        full("stsz", 0, int(0), int(1), int(frame.size)),
                        full("stco", 0, int(1), int(offset)),
                    ),
                ),
            ),
        ),
    )
    val ftyp = box("ftyp", "isom".toByteArray(), int(0x200), "isommp41".toByteArray())
    // Built twice: once with 0 to learn its size, which does not change because int always writes
    // 4 bytes, and once for real. The offset is ftyp plus moov plus the 8-byte mdat header, which
    // is exactly where frame starts.
    val moov = moov(ftyp.size + moov(0).size + 8)
    return ftyp + moov + box("mdat", frame)
}

/**
 * DataOutputStream writes big-endian, so int(1000) gives 00 00 03 E8.
 */
private fun int(value: Int) = ByteArrayOutputStream().apply { java.io.DataOutputStream(this).writeInt(value) }.toByteArray()
/**
 * Keeps the low 16 bits: short(176) gives 00 B0 and short(-1) gives FF FF.
 */
private fun short(value: Int) = ByteArrayOutputStream().apply { java.io.DataOutputStream(this).writeShort(value) }.toByteArray()
