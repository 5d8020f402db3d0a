package com.briravan.sub.v2.vpn

import com.briravan.sub.MagicLog
import okhttp3.OkHttpClient

/** Регистрация делается в core; здесь — запросы через [Warp.call], пауза 1,5 с
    и вывод в журнал с пометкой "warp". */
internal suspend fun warpRegister(site: WarpCore.Site?, client: OkHttpClient) = WarpCore.registration(
    WarpCore.newPrivate(),
    WarpCore.tosOf(System.currentTimeMillis()),
    "Android",
    site,
    { api, url, dev, body, token -> Warp.call(client, api, url, dev, body, token) },
    { pauseBriefly() },
    { logWarp(it) },
    { System.currentTimeMillis() })

/**
 * Thread.sleep blocks the thread running the coroutine for the full 1.5 s.
 */
private fun pauseBriefly() = Thread.sleep(1500)

/**
 * Every registration message is logged under the "warp" tag.
 */
private fun logWarp(m: String) = MagicLog.i("warp", m)
