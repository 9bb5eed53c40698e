package com.briverix.vault.core.llm

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Скачивает веса в каталог `llm` внутри filesDir через [`HttpURLConnection`].
 *
 * Пока загрузка не дошла до конца, всё лежит в `.part`, и следующий запуск продолжает с того же
 * места по Range. Файл переименовывается в итоговое имя только после того, как совпал ожидаемый размер.
 */
class ModelDownloader(context: Context) {

    private val root = File(context.applicationContext.filesDir, DIRECTORY).apply { mkdirs() }

    suspend fun download(offer: ModelOffer, onProgress: (DownloadProgress) -> Unit): InstalledModel =
        withContext(Dispatchers.IO) {
            val target = File(root, offer.fileName)
            val partial = File(root, offer.fileName + ".part")
            // A missing `.part` file counts as zero bytes already downloaded.
            var done = partial.takeIf { it.isFile }?.length() ?: 0L
            // Reset before the space check, so a restart from zero needs room for the whole model.
            if (done > offer.sizeBytes) {
                // хвост длиннее ожидаемого размера — начинаем заново
                partial.delete()
                done = 0L
            }

            // The remaining bytes plus a 300 MiB margin. For example, a 4,000 MiB model with 1,000
            // MiB done needs 3,300 MiB free.
            val needed = offer.sizeBytes - done + SPACE_MARGIN
            if (root.usableSpace < needed) {
                throw IOException("Не хватает места: нужно ещё ${(offer.sizeBytes - done) / 1048576} МБ")
            }

            if (done < offer.sizeBytes) {
                done = fetch(offer, partial, done, onProgress)
            }
            // This also catches a stream that ended early or ran past the expected size.
            if (done != offer.sizeBytes) {
                throw IOException("Файл скачался не полностью: $done из ${offer.sizeBytes}")
            }

            // Removes an older copy so the rename does not have to replace it.
            if (target.exists()) {
                target.delete()
            }
            if (!partial.renameTo(target)) {
                throw IOException("Не удалось сохранить веса")
            }
            Log.i(TAG, "скачано: ${target.name}, ${target.length()} байт")
            InstalledModel(target, target.length())
        }

    private suspend fun fetch(
        offer: ModelOffer,
        partial: File,
        from: Long,
        onProgress: (DownloadProgress) -> Unit,
    ): Long {
        val connection = (URL(offer.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            instanceFollowRedirects = true
            // Resume from the first byte not yet stored.
            if (from > 0) setRequestProperty("Range", "bytes=$from-")
        }
        try {
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw java.io.IOException("Сервер ответил $status")
            }
            // дописываем в хвост только если сервер действительно продолжил с нужного байта
            val append = status == HttpURLConnection.HTTP_PARTIAL && from > 0
            var done = if (append) from else 0L
            var lastReport = 0L
            connection.inputStream.use { input ->
                FileOutputStream(partial, append).use { sink ->
                    val chunk = ByteArray(BUFFER)
                    while (true) {
                        // Cancellation stops between chunks, and the bytes written so far stay in
                        // `.part` for a later resume.
                        coroutineContext.ensureActive()
                        val read = input.read(chunk)
                        if (read <= 0) break
                        sink.write(chunk, 0, read)
                        done += read
                        if (done - lastReport >= REPORT_EVERY) {
                            lastReport = done
                            onProgress(DownloadProgress(done, offer.sizeBytes))
                        }
                    }
                    sink.flush()
                }
            }
            // A final report, since the last stretch is usually under the reporting threshold.
            onProgress(DownloadProgress(done, offer.sizeBytes))
            return done
        } finally {
            connection.disconnect()
        }
    }

    /** Сколько байт уже лежит в недокачанном `.part`. */
    fun partialBytes(offer: ModelOffer): Long = File(root, offer.fileName + ".part")
        .takeIf { it.isFile }?.length() ?: 0L

    /** Удаляет недокачанный `.part`, чтобы следующая загрузка началась с нуля. */
    fun discardPartial(offer: ModelOffer) {
        File(root, offer.fileName + ".part").delete()
    }

    private companion object {
        const val TAG = "BlackboxLlm"
        const val DIRECTORY = "llm"
        const val TIMEOUT_MS = 30_000
        const val BUFFER = 64 * 1024
        /**
         * 2 MiB (2,097,152 bytes) between progress callbacks.
         */
        const val REPORT_EVERY = 2L shl 20
        /**
         * 300 MiB kept free beyond the remaining download.
         */
        const val SPACE_MARGIN = 300L * 1048576
    }
}
