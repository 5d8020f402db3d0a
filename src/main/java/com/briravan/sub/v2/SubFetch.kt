package com.briravan.sub.v2

import com.briravan.sub.v2.vpn.Outbound

/** Последняя загрузка подписки при подключении: ключи и адрес проверки через ключ. */
object SubFetch {
    /** Все ключи подписки, как при подключении. */
    @Volatile var lastAllKeys: List<Outbound> = emptyList()

    /** Адрес, который скачивается через каждый ключ при замере. */
    internal var TEST_URL = "https://www.gstatic.com/generate_204"
}
