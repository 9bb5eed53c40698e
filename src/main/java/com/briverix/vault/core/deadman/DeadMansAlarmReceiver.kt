package com.briverix.vault.core.deadman

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Принимает ежедневный будильник [DeadMansAlarm]: запускает ту же проверку, что и
 * периодическая Work ([DeadMansSwitchWorker]), и ставит будильник на следующий день.
 * Будильник разовый, поэтому без перестановки он сработал бы только однажды.
 */
class DeadMansAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        // As in DeadMansBootReceiver: the store is read off the main thread, and finish runs on
        // every path.
        val pending = goAsync()
        Thread {
            try {
                val dms = DeadMansSwitch(appContext)
                // A switch turned off meanwhile gets neither a check nor a next alarm.
                if (dms.enabled) {
                    // The check itself can send the herald, which takes longer than a broadcast
                    // may live, so it runs as one-time work with the worker.
                    dms.runCheckNow(simulate = false)
                    DeadMansAlarm.schedule(appContext)
                }
            } catch (e: Exception) {
                Log.w("BlackboxAlarm", "проверка по будильнику не запущена: ${e.message}")
            } finally {
                pending.finish()
            }
        }.start()
    }
}
