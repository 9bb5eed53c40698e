package com.briverix.vault.ui.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.briverix.vault.R
import com.briverix.vault.core.media.CaptureMode
import com.briverix.vault.core.media.VaultCamera
import com.briverix.vault.ui.AppContainer
import com.briverix.vault.ui.common.SegmentedControl
import com.briverix.vault.ui.common.rememberPermissionRequest
import com.briverix.vault.ui.theme.BlackboxPalette
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the saved or failed notice stays over the preview. */
private const val NOTICE_MILLIS = 1500L

/**
 * Камера: снимки и видео сразу шифруются во вложения записи [entryId] через
 * [VaultCamera] и в галерею не попадают. [mode] — режим при открытии;
 * переключатель под превью меняет его, пока не идёт запись.
 */
@Composable
fun CameraScreen(
    entryId: String,
    onBack: () -> Unit,
    mode: CaptureMode,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Without keys, one camera and one preview view live for as long as this screen stays in
    // composition.
    val camera = remember { VaultCamera(context, AppContainer.vaultRepository(context)) }
    val previewView = remember { PreviewView(context) }

    // These start from the current permission state and are then updated only by the request
    // callbacks.
    var cameraGranted by remember { mutableStateOf(isGranted(context, Manifest.permission.CAMERA)) }
    var audioGranted by remember { mutableStateOf(isGranted(context, Manifest.permission.RECORD_AUDIO)) }
    var currentMode by remember { mutableStateOf(mode) }
    // True while a photo is being stored or a stopped video is being sealed.
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<Int?>(null) }
    val recording by camera.isRecording.collectAsState()

    val askCamera = rememberPermissionRequest { cameraGranted = it }
    val askAudio = rememberPermissionRequest { audioGranted = it }

    // Runs again when the camera is allowed or the mode changes: the camera is asked for first,
    // the microphone only for video and only once the camera is allowed, then the preview is bound
    // in the current mode.
    LaunchedEffect(cameraGranted, currentMode) {
        if (!cameraGranted) {
            askCamera.launch(Manifest.permission.CAMERA)
            return@LaunchedEffect
        }
        // Video is recorded without sound while the microphone is refused.
        if (currentMode == CaptureMode.VIDEO && !audioGranted) askAudio.launch(Manifest.permission.RECORD_AUDIO)
        try {
            camera.bind(lifecycleOwner, previewView.surfaceProvider, currentMode)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            notice = R.string.camera_failed
        }
    }

    // Each notice hides itself after a while; a newer one restarts the wait.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(NOTICE_MILLIS)
            notice = null
        }
    }

    // Leaving the screen stops a running video; VaultCamera still seals what was recorded.
    DisposableEffect(Unit) {
        onDispose { camera.unbind() }
    }

    val shoot: () -> Unit = {
        when {
            currentMode == CaptureMode.PHOTO -> {
                busy = true
                scope.launch {
                    val result = runCatching { camera.takePhoto(entryId) }
                    busy = false
                    notice = if (result.isSuccess) R.string.camera_saved else R.string.camera_failed
                }
            }
            // busy stays set until the recording is sealed, so the button waits for onFinished.
            recording -> {
                busy = true
                camera.stopVideo()
            }
            else -> runCatching {
                // The sealing runs in the process scope: it must finish even after this screen is
                // gone, or the temporary video would stay on disk unencrypted.
                camera.startVideo(
                    entryId = entryId,
                    withAudio = audioGranted,
                    scope = ProcessLifecycleOwner.get().lifecycleScope,
                ) { result ->
                    busy = false
                    notice = if (result.isSuccess) R.string.camera_saved else R.string.camera_failed
                }
            }.onFailure { notice = R.string.camera_failed }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        if (cameraGranted) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        } else {
            Text(
                text = stringResource(R.string.camera_permission_required),
                color = BlackboxPalette.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsCameraScreen.closeIcon)
            Spacer(Modifier.size(8.dp))
            Text(
                text = stringResource(R.string.camera_hint),
                color = BlackboxPalette.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 32.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            notice?.let {
                Text(
                    text = stringResource(it),
                    color = BlackboxPalette.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .background(BlackboxPalette.glassFillStrong, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
                Spacer(Modifier.height(16.dp))
            }

            val modes = listOf(CaptureMode.PHOTO, CaptureMode.VIDEO)
            // The mode stays put while a video runs or a capture is being stored.
            SegmentedControl(
                listOf(
                    stringResource(R.string.camera_mode_photo),
                    stringResource(R.string.camera_mode_video),
                ),
                modes.indexOf(currentMode),
                { if (!recording && !busy) currentMode = modes[it] },
            )

            Spacer(Modifier.height(20.dp))

            // Shutter: takes a photo, or starts and stops a video.
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .background(
                        color = if (recording) BlackboxPalette.danger.copy(alpha = 0.18f)
                        else BlackboxPalette.glassFill,
                        shape = CircleShape,
                    )
                    .border(
                        width = 2.dp,
                        color = if (recording) BlackboxPalette.danger
                        else BlackboxPalette.accent.copy(alpha = 0.7f),
                        shape = CircleShape,
                    )
                    .clickable(enabled = cameraGranted && !busy, onClick = shoot),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = when {
                        recording -> Icons.Outlined.Stop
                        currentMode == CaptureMode.VIDEO -> Icons.Outlined.Videocam
                        else -> Icons.Outlined.PhotoCamera
                    },
                    contentDescription = stringResource(
                        when {
                            recording -> R.string.audio_stop
                            currentMode == CaptureMode.VIDEO -> R.string.camera_mode_video
                            else -> R.string.camera_mode_photo
                        },
                    ),
                    modifier = Modifier.size(34.dp),
                    tint = if (recording) BlackboxPalette.danger else Color.White,
                )
            }
        }
    }
}

private fun isGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
