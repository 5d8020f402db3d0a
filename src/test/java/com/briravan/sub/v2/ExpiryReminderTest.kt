/*
 * Exercises expiry reminders under Robolectric. The page passes an end time through Bridge.expiry,
 * ExpiryReminder.set arms an AlarmManager alarm, and ExpiryReceiver posts notification 77001 and
 * arms the next alarm. next() reads the trigger time of the next scheduled alarm from the shadow
 * AlarmManager, and posted() reads the body text of that notification. The default time zone is
 * forced to UTC and restored afterwards.
 */
package com.briravan.sub.v2

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExpiryReminderTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Saved so that restore() can put back the JVM-wide default zone, which the test changes.
     */
    private val zone = TimeZone.getDefault()
    private val day = 86_400_000L
    private val hour = 3_600_000L

    @After fun restore() = TimeZone.setDefault(zone)

    private fun next() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()?.triggerAtTime
    /**
     * android.text is the notification's body-text extra.
     */
    private fun posted() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(77001)
        ?.extras?.getString("android.text")

    @Test fun alarmThreeAndOneDayBeforeInDaytimeNotifiesAndRearms() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // The page gives the end, 2100-01-10 23:30 UTC: 3 days before (7th 23:30) moves to the 8th 10:00.
        val y2100 = 4_102_444_800_000L
        Bridge(ctx, WebView(ctx)).expiry(y2100 + 9 * day + 23 * hour + 30 * 60_000)
        assertEquals(y2100 + 7 * day + 10 * hour, next())

        // Ends the day after tomorrow at 08:00: the alarm fires, posts and moves to tomorrow 10:00.
        val today = System.currentTimeMillis() / day * day
        ExpiryReminder.set(ctx, today + 2 * day + 8 * hour)
        ExpiryReceiver().onReceive(ctx, Intent("expiry"))
        // The regex allows 2 or 3 because the time left runs from 1 day 8 h to 2 days 8 h
        // depending on the hour the test runs, and rounding up gives 3 whenever it is over 2 days.
        assertTrue(posted()!!.matches(Regex("Подписка закончится через [23] дня\\. Продлите её, чтобы не потерять доступ")))
        // One day before the end is tomorrow 08:00, which is before the window, so the mark moves
        // to tomorrow 10:00.
        assertEquals(today + day + 10 * hour, next())

        // Six hours left: the last notice, and no alarm after it.
        ExpiryReminder.set(ctx, System.currentTimeMillis() + 6 * hour)
        // With under a day left, the single-day text is posted.
        ExpiryReceiver().onReceive(ctx, Intent("expiry"))
        assertEquals("Подписка заканчивается в ближайшие сутки. Продлите её, чтобы не потерять доступ", posted())
        assertNull(next())
    }
}
