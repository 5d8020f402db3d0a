/*
 * Validates user-entered DNS settings and turns them into DNS server and rule JSON objects.
 * name(), isV6/ipKind and server() normalise and check domain names, IP literals and server
 * addresses. build() reads the "dnsRewrites" and "splitDnsRules" arrays through these checks and
 * collects servers, rules and readable notes about skipped entries into an Out. Rewrites become
 * predefined-answer rules. Split rules are first gathered into plans, with zones deduplicated
 * across all rules, and then each plan yields one server object plus one domain_suffix rule that
 * points at its tag.
 */
package com.briravan.sub.v2.vpn

import java.net.IDN

import org.json.JSONArray
import org.json.JSONObject

/**
 * Локальный DNS: записи «имя → свой IP» (dnsRewrites) и DNS по доменной зоне (splitDnsRules).
 */
object LocalDns {

    /**
     * Caps on what build() reads. list() truncates arrays to these sizes, and MAX_ZONES_ALL is
     * enforced separately inside the zone loop.
     */
    const val MAX_REWRITES = 256
    const val MAX_ZONES = 64
    const val MAX_RULES = 64
    const val MAX_ZONES_ALL = 256
    const val MAX_IPS = 16

    /**
     * Result of build(): notes explain skipped entries, zones counts split zones actually emitted,
     * and records counts accepted rewrite names.
     */
    class Out(
        val servers: List<JSONObject>,
        val rules: List<JSONObject>,
        val notes: List<String>,
        val zones: Int,
        val records: Int
    )

    /** Разобранный DNS-сервер. [error] != null — сервер не пригоден, правило с ним пропускается. */
    class Srv(
        val type: String = "",
        val host: String = "",
        val port: Int = 0,
        val path: String = "",
        val domain: Boolean = false,   // host — имя, а не IP: нужен domain_resolver
        val system: Boolean = false,
        val error: String? = null
    )

    // ── validation ───────────────────────────────────────────────────────

    private val V4 = Regex("")
    private val HEX = Regex("")
    private val ZONE_ID = Regex("")
    private val LABEL = Regex("")
    private val NUMERIC_END = Regex("")
    private val NAME_CHARS = Regex("")

    fun isV4(s: String): Boolean = V4.matches(s)

    /**
     * Strips an optional zone id and replaces a trailing dotted IPv4 with two placeholder groups,
     * so the rest checks as pure hex groups. It then needs exactly eight groups, or at most seven
     * around a single "::".
     */
    fun isV6(addr: String): Boolean {
        var a = addr
        val z = a.indexOf('%')
        if (z >= 0) {
            if (!ZONE_ID.matches(a.substring(z + 1))) return false
            a = a.substring(0, z)
        }
        /**
         * Requiring a colon keeps IPv4 literals and plain names from passing as IPv6.
         */
        if (a.isEmpty() || !a.contains(':')) return false
        // хвостовой embedded IPv4
        val last = a.lastIndexOf(':') + 1
        val tail = a.substring(last)
        if (tail.contains('.')) {
            if (!isV4(tail)) return false
            a = a.substring(0, last) + "0:0"
        }
        val dc = a.indexOf("::")
        val parts: List<String>
        if (dc >= 0) {
            // A second "::" would make the number of omitted zero groups ambiguous.
            if (a.indexOf("::", dc + 1) >= 0) return false
            val head = groups(a.substring(0, dc))
            val tailG = groups(a.substring(dc + 2))
            parts = head + tailG
            if (parts.any { !HEX.matches(it) }) return false
            // "::" stands for at least one zero group, so at most seven groups may be written out.
            if (parts.size > 7) return false
        } else {
            parts = a.split(':')
            if (parts.size != 8) return false
            if (parts.any { !HEX.matches(it) }) return false
        }
        return true
    }

    /** Группы IPv6 между двоеточиями; для пустой строки — пустой список. */
    private fun groups(s: String): List<String> = if (s.isEmpty()) emptyList() else s.split(':')

    /** 4 — IPv4, 6 — IPv6, 0 — не IP. */
    fun ipKind(s: String): Int = when {
        // IPv4 is tried first, so a dotted quad is reported as 4.
        isV4(s) -> 4
        isV6(s) -> 6
        else -> 0
    }

    /**
     * Нормализация доменного имени. wildcard: допускается ведущий «*.».
     * Возвращает "" при плохих данных. IDN-преобразование — через java.net.IDN.
     */
    fun name(raw: String?, wildcard: Boolean): String {
        var n = (raw ?: "").trim().lowercase()
        // Example: with wildcard, "*.Example.com." becomes "example.com". Without wildcard, any
        // '*' or leading dot rejects the name.
        if (wildcard) n = n.removePrefix("*.").trimStart('.')
        else if (n.contains('*') || n.startsWith(".")) return ""
        n = n.trimEnd('.')
        // The 253-character limit is checked again after IDN conversion, because punycode can
        // lengthen the name.
        if (n.isEmpty() || n.length > 253 || !NAME_CHARS.matches(n)) return ""
        // IDN→ASCII. При ошибке — "", не исключение: плохое имя — штатный
        // случай, и build() пропускает запись понятным сообщением.
        val ascii = try {
            IDN.toASCII(n, IDN.ALLOW_UNASSIGNED).lowercase()
        } catch (_: Exception) {
            ""
        }
        if (ascii.isEmpty() || ascii.length > 253) return ""
        // A name that parses as an IP literal is refused, so addresses never pass as names.
        if (ipKind(ascii) != 0) return ""
        if (NUMERIC_END.matches(ascii.substringAfterLast('.'))) return ""
        // Every dot-separated label must match LABEL, otherwise the result is "".
        return if (ascii.split('.').all { LABEL.matches(it) }) ascii else ""
    }

    /**
     * Captures the scheme and the remainder. Without a scheme, server() falls back to udp.
     */
    private val SCHEME = Regex("""^(udp|tcp|tls|https)://(.*)$""")
    private val BRACKET = Regex("")
    private val PLAIN = Regex("")
    private val DOH_AUTH = Regex("")

    /**
     * "system" yields a local Srv with no host. Otherwise the scheme is split off, the DoH branch
     * or the plain host[:port] branch extracts host and port, and then shared checks run. These
     * reject zone ids and zero addresses, allow names only for tls/https after name() normalises
     * them, and apply the default port for the type.
     */
    fun server(raw: String?): Srv {
        var str = (raw ?: "").trim()
        if (str.isEmpty()) return bad("Укажите адрес DNS-сервера")
        if (str.length > 300) return bad("Адрес DNS-сервера слишком длинный")
        if (str.equals("system", ignoreCase = true)) {
            return Srv(type = "local", system = true)
        }

        val m = SCHEME.find(str)
        val type = m?.groupValues?.get(1)?.lowercase() ?: "udp"
        str = m?.groupValues?.get(2) ?: str
        var host = str
        var port = ""
        var path = ""

        if (type == "https") {
            // Query strings and fragments are not allowed in the DoH address.
            if (str.any { it == '?' || it == '#' }) return bad("")
            var auth = str
            val slash = str.indexOf('/')
            // The authority ends at the first '/', and everything from there on is the path.
            if (slash >= 0) { auth = str.substring(0, slash); path = str.substring(slash) }
            if (auth.contains('@')) return bad("")
            val hm = DOH_AUTH.find(auth) ?: return bad("Адрес DoH должен быть корректным https://…")
            // The host is whichever of the first two DOH_AUTH groups is non-empty.
            host = hm.groupValues[1].ifEmpty { hm.groupValues[2] }
            port = hm.groupValues[3]
            if (host.isEmpty()) return bad("Адрес DoH должен быть корректным https://…")
            // The length is tested before the numeric comparison, so an overlong port string is
            // refused without converting it.
            if (hm.groupValues[3].length > 5 || (port.isNotEmpty() && port.toInt() > 65535)) {
                return bad("Адрес DoH должен быть корректным https://…")
            }
            // An empty or root path defaults to "/dns-query".
            if (path.isEmpty() || path == "/") path = "/dns-query"
            if (path.length > 200) return bad("")
            if (path.any { it.isWhitespace() }) return bad("")
        } else {
            // run lets each accepted form leave early through return@run. If PLAIN does not match,
            // the function itself returns an error.
            run {
                BRACKET.find(str)?.let {
                    host = it.groupValues[1]; port = it.groupValues[2]; return@run
                }
                // голый IPv6 без скобок берётся целиком, без порта
                if (isV6(str)) { host = str; return@run }
                val pm = PLAIN.find(str)
                    ?: return bad("Укажите IP-адрес DNS-сервера, например 10.0.0.53 или 192.168.1.2:5353")
                host = pm.groupValues[1]; port = pm.groupValues[2]
            }
        }

        if (host.contains('%')) return bad("") // IPv6 zone id не допускается
        val ipKind = ipKind(host)
        if (ipKind != 0 && (host == "0.0.0.0" || host.all { it == '0' || it == ':' })) {
            return bad("Адрес DNS-сервера не может быть нулевым")
        }
        if (ipKind == 0) {
            // Plain udp and tcp servers must be IP literals.
            if (type == "udp" || type == "tcp") return bad("Для udp и tcp укажите IP-адрес, например 10.0.0.53")
            host = name(host, false)
            if (host.isEmpty()) return bad("Некорректный адрес DNS-сервера")
        }
        val pt = if (type == "tls") 853 else if (type == "https") 443 else 53
        // A non-numeric port is an error. An explicit "0" fails the range check below.
        val p = if (port.isNotEmpty()) (port.toIntOrNull() ?: return bad("Порт должен быть от 1 до 65535"))
                else pt
        if (p !in 1..65535) return bad("Порт должен быть от 1 до 65535")
        return Srv(type, host, p, path, ipKind == 0)
    }

    private fun bad(msg: String) = Srv(error = msg)

    // ── rule building ────────────────────────────────────────────────────

    private fun list(arr: JSONArray?, max: Int): List<Any?> {
        // Elements are kept raw, including non-objects, which callers skip one by one.
        if (arr == null) return emptyList()
        val out = ArrayList<Any?>()
        val n = minOf(arr.length(), max)
        for (i in 0 until n) out.add(arr.opt(i))
        return out
    }

    /**
     * JSON null and absent values both become "", so later checks treat them as empty input.
     */
    private fun str(v: Any?): String = if (v == null || v == JSONObject.NULL) "" else v.toString()

    private fun arr(items: List<String>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }

    private fun buildRr(name: String, type: String, value: String) = name + "" + type + " " + value

    /**
     * Правило predefined: ответ записями [rrType] или, без ответов, пустой NOERROR.
     */
    private fun buildRule(domain: String, queryType: String?, answers: List<String>, rrType: String): JSONObject {
        // When no query type is given, no answer is attached, so the rule returns an empty NOERROR
        // for any query type.
        val rule = JSONObject().put("domain", arr(listOf(domain)))
        if (queryType != null) rule.put("query_type", JSONArray().put(queryType))
        rule.put("action", "predefined")
        if (queryType != null && answers.isNotEmpty()) {
            rule.put("answer", arr(answers.map { buildRr(domain, rrType, it) }))
        } else {
            rule.put("rcode", "NOERROR")
        }
        return rule
    }

    /**
     * detour is the outbound tag for servers reached through the VPN. vpnDns and directDns are
     * candidate bootstrap resolvers, and check decides whether a resolver tag is usable.
     */
    fun build(
        settings: JSONObject,
        detour: String,
        vpnDns: String,
        directDns: String,
        check: (String) -> Boolean
    ): Out {
        val servers = ArrayList<JSONObject>()
        val rules = ArrayList<JSONObject>()
        val notes = ArrayList<String>()
        // Names already emitted, so the first rewrite for a name wins and later ones only add a
        // note.
        val seen = HashSet<String>()
        var records = 0

        for (rv in list(settings.optJSONArray("dnsRewrites"), MAX_REWRITES)) {
            val r = rv as? JSONObject ?: continue
            // Only an explicit false disables an entry. A missing or other value keeps it.
            if (r.has("enabled") && r.opt("enabled") == false) continue
            val domain = name(str(r.opt("domain")), false)
            if (domain.isEmpty()) { notes.add("запись пропущена: неверное имя"); continue }
            if (domain in seen) { notes.add("запись пропущена: имя уже есть выше"); continue }
            val v4 = ArrayList<String>()
            val v6 = ArrayList<String>()
            for (ipValue in list(r.optJSONArray(""), MAX_IPS)) {
                val ip = str(ipValue).trim()
                // Addresses with a zone id or that are not IP literals are dropped silently, and
                // repeats within one record are ignored.
                if (ip.contains('%')) continue // zone id не допускается
                when (ipKind(ip)) {
                    4 -> if (ip !in v4) v4.add(ip)
                    6 -> if (ip !in v6) v6.add(ip)
                }
            }
            if (v4.isEmpty() && v6.isEmpty()) { notes.add("запись пропущена: нет верных адресов"); continue }
            seen.add(domain)
            records++
            rules.add(buildRule(domain, "", v4, ""))
            // The typed rules are added before the catch-all rule for the same domain.
            rules.add(buildRule(domain, "AAAA", v6, "AAAA"))
            // остальные типы запросов — пустой ответ NOERROR
            rules.add(buildRule(domain, null, emptyList(), ""))
        }

        // Zones claimed by earlier split rules. A later rule cannot take over a zone.
        val allZones = HashSet<String>()
        class Plan(val zones: List<String>, val sv: Srv, val vpn: Boolean)
        val plans = ArrayList<Plan>()
        for (rv in list(settings.optJSONArray("splitDnsRules"), MAX_RULES)) {
            val r = rv as? JSONObject ?: continue
            if (r.has("enabled") && r.opt("enabled") == false) continue
            val sv = server(str(r.opt("server")))
            if (sv.error != null) { notes.add("правило пропущено: ${sv.error}"); continue }
            val zones = ArrayList<String>()
            for (zv in list(r.optJSONArray("domains"), MAX_ZONES)) {
                val z = name(str(zv), true)
                if (z.isEmpty() || z in allZones || z in zones) continue
                // Once 256 zones are accepted in total, further zones are dropped without a note.
                if (allZones.size + zones.size >= MAX_ZONES_ALL) continue
                zones.add(z)
            }
            if (zones.isEmpty()) { notes.add("правило пропущено: нет новых зон"); continue }
            allZones.addAll(zones)
            // System servers are never routed through the VPN detour.
            plans.add(Plan(zones, sv, r.optString("route") == "" && !sv.system))
        }

        var zoneCount = 0
        var ruleCount = 0
        for (plan in plans) {
            val sv = plan.sv
            // A server named inside its own zone would need itself to resolve. Example: host
            // "dns.corp.example" with the zone "corp.example" is skipped. Its zones remain in
            // allZones and stay claimed.
            if (sv.domain && plan.zones.any { sv.host == it || sv.host.endsWith(".$it") }) {
                notes.add("правило пропущено: сервер внутри своей зоны")
                continue
            }
            // ruleCount grows only for emitted servers, so tags run mv-split-1, mv-split-2 and so
            // on without gaps.
            val srv = JSONObject().put("type", sv.type).put("tag", "mv-split-${++ruleCount}")
            // Local servers carry only a type and a tag.
            if (sv.type != "local") {
                srv.put("server", sv.host).put("server_port", sv.port)
                if (sv.type == "https") srv.put("path", sv.path)
                if (plan.vpn) srv.put("detour", detour)
                if (sv.domain) {
                    // For VPN-routed plans, vpnDns is preferred when check accepts it. The chosen
                    // bootstrap is checked again, and domain_resolver is omitted if it fails.
                    val bootstrap = if (plan.vpn) {
                        // резолвер через VPN, если он доступен, иначе прямой
                        if (check(vpnDns)) vpnDns else directDns
                    } else directDns
                    if (check(bootstrap)) {
                        srv.put("domain_resolver", JSONObject().put("server", bootstrap))
                    }
                }
            }
            servers.add(srv)
            // Only emitted plans count toward zones.
            zoneCount += plan.zones.size
            rules.add(
                JSONObject()
                    .put("domain_suffix", arr(plan.zones))
                    .put("server", srv.getString("tag"))
            )
        }

        return Out(servers, rules, notes, zoneCount, records)
    }
}
