/*
 * Renders the dead-man's switch settings from the shared SettingsUiState and sends every change
 * back through SettingsViewModel. The toggle saves the enabled flag and, when it is switched on
 * under Android 13 or later, opens the notification permission dialog through the guarded
 * PermissionRequest. A hint always follows. Only while the switch is enabled do the silence-day
 * and warning-day pickers and a coloured status line appear.
 */
package com.briverix.vault.ui.deadman

import android.Manifest
import android.os.Build
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.briverix.vault.R
import com.briverix.vault.core.deadman.DeadMansState
import com.briverix.vault.ui.common.DaysRow
import com.briverix.vault.ui.common.Hint
import com.briverix.vault.ui.common.PermissionRequest
import com.briverix.vault.ui.common.ToggleRow
import com.briverix.vault.ui.settings.SettingsUiState
import com.briverix.vault.ui.settings.SettingsViewModel
import com.briverix.vault.ui.theme.BlackboxPalette

@Composable
internal fun DeadMansScreenContent(
    viewModel: SettingsViewModel,
    state: State<SettingsUiState>,
    requestNotifications: PermissionRequest,
) {
    ToggleRow(
        stringResource(R.string.settings_deadman),
        state.value.deadMansEnabled,
        true,
        remember(viewModel, requestNotifications) {
            { checked: Boolean ->
                viewModel.setDeadMansEnabled(checked)
                // Notifications need a runtime permission from Android 13 on
                if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The setting is saved before the dialog opens, and nothing here turns it off
                    // again if the permission is denied.
                    requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        },
    )

    Spacer(Modifier.height(8.dp))
    Hint(stringResource(R.string.settings_deadman_hint))

    if (state.value.deadMansEnabled) {
        Spacer(Modifier.height(14.dp))
        // Offers only the fixed choices 7 to 180 days, and picking one goes straight to
        // setSilenceDays.
        DaysRow(
            stringResource(R.string.settings_silence_days),
            state.value.silenceDays,
            listOf(7, 14, 30, 90, 180),
            viewModel::setSilenceDays,
        )
        Spacer(Modifier.height(10.dp))
        DaysRow(
            stringResource(R.string.settings_warning_days),
            state.value.warningDays,
            listOf(1, 3, 7, 14),
            viewModel::setWarningDays,
        )
        Spacer(Modifier.height(12.dp))
        // Triggered shows in the danger colour, Warning in the warning colour, and any other state
        // in secondary text.
        Text(
            describe(state.value.deadMansState),
            style = MaterialTheme.typography.bodySmall,
            color = when (state.value.deadMansState) {
                is DeadMansState.Triggered -> BlackboxPalette.danger
                is DeadMansState.Warning -> BlackboxPalette.warning
                else -> BlackboxPalette.textSecondary
            },
        )
    }
}
