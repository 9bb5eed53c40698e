package com.briverix.vault

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.briverix.vault.core.deadman.DeadMansNotifications
import com.briverix.vault.core.deadman.DeadMansSwitch
import com.briverix.vault.core.security.LockPolicy
import com.briverix.vault.core.security.SystemDialogGuard
import com.briverix.vault.data.db.DatabaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BlackboxApp : Application() {

    // Независимая область для отложенной блокировки при уходе в фон.
    private val appScope = CoroutineScope(SupervisorJob())
    /**
     * Holds at most one pending lock. Both callbacks cancel it before replacing it, so only the
     * latest trip to the background can lock.
     */
    private var lockJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        DatabaseProvider.refreshState(this)
        // Канал для напоминаний мёртвой руки, затем расписание, только если оно включено.
        DeadMansNotifications.ensureChannel(this)
        val deadMansSwitch = DeadMansSwitch(this)
        if (deadMansSwitch.enabled) deadMansSwitch.schedule()

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Вернулись в приложение — любая отложенная блокировка отменяется, и
            // сбрасывается «допустимое системное окно».
            override fun onStart(owner: LifecycleOwner) {
                lockJob?.cancel()
                lockJob = null
                SystemDialogGuard.reset()
            }

            // Ушли в фон — планируем блокировку согласно политике задержки.
            // Возврат отменит это (см. onStart выше). Пока активно допустимое
            // системное окно, отложенную блокировку не планируем.
            override fun onStop(owner: LifecycleOwner) {
                // While the guard is active, no lock is scheduled. onStart resets the guard, so
                // this skip covers only one background trip.
                if (SystemDialogGuard.isActive) return
                // The policy is read on every stop, so a changed delay applies the next time the
                // app goes to the background.
                val delaySeconds = LockPolicy(this@BlackboxApp).delay.seconds
                lockJob?.cancel()
                lockJob = appScope.launch {
                    // Seconds become milliseconds, so 30 waits 30000 ms. A value of zero or less
                    // locks at once.
                    if (delaySeconds > 0) delay(delaySeconds * 1000L)
                    DatabaseProvider.lock()
                }
            }
        })
    }
}
