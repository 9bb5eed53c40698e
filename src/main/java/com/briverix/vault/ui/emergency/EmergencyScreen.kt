/*
 * Renders the emergency chat screen and binds it to EmergencyViewModel: on entry it calls begin
 * with the trigger, and the view model's finish runs when the back button is pressed and when the
 * screen leaves composition. The uiState and messages flows feed a header, a status line, a lazy
 * list and a waiting row. The list holds the fixed greeting, the stored messages, then any
 * in-progress streaming text. One action button either sends the typed text or stops generation,
 * depending on state.generating. The view's keep-screen-on flag stays set for as long as the
 * screen is composed.
 */
package com.briverix.vault.ui.emergency

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.briverix.vault.R
import com.briverix.vault.core.llm.CompanionPrompt
import com.briverix.vault.data.db.entity.EmergencyMessageEntity
import com.briverix.vault.data.db.model.ChatRole
import com.briverix.vault.data.db.model.EmergencyTrigger
import com.briverix.vault.ui.theme.BlackboxPalette

/**
 * The Emergency chat screen. Keeps the display on while shown and ends the
 * session when it is left.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EmergencyScreen(
    onClose: () -> Unit,
    trigger: EmergencyTrigger = EmergencyTrigger.IN_APP,
    modifier: Modifier = Modifier,
    viewModel: EmergencyViewModel = viewModel()
) {
    // Both flows are collected as Compose state, so each new emission recomposes whatever reads
    // state or messages.
    val state by viewModel.uiState.collectAsState()
    val messages by viewModel.messages.collectAsState()
    // The draft text is held with remember rather than rememberSaveable, so it does not survive
    // the screen leaving composition.
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Start the session once per entry.
    LaunchedEffect(Unit) { viewModel.begin(trigger) }

    // Keep the display on while this screen is shown.
    val view = LocalView.current
    // Keyed on the view, so if the view ever changes, the old view's flag is cleared in onDispose
    // before the new one is set.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Keyed on Unit, so finish runs once, only when this screen leaves composition and not on
    // recomposition.
    DisposableEffect(Unit) {
        onDispose { viewModel.finish() }
    }

    // Follow the newest line, and keep following it when the keyboard opens.
    val keyboardOpen = WindowInsets.isImeVisible
    LaunchedEffect(messages.size, state.streaming, keyboardOpen) {
        // Index 0 is the Guidance item and stored messages sit at 1..size, so messages.size is the
        // last stored message. With 3 messages that is index 3, and the streaming bubble, if any,
        // follows at index 4 and is the one scrolled to. Re-keying on the streaming text repeats
        // the scroll as the answer grows.
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size + if (state.streaming.isNotEmpty()) 1 else 0)
        }
    }

    // safeDrawing insets include the keyboard, so padding the whole column lifts the input row
    // above it while the list shrinks.
    Column(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // finish is called before onClose so the session ends even if the caller's close does
            // not dispose this screen right away.
            IconButton(onClick = { viewModel.finish(); onClose() }) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = stringResource(R.string.common_back),
                    tint = BlackboxPalette.textPrimary
                )
            }
            Text(
                text = stringResource(R.string.emergency_title),
                style = MaterialTheme.typography.titleMedium,
                color = BlackboxPalette.textSecondary
            )
        }

        StatusLine(state)

        // weight(1f) gives the list all the height left between the status line and the waiting
        // and input rows.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // This unkeyed first item shifts every stored message down by one index, which the
            // scroll arithmetic above depends on.
            item { Guidance() }
            // Keys must be unique, since LazyColumn rejects duplicate keys; keying by id keeps
            // each bubble's identity stable as new messages are appended.
            items(messages, key = { it.id }) { message -> MessageBubble(message) }
            // The streaming bubble exists only while partial answer text is non-empty, so it is
            // always the last item when present.
            if (state.streaming.isNotEmpty()) {
                item {
                    BubbleShell(isUser = false) {
                        Text(
                            text = state.streaming,
                            style = MaterialTheme.typography.bodyLarge,
                            color = BlackboxPalette.textPrimary
                        )
                    }
                }
            }
        }

        WaitingRow(state)

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(18.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = BlackboxPalette.glassFill,
                    unfocusedContainerColor = BlackboxPalette.glassFill,
                    focusedBorderColor = BlackboxPalette.accent,
                    unfocusedBorderColor = Color.Transparent,
                    cursorColor = BlackboxPalette.accent
                ),
                placeholder = {
                    Text(
                        text = stringResource(R.string.emergency_hint),
                        color = BlackboxPalette.textTertiary
                    )
                }
            )
            Spacer(Modifier.size(10.dp))
            // state.generating is read at click time, so the same button acts as stop during
            // generation and as send otherwise.
            IconButton(
                onClick = {
                    if (state.generating) {
                        viewModel.stopGenerating()
                    } else {
                        // The raw input, even if empty or blank, goes straight to send; this
                        // screen does no filtering and clears the field whatever send does with
                        // it.
                        viewModel.send(input)
                        input = ""
                    }
                },
                modifier = Modifier
                    .size(52.dp)
                    .background(BlackboxPalette.accent, RoundedCornerShape(18.dp))
            ) {
                // The icon and its content description follow the same generating flag as the
                // click handler, so they never disagree.
                Icon(
                    if (state.generating) Icons.Outlined.Stop else Icons.Outlined.Send,
                    contentDescription = stringResource(
                        if (state.generating) R.string.emergency_stop else R.string.emergency_send
                    ),
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * Shows the view model's notice, and either the current generation phase with the
 * elapsed time or, when idle, how long the last answer took.
 */
@Composable
private fun WaitingRow(state: EmergencyUiState) {
    // Any non-null error notice is shown first, whatever the phase, including IDLE.
    state.error?.let { notice ->
        Text(
            text = notice,
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = BlackboxPalette.warning
        )
    }

    // When idle there is no spinner, only the duration of the last answer, and only when it is
    // above zero.
    if (state.phase == EmergencyPhase.IDLE) {
        if (state.lastAnswerSeconds > 0) {
            Text(
                text = stringResource(R.string.emergency_last_answer, formatElapsed(state.lastAnswerSeconds)),
                modifier = Modifier.padding(bottom = 4.dp),
                style = MaterialTheme.typography.bodySmall,
                color = BlackboxPalette.textTertiary
            )
        }
        return
    }

    // Any phase not listed, other than IDLE which returned above, falls back to the thinking
    // label.
    val phase = stringResource(
        when (state.phase) {
            EmergencyPhase.LOADING -> R.string.emergency_phase_loading
            EmergencyPhase.QUEUED -> R.string.emergency_phase_queued
            EmergencyPhase.READING -> R.string.emergency_phase_reading
            EmergencyPhase.ANSWERING -> R.string.emergency_phase_answering
            else -> R.string.emergency_phase_thinking
        }
    )
    // The percentage is appended only while reading; a readProgress of 40 yields " · 40%", placed
    // between the phase label and the elapsed time.
    val progress = if (state.phase == EmergencyPhase.READING) " · ${state.readProgress}%" else ""
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            strokeWidth = 2.dp,
            color = BlackboxPalette.accent
        )
        Spacer(Modifier.size(10.dp))
        Text(
            text = "$phase$progress · ${formatElapsed(state.elapsedSeconds)}",
            style = MaterialTheme.typography.bodySmall,
            color = BlackboxPalette.textSecondary
        )
    }
}

/**
 * Values below 60 use the seconds string as they are, so 59 passes 59. Larger values are split
 * into whole minutes and leftover seconds, so 75 passes 1 and 15.
 */
@Composable
private fun formatElapsed(seconds: Int): String =
    if (seconds < 60) stringResource(R.string.emergency_seconds, seconds)
    else stringResource(R.string.emergency_minutes, seconds / 60, seconds % 60)

/**
 * A centered line shown only when no model is installed or loading the model
 * failed; otherwise nothing is drawn.
 */
@Composable
private fun StatusLine(state: EmergencyUiState) {
    // A missing model takes precedence over a failed load; in every other case the expression is
    // null and the elvis returns without drawing anything.
    val line = when {
        !state.modelInstalled -> stringResource(R.string.emergency_no_model)
        // A failed load shows the failure's own reason text rather than a string resource.
        state.modelState is com.briverix.vault.core.llm.ModelState.Failed ->
            state.modelState.reason
        else -> null
    } ?: return

    Text(
        text = line,
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = BlackboxPalette.textTertiary,
        textAlign = TextAlign.Center
    )
}

/**
 * The first item of the chat, above the stored messages: the companion's greeting in its own
 * bubble. It needs no model, so it is shown even when none is installed or loading failed.
 */
@Composable
private fun Guidance() {
    // The greeting text is a constant, so this bubble looks the same whatever the model or session
    // state.
    BubbleShell(isUser = false) {
        Text(
            text = CompanionPrompt.GREETING,
            style = MaterialTheme.typography.bodyLarge,
            color = BlackboxPalette.textPrimary
        )
    }
}

@Composable
private fun MessageBubble(message: EmergencyMessageEntity) {
    // Only USER messages are drawn on the user's side; every other role is drawn as the companion.
    val isUser = message.role == ChatRole.USER
    BubbleShell(isUser = isUser) {
        Text(
            message.content,
            style = MaterialTheme.typography.bodyLarge,
            color = BlackboxPalette.textPrimary
        )
    }
}

@Composable
private fun BubbleShell(isUser: Boolean, content: @Composable () -> Unit) {
    // The small 6dp corner forms the bubble's tail: bottom-end for the user, on the right, and
    // bottom-start for the companion, on the left.
    val shape = RoundedCornerShape(
        topStart = 20.dp, topEnd = 20.dp,
        bottomEnd = if (isUser) 6.dp else 20.dp,
        bottomStart = if (isUser) 20.dp else 6.dp
    )
    // A full-width box is needed so the narrower bubble inside can be pushed to the end or start
    // edge.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // The bubble always takes 88% of the row width, however short its text, leaving a 12% gap
        // on the opposite side.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .background(
                    if (isUser) BlackboxPalette.glassFillStrong else BlackboxPalette.glassFill,
                    shape
                )
                .border(1.dp, BlackboxPalette.glassStroke, shape)
                .padding(16.dp)
        ) { content() }
    }
}
