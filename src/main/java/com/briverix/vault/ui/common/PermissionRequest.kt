package com.briverix.vault.ui.common

import androidx.activity.result.ActivityResultLauncher
import com.briverix.vault.core.security.SystemDialogGuard

/**
 * Wraps an [ActivityResultLauncher] so every call to [launch] marks the
 * system permission dialog as in-flight via [SystemDialogGuard] before
 * launching.
 */
class PermissionRequest(private val launcher: ActivityResultLauncher<String>) {
    fun launch(permission: String) {
        // Marked before launching, so the guard already counts the dialog as in-flight once it
        // appears.
        SystemDialogGuard.begin()
        launcher.launch(permission)
    }
}
