package com.briravan.sub.v2.vpn

import kotlinx.coroutines.launch

/** Связь подтверждена: WARP в деле — его адрес работает; в фоне — досылка режима профиля и запас адресов. */
internal fun MvVpnService.warpConnected() {
    if (VpnState.active == Warp.TAG) Warp.worked(this)
    scope.launch {
        warpFinishSoon(this@warpConnected)
        warpMaintain(this@warpConnected)
    }
}

/** Выбранный WARP не отвечает: ищем ему другой адрес вместо смены ключа. */
internal fun MvVpnService.warpFailing() {
    val my = gen
    val chosen = picks
    scope.launch { warpSeek(this@warpFailing, my, chosen) }
}
