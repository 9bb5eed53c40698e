/*
 * Adapts SettingsViewModel.deleteModel into a function taking an InstalledModel, forwarding each
 * call unchanged.
 */
package com.briverix.vault.ui.settings

import com.briverix.vault.core.llm.InstalledModel

private class DeleteModelAction(private val receiver: SettingsViewModel) : (InstalledModel) -> Unit {
    override fun invoke(m: InstalledModel) = receiver.deleteModel(m)
}
