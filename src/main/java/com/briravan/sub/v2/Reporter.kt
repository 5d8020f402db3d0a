/*
 * Builds diagnostic reports for support and posts them as JSON, keeping at most one unsent report
 * for later delivery. trigger() screens the reason, the login token, the reports opt-out and a
 * rate limit. It then runs keysCheck() and collect() on a background scope and hands the result to
 * send(). send() tries each base in turn and returns true when the report is accepted or no longer
 * worth sending. Otherwise it parks the report under "rep_pending" for retryLater() or
 * flushPending(). After a 401, a fingerprint of the token in "rep_401" stops further sends until
 * loginChanged() clears it. Free text goes through scrub() before it is added.
 */
package com.briravan.sub.v2

import android.content.Context
import android.os.Build
import com.briravan.sub.MagicLog
import com.briravan.sub.data.api.MagicDns
import com.briravan.sub.v2.tgws.TgProxy
import com.briravan.sub.v2.vpn.ConnStats
import com.briravan.sub.v2.vpn.CoreLog
import com.briravan.sub.v2.vpn.MvVpnService
import com.briravan.sub.v2.vpn.NetStats
import com.briravan.sub.v2.vpn.NodeNames
import com.briravan.sub.v2.vpn.Outbound
import com.briravan.sub.v2.vpn.ProbeGate
import com.briravan.sub.v2.vpn.SubParser
import com.briravan.sub.v2.vpn.Subs
import com.briravan.sub.v2.vpn.VpnState
import com.briravan.sub.v2.vpn.Warp
import com.briravan.sub.v2.vpn.WarpCore
import com.briravan.sub.v2.vpn.isMoscow
import com.briravan.sub.v2.vpn.node
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * Отчёт в поддержку: сводка состояния, проверка ключей и очищенные журналы.
 * Токен входа уходит в заголовке X-Site-Token.
 */
object Reporter {

    /**
     * send() tries these bases in list order. A base that throws, or answers 408, 429 or 5xx,
     * passes control to the next base; any other status ends the attempt.
     */
    internal var BASES = listOf("https://reports.example", "https://mirror.example")
    /**
     * trigger() silently ignores any reason not in this set.
     */
    private val REASONS = setOf("connect_failed", "health_failed", "slow_connect", "core_failed", "manual")
    /**
     * Built lazily on first send; callTimeout bounds each whole request, so one unreachable base
     * costs at most about 30 s before the next is tried.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(MagicDns)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    // отдельный скоуп отправки: не привязан к жизненному циклу сервиса
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single retry loop, so repeated failures do not start parallel loops.
     */
    @Volatile private var retryJob: Job? = null
    // повтор отложенного отчёта через минуту, 5 мин, полчаса и 2 часа
    private fun retryLater(context: Context) {
        // A finished or cancelled job is replaced; only a job that is still active blocks a new
        // loop.
        if (retryJob != null && (retryJob?.isActive == true)) return
        retryJob = scope.launch {
            // The delays add up, so attempts fall about 1, 6, 36 and 156 minutes after the loop
            // starts. The loop stops early once the slot is empty, the token is gone, reports are
            // off, or send() returns true. After the last failure the report stays pending until
            // flushPending().
            val gapsMs = longArrayOf(60_000L, 300_000L, 1_800_000L, 7_200_000L)
            for (gap in gapsMs) {
                delay(gap)
                val pending = pending(context) ?: return@launch
                if (token(context).isEmpty() || !enabled(context)) return@launch
                if (send(context, pending)) return@launch
            }
        }
    }

    /**
     * Reports are opt-out: missing prefs or a missing "crashReports" key both count as enabled.
     */
    private fun enabled(context: Context): Boolean =
        Store.uiJson(context, "ui_prefs")?.optBoolean("crashReports", true) ?: true

    /**
     * The stored value may be JSON-quoted, so the quotes are stripped. For example, "\"abc\""
     * becomes abc, while a blank value or the literal null becomes the empty string that callers
     * treat as logged out.
     */
    private fun token(context: Context): String =
        Store.uiGet(context, "auth_token")?.trim()?.removeSurrounding("\"")
            ?.let { if (it.isBlank() || it == "null") "" else it } ?: ""

    // отпечаток токена — хранится локально, чтобы после 401 не слать снова,
    // пока вход не сменится; наружу не уходит
    private fun tokenMark(context: Context): String {
        // Takes the first 6 bytes of the SHA-256 digest as 12 hex characters, enough to tell
        // whether the login changed without storing the token itself.
        return MessageDigest.getInstance("SHA-256")
            .digest(token(context).toByteArray()).take(6)
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Single slot: keep() overwrites any older pending report, and keep(null) clears it.
     */
    fun pending(context: Context): JSONObject? = Store.getJson(context, "rep_pending")
    fun keep(context: Context, report: JSONObject?) = Store.putJson(context, "rep_pending", report)
    fun last(context: Context): JSONObject? = Store.getJson(context, "rep_last")
    fun saved(context: Context, report: JSONObject) {
        // Copies through toString() so that adding "at" does not change the caller's report
        // object.
        Store.putJson(context, "rep_last", JSONObject(report.toString()).put("at", System.currentTimeMillis()))
    }

    // отметки времени недавних отчётов
    private fun times(context: Context): List<Long> = try {
        // Timestamps are epoch milliseconds in a JSON array. Unreadable data gives an empty list,
        // which lifts both rate limits.
        val array = JSONArray(Store.getString(context, "rep_times", "[]"))
        (0 until array.length()).map { array.getLong(it) }
    } catch (_: Throwable) { emptyList() }

    /**
     * Matches any dotted quad of 1–3 digit groups, including values above 255.
     */
    private val IP4 = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
    /**
     * The lookarounds stop matches inside longer hex or colon runs. The first branch needs at
     * least four groups and the second needs "::", so a clock time like 12:34:56 is left alone.
     */
    private val IP6 = Regex("""(?<![0-9A-Za-z:])(?:(?:[0-9a-fA-F]{1,4}:){3,7}[0-9a-fA-F]{1,4}|(?:[0-9a-fA-F]{0,4}:){1,7}:(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4}){0,6})?)(?![0-9A-Za-z:])""")
    /**
     * Also matches file names such as Reporter.kt; scrub() lets those through via FILE_TLD.
     */
    private val HOST = Regex("""(?i)\b(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\.)+[a-z]{2,}\b""")
    // стабильный слепой тег «[ip·xxxx]»: одинаковый адрес даёт одинаковый тег,
    // соль своя у каждой установки
    private fun scrubTag(salt: String, raw: String): String =
        "[ip·${MessageDigest.getInstance("SHA-256").digest((salt + raw.lowercase()).toByteArray())
            .take(2).joinToString("") { "%02x".format(it) }}]"

    private fun yesNo(settings: JSONObject, key: String, default: Boolean): String =
        if (settings.optBoolean(key, default)) "да" else "нет"

    /**
     * Each section sits in its own runCatching, so a throwing section is skipped while the others
     * still appear. Text it appended before throwing stays in the output.
     */
    internal fun extraLines(context: Context, settings: JSONObject): String = buildString {
        runCatching {
            val url = Store.getJson(context, "vpn_last")?.optString("url").orEmpty()
            appendLine("Подписка: " + scrub(context, Subs.line(context, url)))
        }
        runCatching {
            // Russian apps are reported as bypassing only when both russianBypass and ruApps are
            // true; each defaults to true when absent.
            appendLine(
                "Обход: zapret на телефоне не используется; российские приложения мимо VPN: " +
                    (if (settings.optBoolean("russianBypass", true) && settings.optBoolean("ruApps", true)) "да" else "нет") +
                    "; белый список напрямую: ${yesNo(settings, "whiteDirect", true)}; сервисы, закрытые для России, всегда через VPN: ${yesNo(settings, "unblockServices", true)}; локальная сеть напрямую: ${yesNo(settings, "lanDirect", true)}; торренты напрямую: ${yesNo(settings, "torrentDirect", true)}"
            )
        }
        // The WARP part is built with append() and ended by appendLine() below, so it forms one
        // line.
        runCatching {
            val profile = Warp.profile(context)
            append("WARP: " + when {
                profile == null -> "профиля нет"
                else -> "профиль есть (${profile.source.ifBlank { "?" }}); " +
                    "в списке локаций: ${if (Warp.shown(context)) "да" else "нет"}; " +
                    "точка: " + when {
                        // A blank custom endpoint wins over byHand, so a profile marked byHand
                        // with no custom endpoint reads as "from the profile".
                        profile.custom.isBlank() -> "из профиля"
                        profile.byHand -> "задана вручную"
                        else -> "подобрана приложением"
                    } + "; режим: " + profile.mode.ifBlank { "не задан" } +
                    (if (Warp.pending(context)) "; режим ещё не включён у Cloudflare" else "") +
                    (if (profile.noReply) "; адреса молчат" else "") +
                    (if (profile.regDead) "; регистрация не действует" else "") +
                    (if (WarpCore.needsNew(profile)) "; нужен новый профиль" else "") +
                    Warp.state(context).let { warpState ->
                        "; маскировка ступень ${warpState.optInt("maskStep")} " +
                            "(" + when (warpState.optString("maskMode")) {
                                "auto" -> "авто"
                                "0" -> "выключена"
                                else -> "выбрана вручную"
                            } + ")"
                    }
            })
            // Compares against the exact display label. The error text is shown only when that
            // location is selected and the status is "error", cut to 120 characters after
            // scrubbing.
            val selected = VpnState.selected == "WARP · Cloudflare"
            appendLine("; выбран сейчас: ${if (selected) "да" else "нет"}" +
                "; ошибка: ${if (selected && VpnState.status == "error") scrub(context, VpnState.message).take(120) else "нет"}")
        }
        runCatching {
            // The port is listed only when the proxy is on. Path, error and warning are added only
            // when non-blank, each scrubbed and truncated.
            val tg = TgProxy.state(context)
            append(
                "Прокси для Telegram: ${if (tg.optBoolean("on")) "включён" else "выключен"}; " +
                    "${if (tg.optBoolean("running")) "работает" else "не запущен"}"
            )
            if (tg.optBoolean("on")) append(", порт ${tg.optInt("port")}")
            (tg.optString("path").takeIf { it.isNotBlank() })?.let { append("; путь: ${scrub(context, it).take(80)}") }
            (tg.optString("error").takeIf { it.isNotBlank() })?.let { append("; ошибка: ${scrub(context, it).take(120)}") }
            (tg.optString("warn").takeIf { it.isNotBlank() })?.let { append("; замечание: ${scrub(context, it).take(120)}") }
            appendLine()
        }
        runCatching {
            // Only keys present in settings are listed, in keyNames order; absent keys are omitted
            // rather than shown with a default, and values are not scrubbed.
            val current = keyNames.flatMap { key -> if (settings.has(key)) listOf("$key=${settings.opt(key)}") else emptyList() }
            val listed = current + listOf("tgProxy=${TgProxy.wanted(context)}", "showWarp=${Warp.shown(context)}")
            appendLine("Настройки: ${listed.joinToString(", ")}")
        }
        // Unlike the sections above, this call is not wrapped, so an exception here reaches
        // collect() and then trigger()'s catch.
        VpnState.stallSummary().takeIf { it.isNotBlank() }?.let {
            appendLine("Передача: $it")
        }
    }

    /**
     * Order here sets the order of the settings line in the report.
     */
    private val keyNames = listOf(
        "adaptivePick", "tunStack", "tunMtu", "compat", "dnsMode", "domainStrategy", "fakeIp", "blockQuic",
        "tlsFragment", "killSwitch", "appMode", "russianBypass", "ruApps", "whiteDirect", "unblockServices",
        "adBlock", "lanDirect", "torrentDirect", "noIpv6Servers", "proxyFcm"
    )

    // антиспам: не чаще 1 раза в 20 мин, не более 12 за сутки
    fun trigger(context: Context, reason: String, detail: String) {
        // Uses the application context so the launched coroutine does not hold an Activity.
        val appContext = context.applicationContext
        // busy is set just before launch and cleared in finally, so a trigger arriving while a
        // report is being built is dropped, not queued.
        if (reason !in REASONS || busy) return
        if (token(appContext).isEmpty() || !enabled(appContext)) return
        val now = System.currentTimeMillis()
        // Sliding 24-hour window, not a calendar day.
        val day = now - 24 * 3_600_000L
        val previous = times(appContext).filter { it > day }
        if (previous.size >= 12) return
        // Timestamps are stored in the order they were added, so last() is the newest. For
        // example, a report 15 minutes ago blocks a new one because 15 < 20 minutes.
        if (previous.isNotEmpty() && now - previous.last() < 20 * 60_000L) return
        busy = true
        scope.launch {
            try {
                val checksText = keysCheck(appContext)
                val report = collect(appContext, reason, detail, checksText)
                // The timestamp is written only after collection succeeds but before sending, so
                // failed sends still count toward the limits. takeLast(12) keeps the stored array
                // bounded.
                previous.plus(now).takeLast(12).let {
                    Store.putString(appContext, "rep_times", JSONArray(it).toString())
                }
                // A false result means the report is already parked in the pending slot, so the
                // retry loop only has to resend it.
                if (!send(appContext, report)) retryLater(appContext)
            } catch (e: Throwable) {
                MagicLog.e("report", "не собрался: ${e.message}")
            } finally {
                busy = false
            }
        }
    }

    @Volatile private var busy = false

    /** Доотправить отложенный отчёт: без токена или после 401 на тот же вход — не шлём. */
    fun flushPending(context: Context) {
        // The pending report is read before the checks, so with no pending report nothing else
        // happens.
        val appContext = context.applicationContext
        val report = pending(appContext) ?: return
        if (token(appContext).isEmpty() || !enabled(appContext)) return
        // Skips while the current token's fingerprint equals the one saved at the last 401. A
        // different token gives a different fingerprint and proceeds.
        if (Store.getString(appContext, "rep_401", "") == tokenMark(appContext)) return
        scope.launch { if (!send(appContext, report)) retryLater(appContext) }
    }

    /**
     * Clearing the marker first lets flushPending() send again for this login.
     */
    fun loginChanged(context: Context) {
        Store.putString(context.applicationContext, "rep_401", "")
        flushPending(context)
    }

    /** true = отчёт принят или отправлять его больше не нужно. */
    private fun send(context: Context, report: JSONObject): Boolean {
        // Locking on the object makes sends from trigger, retry and flush run one at a time; the
        // blocking network calls happen while holding the lock.
        synchronized(this) {
            val token = token(context)
            // With no token it reports done without touching the pending slot, which also stops
            // the retry loop.
            if (token.isEmpty()) return true
            // The body is built once and reused for every base.
            val body = report.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            var why = "нет связи с сервером"
            for (base in BASES) {
                // A thrown call (DNS, connect, timeout) moves on to the next base and leaves `why`
                // unchanged.
                val (code, answer) = runCatching {
                    val request = Request.Builder().url("$base/api/pc2/report")
                        .header("X-Site-Token", token).method("POST", body).build()
                    http.newCall(request).execute().use { (it.code) to (it.body?.string() ?: "") }
                }.getOrNull() ?: continue
                // A non-JSON answer becomes an empty object, so "saved" and "skipped" read as
                // absent.
                val json = runCatching { JSONObject(answer) }.getOrElse { JSONObject() }
                when {
                    // Any 2xx clears the pending slot; "rep_last" is updated only when the server
                    // says it saved the report.
                    code in 200..299 -> {
                        keep(context, null)
                        if (json.optBoolean("saved")) saved(context, report)
                        MagicLog.i("report", "отчёт «${report.optString("reason")}»: HTTP $code" +
                            if (json.optBoolean("saved")) ", принят сервером"
                            else if (json.has("skipped")) ", пропущен сервером (${json.optString("skipped")})" else "")
                        return true
                    }
                    // Keeps the report and records the token fingerprint, but returns true so
                    // retries stop until the login changes.
                    code == 401 -> {
                        keep(context, report)
                        Store.putString(context, "rep_401", tokenMark(context))
                        MagicLog.i("report", "отчёт «${report.optString("reason")}»: HTTP 401 — подождёт обновления входа")
                        return true
                    }
                    // постоянный отказ повтором не лечится
                    code in 400..499 && code != 408 && code != 429 -> {
                        keep(context, null)
                        MagicLog.i("report", "отчёт «${report.optString("reason")}»: HTTP $code — сервер его не примет, удалён")
                        return true
                    }
                    else -> why = "HTTP $code"
                }
            }
            // Reached only when no base gave a final answer. `why` holds the last HTTP status, or
            // the default text if no base responded.
            keep(context, report)
            MagicLog.i("report", "отчёт «${report.optString("reason")}» ждёт отправки: $why")
            return false
        }
    }

    // проверка ключей для отчёта: по одному ключу на узел плюс первая цепочка
    suspend fun keysCheck(context: Context): String = runCatching {
        // Uses the running service's keys when it has any; otherwise re-parses the cached
        // subscription copy for the last URL.
        val service = MvVpnService.instance
        var keys: List<Outbound> = service?.keySnapshot() ?: emptyList()
        if (keys.isEmpty()) {
            val url = Store.getJson(context, "vpn_last")?.optString("url") ?: ""
            keys = Subs.copy(context, url)?.let { SubParser.parse(it.body) } ?: emptyList()
        }
        // Chains, Moscow and WARP keys are dropped, and the rest are grouped by node. From each
        // group the key whose tag contains the recommended marker is taken, else the first, so a
        // node with three keys yields one line.
        val perNode = keys.filter { !it.isChain && !it.isMoscow() && !it.isWarp }
            .groupBy { it.node }
            .values
            .map { group -> group.firstOrNull { it.tag.contains("рекомендуем", ignoreCase = true) } ?: group.first() }
        // Only the first chain is checked.
        val chain = keys.firstOrNull { it.isChain }
        val picked = perNode + listOfNotNull(chain)
        // With nothing to check, collect() receives an empty string and adds no key section.
        if (picked.isEmpty()) return@runCatching ""
        // Results the service already has from the last 600_000 ms are reused instead of probing
        // again.
        val recent = picked.mapNotNull { key ->
            service?.recentData(key.tag, 600_000L)?.let { key.tag to it }
        }.toMap()
        // Fresh data checks run only when the core is ready and a check port is set, and only for
        // tags without a recent result. So the two maps never share a key.
        val live = service != null && service.coreReady && VpnState.checkPort > 0
        val fresh: Map<String, MvVpnService.DataCheck> =
            if (live) service.dataCheckKeys(picked.map { it.tag }.filter { it !in recent }, 45_000L, "отчёт", publish = false)
            else emptyMap()
        val checks = recent + fresh
        val lines = ArrayList<String>()
        for (key in picked) {
            val check = checks[key.tag]
            // Branch order matters: skipped is tested before ok, cut and dead.
            val verdict = when {
                check != null -> when {
                    check.skipped -> "не проверялся (${check.err.ifBlank { "пауза после отказа" }})"
                    // Integer division: 5000 bytes shows as 4 KB.
                    check.ok -> "данные идут (${check.bytes / 1024L} КБ за ${check.ms} мс)"
                    // maxOf keeps a cut below 1024 bytes from printing 0 KB, so 500 bytes shows as
                    // 1 KB.
                    check.cut -> "обрыв после ${maxOf(1L, check.bytes / 1024L)} КБ"
                    check.dead -> "данные не идут: ни одного байта"
                    else -> "данные не прошли (${check.err})"
                }
                // The core is live but returned nothing for this tag.
                live -> "не проверялся"
                else -> {
                    // ядро не запущено — проверяем хотя бы TCP до сервера
                    val host = key.hop?.optString("server")?.takeIf { it.isNotBlank() } ?: key.server
                    val port = key.hop?.optInt("server_port", 0)?.takeIf { it > 0 } ?: key.port
                    val ms = ProbeGate.tcpMs(host, port, 3000)
                    if (ms >= 0) "сервер отвечает за $ms мс, данные не проверялись (VPN не работает)"
                    else "сервер не отвечает"
                }
            }
            lines.add(NodeNames.title(key.tag) + " → " + verdict)
        }
        "Ключи по серверам и «Белые списки»:\n" + lines.joinToString("\n") + "\n"
    }.getOrDefault("")

    /**
     * Settings come from the last connection record, then the stored app settings, then an empty
     * object.
     */
    internal fun collect(context: Context, reason: String, detail: String, checks: String = ""): JSONObject {
        val last = Store.getJson(context, "vpn_last")
        val settings = last?.optJSONObject("settings")
            ?: Store.uiJson(context, "app_settings") ?: JSONObject()
        val summary = buildString {
            appendLine("Причина: $detail")
            appendLine(
                "MAGIC VPN 2.0.38 для Android; " +
                    "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
            )
            // Only the status message is scrubbed; the status word is written as is.
            appendLine("Состояние: ${VpnState.status} ${scrub(context, VpnState.message)}")
            appendLine(
                "Признак «обрыв после 16 КБ»: " + when {
                    VpnState.cutReal -> "да — " + VpnState.cutInfo.ifBlank { "часть ключей обрывается после 1–32 КБ" }
                    VpnState.cutAll -> "нет: проверки данными не получили ни одного байта " +
                        "(${VpnState.cutInfo}) — возможна временная блокировка"
                    VpnState.cutInfo.isNotBlank() -> "нет — ${VpnState.cutInfo}"
                    else -> "не замечен"
                }
            )
            appendLine(
                "Трафик приложений через TUN: " + (MvVpnService.instance?.liveSummary() ?: "служба не запущена")
            )
            append(checks)
            append(VpnState.dataTable())
            append(VpnState.dataLogText())
            val conns = ConnStats.report()
            if (conns.isNotBlank()) {
                appendLine("Новые соединения по узлам (по минутам):")
                append(conns)
            }
            val phys = NetStats.physical(context)
            val profile = NetStats.symSummary(context, phys)
            if (profile.isNotBlank()) appendLine("Профиль сети: $profile")
            val selfProfile = NetStats.selfSummary(context)
            if (selfProfile.isNotBlank()) appendLine("Самооценка автоподбора: $selfProfile")
            append(extraLines(context, settings))
            appendLine(Diag.tunnelInfo(context, settings).trim())
            // Takes up to 60_000 characters of the log tail, keeps lines tagged vpn, upd or sub,
            // and adds the last 14.
            val events = MagicLog.readTail(60_000).lines()
                .filter { it.contains("[vpn]") || it.contains("[upd]") || it.contains("[sub]") }
            appendLine()
            appendLine("Ход подключения:")
            append(scrub(context, events.takeLast(14).joinToString("\n")))
        }
        val log = buildString {
            appendLine("— Журнал приложения —")
            // The app log keeps its last 1000 lines and the core log its last 1500 entries; both
            // are scrubbed.
            appendLine(scrub(context, MagicLog.readTail(400_000).lines().takeLast(1000).joinToString("\n")))
            appendLine()
            appendLine("— Журнал ядра (без соединений и DNS) —")
            append(scrub(context, CoreLog.INSTANCE.all().takeLast(1500).joinToString("\n")))
        }
        // take() on summary keeps the start, while takeLast() on log keeps the newest end.
        return JSONObject()
            .put("reason", reason).put("platform", "android")
            .put("app_version", "2.0.38")
            .put("device_name", "Android — ${Build.MANUFACTURER} ${Build.MODEL}".take(64))
            .put("os", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})".take(80))
            .put("summary", summary.take(6000))
            .put("log", log.takeLast(290_000))
    }

    // убрать из текста строки соединений/DNS, а адреса и хосты заменить метками
    fun scrub(context: Context, text: String): String {
        // One salt per installation: 8 random bytes as 16 hex characters, saved so tags stay the
        // same across reports.
        var salt = Store.getString(context, "rep_salt", "")
        if (salt.isEmpty()) {
            ByteArray(8).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
                .also { salt = it; Store.putString(context, "rep_salt", it) }
        }
        var cleaned = text
        // Whole connection and DNS lines are dropped before any replacement runs.
        val withoutVpnLog = cleaned.lines().filterNot { CONN.containsMatchIn(it) }
        cleaned = withoutVpnLog.joinToString("\n")
        cleaned = Redact.INSTANCE.text(cleaned)
        // IPv6 is replaced before IPv4, and both run after Redact on the already filtered text.
        cleaned = IP6.replace(cleaned) { scrubTag(salt, it.value) }
        cleaned = IP4.replace(cleaned) { scrubTag(salt, it.value) }
        // Runs last; the inserted IP tags contain no dots, so HOST leaves them alone.
        return HOST.replace(cleaned) { hostMatch ->
            val tld = hostMatch.value.substringAfterLast('.').lowercase()
            // A match is kept when its last label is a file extension from FILE_TLD or it is one
            // of OURS's domains or their subdomains; every other host becomes [host].
            if (tld in FILE_TLD || hostMatch.value.contains(OURS)) hostMatch.value else "[host]"
        }
    }
    // строки журнала соединений и DNS выбрасываются целиком
    private val CONN = Regex("""(?i)\b(inbound|outbound)/|router:|\bdns:|connection (from|to)|\[\d{6,}\s""")
    /**
     * Anchored at the end with an optional dot prefix, so subdomains of these names also match.
     */
    private val OURS = Regex("""(?i)(^|\.)(mirror\.example|reports\.example|subs\.example|relay-a\.example|relay-b\.example|site\.example)$""")
    private val FILE_TLD = setOf("kt", "java", "js", "jsx", "so", "kt", "apk", "json", "txt",
        "log", "png", "srs", "db", "xml", "html", "css", "gz", "zip", "go")
}
