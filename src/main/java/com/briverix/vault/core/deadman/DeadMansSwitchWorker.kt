/*
 * Background WorkManager job that checks a DeadMansSwitch against the current time and reacts to
 * its state. Warning shows a countdown notification. Triggered records the trigger once, then
 * sends the release archive through HeraldDispatcher, retrying only if nothing was delivered. With
 * the KEY_SIMULATE flag it instead does a test send, stores a stamped summary in
 * HeraldSettings.lastCheck and calls recordSign.
 */
package com.briverix.vault.core.deadman

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.briverix.vault.core.herald.HeraldDispatcher
import com.briverix.vault.core.herald.HeraldSettings
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class DeadMansSwitchWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    companion object {
        const val KEY_SIMULATE = "simulate"
        /**
         * Formats in the device's default time zone, so stamps show local wall-clock time.
         */
        private val STAMP = DateTimeFormatter
            .ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())
    }

    override suspend fun doWork(): Result {
        val dms = DeadMansSwitch(applicationContext)
        // Simulation runs even when the switch is disabled, because this check comes before the
        // enabled check.
        if (inputData.getBoolean(KEY_SIMULATE, false)) return simulate(dms)
        if (!dms.enabled) return Result.success()

        return when (val state = dms.evaluate(Instant.now())) {
            is DeadMansState.Warning -> {
                DeadMansNotifications.showWarning(applicationContext, state.daysUntilRelease)
                Result.success()
            }
            is DeadMansState.Triggered -> {
                // Уведомление — один раз на факт срабатывания.
                if (dms.triggeredAt == null) {
                    // Saving the trigger time first makes later runs skip the notification, while
                    // the dispatch below still repeats on every triggered run.
                    dms.markTriggered(state.at)
                    DeadMansNotifications.showTriggered(applicationContext)
                }
                val report = HeraldDispatcher(applicationContext)
                    .dispatch(ReleaseArchive(applicationContext).archiveFile())
                // Пока провалилось всё — ретраим.
                if (report.smsFailed > 0 || report.mailFailed > 0) {
                    // Partial delivery counts as success, so there is no retry. Retry happens only
                    // when some send failed and nothing got through.
                    if (report.anythingDelivered) Result.success() else Result.retry()
                } else {
                    Result.success()
                }
            }
            else -> Result.success()
        }
    }

    /** Тестовая отправка. Ошибка отправки не отменяет запись результата
     *  и отметку. */
    private suspend fun simulate(dms: DeadMansSwitch): Result {
        val herald = HeraldSettings(applicationContext)
        val outcome = runCatching {
            HeraldDispatcher(applicationContext)
                .dispatch(ReleaseArchive(applicationContext).archiveFile(), isTest = true)
        }
        val stamp = STAMP.format(Instant.now())
        // The stored text is the dd.MM.yyyy HH:mm stamp, a dash, then either the report summary or
        // the exception message.
        herald.lastCheck = outcome.fold(
            onSuccess = { "$stamp — ${it.summary()}" },
            onFailure = { "$stamp — сбой: ${it.message}" },
        )
        dms.recordSign()
        // Simulation always reports success, whatever the dispatch outcome.
        return Result.success()
    }
}
