/*
 * Passes the rehearsal card's reset action to the view model's resetHeraldDelivery.
 */
package com.briverix.vault.ui.deadman

import com.briverix.vault.ui.settings.SettingsViewModel

internal fun RehearsalCardResetHeraldDelivery(viewModel: SettingsViewModel) {
    viewModel.resetHeraldDelivery()
}
