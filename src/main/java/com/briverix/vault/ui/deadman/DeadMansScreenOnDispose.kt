/*
 * Builds the DisposableEffect cleanup, so leaving this screen calls flushRecipients on the view
 * model.
 */
package com.briverix.vault.ui.deadman

import androidx.compose.runtime.DisposableEffectResult
import com.briverix.vault.ui.settings.SettingsViewModel

internal fun DeadMansScreenOnDispose(viewModel: SettingsViewModel): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            viewModel.flushRecipients()
        }
    }
