/*
 * Arms a once-a-day wake-up broadcast to DeadMansAlarmReceiver at the next 13:00 local time, and
 * removes it again. schedule computes the target with nextRun, gets the PendingIntent from
 * operation, and sets an alarm that may fire while the device is idle: exact when allowed, inexact
 * otherwise. cancel looks up that same PendingIntent without creating one. Both depend on
 * operation building an identical request code and intent, so cancel finds the alarm that schedule
 * set.
 */
package com.briverix.vault.core.deadman

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * Ежедневный «будильник» дедлок-свитча.
 *
 * На API 31+ без разрешения SCHEDULE_EXACT_ALARM нельзя поставить *точный*
 * alarm, поэтому в этом случае ставится неточный. Будильник — подстраховка
 * к периодической Work. Окно тишины при этом считает
 * [DeadMansSwitch.evaluate] по дням, а не этот будильник.
 */
object DeadMansAlarm {

    private const val REQUEST_CODE = 4711
    private const val TAG = "BlackboxAlarm"

    private val CHECK_TIME: LocalTime = LocalTime.of(13, 0)

    fun schedule(context: Context) {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        val target = nextRun().toInstant().toEpochMilli()
        val operation = operation(context, create = true) ?: return

        // Below API 31 no permission check is needed, so canExact is always true there.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()
        runCatching {
            if (canExact) {
                manager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    target,
                    operation,
                )
            } else {
                manager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    target,
                    operation,
                )
            }
        }.onFailure { Log.w(TAG, "будильник не поставлен: ${it.message}") }
    }

    fun cancel(context: Context) {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, and in that case there
        // is nothing to cancel.
        val operation = operation(context, create = false) ?: return
        manager.cancel(operation)
        operation.cancel()
    }

    /**
     * Returns today at CHECK_TIME if that is still ahead, else tomorrow. At 09:00 this gives 13:00
     * today. At exactly 13:00 or at 14:30 it gives 13:00 tomorrow, because isAfter is strict.
     */
    private fun nextRun(now: ZonedDateTime = ZonedDateTime.now()): ZonedDateTime {
        val today = now.with(CHECK_TIME)
        return if (today.isAfter(now)) today else today.plusDays(1)
    }

    private fun operation(context: Context, create: Boolean): PendingIntent? {
        val intent = Intent(context, DeadMansAlarmReceiver::class.java)
        val flags = PendingIntent.FLAG_IMMUTABLE or
            (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE)
        return PendingIntent.getBroadcast(context.applicationContext, REQUEST_CODE, intent, flags)
    }
}
