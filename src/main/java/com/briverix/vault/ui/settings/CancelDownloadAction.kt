/*
 * Wraps SettingsViewModel.cancelDownload as a no-argument function object.
 */
package com.briverix.vault.ui.settings

private class CancelDownloadAction(private val receiver: SettingsViewModel) : () -> Unit {
    override fun invoke() = receiver.cancelDownload()
}
