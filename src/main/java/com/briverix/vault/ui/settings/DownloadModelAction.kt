/*
 * Adapts SettingsViewModel.downloadModel into a function taking a ModelOffer, forwarding each call
 * unchanged.
 */
package com.briverix.vault.ui.settings

import com.briverix.vault.core.llm.ModelOffer

private class DownloadModelAction(private val receiver: SettingsViewModel) : (ModelOffer) -> Unit {
    override fun invoke(offer: ModelOffer) = receiver.downloadModel(offer)
}
