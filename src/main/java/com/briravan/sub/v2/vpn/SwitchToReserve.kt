package com.briravan.sub.v2.vpn

// Переход на запасной ключ от выбранного в конфиге, по заданной очереди.
suspend fun switchToReserve(
    svc: MvVpnService, myGen: Int, changeId: Int, until: Long, cfg: ConfigBuilder.Result, queue: List<String>,
) = svc.reserveSwitch(cfg.selected, queue, myGen, changeId, until)
