/*
 * Shows a recording screen that asks for the microphone permission, starts the recorder on the
 * first tap and, on the second, stops it and stores the audio under entryId in a coroutine.
 * Compose state drives the screen: granted gates the button, recording feeds the timer, icon and
 * colours, saving blocks taps while the store runs, and failed picks the error hint. start must
 * come before stopAndStore, and leaving the screen while still recording cancels instead of
 * storing. formatDuration turns the elapsed-second counter into the mm:ss label.
 */
package com.briverix.vault.ui.audio

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.core.content.ContextCompat
import com.briverix.vault.R
import com.briverix.vault.core.media.VaultAudioRecorder
import com.briverix.vault.ui.AppContainer
import com.briverix.vault.ui.common.rememberPermissionRequest
import com.briverix.vault.ui.theme.BlackboxPalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Grabador de audio. Al detener se guarda la grabación en la entrada
 * indicada y se llama a onDone.
 */
@Composable
fun AudioRecordScreen(
    entryId: String,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one recorder instance across recompositions, so the stop tap reaches the same
    // object the start tap used.
    val recorder = remember {
        VaultAudioRecorder(context, AppContainer.vaultRepository(context))
    }

    // Seeded from the current permission state, so a microphone that is already allowed enables
    // the button at once; the permission callback overwrites it later.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    var recording by remember { mutableStateOf(false) }
    var seconds by remember { mutableIntStateOf(0) }
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    val askAudio = rememberPermissionRequest { granted = it }
    // Keyed on Unit, so the request runs once each time the screen enters composition, and only if
    // the permission was missing at that moment.
    LaunchedEffect(Unit) {
        if (!granted) askAudio.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Cronómetro rudimentario mientras graba.
    LaunchedEffect(recording) {
        // The effect restarts whenever recording flips, so the counter resets to zero both on
        // start and on stop; on stop the loop body never runs.
        seconds = 0
        while (recording) {
            delay(1000)
            seconds++
        }
    }

    // Red de seguridad: si la pantalla desaparece grabando, se descarta.
    DisposableEffect(Unit) {
        // Cancels only while the recorder still reports recording, so leaving the screen after a
        // finished store does nothing here.
        onDispose { if (recorder.isRecording) recorder.cancel() }
    }

    // Border alpha eases from 0.35 to 1 over 600 ms when recording starts and back when it stops;
    // the value is used only in the recording border colour.
    val pulse by animateFloatAsState(
        targetValue = if (recording) 1f else 0.35f,
        animationSpec = tween(durationMillis = 600),
        label = "pulse",
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.audio_title),
            color = BlackboxPalette.textPrimary,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(12.dp))
        // While recording, the label shows the elapsed time; otherwise failed picks the error text
        // over the hint.
        Text(
            text = if (recording) formatDuration(seconds)
            else stringResource(if (failed) R.string.audio_failed else R.string.audio_hint),
            color = BlackboxPalette.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(48.dp))

        // Botón principal: inicia o detiene la grabación.
        Box(
            modifier = Modifier
                .size(150.dp)
                .background(
                    color = if (recording) BlackboxPalette.danger.copy(alpha = 0.18f)
                    else BlackboxPalette.glassFill,
                    shape = CircleShape,
                )
                .border(
                    width = 2.dp,
                    color = if (recording) BlackboxPalette.danger.copy(alpha = pulse)
                    else BlackboxPalette.accent.copy(alpha = 0.7f),
                    shape = CircleShape,
                )
                .clickable(enabled = granted && !saving) {
                    // Taps are accepted only with permission and while no store is running, so a
                    // second stop tap cannot start another stopAndStore.
                    if (recording) {
                        // recording is cleared before the coroutine launches, so the timer and
                        // icon switch at once; saving keeps the button disabled until the store
                        // finishes.
                        recording = false
                        saving = true
                        scope.launch {
                            // A failure while storing keeps the screen open and says so; onDone runs
                            // only when storing did not fail.
                            val stored = runCatching { recorder.stopAndStore(entryId) }
                            saving = false
                            // failed is set again on every stop attempt, so a later successful
                            // store clears an earlier error.
                            failed = stored.isFailure
                            if (stored.isSuccess) onDone()
                        }
                    } else {
                        // If start throws, the exception is swallowed and recording stays false,
                        // so the screen stays in its idle state.
                        runCatching { recorder.start() }
                            .onSuccess { recording = true }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (recording) Icons.Outlined.Stop else Icons.Outlined.Mic,
                contentDescription = stringResource(
                    if (recording) R.string.audio_stop else R.string.audio_start,
                ),
                modifier = Modifier.size(56.dp),
                tint = if (recording) BlackboxPalette.danger else Color.White,
            )
        }

        Spacer(Modifier.height(28.dp))
        Text(
            text = when {
                // A missing permission takes precedence over the recording state in this label.
                !granted -> stringResource(R.string.audio_permission)
                recording -> stringResource(R.string.audio_stop)
                else -> stringResource(R.string.audio_start)
            },
            color = BlackboxPalette.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Splits the seconds into minutes and a remainder, each zero-padded to two digits: 125 gives
 * 02:05, and 6000 gives 100:00, since the width is only a minimum.
 */
private fun formatDuration(totalSeconds: Int): String {
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    return "%02d:%02d".format(m, s)
}
