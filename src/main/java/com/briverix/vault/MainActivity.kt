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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.briverix.vault.data.db.VaultState
import com.briverix.vault.ui.background.ConstellationBackground
import com.briverix.vault.ui.common.findFragmentActivity
import com.briverix.vault.ui.lock.LockScreen
import com.briverix.vault.ui.lock.LockViewModel
import com.briverix.vault.ui.theme.BlackboxTheme

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE на уровне окна: скриншоты, запись экрана и превью в списке
        // недавних запрещены.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
        )
        enableEdgeToEdge()
        setContent {
            BlackboxTheme {
                // Activity-scoped, so the lock state survives configuration changes such as
                // rotation.
                val lockViewModel: LockViewModel = viewModel()
                val lockState by lockViewModel.uiState.collectAsStateWithLifecycle()
                // Created above the gate, so the same controller is reused after a relock and
                // unlock.
                val navController = rememberNavController()
                // Only Unlocked opens the vault. Every other state keeps the lock screen.
                val unlocked = lockState.vaultState is VaultState.Unlocked

                // Фон созвездия под текущим экраном.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Drawn first, so it stays beneath both the lock screen and the vault.
                    ConstellationBackground(modifier = Modifier.fillMaxSize())

                    // The key is a Boolean, so changes inside the locked state, such as an error,
                    // don't replay the fade. Only crossing the gate animates.
                    AnimatedContent(
                        targetState = unlocked,
                        transitionSpec = { fadeIn(tween(420)) togetherWith fadeOut(tween(220)) },
                        label = "vaultGate",
                    ) { isUnlocked ->
                        if (isUnlocked) {
                            // A null intent or a missing extra means a normal start.
                            val emergency = intent?.getBooleanExtra(EXTRA_EMERGENCY, false) ?: false
                            VaultNavHost(startInEmergency = emergency, navController = navController)
                        } else {
                            val context = LocalContext.current
                            // Биометрия требует FragmentActivity; без неё запрос пропускается.
                            LockScreen(
                                uiState = lockState,
                                onPinSubmitted = lockViewModel::submit,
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

    companion object {
        /** Extra intent для запуска в аварийном режиме. */
        const val EXTRA_EMERGENCY = "ru.kriptobank.vault.EMERGENCY"
    }
}
