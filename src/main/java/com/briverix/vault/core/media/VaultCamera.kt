/*
 * Captures photos and videos with CameraX and stores each capture as an attachment of a vault
 * entry through the repository. bind must run first: it fetches the camera provider once, caches
 * it, clears all use cases and binds a preview plus one capture use case, nulling the other so
 * takePhoto or startVideo throw when called in the wrong mode. Photo bytes travel from the capture
 * callback straight into attach. A video goes to a temporary file, and its Finalize event launches
 * sealing on the caller's scope. That file is overwritten and deleted whether sealing succeeds or
 * fails, and recording plus isRecording track the single active recording.
 */
package com.briverix.vault.core.media

import android.annotation.SuppressLint
import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.data.repository.VaultRepository
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * CameraX-контроллер съёмки во вложения хранилища.
 *  Фото не пишется на диск: JPEG передаётся прямо из памяти в
 *  [VaultRepository.attach].
 *  Видео временно пишется в каталог noBackupFilesDir, затем передаётся в
 *  [VaultRepository.attach] и перезаписывается случайными данными перед
 *  удалением.
 *  Вместе с [Preview] привязывается либо [ImageCapture], либо [VideoCapture],
 *  поэтому переключение фото/видео означает unbindAll + новый bind.
 */
class VaultCamera(
    private val context: Context,
    internal val repository: VaultRepository,
) {
    /**
     * The provider listener, the capture callbacks and the recording events all run on this
     * main-thread executor, so the fields they change are updated from the main thread.
     */
    private val executor: Executor = ContextCompat.getMainExecutor(context)
    /**
     * Cached by the first bind and reused afterwards; unbind does nothing to the camera while it
     * is still null.
     */
    private var provider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null while a recording is in progress; startVideo ignores new requests while it is set.
     */
    private var recording: Recording? = null

    /**
     * Set true on the Start event and false on Finalize or unbind.
     */
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    /** Каталог под промежуточные видео; исключён из platform-backup. */
    private fun captureDirectory(): File =
        File(context.noBackupFilesDir, "capture").apply {
            // The mkdirs result is ignored, so a directory that already exists is fine.
            mkdirs()
        }

    /**
     * Полный перебиндинг под нужный режим. [surfaceProvider] — preview-вью
     * с превью-потоком.
     */
    suspend fun bind(
        lifecycleOwner: LifecycleOwner,
        surfaceProvider: Preview.SurfaceProvider,
        mode: CaptureMode,
        frontFacing: Boolean = false,
    ) {
        val cameraProvider = provider ?: awaitProvider().also { provider = it }
        // Previous use cases are removed first so the new preview and capture pair replaces them
        // instead of adding to them.
        cameraProvider.unbindAll()

        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(surfaceProvider)
        }
        val selector = if (frontFacing) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }

        when (mode) {
            CaptureMode.PHOTO -> {
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                // The other capture is nulled so that a call made for the wrong mode reaches
                // error() instead of using a stale, unbound use case.
                imageCapture = capture
                videoCapture = null
                cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, capture)
            }
            CaptureMode.VIDEO -> {
                // FHD is preferred. If it is not supported, the fallback picks the nearest quality
                // below FHD (HD first), or one above FHD if nothing lower exists.
                val recorder = Recorder.Builder()
                    .setQualitySelector(
                        QualitySelector.from(
                            Quality.FHD,
                            FallbackStrategy.lowerQualityOrHigherThan(Quality.FHD),
                        ),
                    )
                    .build()
                val capture = VideoCapture.withOutput(recorder)
                videoCapture = capture
                imageCapture = null
                cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, capture)
            }
        }
    }

    /**
     * isRecording is reset at once here instead of waiting for the recorder's Finalize event.
     */
    fun unbind() {
        recording?.stop()
        recording = null
        _isRecording.value = false
        provider?.unbindAll()
    }

    /** Делает фото и сразу кладёт его во вложение записи. */
    suspend fun takePhoto(entryId: String): VaultAttachmentEntity {
        // Throws IllegalStateException unless the last bind used PHOTO mode.
        val capture = imageCapture ?: error("Камера не привязана в режиме фото")
        val jpeg = awaitJpeg(capture)
        // The bytes are already in memory, so the attach call runs on the IO dispatcher with the
        // thumbnail built from the same array.
        return withContext(Dispatchers.IO) {
            val stream = ByteArrayInputStream(jpeg)
            val fileName = "photo-${java.time.Instant.now().toEpochMilli()}.jpg"
            repository.attach(
                entryId = entryId,
                source = stream,
                displayName = fileName,
                mimeType = "image/jpeg",
                thumbnail = MediaTools.thumbnailFromImage(jpeg),
            )
        }
    }

    /**
     * Запускает запись видео; [onFinished] вызывается после финализации
     * записи и последующей упаковки во вложение (или ошибки на любом шаге).
     */
    @SuppressLint("MissingPermission")
    fun startVideo(
        entryId: String,
        withAudio: Boolean,
        scope: CoroutineScope,
        onFinished: (Result<VaultAttachmentEntity>) -> Unit,
    ) {
        val capture = videoCapture ?: error("Камера не привязана в режиме видео")
        // A second start while recording returns silently and never calls onFinished.
        if (recording != null) return

        // The name is rec-<epoch millis>.mp4 inside the no-backup capture directory.
        val temporary = File(captureDirectory(), "rec-${Instant.now().toEpochMilli()}.mp4")
        val options = FileOutputOptions.Builder(temporary).build()
        recording = capture.output
            .prepareRecording(context, options)
            .apply { if (withAudio) withAudioEnabled() }
            .start(executor) { event ->
                when (event) {
                    is VideoRecordEvent.Start -> _isRecording.value = true
                    is VideoRecordEvent.Finalize -> {
                        _isRecording.value = false
                        // Clearing this here lets a new recording start while the previous file is
                        // still being sealed.
                        recording = null
                        scope.launch {
                            // sealRecording already shreds in its finally block, but a failure in
                            // thumbnail creation happens before that try. The extra shred covers
                            // that case, and it returns early if the file is already gone.
                            val result = runCatching { sealRecording(entryId, temporary) }
                            if (result.isFailure) shred(temporary)
                            // The outcome, success or failure, is delivered from the coroutine
                            // launched in the caller's scope.
                            onFinished(result)
                        }
                    }
                    else -> Unit
                }
            }
    }

    /**
     * isRecording stays true until the recorder emits Finalize, which also starts sealing the
     * file.
     */
    fun stopVideo() {
        recording?.stop()
        recording = null
    }

    internal suspend fun sealRecording(entryId: String, temporary: File): VaultAttachmentEntity =
        withContext(Dispatchers.IO) {
            // This runs outside the try, so if it throws the finally never shreds; startVideo's
            // failure path handles that.
            val thumbnail = MediaTools.thumbnailFromVideo(temporary)
            try {
                repository.attach(
                    entryId = entryId,
                    source = FileInputStream(temporary),
                    displayName = temporary.name,
                    mimeType = "video/mp4",
                    thumbnail = thumbnail,
                )
            } finally {
                // The plaintext temporary file is destroyed whether attach returns or throws.
                shred(temporary)
            }
        }

    /** Перезаписывает случайными данными и удаляет временный файл. */
    internal fun shred(file: File) {
        // A missing file or a directory is left untouched.
        if (!file.isFile) return
        // Overwrite errors are swallowed so that delete is still attempted.
        runCatching {
            RandomAccessFile(file, "rw").use { output ->
                val chunk = ByteArray(64 * 1024)
                val random = SecureRandom()
                // A 150 KiB file is written as 64, 64 and then 22 KiB of random bytes, leaving
                // remaining at zero.
                var remaining = output.length()
                while (remaining > 0) {
                    random.nextBytes(chunk)
                    val size = minOf(chunk.size.toLong(), remaining).toInt()
                    output.write(chunk, 0, size)
                    remaining -= size
                }
                // Forces the random bytes to storage before the file is unlinked.
                output.fd.sync()
            }
        }
        // The delete result is ignored.
        file.delete()
    }

    private suspend fun awaitProvider(): ProcessCameraProvider =
        suspendCancellableCoroutine { continuation ->
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                // A failure from get() becomes an exception thrown from awaitProvider instead of a
                // value.
                continuation.resumeWith(runCatching { future.get() })
            }, executor)
        }

    private suspend fun awaitJpeg(capture: ImageCapture): ByteArray =
        suspendCancellableCoroutine { continuation ->
            capture.takePicture(
                executor,
                object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        try {
                            // For a JPEG capture the first plane holds the compressed bytes;
                            // remaining() sizes the copy to exactly what is left in the buffer.
                            val buffer = image.planes[0].buffer
                            val bytes = ByteArray(buffer.remaining())
                            buffer.get(bytes)
                            continuation.resume(bytes)
                        } finally {
                            // Closing in finally releases the frame back to CameraX even if
                            // copying throws.
                            image.close()
                        }
                    }

                    override fun onError(exception: ImageCaptureException) {
                        // The capture error comes out of takePhoto as an ImageCaptureException.
                        continuation.resumeWithException(exception)
                    }
                },
            )
        }
}
