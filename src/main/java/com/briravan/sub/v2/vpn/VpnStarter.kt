/*
 * Starts the VPN from the saved last connection, or opens the main screen or the consent screen
 * when it cannot start directly. The current app settings are merged into the saved JSON, and
 * VpnService.prepare decides whether consent is still needed before MvVpnService.start is called.
 * toggle stops a live VPN and otherwise goes through start.
 */
package com.briravan.sub.v2.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.MainActivity
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.VpnConsentActivity

/**
 * Запуск VPN из последнего подключения (vpn_last).
 *
 * Возвращает true, если запуск реально пошёл.
 */
object VpnStarter {
    fun start(ctx: Context): Boolean {
        val saved = Store.getJson(ctx, "vpn_last")
        // With nothing to connect to, the main screen is opened instead; NEW_TASK lets this work
        // when ctx is not an activity.
        if (saved == null || saved.optString("url").isBlank()) {
            ctx.startActivity(Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return false
        }

        // Подкладываем актуальные настройки приложения перед запуском.
        Store.uiJson(ctx, "app_settings")?.let { saved.put("settings", it) }

        val consent = VpnService.prepare(ctx)
        // A non-null intent means VPN permission is not yet granted, so the consent screen is
        // shown and nothing starts.
        if (consent != null) {
            ctx.startActivity(Intent(ctx, VpnConsentActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return false
        }
        return try {
            MvVpnService.start(ctx, saved)
            true
        } catch (e: Exception) {
            // The error is logged and the main screen is opened; if opening it also fails, that
            // error is swallowed and start still returns false.
            MagicLog.e("vpn", "служба VPN не запустилась из фона: " +
                "${e.javaClass.simpleName}: ${e.message}")
            try {
                ctx.startActivity(Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Throwable) {}
            false
        }
    }

    fun toggle(ctx: Context) {
        // start's result is ignored here.
        if (VpnState.live()) {
            MvVpnService.stop(ctx)
        } else {
            start(ctx)
        }
    }
}
