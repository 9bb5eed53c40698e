package com.briverix.vault.ui.common

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

/**
 * A [PermissionRequest] whose result first ends the system-dialog mark that [PermissionRequest.launch]
 * began, then reaches [onResult] with whether the permission was granted.
 */
@Composable
fun rememberPermissionRequest(onResult: (Boolean) -> Unit): PermissionRequest {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        SystemDialogGuard.end()
        onResult(granted)
    }
    return remember(launcher) { PermissionRequest(launcher) }
}
