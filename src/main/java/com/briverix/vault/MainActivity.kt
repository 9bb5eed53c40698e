/*
 * Hosts the vault's whole interface in one activity. It sets the window's screenshot flag from
 * settings, then shows either the lock screen or the navigation graph, depending on the vault
 * state that LockViewModel publishes. The switch depends only on whether that state is
 * VaultState.Unlocked, and the two branches crossfade. Once the vault is unlocked, VaultNavHost
 * moves between screens using string paths built from Routes. Path arguments such as entry ids,
 * attachment ids and a capture mode are appended after slashes. Each screen gets callbacks that
 * call navigate or popBackStack on one shared controller.
 */
package com.briverix.vault

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.briverix.vault.core.media.CaptureMode
import com.briverix.vault.data.db.VaultState
import com.briverix.vault.ui.audio.AudioRecordScreen
import com.briverix.vault.ui.background.ConstellationBackground
import com.briverix.vault.ui.capture.CameraScreen
import com.briverix.vault.ui.common.findFragmentActivity
import com.briverix.vault.ui.deadman.DeadMansScreen
import com.briverix.vault.ui.emergency.EmergencyScreen
import com.briverix.vault.ui.entry.EntryScreen
import com.briverix.vault.ui.lock.LockScreen
import com.briverix.vault.ui.lock.LockViewModel
import com.briverix.vault.ui.settings.SettingsScreen
import com.briverix.vault.ui.settings.SettingsViewModel
import com.briverix.vault.ui.theme.BlackboxTheme
import com.briverix.vault.ui.vault.QuickAction
import com.briverix.vault.ui.vault.VaultScreen
import com.briverix.vault.ui.viewer.AttachmentViewerScreen

/**
 * Extends FragmentActivity so that unlockWithBiometrics can be handed the FragmentActivity found
 * from the Compose context.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE на уровне окна: скриншоты, запись экрана и превью в списке
        // недавних запрещены, пока это не выключено в настройках.
        if (SettingsViewModel.screenshotsBlocked(this)) window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
        )
        enableEdgeToEdge()
        setContent {
            BlackboxTheme {
                val lockViewModel: LockViewModel = viewModel()
                val lockState by lockViewModel.uiState.collectAsStateWithLifecycle()
                // Remembered outside AnimatedContent, so the same controller instance goes to
                // VaultNavHost every time the unlocked branch is composed again.
                val navController = rememberNavController()
                // Only VaultState.Unlocked counts as open; every other vault state shows the lock
                // screen.
                val unlocked = lockState.vaultState is VaultState.Unlocked

                // Фон созвездия под текущим экраном.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    ConstellationBackground(modifier = Modifier.fillMaxSize())

                    // Keyed on a boolean, so a transition runs only when the vault flips between
                    // locked and unlocked. The new content fades in over 420 ms while the old one
                    // fades out over 220 ms at the same time.
                    AnimatedContent(
                        targetState = unlocked,
                        transitionSpec = { fadeIn(tween(420)) togetherWith fadeOut(tween(220)) },
                        label = "vaultGate",
                    ) { isUnlocked ->
                        if (isUnlocked) {
                            // Read from the launching intent whenever the unlocked branch is
                            // composed. A null intent or a missing extra gives false, so only an
                            // explicit true opens the emergency screen first.
                            val emergency = intent?.getBooleanExtra(EXTRA_EMERGENCY, false) ?: false
                            VaultNavHost(startInEmergency = emergency, navController = navController)
                        } else {
                            val context = LocalContext.current
                            // Биометрия требует FragmentActivity; без неё запрос пропускается.
                            LockScreen(
                                uiState = lockState,
                                onPasswordSubmitted = lockViewModel::submit,
                                onBiometricRequested = {
                                    context.findFragmentActivity()?.let { lockViewModel.unlockWithBiometrics(it) }
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Callers put EXTRA_EMERGENCY as a boolean extra on the launching intent, and it takes effect
     * only after the vault is unlocked.
     */
    companion object {
        /** Extra intent для запуска в аварийном режиме. */
        const val EXTRA_EMERGENCY = "ru.kriptobank.vault.EMERGENCY"
    }
}

/**
 * The navigation graph. Starts on the emergency screen when [startInEmergency] is set, otherwise on the vault.
 */
@Composable
private fun VaultNavHost(
    startInEmergency: Boolean = false,
    navController: NavHostController = rememberNavController(),
) {
    // The start destination is decided from startInEmergency when the graph is built, and the
    // vault screen is the default.
    NavHost(
        navController = navController,
        startDestination = if (startInEmergency) Routes.EMERGENCY else Routes.VAULT,
    ) {
        // The vault screen is the hub: each of its callbacks pushes one destination onto the
        // shared back stack.
        composable(Routes.VAULT) {
            VaultScreen(
                onOpenEntry = { id -> navController.navigate("${Routes.ENTRY}/$id") },
                onOpenSettings = { navController.navigate(Routes.SETTINGS) },
                onOpenEmergency = { navController.navigate(Routes.EMERGENCY) },
                onOpenDeadMans = { navController.navigate(Routes.DEAD_MANS) },
                onQuickAction = { action, id ->
                    when (action) {
                        // For entry id 42 this builds camera/42/PHOTO. The last segment must match
                        // a CaptureMode constant name so the camera route can parse it back.
                        QuickAction.PHOTO -> navController.navigate("${Routes.CAMERA}/$id/PHOTO")
                        QuickAction.VIDEO -> navController.navigate("${Routes.CAMERA}/$id/VIDEO")
                        QuickAction.AUDIO -> navController.navigate("${Routes.AUDIO}/$id")
                        // A text quick action reuses the entry route, the same one onOpenEntry
                        // uses.
                        QuickAction.TEXT -> navController.navigate("${Routes.ENTRY}/$id")
                    }
                },
            )
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.DEAD_MANS) {
            DeadMansScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.EMERGENCY) {
            EmergencyScreen(onClose = {
                // Nothing to go back to when the graph started here: replace this screen with the vault.
                if (!navController.popBackStack()) {
                    // Removing the emergency screen inclusively means Back from the vault does not
                    // return to it.
                    navController.navigate(Routes.VAULT) {
                        popUpTo(Routes.EMERGENCY) { inclusive = true }
                    }
                }
            })
        }
        // A missing entryId argument reaches EntryScreen as an empty string rather than null.
        composable("${Routes.ENTRY}/{entryId}") { back ->
            EntryScreen(
                entryId = back.arguments?.getString("entryId") ?: "",
                onBack = { navController.popBackStack() },
                onCapture = { id -> navController.navigate("${Routes.CAMERA}/$id/PHOTO") },
                onOpenPhoto = { id -> navController.navigate("${Routes.PHOTO}/$id") },
            )
        }
        composable("${Routes.CAMERA}/{entryId}/{mode}") { back ->
            val mode = back.arguments?.getString("mode")
                ?.let { runCatching { CaptureMode.valueOf(it) }.getOrNull() }
                ?: CaptureMode.PHOTO
            CameraScreen(
                entryId = back.arguments?.getString("entryId") ?: "",
                onBack = { navController.popBackStack() },
                mode = mode,
            )
        }
        // The audio route carries only the entry id. onDone pops back to whichever screen opened
        // the recorder.
        composable("${Routes.AUDIO}/{entryId}") { back ->
            AudioRecordScreen(
                entryId = back.arguments?.getString("entryId") ?: "",
                onDone = { navController.popBackStack() },
            )
        }
        // PHOTO routes carry an attachment id, not an entry id. A missing one becomes an empty
        // string.
        composable("${Routes.PHOTO}/{attachmentId}") { back ->
            AttachmentViewerScreen(
                attachmentId = back.arguments?.getString("attachmentId") ?: "",
                onClose = { navController.popBackStack() },
            )
        }
    }
}
