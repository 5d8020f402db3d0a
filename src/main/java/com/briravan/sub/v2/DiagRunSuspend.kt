/*
 * Runs a staged network diagnosis and returns one JSON result. The stages go in a fixed order:
 * direct probes, app server, subscription, TCP probes of keys, data transfer through the core, and
 * the tunnel check. Later stages read what earlier ones produced (direct, all, nodes, noKey). Each
 * stage reports a card through st, which stores it in an ordered map and pushes it to step at
 * once, so the UI shows progress live. Verdicts collect in a JSONArray, and the raw report grows
 * in a StringBuilder. At the end the verdicts are ranked and merged with the cards into a full
 * report and a short summary. Diag.cancelled is shared state, reset at the start and checked
 * between stages.
 */
package com.briravan.sub.v2

import android.content.Context
import android.os.Build
import com.briravan.sub.MagicLog
import com.briravan.sub.data.api.MagicDns
import com.briravan.sub.v2.vpn.CheckAuth
import com.briravan.sub.v2.vpn.ConnStats
import com.briravan.sub.v2.vpn.CoreLog
import com.briravan.sub.v2.vpn.DeviceLimitException
import com.briravan.sub.v2.vpn.MvVpnService
import com.briravan.sub.v2.vpn.NetStats
import com.briravan.sub.v2.vpn.NodeNames
import com.briravan.sub.v2.vpn.Outbound
import com.briravan.sub.v2.vpn.ProbeGate
import com.briravan.sub.v2.vpn.SubParser
import com.briravan.sub.v2.vpn.Subs
import com.briravan.sub.v2.vpn.VpnState
import com.briravan.sub.v2.vpn.isMoscow
import com.briravan.sub.v2.vpn.isUdp
import com.briravan.sub.v2.vpn.node
import java.net.InetSocketAddress
import java.net.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Диагностика по шагам: телефон, интернет, сервер, подписка, ключи, передача данных, туннель.
// Каждый шаг — плашка (id/title/state/text), которая сразу уходит в step для UI;
// в конце — вердикты, узлы, полный отчёт и короткая сводка.
internal class DiagRunSuspend(private val opt: JSONObject, private val context: Context, private val step: (JSONObject) -> Unit) {

    /**
     * Stores a card and emits it. Calling again with the same id replaces the value but keeps the
     * id's first position in the LinkedHashMap. So card order in the summary follows the order ids
     * were first reported (sys, net, api, sub, keys, data, svc), not the order of later updates.
     * The emitted copy carries the id; the stored one does not, since the map key holds it.
     */
    private fun st(map: LinkedHashMap<String, JSONObject>, id: String, title: String, state: String, text: String = "") {
        map[id] = JSONObject().put("title", title).put("state", state).put("text", text)
        step(JSONObject().put("id", id).put("title", title).put("state", state).put("text", text))
    }

    /**
     * Adds a verdict. fix is an action object (id, label, sometimes tag or url) and is only
     * attached when given, so readers must treat it as optional.
     */
    private fun v(arr: JSONArray, level: String, title: String, text: String = "", fix: JSONObject? = null) {
        val o = JSONObject().put("level", level).put("title", title).put("text", text)
        if (fix != null) o.put("fix", fix)
        arr.put(o)
    }

    /**
     * coroutineScope makes the ISP lookup a child of this call, so even an early cancelled return
     * suspends until that lookup completes.
     */
    suspend fun run(): JSONObject = coroutineScope {
        val verdicts = JSONArray()
        val rep = StringBuilder()
        val states = LinkedHashMap<String, JSONObject>()
        // Start time for the whole-second duration computed near the end.
        val t0 = System.currentTimeMillis()
        // Cleared here so a cancellation left over from an earlier run does not stop this one at
        // the first check.
        Diag.cancelled = false
        // A cancelled run returns only this flag, with no cards, verdicts or report; cards already
        // sent through step stay with the UI.
        fun cancelledResult(): JSONObject {
            return JSONObject().put("cancelled", true)
        }

        // === 1. Телефон и приложение ===
        rep.append("ACME 2.0.38 для Android\n")
        // The report header is plain text, and the full report is built on top of it at the end.
        rep.append("Телефон: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
        rep.append("Время: ${Date()}\n")
        rep.append("VPN: ${VpnState.status} ${VpnState.message}\n")
        // This card is always ok; it only shows the Android release.
        st(states, "sys", "Телефон и приложение", "ok", "Android ${Build.VERSION.RELEASE}")
        // The run state is shown before the probes, because they can take several seconds.
        st(states, "net", "Интернет", "run")

        // === 2. Интернет мимо VPN: TCP до 77.88.8.8:53, 1.1.1.1:443, 8.8.8.8:443 ===
        // Probes run one after another, 3 s each, so a dead network costs up to about 9 s. A
        // negative result means no connection.
        val results = PROBES.map { it.first to Diag.tcp(it.first, it.second, 3000) }
        // Any non-negative time counts as reachable. For example, results [-1, 42, -1] give direct
        // = true, and the report line shows "нет", "42 мс", "нет".
        val direct = results.any { it.second >= 0 }
        rep.append("Интернет (напрямую): " + results.joinToString { "${it.first}=${if (it.second >= 0) "${it.second} мс" else "нет"}" } + "\n")
        if (direct) st(states, "net", "Интернет", "ok", "Сеть отвечает")
        else {
            // Reached only when all probes failed; this verdict then stands in for server and key
            // failures below.
            st(states, "net", "Интернет", "bad", "Нет ответа от 77.88.8.8, 1.1.1.1, 8.8.8.8")
            v(verdicts, "bad", "Нет интернета", "Телефон не выходит в сеть даже без VPN. Проверьте Wi-Fi или мобильные данные")
        }
        // Провайдер определяется параллельно остальным шагам.
        val ipDeferred = if (direct) async { Diag.isp() } else null
        // First cancel check, after the direct probes.
        if (Diag.cancelled) return@coroutineScope cancelledResult()

        // === 3. Сервер приложения ===
        st(states, "api", "Сервер ACME", "run")
        // A fresh client per run resolves through MagicDns, with an 8 s connect and 10 s read
        // timeout.
        val cl = OkHttpClient.Builder().dns(MagicDns)
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
        // api holds the HTTP code and the elapsed ms, or null on any throwable. Any HTTP code,
        // error codes included, counts as an answer.
        val api = try {
            val a = System.currentTimeMillis()
            cl.newCall(Request.Builder().url(API_URL).build()).execute()
                .use { it.code to (System.currentTimeMillis() - a) }
        } catch (e: Throwable) { null }
        rep.append("Сервер: " + (if (api != null) "HTTP ${api.first}, ${api.second} мс" else "нет ответа") + "\n")
        if (api != null) st(states, "api", "Сервер ACME", "ok", "${api.second} мс")
        else {
            // With the internet up, a silent server is only a warning with its own verdict.
            // Without the internet the card is bad, and the "no internet" verdict already explains
            // it.
            st(states, "api", "Сервер ACME", if (direct) "warn" else "bad", "Нет ответа")
            if (direct) v(verdicts, "warn", "Наш сервер не отвечает напрямую",
                "Оператор может закрывать адрес сервера. Подключение к ключам это не мешает," +
                " но вход и оплата могут не открываться без VPN")
        }

        // === 4. Подписка ===
        st(states, "sub", "Подписка", "run")
        // A missing "url" reads as an empty string, so it takes the "no subscription" branch.
        val url = opt.optString("url")
        var all: List<Outbound> = emptyList()
        if (url.isBlank()) {
            st(states, "sub", "Подписка", "bad", "Нет подписки")
            v(verdicts, "bad", "Нет активной подписки", "Продлите подписку или войдите заново",
                JSONObject().put("id", "pay").put("label", "Продлить"))
        } else {
            try {
                // The direct-reachability flag from stage 2 goes along to Subs.body.
                val body = Subs.body(context, url, direct)
                all = SubParser.parse(body)
                // Скачана не напрямую, а обходным путём.
                val dg = Subs.last?.takeIf { it.ok && it.directErr.isNotBlank() }
                // An empty key list outranks the fallback warning. For example, 0 keys fetched via
                // a fallback gives "bad", not "warn".
                val subState = when {
                    all.isEmpty() -> "bad"
                    dg != null -> "warn"
                    else -> "ok"
                }
                val dTxt = if (dg != null) " · скачана ${dg.via}" else ""
                st(states, "sub", "Подписка", subState, "Ключей: ${all.size}$dTxt")
                if (all.isEmpty()) v(verdicts, "bad", "В подписке нет ключей",
                    "Обновите подписку; если не поможет — напишите в поддержку",
                    JSONObject().put("id", "refresh").put("label", "Обновить"))
                else if (dg != null) {
                    v(verdicts, "warn", "Подписка скачивается не сразу",
                        "Напрямую запрос не прошёл, помог путь «${dg.via}». Список может обновляться с задержкой:" +
                        " так бывает, когда оператор плохо пропускает наш адрес")
                }
                // Written only after a successful parse; the subscription line is passed through
                // Reporter.scrub first.
                rep.append("Подписка: ключей ${all.size}; ${Reporter.scrub(context, Subs.line(context, url))}\n")
            } catch (e: DeviceLimitException) {
                st(states, "sub", "Подписка", "bad", "Лимит устройств")
                v(verdicts, "bad", "Достигнут лимит устройств", "Отвяжите старое устройство",
                    JSONObject().put("id", "devices").put("label", "Устройства"))
            } catch (e: Throwable) {
                // The exception message becomes the card text, with a fixed fallback when it is
                // null.
                st(states, "sub", "Подписка", "bad", e.message ?: "не скачалась")
                v(verdicts, "bad", "Подписка не скачивается", e.message ?: "")
                rep.append("Подписка: ошибка ${e.message}\n")
            }
        }
        if (Diag.cancelled) return@coroutineScope cancelledResult()

        // === 5. Ключи: TCP до сервера (или до узла hop) ===
        st(states, "keys", "Ключи", "run")
        // "full" switches off the sampling below and lengthens the data-check budget in stage 6.
        val full = opt.optBoolean("full")
        // Chains are always kept; non-chain keys only if not UDP, since the probe below is a TCP
        // connect.
        val pool = all.filter { it.isChain || !it.isUdp() }
        var testable: List<Outbound> = pool
        // Без «full» — выбранный ключ, до двух ключей на узел и до двух цепочек.
        if (!full) {
            val sel = pool.firstOrNull { it.tag == VpnState.selected }
            // Keys are grouped by node, and Diag.pickKeys chooses up to two from each group.
            val perNode = pool.filter { !it.isChain }.groupBy { it.node }.values.flatMap { Diag.pickKeys(it, 0, 2) }
            val chains = pool.filter { it.isChain }.take(2)
            // distinctBy keeps the first occurrence, so the selected key stays first even when it
            // also appears in perNode.
            testable = ((if (sel != null) listOf(sel) else emptyList()) + perNode + chains).distinctBy { it.tag }
        }
        val probed = ArrayList<Pair<Outbound, Int>>()
        for (ob in testable) {
            // A cancel mid-loop leaves probed partial, and the counts below then cover only the
            // keys already probed.
            if (Diag.cancelled) break
            // The hop's server and port are used when present (non-blank server, port above 0);
            // otherwise the key's own address is used.
            val dHost = ob.hop?.optString("server")?.ifBlank { null } ?: ob.server
            val dPort = ob.hop?.optInt("server_port", 0)?.takeIf { it > 0 } ?: ob.port
            // 4 s timeout; a negative result marks the key as unreachable.
            probed.add(ob to ProbeGate.tcpMs(dHost, dPort, 4000))
        }
        val nodes = JSONArray()
        for ((ob, ms) in probed) {
            // One row per probed key. "why" and "port" are filled only on failure, and stage 6 may
            // overwrite "ok" and "why".
            nodes.put(JSONObject().put("tag", ob.tag).put("ok", ms >= 0).put("ms", ms)
                .put("why", if (ms >= 0) "" else "сервер не отвечает")
                .put("port", if (ms >= 0) "" else "порт ${ob.port}"))
        }
        val alive = probed.count { it.second >= 0 }
        val ok = alive > 0
        // For example, 0 of 5 answering gives "bad", while nothing probed (no keys) gives only
        // "warn".
        val keysState = when {
            ok -> "ok"
            probed.isEmpty() -> "warn"
            else -> "bad"
        }
        st(states, "keys", "Ключи", keysState, "отвечают $alive из ${probed.size}")
        var noKey = false
        // Requires direct, so a dead network is not blamed on the keys.
        if (probed.isNotEmpty() && alive == 0 && direct) {
            v(verdicts, "bad", "Ни один ключ не отвечает",
                "Оператор, похоже, закрывает наши серверы. Попробуйте другую сеть или «Белые списки»",
                JSONObject().put("id", "pickauto").put("label", "Автовыбор"))
            // noKey may still be cleared in stage 6 if data passes through some key.
            noKey = true
        }
        rep.append("Ключи: отвечают $alive из ${probed.size}\n")

        // === 6. Передача данных через ядро (только при готовом ядре и порте проверки) ===
        val svc = MvVpnService.instance
        // Needs a live service, a ready core and a check port, plus either a connected status or
        // cutAll; it is also skipped after a cancel.
        val tunUp = svc != null && svc.coreReady && VpnState.checkPort > 0 &&
            (VpnState.status == "connected" || VpnState.cutAll) && !Diag.cancelled
        // svc != null is repeated so svc smart-casts inside the block.
        if (tunUp && svc != null) {
            st(states, "data", "Передача данных", "run")
            // label keeps the part of the node title before " | ".
            val label: (String) -> String = { NodeNames.title(it).substringBefore(" | ") }
            // In auto mode the key actually in use is VpnState.active.
            val cur = if (VpnState.selected == "auto") VpnState.active else VpnState.selected
            // The group index is passed to pickKeys; three keys per node in full mode, otherwise
            // two.
            val picked = all.filter { !it.isChain }.groupBy { it.node }.values.toList()
                .mapIndexed { i, g -> Diag.pickKeys(g, i, if (full) 3 else 2) }
            // Ключи узлов вперемешку: сначала первые ключи каждого узла, затем вторые и т. д.
            val order = ArrayList<Outbound>()
            val maxLen = picked.maxOfOrNull { it.size } ?: 0
            // Interleaves the groups. For example, [[a1,a2],[b1],[c1,c2]] becomes a1, b1, c1, a2,
            // c2, so every node is tried early.
            for (i in 0 until maxLen) for (p in picked) p.getOrNull(i)?.let { order.add(it) }
            // Первая отвечающая цепочка из трёх, иначе — первая цепочка подписки.
            var wl: Outbound? = null
            // Only the first three chains are tried, 3 s each, against their hop address.
            for (ch in all.filter { it.isChain }.take(3)) {
                if (Diag.cancelled) break
                // A chain without a hop gives host "" and port 0.
                val host = ch.hop?.optString("server") ?: ""
                val port = ch.hop?.optInt("server_port", 0) ?: 0
                if (ProbeGate.tcpMs(host, port, 3000) >= 0) {
                    wl = ch
                    break
                }
            }
            // Falls back to the first chain even if none answered, so wl is null only when the
            // subscription has no chains.
            if (wl == null) wl = all.firstOrNull { it.isChain }
            // One Moscow key per node, the first of each group.
            val moscowFirst = all.filter { !it.isChain && it.isMoscow() }.groupBy { it.node }.values.map { it.first() }
            val moscowTags = all.filter { it.isMoscow() }.map { it.tag }.toSet()
            val curOb = all.firstOrNull { it.tag == cur }
            // Check order: current key, interleaved node keys, the chosen chain, then Moscow keys;
            // duplicates keep their first place.
            val dataList = ((if (curOb != null) listOf(curOb) else emptyList()) + order +
                (if (wl != null) listOf(wl) else emptyList()) + moscowFirst).distinctBy { it.tag }
            // The longer time budget is used in full mode. Cancellation is polled through the
            // lambda, and results come back keyed by tag.
            val dataChecks = svc.dataCheckKeys(dataList.map { it.tag }, if (full) 150000L else 90000L,
                cancelled = { Diag.cancelled })
            for (ob in dataList) {
                // Tags missing from the result are left untouched.
                val dc = dataChecks[ob.tag] ?: continue
                if (dc.skipped) continue
                // Несостоявшаяся проверка не меняет вердикт узла.
                if (!dc.ok && !dc.bad && dc.err.startsWith("проверка не состоялась")) continue
                // Reuses the stage-5 row for this tag, or appends a new row with ms -1 for keys
                // that were not TCP-probed there.
                val row = (0 until nodes.length()).mapNotNull { nodes.optJSONObject(it) }
                    .firstOrNull { it.optString("tag") == ob.tag }
                    ?: JSONObject().put("tag", ob.tag).put("ms", -1).put("port", "").also { nodes.put(it) }
                // Reasons take precedence in order: cut, then dead, then slow.
                row.put("ok", dc.ok).put("why", when {
                    dc.ok -> ""
                    dc.cut -> "провайдер обрывает после 16 КБ"
                    // Dead keys on port 443 get the port-specific text.
                    dc.dead -> if (Diag.portOf(ob) == 443) "порт 443 сейчас не отвечает" else "данные не проходят"
                    else -> "отвечает слишком медленно"
                })
                // ms is taken from the data check only when the TCP probe gave none.
                if (dc.ok && row.optInt("ms", -1) < 0) row.put("ms", dc.ms.toInt())
            }
            val cutKeys = ArrayList<String>()
            val deadKeys = ArrayList<String>()
            val okKeys = ArrayList<String>()
            val moscowDown = ArrayList<String>()
            // Unlike the loop above, this reports every non-skipped check, including ones that did
            // not take place.
            for ((key, value) in dataChecks) {
                if (value.skipped) continue
                val ob = all.firstOrNull { it.tag == key }
                val res = if (value.ok) "идут" else when {
                    value.cut -> "обрыв после 16 КБ (${value.err})"
                    value.dead -> if (ob != null && Diag.portOf(ob) == 443) "порт 443 сейчас не отвечает (${value.err})"
                        else "не проходят (${value.err})"
                    else -> "не дошли (${value.err})"
                }
                // KB is integer division. For example, 65535 bytes shows as 63 KB.
                rep.append("Данные через «${NodeNames.title(key)}»: ${value.bytes / 1024L} КБ за ${value.ms} мс — $res\n")
                // Chains are kept out of the classification; tags not found in the subscription
                // still count.
                if (ob == null || !ob.isChain) {
                    // Order matters. A non-current Moscow key that fails goes only to moscowDown,
                    // even if it was cut or dead. A slow key that is neither ok, cut nor dead
                    // lands in no list.
                    when {
                        key in moscowTags && key != cur && !value.ok -> moscowDown.add(key)
                        value.cut -> cutKeys.add(key)
                        value.dead -> deadKeys.add(key)
                        value.ok -> okKeys.add(key)
                    }
                }
            }
            // Any key that passes data clears the "no working key" flag set in stage 5.
            if (okKeys.isNotEmpty()) noKey = false
            val wlOk = wl != null && dataChecks[wl.tag]?.ok == true
            // Проверенные ключи: без пропущенных, цепочек и неответивших «Москва».
            val tested = dataChecks.count { (k, dc) -> !dc.skipped && all.none { it.tag == k && it.isChain } && k !in moscowDown }
            // Action priority: the first working key, then the chosen chain, then the bot link.
            val fix = okKeys.firstOrNull()?.let {
                JSONObject().put("id", "pick").put("tag", it).put("label", "Выбрать «${label(it)}»")
            } ?: wl?.let {
                JSONObject().put("id", "pick").put("tag", it.tag).put("label", "Белые списки")
            } ?: JSONObject().put("id", "url").put("url", Diag.BOT_URL)
                .put("label", "Подключить «Белые списки»")
            // Branch priority: any cut key, then "all dead and none ok", then "current key dead",
            // then the normal card.
            if (cutKeys.isNotEmpty()) {
                st(states, "data", "Передача данных", "bad", "обрыв после 16 КБ: ${cutKeys.size} из $tested")
                if (okKeys.isEmpty()) noKey = true
                // Only a warning when another key works, cutAll is off, and the current key is not
                // among the cut ones.
                if (okKeys.isNotEmpty() && !VpnState.cutAll && cur !in cutKeys) {
                    v(verdicts, "warn", "Часть серверов провайдер обрывает после 16 КБ",
                        "Текущий ключ работает. Режутся: ${cutKeys.joinToString { label(it) }}. Такие ключи лучше не выбирать.")
                } else {
                    v(verdicts, "bad", "Провайдер обрывает соединение после 16 КБ (блокировка хостинга)",
                        when {
                            okKeys.isNotEmpty() -> "Попробуйте другой ключ: через «${label(okKeys.first())}» данные идут." +
                                " Не поможет — «Белые списки»."
                            wlOk -> "Ни через один обычный ключ данные дальше первых 16 КБ не идут," +
                                " а через «Белые списки» идут — выберите их."
                            wl != null -> "Ни через один проверенный ключ данные дальше первых 16 КБ не идут." +
                                " Попробуйте «Белые списки» или другую сеть (Wi-Fi или мобильную)."
                            else -> "Ни через один проверенный ключ данные дальше первых 16 КБ не идут." +
                                " Подключите «Белые списки» в боте или смените сеть (Wi-Fi или мобильную)."
                        }, fix)
                }
            } else if (deadKeys.isNotEmpty() && okKeys.isEmpty()) {
                st(states, "data", "Передача данных", "bad", "данные не проходят: ${deadKeys.size} из $tested")
                v(verdicts, "bad", "Данные не проходят ни через один проверенный ключ",
                    if (wlOk) "Ни через один обычный ключ данные не идут, а через «Белые списки» идут — выберите их."
                    else "Возможно, провайдер временно закрыл соединения к серверам. Подождите несколько минут," +
                        " смените сеть (Wi-Fi или мобильную) или попробуйте «Белые списки».",
                    fix)
                noKey = true
            } else if (cur in deadKeys) {
                st(states, "data", "Передача данных", "bad", "через текущий ключ данные не идут")
                val curKey = all.firstOrNull { it.tag == cur }
                v(verdicts, "bad", "Текущий ключ не пропускает данные",
                    (if (curKey != null && Diag.portOf(curKey) == 443) "Порт 443 сейчас не отвечает. " else "") +
                        "Через «${label(okKeys.first())}» данные идут — выберите другой ключ.",
                    fix)
            } else {
                // With no working key and no cut or dead key, the card is "warn" with "не
                // проверено"; the Moscow count is appended either way.
                st(states, "data", "Передача данных", if (okKeys.isNotEmpty()) "ok" else "warn",
                    (if (okKeys.isNotEmpty()) "64 КБ проходят: ${okKeys.size} из $tested" else "не проверено") +
                        (if (moscowDown.isNotEmpty()) "; ключи «Москва» (порт 443) сейчас не отвечают: ${moscowDown.size}" else ""))
            }
        } else if (VpnState.status != "connected") {
            st(states, "data", "Передача данных", "info", "проверяется при включённом VPN")
        }

        // === 7. VPN-туннель: проба трафика и выход через локальный прокси проверки ===
        st(states, "svc", "VPN-туннель", "run")
        // Unlike stage 6, this needs only the connected status and a check port, not a ready core.
        val tunOn = VpnState.status == "connected" && VpnState.checkPort > 0
        if (!tunOn) {
            st(states, "svc", "VPN-туннель", "info", "VPN не подключён")
        } else {
            // Requests go through the local HTTP proxy on the check port. The authenticator adds
            // basic credentials once and returns null if they were already sent, which stops
            // OkHttp from retrying.
            val client = OkHttpClient.Builder()
                .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", VpnState.checkPort)))
                .proxyAuthenticator { _, response ->
                    if (response.request.header("Proxy-Authorization") != null) null
                    else response.request.newBuilder()
                        .header("Proxy-Authorization", Credentials.basic(VpnState.checkUser, VpnState.checkPass))
                        .build()
                }
                .addInterceptor(CheckAuth)
                .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
            // Without a service instance the tunnel counts as not carrying traffic.
            val tunFlow = MvVpnService.instance?.checkTunnel() ?: false
            // The exit IP is fetched only when traffic flows. The report records only whether it
            // was obtained, not the value.
            val exit = if (tunFlow) MvVpnService.instance?.pacedCurrent { Diag.exitIp(client) } ?: "" else ""
            rep.append("Через туннель: проба ${if (tunFlow) "есть" else "нет"}, выход ${if (exit.isNotBlank()) "получен" else "нет"}\n")
            if (tunFlow) st(states, "svc", "VPN-туннель", "ok", "Трафик идёт") else {
                st(states, "svc", "VPN-туннель", "bad", "Трафик не идёт")
                v(verdicts, "bad", "VPN подключён, но трафик не идёт", "Выберите другой конфиг или автовыбор",
                    JSONObject().put("id", "pickauto").put("label", "Автовыбор"))
            }
        }
        // DNS идёт в туннель, а TCP — ни одного соединения.
        if (VpnState.status == "connected" && VpnState.tunDns >= 6 && VpnState.tunTcp == 0) {
            // Fires at six or more DNS queries through the tunnel with zero TCP connections.
            v(verdicts, "bad", "Туннель не пропускает соединения приложений",
                "DNS-запросы приложений идут, а TCP через туннель — ни одного. Отправьте отчёт в поддержку",
                JSONObject().put("id", "support").put("label", "В поддержку"))
        }
        // A missing "settings" object is replaced by an empty one.
        rep.append(Diag.tunnelInfo(context, opt.optJSONObject("settings") ?: JSONObject()))
        rep.append(VpnState.dataTable())
        MvVpnService.instance?.let { rep.append("Трафик приложений: ${it.liveSummary()}\n") }
        ConnStats.report().takeIf { it.isNotBlank() }?.let {
            rep.append("Новые соединения по узлам (по минутам):\n"); rep.append(it)
        }
        // netSummary is reused in the report, the summary and the full report.
        val netSummary = NetStats.symSummary(context, NetStats.physical(context))
        if (netSummary.isNotBlank()) {
            rep.append("Профиль сети: "); rep.append(netSummary); rep.append('\n')
        }
        // === 8. Журналы приложения и ядра ===
        rep.append("\n— Журнал приложения (последние 1500 строк) —\n")
        // Reads a tail of the app log (600_000 passed to readTail), then keeps the last 1500
        // lines.
        rep.append(MagicLog.readTail(600_000).lines().takeLast(1500).joinToString("\n"))
        rep.append("\n\n— Журнал ядра (последние 2000 строк, без шума DNS) —\n")
        // Noise lines are dropped before the last 2000 are kept, so the 2000 are all non-noise
        // lines.
        rep.append(CoreLog.INSTANCE.all().filter {
            !it.contains("dns: exchanged") && !it.contains("dns: cached") && !it.contains("dns: match") &&
                !it.contains("packet connection") && !it.contains("inbound DNS ") && !it.contains("sniffed packet") &&
                !it.contains("hijack-dns")
        }.takeLast(2000).joinToString("\n"))
        rep.append('\n')
        // An empty verdict list gets an "ok" verdict, so the "Вывод" line always has at least one
        // title.
        if (verdicts.length() == 0) {
            v(verdicts, "ok", "Проблем не найдено",
                if (VpnState.status == "connected") "Сеть, ключи и туннель в порядке."
                else "Сеть и ключи в порядке — можно подключаться.")
        } else if (netSummary.isNotBlank()) {
            rep.append("\nВывод · профиль сети: "); rep.append(netSummary); rep.append('\n')
        }

        // Truncated to whole seconds. For example, 9800 ms gives 9.
        val took = ((System.currentTimeMillis() - t0) / 1000).toInt()
        // A failed or absent ISP lookup becomes an empty string instead of an error.
        val isp = runCatching { ipDeferred?.await() }.getOrNull() ?: ""

        // === 9. Вывод и отчёт ===
        val rank = mapOf("bad" to 0, "warn" to 1, "info" to 2, "ok" to 3)
        // The sort is stable, so verdicts of equal level keep the order they were added. A level
        // missing from rank maps to null, which sortedBy places first.
        val sorted = (0 until verdicts.length()).map { verdicts.getJSONObject(it) }
            .sortedBy { rank[it.optString("level")] }
        val marks = mapOf("ok" to "+", "warn" to "!", "bad" to "X", "info" to "i")
        // Cards still in the "run" state are left out of the card lines.
        val tail = states.values.filter { it.optString("state") != "run" }
        // For example, a card with state ok, title "Интернет" and text "Сеть отвечает" becomes
        // "[+] Интернет: Сеть отвечает".
        val vtxt = tail.map {
            val text = it.optString("text")
            "[${marks[it.optString("state")] ?: "?"}] ${it.optString("title")}" + (if (text.isNotBlank()) ": $text" else "")
        }
        val nodeList = (0 until nodes.length()).map { nodes.getJSONObject(it) }
        // Ключи «Москва» и «Белые списки» в сводке перечисляются отдельно.
        val isWl: (String) -> Boolean = { it.contains("москва", true) || it.contains("белые списки", true) }
        // Moscow and white-list rows are left out of the failure list, because they get their own
        // lines below.
        val failed = nodeList.filter { !it.optBoolean("ok") && !isWl(it.optString("tag")) }
        val sumLong = buildList {
            // Only the four most severe verdict titles appear here.
            add("Вывод: " + sorted.take(4).joinToString("; ") { it.optString("title") })
            addAll(vtxt)
            if (netSummary.isNotBlank()) add("Профиль сети: $netSummary")
            if (isp.isNotBlank()) add("Провайдер: $isp")
            for (n in nodeList.filter { isWl(it.optString("tag")) }) {
                val res = if (n.optBoolean("ok")) "ок, ${n.optInt("ms")} мс" else n.optString("why").ifBlank { "не отвечает" }
                add("${NodeNames.title(n.optString("tag"))}: $res")
            }
            if (nodeList.isNotEmpty()) {
                val down = failed.take(8).joinToString("; ") {
                    "${NodeNames.title(it.optString("tag"))} — ${it.optString("why").ifBlank { "не отвечает" }}"
                }
                // At most eight failures are listed. If all failures are Moscow or white-list
                // rows, the list is blank and "см. выше" points to their own lines.
                add("Не работают: " + down.ifBlank { if (nodeList.any { !it.optBoolean("ok") }) "см. выше" else "нет" })
            }
        }.joinToString("\n")
        // Layout: a dated header with the duration, the sorted verdicts, the network profile and
        // ISP, the card lines, then the raw report.
        val fullReport = StringBuilder().apply {
            append("ACME 2.0 (Android) — диагностика, ")
            append(SimpleDateFormat("dd.MM.yyyy, HH:mm:ss", Locale.forLanguageTag("ru"))
                .format(Date()))
            append(", заняла $took с\n\nВЫВОД\n")
            sorted.forEach { append("- ").append(it.optString("title")).append('.')
                append(if (it.optString("text").isNotBlank()) " ${it.optString("text")}" else "")
                append('\n') }
            if (netSummary.isNotBlank()) append("- Профиль сети: ").append(netSummary).append('\n')
            if (isp.isNotBlank()) append("- Провайдер (мимо VPN): ").append(isp).append('\n')
            append('\n')
            vtxt.forEach { append(it).append('\n') }
            append('\n')
        }.toString() + rep.toString()
        // sampled is true only when not in full mode and fewer keys were probed than the
        // subscription holds. Both texts pass through Redact, and the summary is also scrubbed and
        // cut to 3000 characters.
        JSONObject()
            .put("verdicts", JSONArray().also { a -> sorted.forEach { a.put(it) } })
            .put("nodes", nodes)
            .put("took", took)
            .put("noKey", noKey)
            .put("sampled", !full && all.size > testable.size)
            .put("allKeys", all.size)
            .put("report", Redact.INSTANCE.text(fullReport))
            .put("summary", Redact.INSTANCE.text(Reporter.scrub(context, sumLong)).take(3000))
            .put("conflicts", JSONArray())
    }

    /**
     * Mutable so these targets can be replaced outside this class.
     */
    companion object {
        /** Пробы интернета мимо VPN и адрес сервера приложения; тесты ставят сюда 127.0.0.1. */
        internal var PROBES = listOf("77.88.8.8" to 53, "1.1.1.1" to 443, "8.8.8.8" to 443)
        /**
         * Stage 3 only needs an answer from this URL; the HTTP code goes into the report but does
         * not decide the card state.
         */
        internal var API_URL = "https://app-server.example/api/pc2/latest"
    }
}
