/*
 * Keeps the switch's settings and timestamps in DeviceStateStore and turns them into a
 * DeadMansState. recordSign moves the last-sign anchor forward and clears a stored trigger.
 * evaluate measures whole days since that anchor against silenceDays and warningDays. Turning
 * enabled on or off schedules or cancels both the daily periodic DeadMansSwitchWorker and the
 * backup alarm, while runCheckNow queues a one-off worker run.
 */
package com.briverix.vault.core.deadman

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.briverix.vault.core.state.DeviceStateStore
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Дедлок-свитч (экстренный режим).
 *
 * Если подтверждений нет дольше окна тишины, состояние переходит в
 * [DeadMansState.Triggered]; за [warningDays] дней до этого — в
 * [DeadMansState.Warning].
 *
 * По умолчанию **выключен**.
 */
class DeadMansSwitch(context: Context) {

    private val appContext = context.applicationContext
    private val store = DeviceStateStore(appContext)

    var enabled: Boolean
        get() = store.getBoolean(KEY_ENABLED, false)
        set(value) {
            store.put(KEY_ENABLED, value)
            // Saving the flag first and then scheduling or cancelling keeps the work and the alarm
            // in step with the stored flag.
            if (value) schedule() else cancel()
        }

    /** Через сколько дней тишины срабатывает свитч. */
    var silenceDays: Int
        get() = store.getInt(KEY_SILENCE_DAYS, DEFAULT_SILENCE_DAYS)
        set(value) = store.put(KEY_SILENCE_DAYS, value.coerceIn(MIN_SILENCE_DAYS, MAX_SILENCE_DAYS))

    /** За сколько дней до срабатывания предупредить. */
    var warningDays: Int
        get() = store.getInt(KEY_WARNING_DAYS, DEFAULT_WARNING_DAYS)
        set(value) = store.put(KEY_WARNING_DAYS, value.coerceIn(1, MAX_SILENCE_DAYS))

    /**
     * A missing or non-positive stored value reads as null. The same rule holds for triggeredAt
     * and archiveReadyAt.
     */
    val lastSignAt: Instant?
        get() = store.getLong(KEY_LAST_SIGN, -1L).takeIf { it > 0 }?.let(Instant::ofEpochMilli)

    val triggeredAt: Instant?
        get() = store.getLong(KEY_TRIGGERED_AT, -1L).takeIf { it > 0 }?.let(Instant::ofEpochMilli)

    val archiveReadyAt: Instant?
        get() = store.getLong(KEY_ARCHIVE_AT, -1L).takeIf { it > 0 }?.let(Instant::ofEpochMilli)

    fun recordSign(at: Instant = Instant.now()) {
        val previous = store.getLong(KEY_LAST_SIGN, 0L)
        // Only a later timestamp is saved, so an older sign can't move the anchor back. When it is
        // saved, the trigger mark is removed in the same edit.
        if (at.toEpochMilli() > previous) {
            store.edit { properties ->
                properties.setProperty(KEY_LAST_SIGN, at.toEpochMilli().toString())
                properties.remove(KEY_TRIGGERED_AT)
            }
        }
    }

    /** Запоминает момент готовности архива. */
    fun markArchiveReady(at: Instant = Instant.now()) =
        store.put(KEY_ARCHIVE_AT, at.toEpochMilli())

    /** Запоминает момент срабатывания; сбрасывается при следующем подтверждении. */
    fun markTriggered(at: Instant = Instant.now()) =
        store.put(KEY_TRIGGERED_AT, at.toEpochMilli())

    fun evaluate(now: Instant = Instant.now()): DeadMansState {
        if (!enabled) return DeadMansState.Disarmed
        // A stored trigger wins over any day count until recordSign clears it.
        triggeredAt?.let { return DeadMansState.Triggered(it) }

        val anchor = lastSignAt ?: run {
            // Защита от мгновенного срабатывания сразу после включения:
            // отсчёт стартует с момента первой постановки.
            recordSign(now)
            now
        }
        // toDays truncates, so 29 days and 23 hours count as 29.
        val elapsed = Duration.between(anchor, now).toDays()
        val daysUntilRelease = (silenceDays - elapsed).coerceAtLeast(0)
        // Example with silenceDays 30 and warningDays 7: elapsed 10 gives Armed(13, 20), elapsed
        // 25 gives Warning(5), and elapsed 30 or more gives Triggered(now). If warningDays is at
        // least silenceDays, daysUntilWarning is 0 from the first day.
        val daysUntilWarning = (silenceDays - warningDays - elapsed).coerceAtLeast(0)

        return when {
            // This result isn't stored here, and triggeredAt stays unset until markTriggered is
            // called.
            elapsed >= silenceDays -> DeadMansState.Triggered(now)
            daysUntilWarning == 0L -> DeadMansState.Warning(daysUntilRelease)
            else -> DeadMansState.Armed(daysUntilWarning, daysUntilRelease)
        }
    }

    fun schedule() {
        // Периодическая Work — основной путь.
        val request = PeriodicWorkRequestBuilder<DeadMansSwitchWorker>(1, TimeUnit.DAYS)
            .setConstraints(Constraints.NONE)
            .build()
        // KEEP leaves already queued periodic work untouched, so repeated calls don't restart its
        // one-day period.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )

        // Резервный будильник; после перезагрузки его восстанавливает
        // DeadMansBootReceiver.
        DeadMansAlarm.schedule(appContext)
    }

    fun cancel() {
        WorkManager.getInstance(appContext).cancelUniqueWork(WORK_NAME)
        DeadMansAlarm.cancel(appContext)
    }

    /** Разовая проверка вне расписания. */
    fun runCheckNow(simulate: Boolean) {
        val request = OneTimeWorkRequestBuilder<DeadMansSwitchWorker>()
            .setInputData(workDataOf(DeadMansSwitchWorker.KEY_SIMULATE to simulate))
            .build()
        // REPLACE drops a still-pending check, so only the latest simulate flag runs.
        WorkManager.getInstance(appContext)
            .enqueueUniqueWork(CHECK_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    companion object {
        const val WORK_NAME = "blackbox.deadman.daily"
        const val CHECK_WORK_NAME = "blackbox.deadman.check"

        /**
         * These are the bounds the silenceDays setter applies: 1 becomes 3 and 1000 becomes 365.
         */
        const val MIN_SILENCE_DAYS = 3
        const val MAX_SILENCE_DAYS = 365
        const val DEFAULT_SILENCE_DAYS = 30
        const val DEFAULT_WARNING_DAYS = 7

        const val KEY_ENABLED = "deadman.enabled"
        const val KEY_SILENCE_DAYS = "deadman.silence.days"
        const val KEY_WARNING_DAYS = "deadman.warning.days"
        const val KEY_LAST_SIGN = "deadman.last.sign"
        const val KEY_TRIGGERED_AT = "deadman.triggered.at"
        const val KEY_ARCHIVE_AT = "deadman.archive.at"
    }
}
