/*
 * Builds the vault's settings screen in Compose as a scrolling column of cards. Each card reads
 * its values from SettingsViewModel's uiState and sends changes back through the model's setters
 * and actions. The cards cover screenshot blocking, biometrics, auto-lock, geotagging, on-device
 * models, backup evacuation, a status message and an about card. Each system picker or permission
 * request started here is preceded by SystemDialogGuard.begin(), and its result callback calls
 * SystemDialogGuard.end() before acting on the result. The evacuation card keeps its passphrase,
 * scope and pending-restore choice in local remembered state and hands only finished requests to
 * the model.
 */
package com.briverix.vault.ui.settings

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.briverix.vault.R
import com.briverix.vault.core.evacuation.VaultContainer
import com.briverix.vault.core.security.AutoLockDelay
import com.briverix.vault.ui.common.GlassCard
import com.briverix.vault.ui.common.Hint
import com.briverix.vault.ui.common.SecretField
import com.briverix.vault.ui.common.SectionTitle
import com.briverix.vault.ui.common.ToggleRow
import com.briverix.vault.ui.common.findFragmentActivity
import com.briverix.vault.ui.theme.BlackboxPalette

/**
 * Draws the settings column and routes each user action to the view model. The defaulted
 * viewModel() gives a model scoped to the current ViewModelStoreOwner, and a caller may pass its
 * own instead.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    model: SettingsViewModel = viewModel(),
) {
    // The State holder is kept as well as the delegated value, because the auto-lock card below
    // takes the holder rather than a snapshot.
    val uiState = model.uiState.collectAsState()
    // Reading through this delegate subscribes the composition, so every uiState emission
    // recomposes the screen with the new values.
    val state by uiState
    // This can be null when the context does not resolve to a FragmentActivity. In that case the
    // window flag change is skipped and the biometric toggle is disabled.
    val activity = LocalContext.current.findFragmentActivity()

    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = stringResource(R.string.common_back),
                    tint = BlackboxPalette.textPrimary,
                )
            }
            Text(
                text = stringResource(R.string.settings_title),
                color = BlackboxPalette.textPrimary,
                style = MaterialTheme.typography.headlineMedium,
            )
        }

        Spacer(Modifier.height(18.dp))

        GlassCard {
            ToggleRow(
                label = stringResource(R.string.settings_screenshot_block),
                checked = state.blockScreenshots,
                enabled = true,
                onCheckedChange = { enabled ->
                    model.setBlockScreenshots(enabled)
                    // The open window follows at once; MainActivity applies the stored value at start.
                    activity?.window?.run { if (enabled) addFlags(FLAG_SECURE) else clearFlags(FLAG_SECURE) }
                },
            )
            Spacer(Modifier.height(8.dp))
            Hint(stringResource(R.string.settings_screenshot_hint))
        }

        Spacer(Modifier.height(12.dp))

        GlassCard {
            // Both conditions are needed because setBiometric takes the activity. With hardware
            // available but no activity, the toggle shows as disabled while the hint still says
            // biometrics are available.
            val available = state.biometricAvailable && activity != null
            ToggleRow(
                label = stringResource(R.string.settings_biometric),
                checked = state.biometricEnabled,
                onCheckedChange = { enabled ->
                    activity?.let { model.setBiometric(it, enabled) }
                },
                enabled = available,
            )
            Spacer(Modifier.height(8.dp))
            // The hint depends only on biometricAvailable, not on whether an activity was found.
            Hint(
                stringResource(
                    if (state.biometricAvailable) R.string.settings_biometric_hint
                    else R.string.settings_biometric_unavailable,
                ),
            )
        }

        Spacer(Modifier.height(12.dp))

        GlassCard {
            // SettingsAutoLockContent returns a composable lambda, and the trailing () invokes it
            // here inside the card.
            SettingsAutoLockContent(model, uiState)()
        }

        Spacer(Modifier.height(12.dp))

        GlassCard {
            // Requests the coarse location permission when geotagging is switched on without it.
            // The result arrives in the lambda below after the system dialog closes.
            val geoPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
                androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            ) { granted ->
                com.briverix.vault.core.security.SystemDialogGuard.end()
                // A denial turns geotagging back off, so the stored setting does not stay on
                // without permission.
                if (!granted) model.setGeoTagging(false)
                // Refresh runs on both grant and denial, so geoPermission and geoTagging in the
                // state reflect the outcome.
                model.refresh()
            }
            ToggleRow(
                label = stringResource(R.string.settings_geo),
                checked = state.geoTagging,
                enabled = true,
                onCheckedChange = { enabled ->
                    model.setGeoTagging(enabled)
                    if (enabled && !state.geoPermission) {
                        com.briverix.vault.core.security.SystemDialogGuard.begin()
                        // The permission check uses state.geoPermission from the last composition.
                        // The setting is stored before the dialog opens, so it is already on if
                        // the user grants.
                        geoPermissionLauncher.launch(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    }
                },
            )
            Spacer(Modifier.height(8.dp))
            Hint(stringResource(R.string.settings_geo_hint))
            // This warning shows whenever the setting is on but the permission is missing. For
            // example, it appears if the permission was later revoked outside the app.
            if (state.geoTagging && !state.geoPermission) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.settings_geo_no_permission),
                    color = BlackboxPalette.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        GlassCard {
            SectionTitle(stringResource(R.string.settings_model))
            Spacer(Modifier.height(8.dp))
            Hint(stringResource(R.string.settings_model_hint))
            Spacer(Modifier.height(12.dp))
            // OpenDocument returns null when the user backs out of the picker, and then nothing is
            // installed.
            val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
                androidx.activity.result.contract.ActivityResultContracts.OpenDocument(),
            ) { uri ->
                com.briverix.vault.core.security.SystemDialogGuard.end()
                uri?.let(model::installModel)
            }
            // The active model is matched by name against the installed list. Select and delete
            // are passed as method references, so this list holds no state of its own.
            InstalledModelsList(
                models = state.models,
                selectedName = state.activeModel,
                onSelect = model::selectModel,
                onDelete = model::deleteModel,
            )
            Spacer(Modifier.height(6.dp))
            // Disabled while state.busy is true, which keeps a second install from starting until
            // the model clears the flag.
            Button(
                onClick = {
                    com.briverix.vault.core.security.SystemDialogGuard.begin()
                    launcher.launch(arrayOf("*/*"))
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BlackboxPalette.glassFillStrong,
                    contentColor = BlackboxPalette.textPrimary,
                ),
            ) {
                Text(stringResource(R.string.settings_model_install))
            }

            Spacer(Modifier.height(16.dp))
            SectionTitle(stringResource(R.string.settings_model_catalog))
            Spacer(Modifier.height(8.dp))
            Hint(stringResource(R.string.settings_model_catalog_hint))
            Spacer(Modifier.height(12.dp))
            // The catalog gets only installed names, so catalog entries are compared with
            // installed models by name. Progress, megabytes and downloadingId come from the state
            // so the list can show one running download.
            ModelCatalogList(
                installedNames = state.models.map { it.name },
                downloadingId = state.downloadingId,
                progress = state.downloadPercent,
                downloaded = state.downloadedMegabytes,
                onDownload = model::downloadModel,
                onCancel = model::cancelDownload,
            )
        }

        Spacer(Modifier.height(12.dp))
        // Export and restore are disabled together while the model reports busy.
        EvacuationCard(
            busy = state.busy,
            onExport = model::exportContainer,
            onRestore = model::restoreContainer,
        )

        // Nothing is drawn when message is null. Each new non-null message replaces the previous
        // one.
        state.message?.let { message ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = message,
                color = BlackboxPalette.accentSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(12.dp))
        AboutCard()
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Evacuation backup export/restore. Export writes a passphrase-protected container to a file chosen
 * in the system document picker. Restore OVERWRITES the live state, so it goes through a confirm
 * dialog that asks for the master password.
 */
@Composable
private fun EvacuationCard(
    busy: Boolean,
    onExport: (android.net.Uri, String, com.briverix.vault.core.evacuation.ExportScope) -> Unit,
    onRestore: (android.net.Uri, String, String) -> Unit,
) {
    // Each value is kept as a MutableState holder as well as a delegate, because the restore
    // confirm content receives the holders and writes to them.
    val passphraseState = remember { mutableStateOf("") }
    var passphrase by passphraseState
    val masterPasswordState = remember { mutableStateOf("") }
    var masterPassword by masterPasswordState
    val pendingRestoreState = remember { mutableStateOf<android.net.Uri?>(null) }
    var pendingRestore by pendingRestoreState
    // Export scope: index 0 = everything, 1 = utility only, 2 = legacy only.
    var scopeIndex by remember { mutableStateOf(0) }
    // This list must stay in the same order as scopeLabels, because scopeIndex indexes both.
    val scopes = listOf(
        com.briverix.vault.core.evacuation.ExportScope.Everything,
        com.briverix.vault.core.evacuation.ExportScope.Layer(
            com.briverix.vault.data.db.model.VaultLayer.UTILITY,
        ),
        com.briverix.vault.core.evacuation.ExportScope.Layer(
            com.briverix.vault.data.db.model.VaultLayer.LEGACY,
        ),
    )

    // CreateDocument makes the picker propose a new file with the container's MIME type. The user
    // picks where it is written.
    val exportLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.CreateDocument(
            VaultContainer.MIME_TYPE,
        ),
    ) { uri ->
        com.briverix.vault.core.security.SystemDialogGuard.end()
        // The passphrase and scope are read when the result arrives, so they are the values
        // current at that moment. A null Uri from a cancelled picker exports nothing.
        uri?.let { onExport(it, passphrase, scopes[scopeIndex]) }
    }
    // Restore picks an existing file of any type. Checking the container format is left to
    // onRestore.
    val restoreLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenDocument(),
    ) { uri ->
        com.briverix.vault.core.security.SystemDialogGuard.end()
        // A non-null Uri opens the confirm dialog below. A cancelled picker stores null, so no
        // dialog appears.
        pendingRestore = uri
    }

    GlassCard {
        SectionTitle(stringResource(R.string.settings_evacuation))
        Spacer(Modifier.height(8.dp))
        Hint(stringResource(R.string.settings_evacuation_hint))
        Spacer(Modifier.height(12.dp))

        // What to export.
        val scopeLabels = listOf(
            stringResource(R.string.settings_scope_all),
            stringResource(R.string.vault_layer_utility),
            stringResource(R.string.vault_layer_legacy),
        )
        // Selecting a segment only changes scopeIndex. It takes effect at the next export launch,
        // through both the suggested file name and the scope passed to onExport.
        com.briverix.vault.ui.common.SegmentedControl(
            options = scopeLabels,
            selectedIndex = scopeIndex,
            onSelect = { scopeIndex = it },
        )
        Spacer(Modifier.height(10.dp))
        Hint(stringResource(R.string.settings_scope_hint))
        Spacer(Modifier.height(12.dp))

        // One passphrase field serves both directions: it encrypts on export and is passed to
        // onRestore as the backup passphrase.
        SecretField(
            value = passphrase,
            onChange = { passphrase = it },
            label = stringResource(R.string.settings_evacuation_passphrase),
        )
        // Export needs a passphrase of at least 12 characters.
        val remaining = VaultContainer.MIN_PASSPHRASE - passphrase.length
        // For example, a 5-character passphrase gives remaining = 7 and shows the "short" message
        // with 7. An empty one shows the "needed" message with 12. At 12 or more nothing is shown.
        // This threshold must match the export button's passphrase.length >= MIN_PASSPHRASE.
        if (remaining > 0) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = if (passphrase.isEmpty())
                    stringResource(R.string.settings_passphrase_needed, VaultContainer.MIN_PASSPHRASE)
                else
                    stringResource(R.string.settings_passphrase_short, remaining),
                color = BlackboxPalette.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The suggested file name is derived from the selected scope. The picker still lets the
        // user rename the file before it is created.
        Button(
            onClick = {
                com.briverix.vault.core.security.SystemDialogGuard.begin()
                exportLauncher.launch(
                    VaultContainer.suggestedFileName(scopes[scopeIndex]),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && passphrase.length >= VaultContainer.MIN_PASSPHRASE,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = BlackboxPalette.accent,
                contentColor = Color.White,
            ),
        ) { Text(stringResource(R.string.settings_export)) }

        // The restore button below needs only a non-empty passphrase, not the export minimum.
        Spacer(Modifier.height(10.dp))
        // Restore OVERWRITES the whole vault, so it stays behind the destructive-confirm dialog below.
        Button(
            onClick = {
                com.briverix.vault.core.security.SystemDialogGuard.begin()
                restoreLauncher.launch(arrayOf("*/*"))
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && passphrase.isNotEmpty(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = BlackboxPalette.glassFillStrong,
                contentColor = BlackboxPalette.textPrimary,
            ),
        ) { Text(stringResource(R.string.settings_restore)) }

        Spacer(Modifier.height(10.dp))
        // This warning is always shown, whatever the scope or busy state.
        Text(
            text = stringResource(R.string.settings_evacuation_warning),
            color = BlackboxPalette.warning,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Destructive confirm: restore replaces the live vault; asks for the master password first.
    pendingRestore?.let { uri ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            confirmButton = {
                EvacuationCardRestoreContent(
                    onRestore, uri, passphraseState, masterPasswordState, pendingRestoreState,
                )()
            },
            dismissButton = {
                TextButton(onClick = { pendingRestore = null }) { Text(stringResource(R.string.common_cancel)) }
            },
            title = { Text(stringResource(R.string.settings_restore_title)) },
            text = {
                Column {
                    // Cancel and an outside dismiss both set pendingRestore to null. That removes
                    // the dialog without calling onRestore and leaves the typed master password in
                    // place.
                    Text(
                        stringResource(R.string.settings_restore_warning),
                        color = BlackboxPalette.danger,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The confirm button stays disabled until this has 8 characters. On confirm,
                    // onRestore receives the backup passphrase and the master password. Both
                    // fields and pendingRestore are then cleared, so a second restore needs them
                    // entered again.
                    SecretField(
                        value = masterPassword,
                        onChange = { masterPassword = it },
                        label = stringResource(R.string.settings_restore_master),
                    )
                }
            },
            containerColor = BlackboxPalette.background,
            titleContentColor = BlackboxPalette.textPrimary,
            textContentColor = BlackboxPalette.textSecondary,
        )
    }
}

/** The screen's state as read through its delegate. */
internal fun settingsScreenUiState(state: State<SettingsUiState>): SettingsUiState = state.value

/**
 * The when has no else branch, so adding an AutoLockDelay constant will not compile until a label
 * is added here. Only IMMEDIATE reads a string resource; the other delays use fixed literal
 * labels.
 */
@Composable
internal fun autoLockLabel(delay: AutoLockDelay): String = when (delay) {
    AutoLockDelay.IMMEDIATE -> stringResource(R.string.autolock_immediate)
    AutoLockDelay.HALF_MINUTE -> "30 с"
    AutoLockDelay.MINUTE -> "1 мин"
    AutoLockDelay.FIVE_MINUTES -> "5 мин"
    AutoLockDelay.FIFTEEN_MINUTES -> "15 мин"
}
