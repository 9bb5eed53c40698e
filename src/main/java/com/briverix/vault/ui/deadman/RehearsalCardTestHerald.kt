/*
 * Passes the rehearsal card's test action to the view model's testHerald.
 */
package com.briverix.vault.ui.deadman

import com.briverix.vault.ui.settings.SettingsViewModel

internal fun RehearsalCardTestHerald(viewModel: SettingsViewModel) {
    viewModel.testHerald()
}
