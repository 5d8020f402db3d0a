/*
 * Stores a subscription expiry time and drives a chain of alarms that post a reminder
 * notification. set saves the time in Store. reschedule reads it back and asks ExpiryPlan for the
 * next due moment, then arms or cancels the alarm. fire posts the notice and calls reschedule
 * again. Every call builds the same PendingIntent, so the one alarm is replaced rather than added.
 */
package com.briravan.sub.v2

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.briravan.sub.MagicLog
import com.briravan.sub.R
import java.util.TimeZone

/** Shows a subscription-expiry notification and keeps its alarm scheduled. */
object ExpiryReminder {

    private const val CHANNEL_ID = "mv2_expiry"
    private const val NOTIFICATION_ID = 77001
    private const val REQUEST_CODE = 7701
    private const val KEY_EXPIRY_AT = "expiry_at"

    /**
     * Request code, component and action never change, so each call yields the same PendingIntent
     * identity. FLAG_UPDATE_CURRENT reuses it, letting setAndAllowWhileIdle and cancel act on the
     * same single alarm.
     */
    private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, REQUEST_CODE, Intent(context, ExpiryReceiver::class.java).setAction("expiry"),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Cache the expiry (epoch millis, 0 = none) and (re)schedule the alarm. */
    fun set(context: Context, expiryAt: Long) {
        val app = context.applicationContext
        // Negative values are stored as 0, meaning no reminder; for example, -5 becomes 0 and
        // reschedule then cancels.
        val value = if (expiryAt > 0L) expiryAt else 0L
        val stored = Store.getString(app, KEY_EXPIRY_AT, "0").toLongOrNull()
        // Writes only when the value changed; an unparsable stored string gives null, which forces
        // a write.
        if (stored != value) Store.putString(app, KEY_EXPIRY_AT, value.toString())
        reschedule(app)
    }

    /** (Re)schedule the next reminder alarm, or cancel it when none is due. */
    fun reschedule(context: Context) {
        val app = context.applicationContext
        runCatching {
            val am = app.getSystemService(AlarmManager::class.java) ?: return
            val expiry = Store.getString(app, KEY_EXPIRY_AT, "0").toLongOrNull() ?: 0L
            val now = System.currentTimeMillis()
            // ExpiryPlan.next gets the current zone offset in millis; a zero expiry skips it and
            // falls through to cancel.
            val due = if (expiry > 0L) {
                ExpiryPlan.INSTANCE.next(expiry, now, TimeZone.getDefault().getOffset(now).toLong())
            } else null
            if (due == null) {
                am.cancel(pending(app))
                return
            }
            // RTC does not wake the device; setAndAllowWhileIdle can still fire during Doze, but
            // not exactly on time.
            am.setAndAllowWhileIdle(AlarmManager.RTC, due, pending(app))
        }.onFailure { MagicLog.e("expiry", "будильник не поставился: ${it.message}") }
    }

    /** The alarm fired: notify while the subscription has not yet expired, then re-arm. */
    internal fun fire(context: Context) {
        val app = context.applicationContext
        val expiry = Store.getString(app, KEY_EXPIRY_AT, "0").toLongOrNull() ?: 0L
        val now = System.currentTimeMillis()
        // Past expiries post nothing but still reach reschedule below.
        if (expiry > now) {
            runCatching {
                val nm = app.getSystemService(NotificationManager::class.java)!!
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Срок подписки", NotificationManager.IMPORTANCE_DEFAULT)
                )
                val body = ExpiryPlan.INSTANCE.text(expiry, now)
                val notification = Notification.Builder(app, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle("MAGIC VPN")
                    .setContentText(body)
                    .setStyle(Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(NotifyPending.INSTANCE.pending(app, "subscription"))
                    .build()
                nm.notify(NOTIFICATION_ID, notification)
                MagicLog.i("expiry", "напоминание показано: до конца срока ${(expiry - now) / 3_600_000} ч")
            }.onFailure { MagicLog.e("expiry", "уведомление не показалось: ${it.message}") }
        }
        // Runs even after a failed notification or an expired subscription, so the alarm is always
        // re-armed or cancelled.
        reschedule(app)
    }
}
