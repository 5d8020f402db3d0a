/*
 * Keeps per-network outcome statistics for proxy keys in one JSON string under KEY in Store, and
 * every read or write of it happens under one lock. record and survival fold each outcome into
 * tallies at three levels (network signature, network class, global) plus a time-of-day slot, and
 * update learned weights; record also tracks latency, failure streaks, flux and blocking symptoms.
 * history returns a History that filters and orders keys from this data, while snapshot, symptoms,
 * timeoutFor and selfCheck read it for display and timeouts. Network identity comes from sig: a
 * cellular operator code or a hash of gateway and DNS addresses.
 */
package com.briravan.sub.v2.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.briravan.sub.v2.Store
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val MSK_NEW_RX = Regex("")

/**
 * Outbound types that isUdp treats as UDP; matching is exact and case-sensitive.
 */
private val UDP_TYPES = setOf("hysteria2", "hysteria", "tuic", "wireguard")

private val CDN_RX = Regex("")

private val NODE_RX = Regex("")

fun Outbound.isMoscow() = tag.contains("", ignoreCase = true) && !MSK_NEW_RX.containsMatchIn(tag)

fun Outbound.isCdn() = CDN_RX.containsMatchIn(tag)

fun Outbound.isUdp() = type in UDP_TYPES

val Outbound.node: String get() {
    // Chains use the hop's server field. Otherwise the last piece of the split tag is returned
    // when NODE_RX fully matches it, then NodeNames.code of the tag, then server when that code is
    // blank.
    if (isChain) return "" + (hop?.optString("server") ?: "")
    val t = tag.split(*charArrayOf()).last().trim()
    if (NODE_RX.matches(t)) return t
    val c = NodeNames.code(tag)
    return c.ifBlank { server }
}

/**
 * Статистика исходов ключей по сетям: сигнатура сети, счётчики по уровням
 * «сеть / класс сети / глобально» и по слоту суток, а также симптомы блокировок.
 */
object NetStats {

    /**
     * Bounds of the rejection window in rejected: 30 minutes after the first failure, never more
     * than 6 hours.
     */
    private const val FORGIVE_MAX_MS = 21600000L
    private const val FORGIVE_MIN_MS = 1800000L
    /**
     * Half-life used by aged: 3 days, so a weight halves every 3 days without new outcomes.
     */
    private const val HALF_MS = 259200000L
    /**
     * Store key of the whole statistics JSON; reset writes an empty object here.
     */
    private const val KEY = "net_stats"
    /**
     * trimNets keeps this many network entries, newest by their at stamp.
     */
    private const val MAX_NETS = 20

    /**
     * Every read-modify-write of the stored JSON runs under this lock, so concurrent record or
     * survival calls in this object cannot overwrite each other's changes.
     */
    private val lock = Any()

    // Виды ключей, работающие поверх UDP.
    private val UDP_KINDS = setOf("HY2", "TUIC", "WireGuard", "AmneziaWG")

    // Порог затухающего веса okW, с которого ключ считается рабочим.
    private const val GOOD_W = 0.25

    // Коды операторов (MCC+MNC) → название для метки сети.
    private val OPERATORS = mapOf(
        "25001" to "МТС",
        "25002" to "МегаФон",
        "25099" to "Билайн",
        "25020" to "t2",
        "25011" to "Yota",
    )

    /** Вес поля weightKey, затухающий вдвое за HALF_MS от отметки времени в поле atKey. */
    internal fun aged(entry: JSONObject?, weightKey: String, atKey: String, now: Long): Double {
        // A missing entry or a missing or non-positive timestamp gives 0. A missing weight counts
        // as 1.0, and a timestamp in the future counts as age 0. Example: okW 2.0 stamped 3 days
        // ago gives 2.0 × 0.5 = 1.0; stamped 6 days ago it gives 0.5.
        val at = if (entry != null) {
            entry.optLong(atKey)
        } else {
            0L
        }
        return if (entry != null && at > 0L) {
            val weight = entry.optDouble(weightKey, 1.0)
            val ageMs = maxOf(0L, now - at).toDouble()
            val factor = Math.pow(0.5, ageMs / HALF_MS)
            factor * weight
        } else {
            0.0
        }
    }

    /** Из строгого префикса сигнатуры — тип сети, это и есть ось классов. */
    private fun clsOf(s: String): String = when {
        // Wi-Fi and cellular get their own class; Ethernet and every other signature share other,
        // so their _cls tallies are pooled.
        s.startsWith("cell:") -> "mobile"
        s.startsWith("wifi:") -> "wifi"
        else -> "other"
    }

    private fun hourBump(json: JSONObject, d: Double, d1: Double, l: Long) {
        // Gets or creates the entry's td object, which maps a time-of-day slot to a tally. It then
        // adds the ok/bad amounts to the slot of time l through KeyRank.bump, passing the tod
        // value of KeyRank.K.HALF.
        var json1 = json.optJSONObject("td")
        if (json1 == null) {
            json1 = JSONObject()
            json.put("td", json1)
        }
        val s = slotKey(l)
        val tally = KeyRank.bump(
            readTally(json1.optJSONObject(s)), d, d1, l.toDouble(),
            KeyRank.K.HALF.getValue("tod").toDouble()
        )
        json1.put(s, writeTally(tally))
    }

    private fun hourTally(json: JSONObject?, l: Long): KeyRank.Tally? {
        // Null when the entry, its td object or the tally for that slot is missing.
        val json1 = json?.optJSONObject("td")
        val json2 = json1?.optJSONObject(slotKey(l))
        return readTally(json2)
    }

    /**
     * Compares key kind labels, not Outbound types, so UDP_KINDS is a separate list from
     * UDP_TYPES.
     */
    private fun isUdpKind(s: String): Boolean =
        UDP_KINDS.any { it == s }

    /**
     * Builds the human-readable network name shown in snapshot. A cell signature uses the
     * OPERATORS name or the raw code, and a blank code gives the plain mobile label. Wi-Fi and
     * Ethernet show the first 4 hash characters uppercased, e.g. wifi:ab12cd34 → "Wi-Fi · сеть
     * AB12".
     */
    private fun label(s: String): String {
        val s1 =
            if (s.startsWith("cell:")) {
                val s3 = s.removePrefix("cell:")
                when {
                    s3.isBlank() -> "Мобильная сеть"
                    else -> {
                        val s2 = OPERATORS[s3]
                        "Мобильная сеть · " + (s2 ?: s3)
                    }
                }
            } else if (s.startsWith("wifi:")) {
                val s3 = s.removePrefix("wifi:")
                val s2 = s3.take(4).uppercase(Locale.ROOT)
                "Wi-Fi · сеть " + s2
            } else if (s.startsWith("eth")) {
                val s3 = s.removePrefix("eth:")
                val s2 = s3.take(4).uppercase(Locale.ROOT)
                "Проводная сеть · " + s2
            } else {
                "Другая сеть"
            }
        return s1
    }

    /** Последний исход ключа: успех ли (null — исходов ещё не было) и его время. */
    private fun lastResult(json: JSONObject): Pair<Boolean?, Double> {
        // A tie between lastOk and lastBad counts as success, and the returned time is the later
        // of the two.
        val lastOk = json.optLong("lastOk", 0L)
        val lastBad = json.optLong("lastBad", 0L)
        return when {
            lastOk <= 0L && lastBad <= 0L -> Pair(null, 0.0)
            else -> Pair(lastOk >= lastBad, maxOf(lastOk, lastBad).toDouble())
        }
    }

    /** Счётчик rk ключа; если его нет — собирается из старых okW/badW. */
    private fun legacyTally(json: JSONObject?): KeyRank.Tally? {
        // Prefers the rk tally. Otherwise it builds one from okW/badW stamped with the later of
        // lastOk/lastBad, and gives null when there is no timestamp or both weights are zero.
        if (json == null) return null
        return readTally(json.optJSONObject("rk"))
            ?: run {
                val okW = json.optDouble("okW", 0.0)
                val badW = json.optDouble("badW", 0.0)
                val at = maxOf(json.optLong("lastOk", 0L), json.optLong("lastBad", 0L))
                if (at > 0L && (okW > 0.0 || badW > 0.0)) {
                    KeyRank.Tally(okW, badW, at.toDouble())
                } else {
                    null
                }
            }
    }

    /**
     * Returns the child object under s, creating and attaching it first, so changes made through
     * the result land in json and are saved with it.
     */
    private fun metaLevel(json: JSONObject, s: String): JSONObject {
        var json1 = json.optJSONObject(s)
        if (json1 == null) {
            json1 = JSONObject()
            json.put(s, json1)
        }
        return json1
    }

    private fun mobile(context: Context): TelephonyManager {
        // Uses the default data subscription so the operator code belongs to the SIM that carries
        // data; with no such subscription (negative id) the base manager is used.
        val base = context.getSystemService(TelephonyManager::class.java)!!
        val subId = SubscriptionManager.getDefaultDataSubscriptionId()
        return if (subId >= 0) {
            base.createForSubscriptionId(subId)
        } else {
            base
        }
    }

    private fun physicalUsable(manager: ConnectivityManager, network: Network): Boolean {
        // Networks without capabilities or without the internet capability are skipped too.
        val caps: NetworkCapabilities? = manager.getNetworkCapabilities(network)
        // VPN networks are never picked, so stats stay keyed by the physical network.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun read(context: Context): JSONObject =
        runCatching { JSONObject(Store.getString(context, KEY, "{}")) }.getOrElse {
            JSONObject()
        }

    private fun readEv(json: JSONObject): KeyRank.EvalState? {
        // Both n and c must be present and non-negative. A missing n reads as NaN and fails the
        // check, so the result is null.
        val json1 = json.optJSONObject("_ev") ?: return null
        val d = json1.optDouble("n", Double.NaN)
        val i = json1.optInt("c", -1)
        return if (d >= 0.0 && i >= 0) {
            KeyRank.EvalState(
                d, json1.optDouble("r1", 0.0), json1.optDouble("s1", 0.0),
                json1.optDouble("rs", 0.0), json1.optDouble("ss", 0.0),
                i, json1.optDouble("at", 0.0)
            )
        } else {
            null
        }
    }

    private fun readEwma(json: JSONObject?): KeyRank.EwmaState? {
        // n counts latency samples; zero or missing means no reading yet and gives null.
        val json1 = json?.optJSONObject("lat") ?: return null
        val i = json1.optInt("n", 0)
        return if (i <= 0) {
            null
        } else {
            KeyRank.EwmaState(
                json1.optDouble("m", 0.0), json1.optDouble("v", 0.0), i,
                json1.optDouble("at", 0.0)
            )
        }
    }

    private fun readFlux(json: JSONObject?): KeyRank.Flux? {
        val json1 = json?.optJSONObject("flux") ?: return null
        return KeyRank.Flux(json1.optDouble("v", 0.0), json1.optDouble("at", 0.0))
    }

    private fun readSym(json: JSONObject?): Map<String, KeyRank.SymVal> {
        // Each _sym child is name → {v, at}; non-object children are skipped and missing numbers
        // read as 0.
        val json1 = json?.optJSONObject("_sym") ?: return emptyMap()
        return json1.keys().asSequence().mapNotNull { s ->
            val json2 = json1.optJSONObject(s) ?: return@mapNotNull null
            s to KeyRank.SymVal(json2.optDouble("v", 0.0), json2.optDouble("at", 0.0))
        }.toMap()
    }

    private fun readTally(json: JSONObject?): KeyRank.Tally? {
        // ok and bad default to NaN, so a tally missing either field is treated as absent (null)
        // rather than zero; at defaults to 0.
        if (json == null) return null
        val ok = json.optDouble("ok", Double.NaN)
        val bad = json.optDouble("bad", Double.NaN)
        val at = json.optDouble("at", 0.0)
        return if (!ok.isNaN() && !bad.isNaN()) {
            KeyRank.Tally(ok, bad, at)
        } else {
            null
        }
    }

    private fun readW(json: JSONObject): Map<String, Map<String, Double>> {
        // _w holds group → (name → weight); non-object groups are skipped and non-numeric weights
        // read as 0.
        val json1 = json.optJSONObject("_w") ?: return emptyMap()
        return json1.keys().asSequence().mapNotNull { s ->
            val json2 = json1.optJSONObject(s) ?: return@mapNotNull null
            s to json2.keys().asSequence().associateWith { json2.optDouble(it, 0.0) }
        }.toMap()
    }

    /**
     * streak — сколько подряд плохих ответов; ключ отклонён, пока с lastBad не прошло окно,
     * растущее вдвое с каждой неудачей (от FORGIVE_MIN_MS до FORGIVE_MAX_MS).
     */
    private fun rejected(entry: JSONObject?, now: Long): Boolean {
        // The window doubles with each extra failure: streak 1 → 30 min, 2 → 60 min, 4 → 240 min,
        // 5 → 480 min capped to 360 min. Capping the shift at 8 keeps the Long far from overflow.
        // A streak without lastBad reads lastBad as 0, so the window has long passed.
        val streak = entry?.optInt("streak") ?: 0
        return if (entry != null && streak > 0) {
            val shift = streak - 1
            val window = FORGIVE_MIN_MS shl minOf(shift, 8)
            val capped = if (window > FORGIVE_MAX_MS) FORGIVE_MAX_MS else window
            now - entry.optLong("lastBad") < capped
        } else {
            false
        }
    }

    /** Отпечаток сети: хэш адресов шлюза (IPv4 и IPv6 link-local) и первого DNS-сервера. */
    private fun router(manager: ConnectivityManager, network: Network): String {
        // Only default routes count. Missing parts become empty strings, so a network without an
        // IPv6 gateway hashes as "v4||dns". The zone suffix after % is cut, so the same router
        // hashes the same whatever interface index is attached. The first 8 characters of Subs.sha
        // are kept.
        val linkProperties: LinkProperties? = manager.getLinkProperties(network)
        val routes: List<RouteInfo> = linkProperties?.routes ?: emptyList()
        val gateways: List<InetAddress> = routes
            .filter { itemRouteInfo -> itemRouteInfo.isDefaultRoute }
            .mapNotNull { it.gateway }
        val v4 = gateways.firstOrNull { it is Inet4Address }?.hostAddress ?: ""
        val v6 = gateways.firstOrNull { it is Inet6Address && it.isLinkLocalAddress }
            ?.hostAddress
            ?.substringBefore('%') ?: ""
        val dns = linkProperties?.dnsServers?.firstOrNull()?.hostAddress ?: ""
        val s = listOf(v4, v6, dns).joinToString("|")
        return Subs.sha(s).take(8)
    }

    /**
     * One decimal with a dot whatever the phone's locale, e.g. 2.46 → "2.5".
     */
    private fun selfSummaryOne(d: Double): String =
        String.format(Locale.US, "%.1f", d)

    private fun selfSummaryPc(d: Double): Long =
        Math.round(d * 100.0)

    /** Слот суток по локальному часу телефона. */
    private fun slotKey(timeMs: Long): String {
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(timeMs)
        // The hour (0–23) is in the phone's default time zone, so slots move with time-zone
        // changes.
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        return KeyRank.slotOf(hour).toString()
    }

    private fun trimNets(json: JSONObject) {
        // Only network entries can be dropped: keys starting with _ (_cls, _glob, _w, _ev) are
        // metadata and always kept. Networks are sorted by at, newest first, and all past MAX_NETS
        // are removed. An entry without at sorts as 0 and is dropped first.
        json.keys().asSequence().toList()
            .filterNot { it.startsWith("_") }
            .sortedByDescending { s -> json.optJSONObject(s)?.optLong("at") ?: 0L }
            .drop(MAX_NETS)
            .forEach { s ->
                json.remove(s)
            }
    }

    private fun writeEv(json: JSONObject, state: KeyRank.EvalState) {
        // Replaces _ev wholesale with the new state.
        json.put(
            "_ev", JSONObject()
                .put("n", state.n)
                .put("r1", state.r1)
                .put("s1", state.s1)
                .put("rs", state.rs)
                .put("ss", state.ss)
                .put("c", state.c)
                .put("at", state.at)
        )
    }

    private fun writeEwma(state: KeyRank.EwmaState): JSONObject =
        JSONObject()
            .put("m", state.m)
            .put("v", state.v)
            .put("n", state.n)
            .put("at", state.at)

    private fun writeFlux(json: JSONObject, f: KeyRank.Flux?) {
        // A null flux leaves any stored flux untouched.
        f?.let {
            json.put("flux", JSONObject().put("v", it.v).put("at", it.at))
        }
    }

    private fun writeSym(json: JSONObject, map: Map<String, KeyRank.SymVal>) {
        // Symptoms with a level below 0.02 are dropped. _sym is replaced wholesale, so a dropped
        // symptom disappears from storage.
        val json1 = map.entries
            .filter { (_, value): Map.Entry<String, KeyRank.SymVal> -> value.v >= 0.02 }
            .fold(JSONObject()) { out, (name, value) ->
                out.put(name, JSONObject().put("v", value.v).put("at", value.at))
                out
            }
        json.put("_sym", json1)
    }

    private fun writeTally(tally: KeyRank.Tally): JSONObject =
        JSONObject()
            .put("ok", tally.ok)
            .put("bad", tally.bad)
            .put("at", tally.at)

    private fun writeW(json: JSONObject, map: Map<String, Map<String, Double>>) {
        // Weights within 1e-6 of zero are dropped, and a group left empty is omitted; _w is
        // replaced wholesale.
        json.put(
            "_w", map.entries.fold(JSONObject()) { out, (t, m): Map.Entry<String, Map<String, Double>> ->
                val json1 = m.entries
                    .filter { (_, value): Map.Entry<String, Double> ->
                        Math.abs(value) > 1.0E-6
                    }
                    .fold(JSONObject()) { out1, (it1, value): Map.Entry<String, Double> ->
                        out1.put(it1, value)
                        out1
                    }
                if (json1.length() <= 0) {
                    out
                } else {
                    out.put(t, json1)
                    out
                }
            }
        )
    }

    fun evalNote(context: Context, rankedPos: Int, listPos: Int) {
        // Feeds KeyRank.evalBump the ranked and list positions as doubles; selfCheck, selfSummary
        // and snapshot read the result back from _ev.
        synchronized(lock) {
            val json = read(context)
            val json1 = readEv(json)
            writeEv(json, KeyRank.evalBump(json1, rankedPos.toDouble(), listPos.toDouble(), System.currentTimeMillis().toDouble()))
            Store.putString(context, KEY, json.toString())
        }
    }

    fun history(context: Context, network: Network?): History {
        // The signature is computed before locking. Inside the lock the data is read once, so the
        // returned History is a fixed snapshot. A network with no stored entry gives null keys and
        // flux, which History treats as empty.
        val s = sig(context, network)
        val s1 = clsOf(s)
        synchronized(lock) {
            val json = read(context)
            val json1 = json.optJSONObject(s)
            val symRead = KeyRank.symRead(readSym(json1), System.currentTimeMillis().toDouble())
            val json3 = json1?.optJSONObject("keys")
            val json5 = json.optJSONObject("_cls")?.optJSONObject(s1)
            val json6 = json.optJSONObject("_glob")
            val w = readW(json)
            val flux = readFlux(json1)
            return History(json3, json5, json6, symRead, w, flux)
        }
    }

    fun physical(context: Context): Network? {
        // Prefers the active network when usable, else the first usable one in allNetworks; null
        // when no network has internet without VPN.
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        return manager.activeNetwork
            ?.takeIf { network -> physicalUsable(manager, network) }
            ?: manager.allNetworks.firstOrNull { network ->
                physicalUsable(manager, network)
            }
    }

    /** Исход подключения. */
    fun record(
        context: Context,
        network: Network?,
        tag: String,
        kind: String,
        ok: Boolean,
        cut: Boolean = false,
        tlsReset: Boolean = false,
        tcpBlocked: Boolean = false,
        host: String = "",
        moscow: Boolean = false,
        chain: Boolean = false,
        latencyMs: Long = 0L,
    ) {
        val sig = sig(context, network)
        // A null network gives the signature none, and nothing is recorded.
        if (sig == "none") {
            return
        }
        val cls = clsOf(sig)
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val nowD = now.toDouble()
            val root = read(context)
            val net = root.optJSONObject(sig) ?: JSONObject().also { root.put(sig, it) }
            // Each call refreshes label, class and the at stamp that trimNets and snapshot sort
            // by.
            net.put("label", label(sig)).put("cls", cls).put("at", now)
            val keyMap = net.optJSONObject("keys")
                ?: JSONObject()
                    .also { json -> net.put("keys", json) }
            // The tag entry is created on its first outcome. kind is overwritten on every call, so
            // later kind checks over pairs use the latest value.
            val entry = keyMap.optJSONObject(tag) ?: JSONObject().also { keyMap.put(tag, it) }
            entry.put("kind", kind)
            // _cls is keyed by class and then by tag, _glob by tag; both are created on demand.
            val clsLevel = metaLevel(metaLevel(root, "_cls"), cls)
            val globLevel = metaLevel(root, "_glob")
            val netHalf = KeyRank.K.HALF.getValue("net").toDouble()
            val clsHalf = KeyRank.K.HALF.getValue("cls").toDouble()
            val globHalf = KeyRank.K.HALF.getValue("glob").toDouble()
            // Tallies are read before any bump, so the posterior below predicts this outcome from
            // earlier history only. Chain keys get no time-of-day tally.
            val parts = KeyRank.Parts(
                legacyTally(entry),
                readTally(clsLevel.optJSONObject(tag)),
                readTally(globLevel.optJSONObject(tag)),
                if (chain) null else hourTally(entry, now)
            )
            var symptoms = readSym(net)
            val symLevels = KeyRank.symRead(symptoms, nowD)
            val traits = KeyRank.traitsOf(KeyRank.KeyMeta(kind, moscow, chain))
            val flux = readFlux(net)
            // The net and time-of-day tallies are adjusted by the network's flux before
            // KeyRank.posterior combines the parts.
            val posterior = KeyRank.posterior(
                parts.copy(
                    net = KeyRank.netTally(parts.net, flux, nowD),
                    tod = KeyRank.netTally(parts.tod, flux, nowD)
                ), nowD
            )
            // Read before lastOk or lastBad is updated, so fluxBump sees the previous outcome and
            // its time beside the current one.
            val last = lastResult(entry)
            val newFlux = KeyRank.fluxBump(
                flux,
                last.first,
                last.second,
                ok,
                chain,
                nowD
            )
            writeFlux(net, newFlux)
            // learnW gets the prediction error: a success against a posterior mean of 0.8 gives
            // +0.2, a failure gives −0.8.
            val weights = KeyRank.learnW(
                readW(root),
                symLevels,
                traits,
                (if (ok) 1.0 else 0.0) - posterior.mu
            )
            writeW(root, weights)
            val okPart = if (ok) 1.0 else 0.0
            val badPart = if (ok) 0.0 else 1.0
            // rk is bumped from the raw net tally, not the flux-adjusted one given to posterior.
            entry.put("rk", writeTally(KeyRank.bump(parts.net, okPart, badPart, nowD, netHalf)))
            if (!chain) {
                hourBump(entry, okPart, badPart, now)
            }
            clsLevel.put(tag, writeTally(KeyRank.bump(parts.cls, okPart, badPart, nowD, clsHalf)))
            globLevel.put(tag, writeTally(KeyRank.bump(parts.glob, okPart, badPart, nowD, globHalf)))
            if (ok) {
                // The first success passes null, so okW starts at 1.0. Otherwise the old weight
                // decays first, e.g. 1.0 stamped 3 days ago becomes 0.5 + 1.0 = 1.5. Setting
                // streak to 0 ends any rejection window.
                val okW = aged(if (entry.has("lastOk")) entry else null, "okW", "lastOk", now)
                entry.put("okW", okW + 1.0).put("ok", entry.optInt("ok") + 1).put("lastOk", now)
                    .put("streak", 0)
                // Latency is only fed to the EWMA when a positive value was given. latencyMs = 0
                // means no latency reading.
                if (latencyMs > 0L) {
                    entry.put("lat", writeEwma(KeyRank.ewma(readEwma(entry), latencyMs.toDouble(), nowD)))
                }
                // A success eases every symptom it rules out. body_freeze is kept when cut is set,
                // and only the transport matching this key's kind is eased.
                val eased = if (!cut) KeyRank.symEase(symptoms, "body_freeze", 0.7, nowD) else symptoms
                symptoms = KeyRank.symEase(
                    KeyRank.symEase(
                        KeyRank.symEase(
                            KeyRank.symEase(eased, "tls_reset", 0.7, nowD),
                            "tcp_blocked", 0.7, nowD
                        ),
                        "host_blocked", 0.7, nowD
                    ),
                    if (isUdpKind(kind)) "udp_failed" else "tcp_failed",
                    0.6,
                    nowD
                )
                if (!host.isBlank()) {
                    // A success on a host removes this tag from that host's failure list, so it no
                    // longer counts toward host_blocked.
                    net.optJSONObject("_hf")?.optJSONObject(host)?.remove(tag)
                }
            } else {
                // Same decay-then-add as okW. streak grows by one per failure and lengthens the
                // window in rejected.
                val badW = aged(if (entry.has("lastBad")) entry else null, "badW", "lastBad", now)
                entry.put("badW", badW + 1.0).put("bad", entry.optInt("bad") + 1)
                    .put("lastBad", now)
                    .put("streak", entry.optInt("streak") + 1)
                if (cut) {
                    symptoms = KeyRank.symAdd(symptoms, "body_freeze", 0.6, nowD)
                }
                if (tcpBlocked) {
                    symptoms = KeyRank.symAdd(symptoms, "tcp_blocked", 0.5, nowD)
                }
                if (tlsReset) {
                    symptoms = KeyRank.symAdd(symptoms, "tls_reset", 0.5, nowD)
                }
                // Every key entry of this network, including the current one just stamped.
                val pairs = keyMap.keys().asSequence().toList()
                    .mapNotNull { key -> keyMap.optJSONObject(key)?.let { key to it } }
                if (isUdpKind(kind)) {
                    // Другой, не UDP-ключ недавно работал в этой сети — виноват UDP.
                    val tcpAlive = pairs.any { (first, second) ->
                        first != tag && !isUdpKind(second.optString("kind")) &&
                                (now - second.optLong("lastOk", 0L)) in 0L..14400000L
                    }
                    // The window is 0 to 4 hours, so a lastOk stamped after now does not count.
                    if (tcpAlive) {
                        symptoms = KeyRank.symAdd(symptoms, "udp_failed", 0.5, nowD)
                    }
                } else {
                    // pairs was built after this key's lastBad was set to now, so the count
                    // includes this key. Two means at least one other TCP key also failed within 4
                    // hours.
                    val count = pairs.count { (_, second) ->
                        !isUdpKind(second.optString("kind")) &&
                                (now - second.optLong("lastBad", 0L)) in 0L..14400000L
                    }
                    val any = pairs.any { (_, second) ->
                        isUdpKind(second.optString("kind")) &&
                                (now - second.optLong("lastOk", 0L)) in 0L..14400000L
                    }
                    // tcp_failed needs both: at least two recent TCP failures and a UDP key that
                    // worked within 4 hours.
                    if (count >= 2 && any) {
                        symptoms = KeyRank.symAdd(symptoms, "tcp_failed", 0.45, nowD)
                    }
                }
                // No host-failure entry is recorded when host is blank or moscow is set.
                if (!host.isBlank() && !moscow) {
                    // _hf maps host → tag → failure time. This tag's time is refreshed, times
                    // older than 4 hours are pruned, and two or more distinct keys failing on the
                    // same host raise host_blocked.
                    val hostFails = net.optJSONObject("_hf")
                        ?: JSONObject().also { net.put("_hf", it) }
                    val hostKeys = hostFails.optJSONObject(host)
                        ?: JSONObject().also { hostFails.put(host, it) }
                    hostKeys.put(tag, now)
                    hostKeys.keys().asSequence().toList()
                        .filter { key: String -> now - hostKeys.optLong(key, 0L) > 14400000L }
                        .forEach { hostKeys.remove(it) }
                    if (hostKeys.length() >= 2) {
                        symptoms = KeyRank.symAdd(symptoms, "host_blocked", 0.7, nowD)
                    }
                }
            }
            // Runs for both outcomes, so eased or added symptoms and the 0.02 cut in writeSym
            // apply on every call.
            writeSym(net, symptoms)
            trimNets(root)
            // The whole JSON is stored back as one string, still under the lock.
            Store.putString(context, KEY, root.toString())
        }
    }

    fun reset(context: Context) {
        // Also resets the cut_state Store value under the same lock.
        synchronized(lock) {
            Store.putString(context, KEY, "{}")
            Store.putString(context, "cut_state", "{}")
        }
    }

    fun selfCheck(context: Context): KeyRank.EvalRead? =
        synchronized(lock) {
            val readEv = readEv(read(context))
            KeyRank.evalRead(readEv, System.currentTimeMillis().toDouble())
        }

    fun selfSummary(context: Context): String {
        // Empty when there is no evaluation data. Example: top1R 0.734 shows as 73% and avgR 2.46
        // as 2.5.
        val selfCheck = selfCheck(context) ?: return ""
        val pc = selfSummaryPc(selfCheck.top1R)
        val pc1 = selfSummaryPc(selfCheck.top1S)
        val one = selfSummaryOne(selfCheck.avgR)
        val one1 = selfSummaryOne(selfCheck.avgS)
        return "с первой пробы находит рабочий ключ в " + pc + "% случаев (по порядку списка " +
                "было бы " +
                pc1 +
                "%); " +
                "среднее место найденного ключа " +
                one +
                " (по списку " +
                one1 +
                "), " +
                "переключений " +
                selfCheck.episodes
    }

    fun sig(context: Context, network: Network?): String {
        // Results are none, cell:<operator code>, wifi:<router hash>, eth:<router hash> or other.
        if (network == null) {
            return "none"
        }
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities are read outside runCatching; only building the signature is guarded.
        val caps: NetworkCapabilities? = cm.getNetworkCapabilities(network)
        return runCatching {
            when {
                // Any exception while building the signature gives "other", and a null network
                // gives "none".
                caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    "cell:" + (mobile(context).networkOperator ?: "")

                caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi:" +
                        router(cm, network)

                caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth:" +
                        router(cm, network)

                else -> "other"
            }
        }
            .getOrDefault("other")
    }

    fun snapshot(context: Context): JSONObject {
        // The current network's signature comes from physical and is computed before locking.
        val sig = sig(context, physical(context))
        synchronized(lock) {
            val json1 = read(context)
            val nets = JSONArray()
            val l = System.currentTimeMillis()
            val d = l.toDouble()
            // Only the current network's symptoms are described.
            val described = KeyRank.describe(KeyRank.symRead(readSym(json1.optJSONObject(sig)), d))
            val symptoms = JSONArray()
            for (obj in described) {
                symptoms.put(
                    JSONObject().put("name", obj.name).put("text", obj.text)
                        .put("pct", obj.pct).put("advice", obj.advice)
                )
            }
            val names = json1.keys().asSequence().toList().filterNot { it.startsWith("_") }
            // The current network comes first, the rest by their at stamp, newest first.
            val sorted = names.sortedWith(
                compareByDescending<String> { it == sig }
                    .thenByDescending { json1.optJSONObject(it)?.optLong("at") ?: 0L }
            )
            for (s2 in sorted) {
                val json3 = json1.optJSONObject(s2) ?: continue
                val json15 = json3.optJSONObject("keys") ?: JSONObject()
                val pairs = json15.keys().asSequence().toList()
                    .mapNotNull { s -> json15.optJSONObject(s)?.let { s to it } }
                // good counts keys outside a rejection window with aged okW of at least GOOD_W,
                // and best lists titles of the top 4 by that weight; ok, bad and keys cover every
                // key of the network.
                val sortedByDescending = pairs
                    .filter { !rejected(it.second, l) && aged(it.second, "okW", "lastOk", l) >= GOOD_W }
                    .sortedByDescending { aged(it.second, "okW", "lastOk", l) }
                val json143 = JSONObject().put("label", json3.optString("label"))
                    .put("current", s2 == sig)
                    .put("at", json3.optLong("at"))
                    .put("forgetDays", KeyRank.forgetDays(readFlux(json3), d))
                    .put("ok", pairs.sumOf { it.second.optInt("ok") })
                    .put("bad", pairs.sumOf { it.second.optInt("bad") })
                    .put("keys", pairs.size)
                    .put("good", sortedByDescending.size)
                    .put("best", JSONArray(sortedByDescending.take(4).map { NodeNames.title(it.first) }))
                nets.put(json143)
            }
            val json3 = JSONObject().put("nets", nets).put("symptoms", symptoms)
            // selfCheck is added only when evaluation data exists.
            KeyRank.evalRead(readEv(json1), d)?.let { i2 ->
                val sc = JSONObject()
                    .put("episodes", i2.episodes)
                    .put("top1R", i2.top1R)
                    .put("top1S", i2.top1S)
                    .put("avgR", i2.avgR)
                    .put("avgS", i2.avgS)
                json3.put("selfCheck", sc)
            }
            return json3
        }
    }

    /** Исход по времени жизни соединения lifetimeMs: KeyRank.survival переводит его в доли «хорошо/плохо». */
    fun survival(context: Context, network: Network?, tag: String, kind: String, moscow: Boolean, chain: Boolean, lifetimeMs: Long) {
        // Blank tags, non-positive lifetimes and a null network are ignored. Unlike record, it
        // updates only the rk, time-of-day, class and global tallies and the learned weights;
        // okW/badW, streak, lastOk/lastBad, latency, flux and symptoms stay as they are.
        if (tag.isBlank() || lifetimeMs <= 0L) {
            return
        }
        val sig = sig(context, network)
        if (sig == "none") {
            return
        }
        val cls = clsOf(sig)
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val nowD = now.toDouble()
            val root = read(context)
            val net = root.optJSONObject(sig) ?: JSONObject().also { root.put(sig, it) }
            net.put("label", label(sig)).put("cls", cls).put("at", now)
            val keyMap = net.optJSONObject("keys") ?: JSONObject().also { net.put("keys", it) }
            val entry = keyMap.optJSONObject(tag) ?: JSONObject().also { keyMap.put(tag, it) }
            entry.put("kind", kind)
            val clsLevel = metaLevel(metaLevel(root, "_cls"), cls)
            val globLevel = metaLevel(root, "_glob")
            val parts = KeyRank.Parts(
                legacyTally(entry),
                readTally(clsLevel.optJSONObject(tag)),
                readTally(globLevel.optJSONObject(tag)),
                if (chain) null else hourTally(entry, now)
            )
            val survival = KeyRank.survival(lifetimeMs.toDouble())
            // The 1e-9 floor keeps the share defined when both parts are 0. Example: ok 0.3 and
            // bad 0.1 give 0.75, which learnW compares with the posterior mean.
            val okShare = survival.ok / maxOf(1e-9, survival.ok + survival.bad)
            val symLevels = KeyRank.symRead(readSym(net), nowD)
            val traits = KeyRank.traitsOf(KeyRank.KeyMeta(kind, moscow, chain))
            val flux = readFlux(net)
            val posterior = KeyRank.posterior(
                parts.copy(
                    net = KeyRank.netTally(parts.net, flux, nowD),
                    tod = KeyRank.netTally(parts.tod, flux, nowD)
                ), nowD
            )
            writeW(root, KeyRank.learnW(readW(root), symLevels, traits, okShare - posterior.mu))
            entry.put(
                "rk",
                writeTally(
                    KeyRank.bump(
                        parts.net, survival.ok, survival.bad, nowD,
                        KeyRank.K.HALF.getValue("net").toDouble()
                    )
                )
            )
            if (!chain) {
                hourBump(entry, survival.ok, survival.bad, now)
            }
            clsLevel.put(
                tag,
                writeTally(
                    KeyRank.bump(
                        parts.cls, survival.ok, survival.bad, nowD,
                        KeyRank.K.HALF.getValue("cls").toDouble()
                    )
                )
            )
            globLevel.put(
                tag,
                writeTally(
                    KeyRank.bump(
                        parts.glob, survival.ok, survival.bad, nowD,
                        KeyRank.K.HALF.getValue("glob").toDouble()
                    )
                )
            )
            trimNets(root)
            Store.putString(context, KEY, root.toString())
        }
    }

    /**
     * Joins the described symptoms as "text (pct% — advice)" separated by "; "; empty when there
     * are none.
     */
    fun symSummary(context: Context, network: Network?): String =
        symptoms(context, network).joinToString("; ") { described: KeyRank.Described ->
            described.text + " (" + described.pct + "% — " + described.advice + ")"
        }

    /** Симптомы блокировок для сети. */
    fun symptoms(context: Context, network: Network?): List<KeyRank.Described> {
        // Empty for a null network or for a network with no stored entry.
        val sig = sig(context, network)
        return if (sig == "none") {
            emptyList()
        } else {
            synchronized(lock) {
                val json = read(context).optJSONObject(sig)
                if (json == null) {
                    emptyList()
                } else {
                    KeyRank.describe(KeyRank.symRead(readSym(json), System.currentTimeMillis().toDouble()))
                }
            }
        }
    }

    fun timeoutFor(context: Context, network: Network?, tag: String): Int {
        // 5000 when there is no network; otherwise KeyRank.timeoutFor decides and receives null
        // when the key has no latency samples.
        val sig = sig(context, network)
        return if (sig == "none") {
            5000
        } else {
            synchronized(lock) {
                val json = read(context).optJSONObject(sig)
                val json2 = json?.optJSONObject("keys")
                val json3 = json2?.optJSONObject(tag)
                KeyRank.timeoutFor(readEwma(json3))
            }
        }
    }

    /** Снимок статистики одной сети для ранжирования ключей. */
    class History(
        /** ключ → kind/ok/bad/lastOk/lastBad/at */
        private val keys: JSONObject?,
        private val clsMap: JSONObject? = null,
        private val globMap: JSONObject? = null,
        private val symMap: Map<String, Double> = emptyMap(),
        wMap: Map<String, Map<String, Double>> = emptyMap(),
        private val flux: KeyRank.Flux? = null,
    ) {
        private val wMap: Map<String, Map<String, Double>> = wMap
        /**
         * now is captured once at construction, so every weight, rejection and ranking from one
         * History uses the same instant.
         */
        private val now: Long = System.currentTimeMillis()
        private val nowD: Double = now.toDouble()

        /**
         * Key entries as (tag, entry) pairs; non-object values are skipped and a null keys object
         * gives an empty list.
         */
        private val all: List<Pair<String, JSONObject>> =
            keys?.let { json ->
                json.keys()
                    .asSequence()
                    .toList()
                    .mapNotNull { s ->
                        json.optJSONObject(s)?.let { json -> s to json }
                    }
            } ?: emptyList()

        /** Данные ключа s для ранжирования; z — учитывать ли качество по задержке. */
        private fun orderArm(
            history: History,
            function: (String) -> KeyRank.KeyMeta,
            d: Double,
            s: String,
            z: Boolean,
        ): KeyRank.Arm {
            // Tallies mirror those in record, with net and time-of-day adjusted by flux. Keys
            // whose traits contain wl get no time-of-day tally and quality 0. Quality is also 0
            // when z is false or the key has no entry.
            val json1 = history.keys?.optJSONObject(s)
            val traitsOf = KeyRank.traitsOf(function(s))
            val parts = KeyRank.Parts(
                KeyRank.netTally(legacyTally(json1), history.flux, history.nowD),
                readTally(history.clsMap?.optJSONObject(s)),
                readTally(history.globMap?.optJSONObject(s)),
                if (!traitsOf.contains("wl")) {
                    KeyRank.netTally(hourTally(json1, history.now), history.flux, history.nowD)
                } else {
                    null
                }
            )
            // A key with no entry gets streak and lastBad of 0.
            return KeyRank.Arm(
                s,
                parts,
                json1?.optInt("streak")?.toDouble() ?: 0.0,
                json1?.optLong("lastBad")?.toDouble() ?: 0.0,
                traitsOf,
                if (z && json1 != null && !traitsOf.contains("wl")) {
                    KeyRank.quality(readEwma(json1), d, history.nowD)
                } else {
                    0.0
                }
            )
        }

        /**
         * Only non-rejected keys with aged okW of at least GOOD_W qualify; the heaviest wins, and
         * null means none qualifies.
         */
        fun best(collection: Collection<String>): String? =
            collection.filter { !isRejected(it) && weight(it) >= GOOD_W }.maxByOrNull { weight(it) }

        /** Сеть фильтрует: накопилось заметно неудач или выражен какой-то симптом. */
        fun getFiltering(): Boolean =
            all.sumOf { json -> aged(json.second, "badW", "lastBad", now) }.let { d -> (d >= 0.5) } ||
                    symMap.values.any { it >= 0.3 }

        /** Ключи, недавно работавшие в этой сети и не отклонённые. */
        fun goodTags(): Set<String> =
            all.filter { json ->
                !rejected(json.second, now) && aged(
                    json.second,
                    "okW",
                    "lastOk",
                    now
                ) >= GOOD_W
            }
                .map { it.first }
                .toSet()

        /** Ключ сейчас в окне отклонения после неудач. */
        fun isRejected(s: String): Boolean =
            rejected(keys?.optJSONObject(s), now)

        /**
         * 0 when the key has no entry or no recorded failure.
         */
        fun lastBad(s: String): Long =
            keys?.optJSONObject(s)?.optLong("lastBad") ?: 0L

        fun order(list: List<String>, function: (String) -> KeyRank.KeyMeta): List<String> {
            // Non-rejected keys are ranked first with latency quality, and rejected keys follow,
            // ranked without it. Example: with A rejected and B, C not, the result is the ranking
            // of [B, C] followed by [A].
            val (partition, list2) = list.partition { s: String ->
                isRejected(s)
            }
            val ewmas = list2.map { s: String ->
                readEwma(keys?.optJSONObject(s))
            }
            // The quality midpoint comes only from the non-rejected keys' latency states and is
            // shared by both rankings.
            val qualityMid =
                KeyRank.qualityMid(ewmas, nowD)
            val order = KeyRank.rankArms(list2.map { s ->
                orderArm(
                    this,
                    function,
                    qualityMid,
                    s,
                    true
                )
            }, nowD, symMap, wMap).map { ranked ->
                ranked.tag
            }
            val map1 = KeyRank.rankArms(
                partition.map { s ->
                    orderArm(this, function, qualityMid, s, false)
                }, nowD, symMap, wMap
            ).map { ranked: KeyRank.Ranked ->
                ranked.tag
            }
            return order + map1
        }

        /**
         * Tags whose rejection window is still open at this History's now.
         */
        fun rejectedTags(): Set<String> =
            all.filter { json -> rejected(json.second, now) }
                .map { it.first }
                .toSet()

        /** Затухающий вес успехов ключа. */
        fun weight(s: String): Double =
            aged(keys?.optJSONObject(s), "okW", "lastOk", now)
    }
}
