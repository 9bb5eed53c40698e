/*
 * Passes the rehearsal card's simulate action to the view model's simulateTrigger.
 */
package com.briverix.vault.ui.deadman

import com.briverix.vault.ui.settings.SettingsViewModel

internal fun RehearsalCardSimulateTrigger(viewModel: SettingsViewModel) {
    viewModel.simulateTrigger()
}
