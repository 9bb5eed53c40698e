package com.briverix.vault.core.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.data.repository.VaultRepository
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.SecureRandom
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Записывает голосовую заметку через [MediaRecorder] во временный файл в `noBackupFilesDir`,
 * заводит её как вложение записи через [VaultRepository.attach] и затем удаляет временный файл,
 * предварительно перезаписав его случайными байтами.
 */
class VaultAudioRecorder(
    private val context: Context,
    private val repository: VaultRepository,
) {
    private var recorder: MediaRecorder? = null
    private var target: File? = null

    val isRecording: Boolean get() = recorder != null

    @Throws(IOException::class)
    fun start() {
        // Does nothing while a recording is already running.
        if (recorder != null) return
        val captureDir = File(context.noBackupFilesDir, "capture").also { it.mkdirs() }
        val out = File(captureDir, "voice-${Instant.now().toEpochMilli()}.m4a")
        val mr: MediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setAudioEncodingBitRate(BITRATE)
        mr.setAudioSamplingRate(SAMPLE_RATE)
        mr.setOutputFile(out.absolutePath)
        // MediaRecorder requires this order: source, then format, then encoder and output, then
        // prepare, then start. A recorder that fails there is released, not left holding the mic.
        try {
            mr.prepare()
            mr.start()
        } catch (e: Exception) {
            mr.release()
            throw e
        }
        recorder = mr
        target = out
    }

    /** Останавливает запись и заносит её как вложение в запись [entryId]; null, если запись не велась или файл пуст. */
    suspend fun stopAndStore(entryId: String): VaultAttachmentEntity? = withContext(Dispatchers.IO) {
        val mr = recorder ?: return@withContext null
        val file = target
        // State is cleared before stopping, so a failing stop, release or attach never leaves
        // isRecording true. A repeated call returns null.
        recorder = null
        target = null
        // stop() throws if no valid audio was captured, for example when stopped right after
        // start. The empty-file check below handles that case.
        runCatching { mr.stop() }
        runCatching { mr.release() }
        if (file == null || !file.isFile || file.length() == 0L) {
            file?.delete()
            return@withContext null
        }
        try {
            repository.attach(entryId, FileInputStream(file), file.name, "audio/mp4")
        } finally {
            // Runs in finally so the temporary file is shredded even when attach throws.
            shred(file)
        }
    }

    /** Отменяет запись и безвозвратно удаляет временный файл, не пытаясь ничего сохранить. */
    fun cancel() {
        val mr = recorder ?: return
        recorder = null
        runCatching { mr.stop() }
        runCatching { mr.release() }
        target?.let(::shred)
        target = null
    }

    private fun shred(file: File) {
        if (!file.isFile) return
        // Overwrite errors are swallowed. The file is still deleted below.
        runCatching {
            RandomAccessFile(file, "rw").use { raf ->
                val buffer = ByteArray(64 * 1024)
                val rng = SecureRandom()
                var written = 0L
                val total = raf.length()
                while (written < total) {
                    rng.nextBytes(buffer)
                    // The last chunk is cut to the bytes left. A 100 KiB file is written as 64 KiB
                    // plus 36 KiB.
                    val n = minOf(buffer.size.toLong(), total - written).toInt()
                    raf.write(buffer, 0, n)
                    written += n
                }
                // Flushes the random bytes to storage before the file is deleted.
                raf.fd.sync()
            }
        }
        file.delete()
    }

    private companion object {
        const val BITRATE = 128_000
        const val SAMPLE_RATE = 44_100
    }
}
