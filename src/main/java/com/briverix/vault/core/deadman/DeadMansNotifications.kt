/*
 * Posts the switch's warning and triggered notifications on one high-importance channel whose
 * content is hidden on the lock screen. showWarning and showTriggered only fill the title and text
 * from resources and hand off to notify. notify first ensures the channel exists, then builds a
 * notification that opens MainActivity on tap and dismisses itself.
 */
package com.briverix.vault.core.deadman

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.briverix.vault.MainActivity
import com.briverix.vault.R

/**
 * Каналы и уведомления дедлок-свитча.
 *
 * Приоритет высокий, на экране блокировки уведомления скрыты.
 */
object DeadMansNotifications {

    private const val CHANNEL_ID = "blackbox.deadman"
    private const val WARNING_ID = 1001
    private const val TRIGGERED_ID = 1002

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            /* id = */ CHANNEL_ID,
            /* name = */ context.getString(R.string.deadman_channel_name),
            /* importance = */ NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.deadman_channel_description)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }
        ContextCompat.getSystemService(context, NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    fun showWarning(context: Context, daysLeft: Long) {
        val title = context.getString(R.string.deadman_warning_title)
        val text = context.getString(R.string.deadman_warning_text, daysLeft)
        notify(context, WARNING_ID, title, text)
    }

    fun showTriggered(context: Context) {
        val title = context.getString(R.string.deadman_triggered_title)
        val text = context.getString(R.string.deadman_triggered_text)
        notify(context, TRIGGERED_ID, title, text)
    }

    private fun notify(context: Context, id: Int, title: String, text: String) {
        // The channel is created before every post, so a notification never targets a missing
        // channel. Recreating an existing channel id doesn't change the importance the user chose.
        ensureChannel(context)
        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The notification id doubles as the request code, so the warning and triggered
        // notifications keep separate PendingIntents instead of overwriting each other.
        val pending = PendingIntent.getActivity(
            context,
            id,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat
            .Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .build()
        // Any exception while posting is dropped, so a refused notification doesn't break the
        // caller.
        runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
    }
}
