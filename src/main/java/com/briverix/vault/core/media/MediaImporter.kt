package com.briverix.vault.core.media

import android.content.ContentResolver
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.data.repository.VaultRepository
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Импорт выбранных пользователем файлов (галерея, документы) во вложения записи.
 *  Байты идут через [VaultRepository.attach] и ложатся на диск только
 *  зашифрованными; имя и MIME-тип берутся у [ContentResolver].
 *  Оригиналы не трогаются: удалить их можно лишь через системный запрос
 *  [buildOriginalDeleteRequest], который подтверждает сам пользователь.
 */
class MediaImporter(
    private val repository: VaultRepository,
) {
    /** Копирует содержимое [uri] во вложение записи [entryId]; у картинок — с миниатюрой. */
    suspend fun importUri(context: Context, entryId: String, uri: Uri): VaultAttachmentEntity =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val mimeType = resolver.getType(uri) ?: FALLBACK_MIME
            val displayName = displayNameOf(resolver, uri) ?: uri.lastPathSegment ?: FALLBACK_NAME
            if (mimeType.startsWith("image/")) {
                // A picture is read into memory once, so the thumbnail and the stored copy come
                // from the same bytes, as a camera photo does.
                val bytes = open(resolver, uri).use { it.readBytes() }
                repository.attach(
                    entryId = entryId,
                    source = ByteArrayInputStream(bytes),
                    displayName = displayName,
                    mimeType = mimeType,
                    thumbnail = MediaTools.thumbnailFromImage(bytes),
                )
            } else {
                // Other files stream straight into the store; attach closes the stream.
                repository.attach(
                    entryId = entryId,
                    source = open(resolver, uri),
                    displayName = displayName,
                    mimeType = mimeType,
                )
            }
        }

    /**
     * Системный запрос на удаление оригиналов [uris] из медиатеки (Android 11+).
     * `null`, если платформа его не даёт или среди [uris] нет элементов MediaStore.
     */
    fun buildOriginalDeleteRequest(context: Context, uris: List<Uri>): IntentSender? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // Only MediaStore items can go into the request; documents picked from other providers
        // stay where they are.
        val media = uris.filter { it.authority == MediaStore.AUTHORITY }
        if (media.isEmpty()) return null
        return MediaStore.createDeleteRequest(context.contentResolver, media).intentSender
    }

    private fun open(resolver: ContentResolver, uri: Uri): InputStream =
        resolver.openInputStream(uri) ?: throw IOException("Не удалось открыть файл: $uri")

    /** The name the providing app shows for [uri], if it reports one. */
    private fun displayNameOf(resolver: ContentResolver, uri: Uri): String? =
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
        }?.takeIf { it.isNotBlank() }

    private companion object {
        const val FALLBACK_MIME = "application/octet-stream"
        const val FALLBACK_NAME = "файл"
    }
}
