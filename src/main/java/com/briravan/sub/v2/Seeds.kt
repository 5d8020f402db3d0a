package com.briravan.sub.v2

import com.briravan.sub.v2.vpn.Outbound

/** Встроенные ключи приложения (в этой сборке их нет: все ключи приходят из подписки). */
object Seeds {
    fun keys(): List<Outbound> = emptyList()
}
