/*
 * Adapts SettingsViewModel.selectModel into a function taking an InstalledModel, forwarding each
 * call unchanged.
 */
package com.briverix.vault.ui.settings

import com.briverix.vault.core.llm.InstalledModel

private class SelectModelAction(private val receiver: SettingsViewModel) : (InstalledModel) -> Unit {
    override fun invoke(m: InstalledModel) = receiver.selectModel(m)
}
