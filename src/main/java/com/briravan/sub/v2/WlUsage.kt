package com.briravan.sub.v2

import android.content.Context
import com.briravan.sub.MagicLog
import com.briravan.sub.data.api.MagicDns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Расход трафика «белых списков»: GET /api/pc2/wl-usage, ответ кешируется в памяти.
 */
object WlUsage {

    /**
     * The subscription id is appended as a sub query parameter. The token is sent in a header.
     */
    const val PATH = "/api/pc2/wl-usage"
    /** Не чаще одного запроса за этот промежуток. */
    const val MIN_GAP_MS = 30_000L
    /**
     * The body is cut to this many characters before parsing.
     */
    private const val MAX_BODY = 16 * 1024

    private var data: WlUsageFormat.Data? = null
    private var triedAt = 0L
    private var failed = false
    // Бэкофф после 429: до этого момента эндпоинт не дёргаем.
    private var holdUntil = 0L
    // Отпечаток токена и subId, к которому относится кеш.
    private var who = ""

    /**
     * Created on first use. Retries on connection failure are off, so fallback is left to the
     * mirror loop in refresh.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(MagicDns)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    internal var BASES = listOf("https://mirror-a.example", "https://mirror-b.example")

    private fun now() = System.currentTimeMillis()

    /**
     * Дёрнуть эндпоинт по зеркалам. subId идёт query-параметром.
     */
    private fun refresh(token: String, subId: String?, at: Long) {
        // This is set before any request, so a failed attempt also waits out MIN_GAP_MS.
        triedAt = at
        val qs = if (subId != null) "?sub=" + URLEncoder.encode(subId, "UTF-8") else ""
        var r: WlUsageFormat.Reply = WlUsageFormat.Reply.Keep
        for (b in BASES) {
            val res = try {
                val req = Request.Builder()
                    .url(b + PATH + qs)
                    .header("X-Site-Token", token)
                    .header("Accept", "application/json")
                    .method("GET", null)
                    .build()
                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty().take(MAX_BODY)
                    if (resp.code == 429) {
                        // Окно из Retry-After, иначе 60 с; держим в пределах 30–300 с.
                        val retry = resp.header("Retry-After")?.trim()?.toLongOrNull() ?: 60L
                        // Retry-After "5" gives a 30 s hold and "1000" gives 300 s. A missing or
                        // non-numeric value, such as the HTTP-date form, gives 60 s.
                        holdUntil = at + retry.coerceIn(30L, 300L) * 1000L
                    }
                    resp.code to body
                }
            } catch (_: Throwable) {
                null
            }
            // When every mirror fails, the result of the last attempted mirror decides the
            // outcome.
            r = if (res == null) WlUsageFormat.Reply.Keep else WlUsageFormat.parse(res.first, res.second)
            // Сеть или ответ 5xx — пробуем следующее зеркало, иначе останавливаемся.
            if (res != null && res.first < 500) break
        }
        when (r) {
            is WlUsageFormat.Reply.Ok -> { data = r.data; failed = false }
            WlUsageFormat.Reply.None -> { data = null; failed = false }
            // Ошибку ставим только поверх уже показанного.
            WlUsageFormat.Reply.Keep -> {
                // Without a cached snapshot, a failed poll still shows "nodata" rather than an
                // error state.
                failed = data != null
                MagicLog.i("wlusage", "расход белых списков не обновился (оставляем прежний)")
            }
        }
    }

    private fun token(context: Context): String {
        // Токен сайта из UI-хранилища.
        val t = Store.uiGet(context, "auth_token")?.trim()?.removeSurrounding("") ?: ""
        // The literal string "null" counts as no token.
        return t.takeUnless { it.isBlank() || it == "null" } ?: ""
    }

    /**
     * Готовый объект для карточки. Данные перечитываются, если старше MIN_GAP_MS и не действует
     * пауза после 429. [force] на частоту опроса не влияет. [subUrl] — ссылка, из которой берётся subId.
     */
    @Synchronized
    fun get(context: Context, force: Boolean, subUrl: String?): JSONObject {
        val zone = ZoneId.systemDefault()
        val token = token(context)
        if (token.isEmpty()) {
            // Without a token the cache is dropped, so the next login starts clean.
            reset()
            return WlUsageFormat.view(null, now() / 1000, zone)
        }
        val subId = WlUsageFormat.subId(subUrl)
        // Кеш относится к паре токен + подписка; при смене начинаем заново.
        val mark = mark(token, subId)
        if (mark != who) {
            // A token or subscription change clears the cache and any 429 hold.
            data = null; failed = false; triedAt = 0L; holdUntil = 0L; who = mark
        }
        val n = now()
        // This refreshes on the first call, after the gap, or if the clock moved back. It never
        // refreshes during a 429 hold. force is not checked.
        if ((triedAt == 0L || n - triedAt >= MIN_GAP_MS || n < triedAt) && n >= holdUntil) {
            refresh(token, subId, n)
        }
        return WlUsageFormat.view(data, now() / 1000, zone, failed)
    }

    @Synchronized
    fun reset() { data = null; triedAt = 0L; failed = false; holdUntil = 0L; who = "" }

    private fun mark(token: String, subId: String?): String {
        val raw = MessageDigest.getInstance("SHA-256").digest("$token|${subId ?: ""}".toByteArray())
        // Only a 12-hex-character prefix of SHA-256(token|subId) is kept, never the token itself.
        return raw.take(6).joinToString("") { "%02x".format(it) }
    }
}
