/*
 * Checks, under Robolectric, how the boot receiver handles boot-completed and package-replaced
 * broadcasts: whether it starts the VPN service, re-arms the expiry alarm and cleans up after an
 * update install. Each test calls the receiver directly, then reads the shadow application's queue
 * of started services or activities. The saved last connection, the connect-on-boot flag set
 * through Bridge, the VPN prepare result and earlier starts or stops all feed the outcome, so the
 * order of steps in each test matters.
 */
package com.briravan.sub.v2.vpn

import android.app.Application
import android.app.AlarmManager
import android.content.Intent
import android.webkit.WebView
import com.briravan.sub.v2.Bridge
import com.briravan.sub.v2.MainActivity
import com.briravan.sub.v2.Store
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BootReceiverTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** Пришёл [action]: поднялся ли VPN. */
    private fun started(action: String): Boolean {
        // The loop drains every queued service intent, not only the first, so leftovers cannot
        // carry into the next call. It returns true if any of them had the start action.
        BootReceiver().onReceive(ctx, Intent(action))
        var vpn = false
        while (true) {
            val i = shadowOf(ctx).nextStartedService ?: return vpn
            if (i.action == MvVpnService.ACTION_START) vpn = true
        }
    }

    @Test fun bootAndUpdateStartVpnOnlyWhenAskedWithConsent() {
        val boot = Intent.ACTION_BOOT_COMPLETED
        val update = Intent.ACTION_MY_PACKAGE_REPLACED
        // A saved last connection exists from here on, so each refusal below comes from the boot
        // flag, consent or stop state, not from missing data.
        Store.putJson(ctx, "vpn_last", JSONObject().put("url", "http://127.0.0.1:9/sub"))
        assertFalse(started(boot))
        val page = Bridge(ctx, WebView(ctx))
        assertTrue(page.connectOnBoot("true"))
        // The flag alone does not cover package replacement: a start after an update also needs an
        // earlier start, as the end of the test shows.
        assertFalse(started(update))
        // A non-null prepare result means consent is still needed, so boot must not start. A null
        // result below means consent is granted.
        ShadowVpnService.setPrepareResult(Intent())
        assertFalse(started(boot))
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, started(boot))
        assertFalse(page.connectOnBoot("false"))
        assertFalse(started(boot))
        // Запуск сделал VPN «нужным»: после обновления он поднимается, после остановки пользователем — нет.
        assertEquals(true, started(update))
        MvVpnService.stop(ctx)
        assertFalse(started(update))
    }

    @Test fun bootRearmsExpiryAndUpdateCleansUp() {
        // Expiry is ten days ahead, in milliseconds, so boot has a future time to schedule an
        // alarm for.
        Store.putString(ctx, "expiry_at", (System.currentTimeMillis() + 10 * 86_400_000L).toString())
        started(Intent.ACTION_BOOT_COMPLETED)
        assertNotNull(shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())

        val apk = File(ctx.cacheDir, "update.apk").apply { writeText("apk") }
        // The apk is marked as being installed with reopen set. After the replaced broadcast, the
        // file, the installing path and the reopen flag must be gone, and MainActivity must have
        // been launched.
        Store.commitInstall(ctx, apk.path, true)
        started(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertFalse(apk.exists())
        assertEquals(listOf("", false), listOf(Store.getString(ctx, "upd_installing"), Store.getBool(ctx, "upd_reopen", false)))
        assertEquals(MainActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
    }
}
