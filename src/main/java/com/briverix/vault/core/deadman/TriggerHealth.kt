/*
 * Builds a readiness report for the trigger by asking Android about background limits,
 * notifications, exact alarms, vendor autostart screens and SMS permission, and combines the
 * answers with the saved delivery plan and the archive state. evaluate is the only entry point: it
 * reads a fresh plan on each call, runs the private checks in a fixed order and returns their
 * HealthCheck results for display. Every check builds its result from current system state, so
 * calling evaluate again after the user returns from a settings screen shows the new state. The
 * private isResolvable helper decides which intents are offered at all.
 */
package com.briverix.vault.core.deadman

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.briverix.vault.core.herald.HeraldPlan
import com.briverix.vault.core.herald.HeraldSettings

/**
 * TriggerHealth — диагностика живучести триггера.
 *
 * Программа спрашивает систему об условиях, от которых зависит работа
 * триггера, и отвечает по-человечески — что не так и куда нажать.
 *
 * Ни одна проверка ничего не меняет сама: все только показывают и предлагают
 * экран настроек. Чинит всегда человек.
 */
class TriggerHealth(private val context: Context) {

    /**
     * The list order is the display order; the battery, notification, alarm, recipients and
     * archive entries are always present, while autostart, mailbox and SMS entries appear only
     * under the conditions below, so the result holds five to eight items.
     */
    fun evaluate(): List<HealthCheck> {
        // The switch instance is used only to read archiveReadyAt for the archive entry.
        val trigger = DeadMansSwitch(context)
        val plan: HeraldPlan = HeraldSettings(context).plan()

        return buildList {
            add(batteryCheck())
            add(notificationsCheck())
            add(exactAlarmCheck())
            // A null result means no known vendor autostart screen opens on this device, so the
            // entry is dropped rather than shown as unknown.
            autostartCheck()?.let { add(it) }
            add(recipientsCheck(plan.smsRecipients.size, plan.mailRecipients.size))
            // Mailbox and SMS checks are skipped when nobody would receive that channel, so an
            // unused channel never reports a problem.
            if (plan.mailRecipients.isNotEmpty()) add(mailAccountCheck(plan.mailAccountReady))
            if (plan.smsRecipients.isNotEmpty()) add(smsPermissionCheck())
            add(archiveCheck(trigger.archiveReadyAt != null))
        }
    }

    // ── Отдельные проверки ────────────────────────────────────────────────

    private fun batteryCheck(): HealthCheck {
        // A missing PowerManager makes the comparison with true fail, so the check reports PROBLEM
        // instead of throwing.
        val pm = context.getSystemService(PowerManager::class.java)
        val ok = pm?.isIgnoringBatteryOptimizations(context.packageName) == true
        // Общий список исключений — на случай, если прямой запрос не открывается.
        val request = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // When not ok, the per-app request is offered only if some activity resolves it; otherwise
        // the elvis falls back to the general exemption list built above.
        return HealthCheck(
            id = "battery",
            title = "Работа в фоне без ограничений",
            detail = if (ok)
                "Система не усыпляет ежедневную проверку."
            else
                "Система вправе откладывать проверку сколько угодно. " +
                    "Разрешите работу без ограничений, иначе триггер может промолчать.",
            level = if (ok) HealthLevel.OK else HealthLevel.PROBLEM,
            fixIntent = if (ok) null else Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            ).setData(Uri.parse("package:${context.packageName}"))
                .takeIf { it.isResolvable() } ?: request,
            fixLabel = "Разрешить",
        )
    }

    private fun notificationsCheck(): HealthCheck {
        val ok = NotificationManagerCompat.from(context).areNotificationsEnabled()
        return HealthCheck(
            id = "notifications",
            title = "Уведомления",
            detail = if (ok)
                "Предупреждение о затянувшемся молчании дойдёт."
            else
                "Предупреждения отключены: вы не узнаете, что срок подходит к концу, " +
                    "и триггер сработает без вашего ведома.",
            level = if (ok) HealthLevel.OK else HealthLevel.PROBLEM,
            fixIntent = if (ok) null else
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            fixLabel = "Включить",
        )
    }

    private fun exactAlarmCheck(): HealthCheck {
        // Before Android 12 no exact-alarm permission exists, so the result is fixed at OK with no
        // fix action.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return HealthCheck(
                id = "alarm",
                title = "Точный будильник",
                detail = "Разрешение не требуется на этой версии Android.",
                level = HealthLevel.OK,
            )
        }
        val am = context.getSystemService(AlarmManager::class.java)
        // canScheduleExactAlarms exists only from Android 12, which the early return above
        // guarantees; a null AlarmManager counts as not allowed.
        val ok = am?.canScheduleExactAlarms() == true
        return HealthCheck(
            id = "alarm",
            title = "Точный будильник",
            detail = if (ok)
                "Резервная проверка сработает в срок даже в глубоком сне."
            else
                "Резервная проверка будет неточной: она всё равно выполнится, " +
                    "но может опоздать на несколько часов.",
            level = if (ok) HealthLevel.OK else HealthLevel.PROBLEM,
            fixIntent = if (ok) null else
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    .setData(Uri.parse("package:${context.packageName}")),
            fixLabel = "Разрешить",
        )
    }

    /**
     * Единственная проверка, которая умеет только показать дорогу, а не дойти
     * до цели: оболочка не сообщает программе, что её вычеркнули из автозапуска.
     * Поэтому она всегда открывает экран оболочки, а видеть должен пользователь.
     */
    private fun autostartCheck(): HealthCheck? {
        // The first screen that resolves wins, so on a device matching several entries the list
        // order decides which one opens.
        val intent = AUTOSTART_SCREENS.firstOrNull { it.isResolvable() } ?: return null
        return HealthCheck(
            id = "autostart",
            title = "Автозапуск в оболочке",
            detail = "Проверьте своими глазами: приложение должно быть в списке разрешённых. " +
                "Оболочка не сообщает это состояние приложению, поэтому проверить за вас нельзя. " +
                "Без автозапуска триггер перестанет просыпаться после перезагрузки телефона.",
            level = HealthLevel.UNKNOWN,
            fixIntent = intent,
            fixLabel = "Проверить",
        )
    }

    private fun recipientsCheck(sms: Int, mail: Int): HealthCheck {
        // With sms = 2 and mail = 0 the total is 2, so the level is OK and the detail reads the
        // two counts; only zero of both gives PROBLEM, and no fix intent is attached.
        val total = sms + mail
        return HealthCheck(
            id = "recipients",
            title = "Адресаты",
            detail = if (total == 0)
                "Ни одного получателя: срабатывание никого ни о чём не известит."
            else
                "SMS — $sms, писем — $mail.",
            level = if (total > 0) HealthLevel.OK else HealthLevel.PROBLEM,
        )
    }

    /**
     * The flag comes from the plan as stored; nothing here contacts the mail server, which is why
     * the OK text still asks for a test send.
     */
    private fun mailAccountCheck(ready: Boolean): HealthCheck = HealthCheck(
        id = "mailbox",
        title = "Почтовый ящик для отправки",
        detail = if (ready)
            "Настроен. Проверьте отправку кнопкой ниже — сервер может отказать."
        else
            "Не настроен: письма не уйдут. Нужны адрес и пароль приложения.",
        level = if (ready) HealthLevel.OK else HealthLevel.PROBLEM,
    )

    private fun smsPermissionCheck(): HealthCheck {
        // Only the current grant state of the runtime SEND_SMS permission is read; no request
        // dialog is shown from here.
        val ok = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED
        return HealthCheck(
            id = "sms",
            title = "Разрешение на SMS",
            detail = if (ok) "Выдано."
            else "Не выдано: сообщения не уйдут. Сохраните адресатов ещё раз и подтвердите запрос.",
            level = if (ok) HealthLevel.OK else HealthLevel.PROBLEM,
            fixIntent = if (ok) null else
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${context.packageName}")),
            fixLabel = "Открыть",
        )
    }

    /**
     * The flag is derived in evaluate from archiveReadyAt being non-null; no timestamp value is
     * inspected.
     */
    private fun archiveCheck(ready: Boolean): HealthCheck = HealthCheck(
        id = "archive",
        title = "Архив передачи",
        detail = if (ready) "Собран и зашифрован отдельной фразой."
        else "Не собран: получатели получат текст, но не содержимое сейфа.",
        level = if (ready) HealthLevel.OK else HealthLevel.PROBLEM,
    )

    /**
     * Flags of 0 ask only whether any activity matches; a null answer means startActivity would
     * fail, so both the battery fallback and the autostart list rely on this test.
     */
    private fun Intent.isResolvable(): Boolean =
        context.packageManager.resolveActivity(this, 0) != null

    /**
     * The companion's intents are created once and shared by all instances; resolving them does
     * not modify them.
     */
    private companion object {
        /**
         * Экраны автозапуска тех оболочек, которые его прячут. Там, где ни один
         * из них не открывается, проверка просто не появится. Каждый путь
         * проверяется `resolveActivity` прямо на устройстве.
         */
        val AUTOSTART_SCREENS = listOf(
            Intent().setClassName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
            Intent().setClassName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            ),
            Intent().setClassName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            ),
            Intent().setClassName(
                "com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity",
            ),
        )
    }
}
