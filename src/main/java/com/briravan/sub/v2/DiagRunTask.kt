package com.briravan.sub.v2

import android.content.Context
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.json.JSONArray
import org.json.JSONObject

/**
 * Диагностика для страницы. [run] — по шагам (DiagRunSuspend): каждый шаг сразу уходит на
 * страницу через BridgeCallback (событие `step`), итог — вердикты по важности, узлы, отчёт и
 * сводка — возвращается в конце. [text] — текстовый отчёт Diag.run, по ходу событием `text`.
 * Остановка обоих — Diag.cancel(); итог по шагам тогда {cancelled: true}.
 */
internal class DiagRunTask(private val ctx: Context, private val bridge: Bridge) {

    /** [opt]: {url — ссылка подписки, full — все ключи, settings — настройки подключения}. */
    suspend fun run(opt: JSONObject): JSONObject {
        val step = BridgeCallback(1, bridge)
        val r = DiagRunSuspend(opt, ctx) { step(it) }.run()
        val v = r.optJSONArray("verdicts") ?: return r
        return r.put("verdicts", JSONArray((0 until v.length()).map { v.get(it) }.sortedWith(LevelComparator(LEVELS))))
    }

    suspend fun text(settings: JSONObject): String {
        val progress = BridgeCallback(0, bridge)
        return Diag.run(ctx, settings) { progress(it) }
    }

    companion object {
        private val LEVELS = mapOf("bad" to 0, "warn" to 1, "info" to 2, "ok" to 3)

        /** Логин прокси проверки ядра, как у Bridge; null — он уже был отправлен. */
        @JvmStatic
        fun authenticateProxy(route: Route?, response: Response): Request? = Bridge.authenticateProxy(route, response)
    }
}
