/*
 * Handles the boot-completed and own-package-replaced broadcasts and ignores all others. After an
 * update it runs the post-update step first. It then restarts the VPN and the Telegram proxy
 * according to stored flags, reschedules the expiry reminder and refreshes widgets. Boot follows
 * connect_on_boot and an update follows vpn_want, and the VPN is started only when consent was
 * already granted. Each start runs inside runCatching, so if one fails it is logged and the later
 * steps still run.
 */
package com.briravan.sub.v2.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.ExpiryReminder
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.Updater
import com.briravan.sub.v2.tgws.TgProxy
import com.briravan.sub.v2.widget.Widgets

/** После загрузки или обновления приложения поднимает VPN и прокси Telegram, если они включены. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val boot = intent?.action == Intent.ACTION_BOOT_COMPLETED
        val updated = intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!boot && !updated) return
        // Сбой afterUpdate не должен валить весь ресивер.
        if (updated) {
            try { Updater.afterUpdate(context) } catch (_: Throwable) {}
        }
        val connectOnBoot = Store.getBool(context, "connect_on_boot", false)
        val vpnWant = Store.getBool(context, "vpn_want", false)
        // Без выданного согласия на VPN (prepare != null) из фона не стартуем.
        if ((boot && connectOnBoot || updated && vpnWant) && VpnService.prepare(context) == null) {
            runCatching { VpnStarter.start(context) }.onFailure {
                MagicLog.e("boot", "автозапуск не удался: " + it.message)
            }
        }
        if ((boot || updated) && TgProxy.wanted(context)) {
            runCatching { MvVpnService.startTg(context) }.onFailure {
                MagicLog.e("boot", "прокси Telegram не поднялся: " + it.message)
            }
        }
        // The runCatching result is discarded, so a reschedule failure is neither logged nor
        // thrown.
        if (boot || updated) runCatching { ExpiryReminder.reschedule(context) }
        Widgets.refresh(context)
    }
}
