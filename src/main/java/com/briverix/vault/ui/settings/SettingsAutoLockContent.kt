/*
 * Renders the idle auto-lock section as a title, a segmented control over every AutoLockDelay
 * entry, and a hint. The selection comes from the UI state, and a tap calls setAutoLock on the
 * view model.
 */
package com.briverix.vault.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.briverix.vault.R
import com.briverix.vault.core.security.AutoLockDelay
import com.briverix.vault.ui.common.Hint
import com.briverix.vault.ui.common.SectionTitle
import com.briverix.vault.ui.common.SegmentedControl

internal class SettingsAutoLockContent(
    private val viewModel: SettingsViewModel,
    private val state: State<SettingsUiState>,
) {
    @Composable
    operator fun invoke() {
        // —— 闲置自锁 ——
        SectionTitle(stringResource(R.string.settings_autolock))
        Spacer(Modifier.height(10.dp))
        // The labels, the selected index and the onSelect lookup all use this one list, so segment
        // i always maps to entry i.
        val autoLockOptions = AutoLockDelay.entries
        // If the state's value is not found, indexOf gives -1, which is raised to 0 so the first
        // segment shows as selected.
        SegmentedControl(
            options = autoLockOptions.map { autoLockLabel(it) },
            selectedIndex = autoLockOptions.indexOf(settingsScreenUiState(state).autoLock).coerceAtLeast(0),
            onSelect = remember(viewModel, autoLockOptions) {
                { i: Int -> viewModel.setAutoLock(autoLockOptions[i]) }
            },
        )
        Spacer(Modifier.height(10.dp))
        Hint(stringResource(R.string.settings_autolock_hint))
    }
}
