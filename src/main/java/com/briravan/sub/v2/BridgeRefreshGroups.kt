package com.briravan.sub.v2

import com.briravan.sub.v2.vpn.MvVpnService
import kotlinx.coroutines.CoroutineScope

// Обновление групп в работающем MvVpnService; без сервиса результат — null.
internal object BridgeRefreshGroups {
    /**
     * Gives null when no service instance exists; otherwise refreshGroups runs and Unit is
     * returned.
     */
    fun task(force: Boolean): suspend CoroutineScope.() -> Unit? = {
        MvVpnService.instance?.let { it.refreshGroups(force); Unit }
    }
}
