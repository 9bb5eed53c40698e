/*
 * Tests the entry screen. It edits and saves a server entry's fields, imports a gallery item and a
 * document, and checks the attachment grid's thumbnails, video mark and deletion. Top-level
 * helpers build a PNG, write entries straight into the database, and open an entry through its row
 * menu. PickedContent serves both picked items' names, types and bytes under their providers'
 * authorities. An import is driven by giving the activity a picker result through its Robolectric
 * shadow and then polling the DAO until the attachment appears. The stored bytes are checked
 * through the repository and raw on disk.
 */
package com.briverix.vault.ui.entry

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.R
import com.briverix.vault.appContext
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.data.db.entity.VaultEntryEntity
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.mainActivityRule
import com.briverix.vault.openVault
import com.briverix.vault.text
import com.briverix.vault.ui.AppContainer
import com.briverix.vault.waitFor
import com.briverix.vault.waitForGone
import com.briverix.vault.waitUntilTrue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A PNG the platform encodes, as a gallery item would be. */
internal fun pngBytes(): ByteArray = ByteArrayOutputStream().also {
    // A 40×30 bitmap encoded as PNG. PNG is lossless, so the quality argument of 100 does not
    // change the output.
    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** Seeds an entry of [type] into the open vault's utility layer. */
internal fun seedEntry(title: String, type: VaultEntryType = VaultEntryType.NOTE): VaultEntryEntity {
    val now = Instant.now()
    // Creation and update times share one instant. The row goes through the DAO's upsert,
    // bypassing the repository.
    val entry = VaultEntryEntity(layer = VaultLayer.UTILITY, type = type, title = title, createdAt = now, updatedAt = now)
    runBlocking { DatabaseProvider.requireDatabase().vaultDao().upsert(entry) }
    // Returns the entity so that tests can use its id.
    return entry
}

/** Opens the entry [title] from the vault list through its row menu. */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.openEntry(title: String) {
    waitFor(hasText(title))
    // Tapping the row opens its menu. hasClickAction picks the row rather than some other text
    // with the same title.
    onNode(hasText(title) and hasClickAction()).performClick()
    waitFor(hasText(text(R.string.entry_menu_open)))
    onNodeWithText(text(R.string.entry_menu_open)).performClick()
    // The files action marks the entry screen as open.
    waitFor(hasText(text(R.string.entry_action_files)))
}

/**
 * The apps a picker hands content from: a MediaStore item and a document, each with the display
 * name and type its provider reports; for MediaStore it also answers the delete request.
 */
class PickedContent : ContentProvider() {
    override fun onCreate() = true
    /**
     * Unknown URIs have no type.
     */
    override fun getType(uri: Uri) = items[uri]?.second
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(items.getValue(uri).first)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Each open writes the item's bytes to a new temp file in the cache and hands it back
        // read-only.
        val file = File.createTempFile("picked", null, context!!.cacheDir).apply { writeBytes(items.getValue(uri).third) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        // Every call returns a PendingIntent under "result", whatever the method. FLAG_IMMUTABLE
        // is required for PendingIntents on recent Android versions.
        putParcelable("result", PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * Writes are not supported: insert returns null, and delete and update change no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        val photo: Uri = Uri.parse("content://media/external/images/media/7")
        val document: Uri = Uri.parse("content://com.briverix.vault.test.documents/document/3")
        /**
         * Maps each URI to its display name, MIME type and content, in that order.
         */
        val items = mapOf(
            photo to Triple("снимок.png", "image/png", pngBytes()),
            document to Triple("отчёт.pdf", "application/pdf", "%PDF-1.4 отчёт".toByteArray()),
        )
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class EntryScreenTest {

    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    private val dao get() = DatabaseProvider.requireDatabase().vaultDao()

    @Before
    fun openVault() {
        compose.mainClock.autoAdvance = false
        compose.openVault()
    }

    /**
     * Finds an editable field by the placeholder it shows while empty.
     */
    private fun field(placeholder: Int) = compose.onNode(hasSetTextAction() and hasText(text(placeholder)))

    @Test
    fun editsAServerEntrysFieldsSavesAndShowsThemOnReopening() {
        seedEntry("Сервер", VaultEntryType.SERVER_ACCESS)
        compose.openEntry("Сервер")
        // The title field is found by its current text and then replaced.
        compose.onNode(hasSetTextAction() and hasText("Сервер")).performTextReplacement("Сервер почты")
        field(R.string.entry_field_principal).performTextInput("admin")
        field(R.string.entry_field_secret).performTextInput("s3cret-key")
        field(R.string.entry_field_endpoint).performTextInput("mail.example.org")
        field(R.string.entry_field_body).performTextInput("ключ меняется раз в год")
        // The save button shows up only after something has been edited.
        compose.waitFor(hasText(text(R.string.entry_save)))
        compose.onNodeWithText(text(R.string.entry_save)).performClick()
        compose.waitFor(hasText(text(R.string.entry_saved)))
        // The saved banner returns to the list, where the entry is reopened.
        compose.waitForGone(hasText(text(R.string.entry_action_files)))
        compose.openEntry("Сервер почты")
        listOf("Сервер почты", "admin", "s3cret-key", "mail.example.org", "ключ меняется раз в год").forEach {
            compose.onNode(hasSetTextAction() and hasText(it)).assertExists()
        }
        // Reopening with nothing edited shows no save button.
        compose.onNodeWithText(text(R.string.entry_save)).assertDoesNotExist()
    }

    @Test
    fun importsGalleryItemsAndFilesEncryptedWithTheirNamesTypesAndImageThumbnails() {
        // One provider class is registered twice, once for the MediaStore authority and once for
        // the document's authority.
        Robolectric.setupContentProvider(PickedContent::class.java, "media")
        Robolectric.setupContentProvider(PickedContent::class.java, PickedContent.document.authority)
        val entry = seedEntry("Документы")
        compose.openEntry("Документы")
        val activity = shadowOf(compose.activity)

        // Taps a picker button and takes the activity it started for a result. It answers with
        // RESULT_OK and one URI in clipData, then polls until an attachment with that name exists.
        fun pick(button: Int, uri: Uri) {
            compose.onNodeWithText(text(button)).performClick()
            compose.waitForIdle()
            val picker = activity.nextStartedActivityForResult
            val result = Intent().apply { clipData = ClipData.newRawUri(null, uri) }
            // The result is delivered on the UI thread, as a real activity result would be.
            compose.runOnUiThread { activity.receiveResult(picker.intent, Activity.RESULT_OK, result) }
            val name = PickedContent.items.getValue(uri).first
            compose.waitUntilTrue(name) { runBlocking { dao.getAttachments(entry.id) }.any { it.displayName == name } }
        }
        pick(R.string.entry_action_import, PickedContent.photo)
        // The gallery item's original may go: MediaStore's delete request is put to the user.
        compose.waitUntilTrue("the delete request") { activity.lastIntentSenderRequest != null }
        val deleteRequest = activity.lastIntentSenderRequest
        pick(R.string.entry_action_files, PickedContent.document)
        // Importing the document makes no new delete request, so the last request is still the
        // very same object.
        assertTrue(deleteRequest === activity.lastIntentSenderRequest)

        val repository = AppContainer.vaultRepository(appContext)
        val store = DatabaseProvider.fileStore(appContext)
        val stored = runBlocking { dao.getAttachments(entry.id) }.associateBy { it.displayName }
        // Each item is broken into its name, type and bytes.
        for ((name, mime, bytes) in PickedContent.items.values) {
            val attachment = stored.getValue(name)
            assertEquals(mime, attachment.mimeType)
            assertArrayEquals(bytes, repository.openStream(attachment).use { it.readBytes() })
            val onDisk = File(DatabaseProvider.blobRoot(appContext), attachment.relativePath).readBytes()
            // The window length is the smaller of the content size and 8, so the raw blob must not
            // contain the content's first 8 bytes anywhere. That holds only if the blob is not the
            // plain file.
            assertFalse(onDisk.asList().windowed(bytes.size.coerceAtMost(8)).contains(bytes.take(8)))
        }
        // Only the image gets a stored thumbnail.
        assertTrue(store.exists(store.thumbnailPathFor(stored.getValue("снимок.png"))))
        compose.waitFor(hasContentDescription("снимок.png"))
        // The PDF has no thumbnail, so reading one gives null.
        assertNull(runBlocking { repository.readThumbnail(stored.getValue("отчёт.pdf")) })
    }

    @Test
    fun theGridShowsThumbnailsAndMarksVideosAndRemovesAnAttachment() {
        val entry = seedEntry("Поездка")
        val repository = AppContainer.vaultRepository(appContext)
        // Both attachments carry the same PNG content, including the fifth argument, and differ
        // only in name and type.
        fun attach(name: String, mime: String): VaultAttachmentEntity = runBlocking {
            repository.attach(entry.id, ByteArrayInputStream(pngBytes()), name, mime, pngBytes())
        }
        val photo = attach("кадр.png", "image/png")
        attach("ролик.mp4", "video/mp4")
        compose.openEntry("Поездка")
        compose.waitFor(hasContentDescription("ролик.mp4"))

        // The video's tile holds one more element than the photo's: the play mark over its thumbnail
        // (an icon without a description, so it is counted among the tile's layout children).
        fun tileParts(name: String): Int {
            val tile = compose.onNode(hasContentDescription(name) and hasClickAction()).fetchSemanticsNode().layoutInfo
            // The layout node's folded-children accessor is not public, so it is called by
            // reflection and its list counted.
            return (tile.javaClass.getMethod("getFoldedChildren\$ui_release").invoke(tile) as List<*>).size
        }
        assertEquals(tileParts("кадр.png") + 1, tileParts("ролик.mp4"))

        // The delete button inside the photo's tile, picked out by its parent's description.
        compose.onNode(hasContentDescription(text(R.string.entry_delete_attachment)) and hasParent(hasContentDescription("кадр.png")))
            .performClick()
        compose.waitForGone(hasContentDescription("кадр.png"))
        val store = DatabaseProvider.fileStore(appContext)
        assertEquals(listOf("ролик.mp4"), runBlocking { dao.getAttachments(entry.id) }.map { it.displayName })
        // Deleting removes both the encrypted blob and its thumbnail from the file store.
        assertFalse(store.exists(photo.relativePath) || store.exists(store.thumbnailPathFor(photo)))
        compose.onNodeWithContentDescription("ролик.mp4").assertExists()
    }
}
