/*
 * Wakes every two seconds to restart a tunnel stuck in connecting, while the user has not stopped
 * it, a stored boolean setting is on, and no search, uplink wait or recovery job runs. With no
 * physical network it posts waitNet instead; otherwise restarts are held back by quiet periods, a
 * running start job, a three-retry cap and BACKOFF.
 */
package com.briravan.sub.v2.vpn

import com.briravan.sub.MagicLog
import com.briravan.sub.v2.Store
import kotlinx.coroutines.delay

internal suspend fun watchdogLoop(service: MvVpnService) {
    while (true) {
        delay(2000)
        if (!service.userStop && Store.getBool(service, "", false)) {
            if (VpnState.status == "connecting" && !service.searching && !service.waitingUplink && service.recoverJob?.isActive != true) {
                val now = System.currentTimeMillis()
                if (service.physicalNetwork() == null) {
                    if (!service.waitingNet) service.main.post {
                        service.waitNet("Нет сети — подключимся, как только она появится")
                    }
                    continue
                }
                // Both the last status change and the last restart must be at least 15 s old.
                if (now - VpnState.changedAt < 15000 || now - service.lastRestartAt < 15000) continue
                if ((service.startJob?.isActive == true && now - service.lastRestartAt < 45000) ||
                    service.retries >= 3
                ) continue
                // The index is clamped, so retries past the table reuse its last entry.
                val backoff = MvVpnService.BACKOFF[minOf(service.retries, MvVpnService.BACKOFF.size - 1)]
                if (now - service.lastRestartAt < backoff) continue
                val why = VpnState.message.ifBlank { "нет ответа" }.substringBefore("")
                MagicLog.e("", "сторож: «$why» дольше 15 с — перезапускаем тоннель (попытка ${service.retries + 1})")
                // Counters change before the post, so the next tick already sees the new
                // lastRestartAt.
                service.retries++
                service.lastRestartAt = now
                service.main.post { relaunchUnlessStopped(service, why) }
            }
        }
    }
}

/**
 * userStop is checked again on the main thread because it can change after the post.
 */
private fun relaunchUnlessStopped(service: MvVpnService, why: String) {
    if (!service.userStop) service.launch(service.req, "Переподключаемся: $why")
}
