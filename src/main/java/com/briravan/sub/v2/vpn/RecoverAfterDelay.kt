/*
 * Waits 800 ms, then stops if a newer generation took over or the user stopped. A service that is
 * not ready or has no server gets a fresh launch. Otherwise the tunnel is checked with prove:
 * success marks it connected and keeps health checks running, failure with a working uplink
 * relaunches, and without an uplink it waits for one.
 */
package com.briravan.sub.v2.vpn

import com.briravan.sub.MagicLog
import kotlinx.coroutines.delay

/** Отложенное восстановление: без сервера — новый запуск, иначе проверка связи через туннель. */
suspend fun MvVpnService.recoverAfterDelay(myGen: Int, reason: String) {
    delay(800L)
    if (myGen != gen || userStop) return
    if (!ready || server == null) {
        MagicLog.i("vpn", "$reason — подключаемся")
        retries = 0
        main.post { launch(req, "Подключаемся: $reason") }
    } else {
        if (VpnState.status != "connected") {
            VpnState.set("connecting", "Проверяем связь: $reason")
            note()
        }
        // After prove suspends, the generation is checked again so a stale call changes nothing.
        if (prove(10000L)) {
            if (myGen == gen) {
                if (VpnState.status != "connected") {
                    setConnected(
                        if (VpnState.cutAll) "Проверка данных не прошла — возможна " +
                            "временная блокировка. VPN включён, подбираем другой ключ. " +
                            "Можно попробовать «Белые списки» или другую сеть"
                        else ""
                    )
                }
                val job = healthJob
                // Health checks are scheduled only when no job exists or the last one has ended,
                // so a second loop never starts.
                if (job == null || !job.isActive) scheduleHealth()
                MagicLog.i("vpn", "$reason — связь через туннель есть")
                watchTun(reason)
                dataSoon(reason)
            }
        } else if (myGen != gen) {
            return
        } else if (uplinkOk()) {
            // Сеть есть, а через туннель не проходит — перезапускаем.
            MagicLog.e("vpn", "$reason — через туннель не проходит, перезапускаем")
            retries = 0
            main.post { launch(req, "Переподключаемся: $reason") }
        } else {
            awaitUplink(myGen)
            if (myGen == gen) {
                val job = healthJob
                if (job == null || !job.isActive) scheduleHealth()
            }
        }
    }
}
