package com.briverix.vault.core.deadman

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Восстанавливает расписание проверки после перезагрузки устройства.
 * Будильники сбрасываются при reboot, поэтому без этого резервный
 * будильник свитча остался бы не поставленным.
 */
class DeadMansBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        // goAsync keeps the broadcast alive while the store is read off the main thread. finish
        // must run on every path, or the receiver stays held until the system times it out.
        val pending = goAsync()
        Thread {
            try {
                val dms = DeadMansSwitch(appContext)
                if (dms.enabled) {
                    dms.schedule()
                    Log.i("BlackboxBoot", "триггер восстановлен после ${intent.action}")
                }
            } catch (e: Exception) {
                Log.w("BlackboxBoot", "не удалось восстановить триггер: ${e.message}")
            } finally {
                pending.finish()
            }
        }.start()
    }
}
