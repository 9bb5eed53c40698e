/*
 * Renders the dead man's switch settings from one SettingsViewModel: its uiState flow is collected
 * into `state`, and every button or field hands the user's input back to a model method. Once the
 * model publishes a new state, the cards recompose. `state.busy` disables the action buttons while
 * work is running. `state.message` is shown at the bottom, and the scroll effect uses it to bring
 * new results into view. Everything below the arming card appears only while `deadMansEnabled` is
 * true.
 */
package com.briverix.vault.ui.deadman

import android.Manifest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.briverix.vault.R
import com.briverix.vault.core.deadman.DeadMansState
import com.briverix.vault.core.herald.HeraldChannel
import com.briverix.vault.core.herald.HeraldRecipient
import com.briverix.vault.core.herald.MailProvider
import com.briverix.vault.ui.common.GlassCard
import com.briverix.vault.ui.common.Hint
import com.briverix.vault.ui.common.SecretField
import com.briverix.vault.ui.common.SectionTitle
import com.briverix.vault.ui.common.rememberPermissionRequest
import com.briverix.vault.ui.settings.SettingsUiState
import com.briverix.vault.ui.settings.SettingsViewModel
import com.briverix.vault.ui.theme.BlackboxPalette

/**
 * Dead Man's Switch screen: arming, health status, encrypted archive,
 * recipients, mail account and rehearsals.
 */
@Composable
fun DeadMansScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    model: SettingsViewModel = viewModel(),
) {
    // The State object is kept alongside the delegated value because DeadMansScreenContent is
    // given the State itself, while this function reads fields through `state`.
    val uiState = model.uiState.collectAsState()
    val state by uiState
    // The same scroll state drives the Column's verticalScroll and the auto-scroll effect below,
    // so `maxValue` there is the Column's real scroll range.
    val scroll = rememberScrollState()
    // Scroll to the bottom when the message or last check changes,
    // but not on initial screen entry.
    var seen by remember { mutableStateOf<Pair<String?, String>?>(null) }
    // Example: on entry `seen` is null, so the first run only records the key, say (null, "x"). A
    // later message "Saved" gives ("Saved", "x"), which differs, so the view scrolls. `seen` uses
    // remember rather than rememberSaveable, so each new entry starts again at null.
    LaunchedEffect(state.message, state.lastCheck) {
        val key = state.message to state.lastCheck
        // `maxValue` is read when the animation starts; content that grows later in the same frame
        // may leave the view slightly short of the end.
        if (seen != null && seen != key) scroll.animateScrollTo(scroll.maxValue)
        seen = key
    }
    // Health is refreshed once a permission request returns.
    val notificationPermission = rememberPermissionRequest { model.refreshHealth() }
    // A separate launcher keeps the SMS request apart from the notification request, though both
    // refresh health when they return.
    val smsPermission = rememberPermissionRequest { model.refreshHealth() }
    DisposableEffect(Unit) {
        // Leaving the screen flushes the recipients. With the Unit key this is registered once per
        // entry, and its dispose runs once, when the screen leaves composition.
        DeadMansScreenOnDispose(model)
    }
    // Modifier order matters: status bar padding sits outside the scroll and stays fixed.
    // Navigation bar and horizontal padding come after verticalScroll, so they belong to the
    // scrolled content and the last item can scroll clear of the navigation bar.
    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(scroll)
            .navigationBarsPadding()
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { BackIconContent() }
            Text(
                stringResource(R.string.deadman_tab),
                color = BlackboxPalette.textPrimary,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        Spacer(Modifier.height(18.dp))
        GlassCard {
            // The arm toggle, and while armed the day pickers and the state. Switching on asks for
            // the notification permission, whose result refreshes health.
            DeadMansScreenContent(model, uiState, notificationPermission)
        }
        // When the switch is turned off these cards leave composition, and ArchiveCard's
        // remembered passphrase is dropped with them.
        if (state.deadMansEnabled) {
            Spacer(Modifier.height(12.dp))
            HealthCard(
                checks = state.health,
                onRecheck = model::refreshHealth,
            )
            Spacer(Modifier.height(12.dp))
            ArchiveCard(state, model)
            Spacer(Modifier.height(12.dp))
            // Callbacks are remembered so they stay stable across recompositions.
            val onRemove = remember(model) { { id: String -> model.removeRecipient(id) } }
            // smsPermission is a key as well because this lambda also captures the launcher.
            val onAdded = remember(model, smsPermission) { { channel: HeraldChannel ->
                model.addRecipient(channel)
                // SMS recipients also request the SEND_SMS permission.
                if (channel == HeraldChannel.SMS) smsPermission.launch(Manifest.permission.SEND_SMS)
            } }
            val onChanged = remember(model) { { r: HeraldRecipient -> model.updateRecipient(r) } }
            val onCommit = remember(model) { { id: String -> model.commitRecipient(id) } }
            RecipientsCard(
                recipients = state.recipients,
                savedId = state.savedRecipientId,
                onAdd = onAdded,
                onChange = onChanged,
                onSave = onCommit,
                onRemove = onRemove,
            )
            // The mail account card only appears once there are mail recipients.
            if (state.mailRecipients.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                val onProvider = remember(model) { { p: MailProvider -> model.setMailProvider(p) } }
                // The same typed address goes to guessProvider first and then to saveMailAccount.
                // Host and port are passed as raw strings, so any parsing happens in the model.
                val onSmtp = remember(model) { { address: String, password: String, host: String, port: String ->
                    model.guessProvider(address)
                    model.saveMailAccount(address, password, host, port)
                } }
                // Every field comes from the model's state, so the card shows the saved account
                // and reflects whatever the model stores after onSave.
                MailAccountCard(
                    provider = state.mailProvider,
                    address = state.smtpUser,
                    password = state.smtpPassword,
                    host = state.customHost,
                    port = state.customPort,
                    busy = state.busy,
                    onProviderChange = onProvider,
                    onSave = onSmtp,
                )
            }
            Spacer(Modifier.height(12.dp))
            RehearsalCard(state, model)
        }
        // This is the same message that keys the scroll effect, so a new message is both shown
        // here and scrolled into view.
        state.message?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = BlackboxPalette.accentSoft, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Encrypted archive export: set a passphrase, build the archive and
 * optionally verify it with the same passphrase.
 */
@Composable
private fun ArchiveCard(state: SettingsUiState, model: SettingsViewModel) {
    // The passphrase lives only in this composable and never in the ui state; because it uses
    // remember, it is lost on configuration change or when the card leaves composition.
    var passphrase by remember { mutableStateOf("") }
    GlassCard {
        SectionTitle(stringResource(R.string.settings_archive))
        Spacer(Modifier.height(8.dp))
        Hint(stringResource(R.string.settings_archive_hint))
        Spacer(Modifier.height(12.dp))
        SecretField(passphrase, { passphrase = it }, stringResource(R.string.settings_archive_passphrase))
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Building needs at least MIN_PASSPHRASE characters: 9 keeps the button disabled and
            // 10 enables it. Verifying only needs a non-empty passphrase, so a shorter one can
            // still be tried against an existing archive.
            Button(
                onClick = { model.buildArchive(passphrase) },
                modifier = Modifier.weight(1f),
                enabled = !state.busy && passphrase.length >= MIN_PASSPHRASE,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BlackboxPalette.accent,
                    contentColor = Color.White,
                ),
            ) { ArchiveBuildLabel() }
            Button(
                onClick = { model.verifyArchive(passphrase) },
                modifier = Modifier.weight(1f),
                enabled = !state.busy && passphrase.isNotEmpty(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BlackboxPalette.glassFillStrong,
                    contentColor = BlackboxPalette.textPrimary,
                ),
            ) { ArchiveVerifyLabel() }
        }
        Spacer(Modifier.height(10.dp))
        // A null archive shows the missing hint. Otherwise the size is divided by 1024, so 2048
        // bytes shows as 2.
        val result = state.archive
        Hint(
            if (result == null) stringResource(R.string.settings_archive_missing)
            else stringResource(R.string.settings_archive_ready, result.sizeBytes / 1024),
        )
    }
}

/**
 * A length in characters; it is checked only for the build button, not for verify.
 */
private const val MIN_PASSPHRASE = 10

/**
 * Rehearsal panel with its two actions, the last check and the
 * herald delivery notice.
 */
@Composable
private fun RehearsalCard(state: SettingsUiState, model: SettingsViewModel) {
    GlassCard {
        SectionTitle(stringResource(R.string.deadman_rehearsal_title))
        Spacer(Modifier.height(8.dp))
        Hint(stringResource(R.string.deadman_rehearsal_hint))
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both rehearsal actions are method references on the model and are disabled together
            // while `busy` is set.
            Button(
                onClick = model::simulateTrigger,
                modifier = Modifier.weight(1f),
                enabled = !state.busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BlackboxPalette.glassFillStrong,
                    contentColor = BlackboxPalette.textPrimary,
                ),
            ) { RehearsalRunLabel() }
            Button(
                onClick = model::testHerald,
                modifier = Modifier.weight(1f),
                enabled = !state.busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BlackboxPalette.accent,
                    contentColor = Color.White,
                ),
            ) { HeraldTestLabel() }
        }
        // The last-check line appears only once `lastCheck` has text, which is the same value that
        // keys the scroll effect.
        if (state.lastCheck.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Hint(stringResource(R.string.deadman_last_check, state.lastCheck))
        }
        // Resetting the delivery mark is offered only after a delivery has been recorded.
        if (state.heraldDelivered) {
            Spacer(Modifier.height(10.dp))
            // The delivered notice uses the danger colour, setting it apart from the plain hints
            // above.
            Text(
                stringResource(R.string.settings_herald_delivered),
                color = BlackboxPalette.danger,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(
                onClick = model::resetHeraldDelivery,
                modifier = Modifier,
            ) { HeraldResetLabel() }
        }
    }
}

/**
 * Maps each DeadMansState to localized text: Armed and Warning pass `daysUntilRelease` as the
 * format argument, while Disarmed and Triggered take none. The `when` is an expression with no
 * else, so the compiler requires every case to be covered.
 */
@Composable
internal fun describe(state: DeadMansState): String = when (state) {
    DeadMansState.Disarmed -> stringResource(R.string.deadman_state_disarmed)
    is DeadMansState.Armed -> stringResource(R.string.deadman_state_armed, state.daysUntilRelease)
    is DeadMansState.Warning -> stringResource(R.string.deadman_state_warning, state.daysUntilRelease)
    is DeadMansState.Triggered -> stringResource(R.string.deadman_state_triggered)
}

/**
 * AutoMirrored flips the arrow in right-to-left layouts, and the content description gives screen
 * readers a label for the otherwise textless button.
 */
@Composable
private fun BackIconContent() {
    Icon(
        Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = stringResource(R.string.common_back),
        tint = BlackboxPalette.textPrimary,
    )
}

/**
 * Each label reads its string resource during composition, so button text follows the current
 * locale.
 */
@Composable
private fun ArchiveBuildLabel() {
    Text(stringResource(R.string.settings_archive_build))
}

@Composable
private fun ArchiveVerifyLabel() {
    Text(stringResource(R.string.settings_archive_verify))
}

@Composable
private fun RehearsalRunLabel() {
    Text(stringResource(R.string.deadman_rehearsal_run))
}

@Composable
private fun HeraldTestLabel() {
    Text(stringResource(R.string.settings_herald_test))
}

@Composable
private fun HeraldResetLabel() {
    Text(stringResource(R.string.settings_herald_reset))
}
