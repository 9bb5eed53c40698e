package com.briverix.vault

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.briverix.vault.core.media.CaptureMode
import com.briverix.vault.ui.audio.AudioRecordScreen
import com.briverix.vault.ui.capture.CameraScreen
import com.briverix.vault.ui.deadman.DeadMansScreen
import com.briverix.vault.ui.emergency.EmergencyScreen
import com.briverix.vault.ui.entry.EntryScreen
import com.briverix.vault.ui.settings.SettingsScreen
import com.briverix.vault.ui.viewer.AttachmentViewerScreen
import com.briverix.vault.ui.vault.QuickAction
import com.briverix.vault.ui.vault.VaultScreen

/**
 * The navigation graph. Starts on the emergency screen when [emergency] is set, otherwise on the vault.
 */
@Composable
private fun VaultNavHost(
    emergency: Boolean = false,
    controller: NavHostController = rememberNavController(),
) {
    NavHost(
        navController = controller,
        startDestination = if (emergency) "emergency" else "vault",
    ) {
        composable("vault") {
            VaultScreen(
                onOpenEntry = { id -> controller.navigate("entry/$id") },
                onOpenSettings = { controller.navigate("settings") },
                onOpenEmergency = { controller.navigate("emergency") },
                onOpenDeadMans = { controller.navigate("deadmans") },
                onQuickCapture = { action, id ->
                    when (action) {
                        // These segments are parsed with CaptureMode.valueOf, so they must match
                        // the constant names exactly; a mismatch silently becomes PHOTO.
                        QuickAction.PHOTO -> controller.navigate("camera/$id/PHOTO")
                        QuickAction.VIDEO -> controller.navigate("camera/$id/VIDEO")
                        QuickAction.AUDIO -> controller.navigate("audio/$id")
                        // Text capture has no capture screen of its own; it opens the entry editor
                        // for that id.
                        QuickAction.TEXT -> controller.navigate("entry/$id")
                    }
                },
            )
        }
        composable("settings") {
            SettingsScreen(onBack = { controller.popBackStack() })
        }
        composable("deadmans") {
            DeadMansScreen(onBack = { controller.popBackStack() })
        }
        composable("emergency") {
            EmergencyScreen(onExit = {
                // Nothing to go back to when the graph started here: replace this screen with the vault.
                if (!controller.popBackStack()) {
                    // Popping "emergency" inclusively leaves the vault as the only screen, so Back
                    // from it exits instead of returning to emergency.
                    controller.navigate("vault") {
                        popUpTo("emergency") { inclusive = true }
                    }
                }
            })
        }
        // A missing argument becomes an empty id rather than a crash, so screens must tolerate "".
        composable("entry/{entryId}") { back ->
            EntryScreen(
                entryId = back.arguments?.getString("entryId") ?: "",
                onBack = { controller.popBackStack() },
                onShoot = { id -> controller.navigate("camera/$id/PHOTO") },
                onOpenPhoto = { id -> controller.navigate("photo/$id") },
            )
        }
        // An unknown or missing mode string falls back to PHOTO instead of throwing, so a bad
        // route still opens the camera.
        composable("camera/{entryId}/{mode}") { back ->
            val mode = back.arguments?.getString("mode")
                ?.let { runCatching { CaptureMode.valueOf(it) }.getOrNull() }
                ?: CaptureMode.PHOTO
            CameraScreen(
                entryId = back.arguments?.getString("entryId") ?: "",
                onBack = { controller.popBackStack() },
                mode = mode,
            )
        }
        composable("audio/{entryId}") { back ->
            AudioRecordScreen(
                entryId = back.arguments?.getString("entryId") ?: "",
                onBack = { controller.popBackStack() },
            )
        }
        // Takes an attachment id, not an entry id, as passed by EntryScreen's onOpenPhoto.
        composable("photo/{attachmentId}") { back ->
            AttachmentViewerScreen(
                attachmentId = back.arguments?.getString("attachmentId") ?: "",
                onBack = { controller.popBackStack() },
            )
        }
    }
}
