/*
 * Turns a proxy subscription into a list of outbound JSON configs. fetch downloads the
 * subscription text over a shared OkHttp client that resolves names through MagicDns, and turns
 * device-limit response headers into DeviceLimitException. parse takes that text or a pasted
 * inline list and pulls out the supported share links with links and extract. It sends each link
 * to a per-scheme parser, then renames duplicate tags in uniquify. The parsers share the query,
 * tls, transport, displayName and decode helpers, and a link that fails to parse is logged and
 * dropped without stopping the rest.
 */
package com.briravan.sub.v2.vpn

import android.net.Uri
import android.util.Base64
import com.briravan.sub.MagicLog
import com.briravan.sub.data.api.MagicDns
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object SubParser {
    // ==========================================
    // СЕТЬ (собственный DNS для OkHttp)
    // ==========================================
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .dns(MagicDns)
        .retryOnConnectionFailure(true)
        .connectionPool(okhttp3.ConnectionPool(4, 5, TimeUnit.MINUTES))
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Для пути /sub/… добавляет параметр chain=1, если он ещё не задан.
     * Если URL не удалось разобрать, возвращает строку как есть.
     */
    private fun withChainParam(url: String): String = runCatching {
        val u = Uri.parse(url)
        val hasSubPath = u.path?.contains("/sub/") == true
        if (!hasSubPath || u.getQueryParameter("chain") != null) url
        else u.buildUpon().appendQueryParameter("chain", "1").build().toString()
    }.getOrDefault(url)

    /**
     * Загружает подписку. [extraHeaders] с пустыми значениями пропускаются.
     * При [timeoutMs] > 0 или заданном [extraClient] используется отдельный клиент
     * только для этого вызова, общий httpClient не меняется.
     */
    fun fetch(
        url: String,
        extraHeaders: Map<String, String>,
        timeoutMs: Long = 0L,
        extraClient: ((OkHttpClient.Builder) -> Unit)? = null,
    ): String {
        // OkHttp's header() replaces earlier values, so an extraHeaders entry named User-Agent
        // overrides the default set just before it.
        val req = Request.Builder()
            .url(withChainParam(url))
            .header("User-Agent", "NOVA-Android/2.0 sing-box")
            .apply { extraHeaders.forEach { (k, v) -> if (v.isNotBlank()) header(k, v) } }
            .build()
        // newBuilder keeps the shared client's DNS, pool and timeouts. The extraClient hook runs
        // after callTimeout, so it can override the timeout passed here.
        val client = if (timeoutMs <= 0L && extraClient == null) httpClient
            else httpClient.newBuilder().apply {
                if (timeoutMs > 0) callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                extraClient?.invoke(this)
            }.build()
        // use closes the response on the exception paths too. The device-limit check runs before
        // the status check, so a limit reported together with an error status still raises
        // DeviceLimitException.
        return client.newCall(req).execute().use { resp ->
            // Сервер сообщает о достигнутом лимите устройств заголовками.
            val reached = resp.header("X-Hwid-Max-Devices-Reached")
                ?.equals("true", ignoreCase = true) == true
                    || resp.header("X-Device-Limit")
                        ?.equals("reached", ignoreCase = true) == true
            if (reached) {
                val maxD = resp.header("X-Hwid-Limit")
                    ?: resp.header("X-Device-Limit-Max")
                // If both limit headers are missing or not numeric, the exception carries 0.
                val maxN = maxD?.toIntOrNull() ?: 0
                throw DeviceLimitException(maxN)
            }
            if (!resp.isSuccessful) {
                throw IllegalStateException("Сервер подписки вернул HTTP ${resp.code}")
            }
            // A missing body makes use return null, and the elvis operator turns that into an
            // empty string.
            resp.body?.string()?.trim()
        } ?: ""
    }

    // ==========================================
    // ПАРСИНГ ПОДПИСКИ / ONE-TAP URI
    // ==========================================
    fun looksInline(raw: String): Boolean {
        // A match counts only at the start of a trimmed line, case-insensitively. A Base64-encoded
        // subscription body therefore gives false, even though parse would still decode it.
        val prefixes = listOf("vless://", "trojan://", "tuic://", "hysteria2://", "hy2://", "ss://")
        return raw.lineSequence().any { line -> prefixes.any { line.trim().startsWith(it, true) } }
    }

    fun normalizeUrl(raw: String): String {
        var value = raw.trim()
        if (value.startsWith("happ://add/", true)) value = value.substringAfter("happ://add/")
        // The decoded url query parameter replaces the whole value. The prefix is stripped a
        // second time because the nested value can carry it too.
        if (value.contains("/connect?url=", true)) {
            val nested = Uri.parse(value).getQueryParameter("url")
            if (nested != null) value = nested
            if (value.startsWith("happ://add/", true)) value = value.substringAfter("happ://add/")
        }
        return Uri.decode(value).trim()
    }

    // Префикс тега хопа цепочки.
    const val CHAIN_HOP_PREFIX = "⛓ "

    /**
     * index + 1 counts positions among the links that survived extract, and it only feeds the
     * fallback names. A link that fails or is skipped still uses up its number.
     */
    fun parse(raw: String): List<Outbound> {
        val result = links(raw).mapIndexedNotNull { index, line ->
            runCatching {
                when {
                    line.startsWith("vless://", true) -> parseVless(line, index + 1)
                    line.startsWith("hysteria2://", true) || line.startsWith("hy2://", true) ->
                        parseHysteria2(line, index + 1)
                    line.startsWith("trojan://", true) -> parseTrojan(line, index + 1)
                    line.startsWith("tuic://", true) -> parseTuic(line, index + 1)
                    line.startsWith("ss://", true) -> parseShadowsocks(line, index + 1)
                    else -> null
                }
            }.onFailure { MagicLog.e("sub", "ключ не разобран: ${it.message}") }.getOrNull()
        }
        return uniquify(result)
    }

    // Повторяющиеся теги получают суффикс " #n" с сохранением порядка.
    // Тег хопа и detour основного outbound'а следуют за новым тегом.
    private fun uniquify(items: List<Outbound>): List<Outbound> {
        // Only tags that occur more than once are renamed, and every copy is renamed, including
        // the first. Example: tags A, B, A become "A #1", B, "A #2".
        val totals = items.groupingBy { it.tag }.eachCount()
        val seen = HashMap<String, Int>()
        return items.map { ob ->
            val n = (seen[ob.tag] ?: 0) + 1
            seen[ob.tag] = n
            if ((totals[ob.tag] ?: 0) <= 1) ob
            else {
                val renamed = "${ob.tag} #$n"
                // The JSON is rebuilt from its string form, so the input Outbound's object is not
                // changed.
                val json = JSONObject(ob.json.toString()).put("tag", renamed)
                // The hop tag and the main detour are both rewritten to the prefixed new name, so
                // the main outbound keeps pointing at its own hop.
                val hop = ob.hop?.let { JSONObject(it.toString()).put("tag", "$CHAIN_HOP_PREFIX$renamed") }
                if (hop != null) json.put("detour", "$CHAIN_HOP_PREFIX$renamed")
                Outbound(
                    tag = renamed,
                    json = json,
                    hop = hop,
                )
            }
        }
    }

    private fun links(raw: String): List<String> {
        // Plain text is tried first. Only when it yields no links is the whole body, with line
        // breaks removed, decoded as Base64 and scanned again. A decode failure gives an empty
        // list.
        val text = raw.trim()
        val found = extract(text)
        if (found.isNotEmpty()) return found
        val decoded = runCatching {
            String(Base64.decode(text.replace("\n", "").replace("\r", ""), Base64.DEFAULT))
        }.getOrNull()
        return decoded?.let(::extract).orEmpty()
    }

    // Фильтр нерабочих нод: по имени «прямой» и по хостам deadHost (кроме порта 8880).
    private val deadHost: Regex =
        Regex("^(server[a-z0-9-]*node\\.provider\\.example|(de1|lv1|fi1)\\.relay\\.example)$")
    internal fun isDeadNodeLink(url: String): Boolean {
        // The fragment is the decoded display tag. A tag that contains the word checked below, in
        // any case, drops the link.
        val tag = decodeUrlSafe(url.substringAfter("#", ""))
        if (tag.contains("прямой", ignoreCase = true)) return true
        // A host that matches deadHost drops the link unless its port is exactly 8880, and a link
        // without a port reports -1, so it is dropped. An unparseable URI keeps the link, which is
        // then left to the parsers.
        return runCatching {
            val host = URI(url.substringBefore("#")).host ?: ""
            deadHost.matches(host) && URI(url.substringBefore("#")).port != 8880
        }.getOrDefault(false)
    }

    /**
     * The match stops at whitespace, quotes and angle brackets, so links embedded in JSON or HTML
     * text are found. Trailing punctuation is trimmed, and distinct keeps the first copy of each
     * exact duplicate in order.
     */
    private fun extract(text: String): List<String> =
        Regex("(?i)(?:vless|hysteria2|hy2|trojan|tuic|ss)://[^\\s\"'<>]+")
            .findAll(text)
            .map { it.value.trim().trimEnd(',', ';', ']', '}', ')') }
            .distinct()
            .filterNot(::isDeadNodeLink)
            .toList()

    private fun parseVless(link: String, order: Int, cascaded: Boolean = false): Outbound? {
        val uri = URI(link.trim().substringBefore("#"))
        val params = query(uri.rawQuery)
        // With an empty fragment the tag is "VLESS n". That name has more than 3 characters and
        // contains letters, so displayName keeps it.
        val tag = decodeUrlSafe(link.substringAfter("#", "")).ifBlank { "VLESS $order" }
        val host = uri.host?.removeSurrounding("[", "]") ?: error("VLESS: нет адреса")
        val security = params["security"].orEmpty().lowercase()
        val type = params["type"].orEmpty().lowercase()
        val outbound = JSONObject()
            .put("type", "vless")
            .put("server", host)
            .put("server_port", if (uri.port > 0) uri.port else 443)
        val uuid = uri.rawUserInfo?.let { decodeUrlSafe(it) }
            ?: error("VLESS: нет UUID")
        outbound.put("uuid", uuid)
        // flow is copied only for plain TCP, meaning a type that is blank or "tcp".
        if (type.isBlank() || type == "tcp") params["flow"]?.takeIf { it.isNotBlank() }?.let { outbound.put("flow", it) }
        // For reality, tls() also forces insecure. The transport type is passed so that gRPC gets
        // the h2 ALPN default.
        if (security == "tls" || security == "reality") outbound.put("tls", tls(params, host, security == "reality", transportType = type))
        transport(params, type)?.let { outbound.put("transport", it) }
        val name = displayName(tag, order, outbound)
        outbound.put("tag", name)
        // Хоп цепочки: параметр mvchain содержит вложенную vless-ссылку в Base64,
        // основной outbound идёт через него (detour).
        var hop: JSONObject? = null
        // A hop is parsed with cascaded = true, so an mvchain inside the inner link is ignored and
        // chains stay one level deep.
        if (!cascaded) {
            params["mvchain"]?.takeIf { it.isNotBlank() }?.let { token ->
                runCatching {
                    // Padding is restored before decoding. A 10-character token gets (4 - 2) % 4 =
                    // 2 "=" characters, and a 12-character token gets none.
                    val innerLink = String(Base64.decode(token + "=".repeat((4 - token.length % 4) % 4), Base64.URL_SAFE or Base64.NO_WRAP))
                    val inner = parseVless(innerLink, order, cascaded = true)
                    // If the inner link fails, inner!! throws inside runCatching. hop then stays
                    // null and no detour is set, but the main outbound is still returned.
                    hop = JSONObject(inner!!.json.toString()).put("tag", "$CHAIN_HOP_PREFIX$name")
                    outbound.put("detour", "$CHAIN_HOP_PREFIX$name")
                }.onFailure { MagicLog.e("sub", "Белые списки: прыжок не разобран: ${it.message}") }
            }
        }
        return Outbound(name, outbound, hop)
    }

    private fun parseHysteria2(rawLink: String, order: Int): Outbound? {
        val link = rawLink.trim().let { v ->
            val h2 = v.indexOf("hy2://", ignoreCase = true)
            if (h2 >= 0) v.substring(0, h2) + "hysteria2://" + v.substring(h2 + "hy2://".length) else v
        }
        val uri = URI(link.substringBefore("#"))
        val params = query(uri.rawQuery)
        val tag = decodeUrlSafe(link.substringAfter("#", "")).ifBlank { "HY2 $order" }
        val host = uri.host?.removeSurrounding("[", "]") ?: error("HY2: нет адреса")
        val outbound = JSONObject()
            .put("type", "hysteria2")
            .put("server", host)
            .put("server_port", if (uri.port > 0) uri.port else 443)
        val password = uri.rawUserInfo?.let(::decodeKeepPlus) ?: error("HY2: нет пароля")
        outbound.put("password", password)
        // Hysteria2 TLS is built without the uTLS block.
        outbound.put("tls", tls(params, host, false, false))
        val obfs = params["obfs"].orEmpty()
        val obfsPass = params["obfs-password"] ?: params["obfs_password"]
        // obfs is added only when both a type and a password are present. The password is accepted
        // under either spelling of its parameter.
        if (obfs.isNotBlank() && !obfsPass.isNullOrBlank()) outbound.put("obfs", JSONObject().put("type", obfs).put("password", obfsPass))
        val name = displayName(tag, order, outbound)
        outbound.put("tag", name)
        return Outbound(name, outbound)
    }

    private fun parseTrojan(link: String, order: Int): Outbound? {
        val uri = URI(link.trim().substringBefore("#"))
        val params = query(uri.rawQuery)
        val tag = decodeUrlSafe(link.substringAfter("#", "")).ifBlank { "Trojan $order" }
        val host = uri.host?.removeSurrounding("[", "]") ?: error("Trojan: нет адреса")
        // A Trojan link with no security parameter still gets TLS. Any explicit value other than
        // tls or reality, such as none, leaves TLS out.
        val security = params["security"].orEmpty().lowercase().ifBlank { "tls" }
        val type = params["type"].orEmpty().lowercase()
        val outbound = JSONObject()
            .put("type", "trojan")
            .put("server", host)
            .put("server_port", if (uri.port > 0) uri.port else 443)
        val password = uri.rawUserInfo?.let(::decodeKeepPlus) ?: error("Trojan: нет пароля")
        outbound.put("password", password)
        if (security == "tls" || security == "reality") outbound.put("tls", tls(params, host, security == "reality", true, transportType = type))
        transport(params, type)?.let { outbound.put("transport", it) }
        val name = displayName(tag, order, outbound)
        outbound.put("tag", name)
        return Outbound(name, outbound)
    }

    private fun parseTuic(link: String, order: Int): Outbound? {
        val uri = URI(link.trim().substringBefore("#"))
        val params = query(uri.rawQuery)
        val tag = decodeUrlSafe(link.substringAfter("#", "")).ifBlank { "TUIC $order" }
        val host = uri.host?.removeSurrounding("[", "]") ?: error("TUIC: нет адреса")
        // User info is "uuid:password". Without a colon the password is empty, and a blank uuid
        // rejects the link.
        val userInfo = uri.rawUserInfo?.let(::decodeKeepPlus).orEmpty()
        val uuid = userInfo.substringBefore(":")
        if (uuid.isBlank()) error("TUIC: нет uuid")
        val outbound = JSONObject()
            .put("type", "tuic")
            .put("server", host)
            .put("server_port", if (uri.port > 0) uri.port else 443)
            .put("uuid", uuid)
            .put("password", userInfo.substringAfter(":", ""))
            .put("congestion_control", params["congestion_control"]?.ifBlank { null } ?: "bbr")
            .put("udp_relay_mode", params["udp_relay_mode"]?.ifBlank { null } ?: "native")
        if (params["reduce_rtt"] == "1" || params["zero_rtt_handshake"] == "1") outbound.put("zero_rtt_handshake", true)
        val tls = tls(params, host, false, false)
        // tls() sets ALPN only from the link or for gRPC, so a TUIC link without alpn gets h3.
        if (!tls.has("alpn")) tls.put("alpn", JSONArray().put("h3"))
        outbound.put("tls", tls)
        val name = displayName(tag, order, outbound)
        outbound.put("tag", name)
        return Outbound(name, outbound)
    }

    private fun parseShadowsocks(link: String, order: Int): Outbound? {
        val withoutScheme = link.trim().substringBefore("#")
        val tag = decodeUrlSafe(link.substringAfter("#", "")).ifBlank { "SS $order" }
        // The link is split with string operations instead of URI. The last '@' separates
        // credentials from the address, so a password that contains '@' stays whole.
        val body = withoutScheme.substringAfter("://", withoutScheme)
        val authority = body.substringAfterLast("@").substringBefore("?").substringBefore("/")
        val userInfo = body.substringBeforeLast("@")
        val host = authority.substringBeforeLast(":").removePrefix("[").removeSuffix("]")
        if (host.isBlank()) error("SS: нет адреса")
        val port = authority.substringAfterLast(":").toIntOrNull() ?: error("SS: нет порта")
        val credentials = ssUserInfo(userInfo)
        val outbound = JSONObject()
            .put("type", "shadowsocks")
            .put("server", host)
            .put("server_port", port)
            .put("method", credentials.substringBefore(":"))
            .put("password", credentials.substringAfter(":", credentials))
        val name = displayName(tag, order, outbound)
        outbound.put("tag", name)
        return Outbound(name, outbound)
    }

    // Имя из ссылки, если в нём есть буква или цифра и оно длиннее 3 символов;
    // иначе "NOVA <ТИП> <номер>".
    private fun displayName(raw: String, order: Int, outbound: JSONObject): String {
        // Runs of whitespace collapse to one space, so "  My   Node " becomes "My Node". A name of
        // 3 characters or fewer, or one with no letter or digit, such as an emoji-only name, gets
        // the fallback built from the uppercased type and the order.
        val name = raw.trim().replace(Regex("\\s+"), " ")
        if (name.isNotBlank() && name.any { it.isLetterOrDigit() } && name.length > 3) return name
        return "NOVA ${outbound.optString("type").uppercase()} $order"
    }

    private fun query(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        // Keys and values are URL-decoded. A part without '=' gives an empty key and is dropped,
        // and with repeated keys toMap keeps the last value.
        return raw.split("&").mapNotNull { part ->
            val key = decodeUrlSafe(part.substringBefore("=", ""))
            if (key.isBlank()) null else key to decodeUrlSafe(part.substringAfter("=", ""))
        }.toMap()
    }

    /**
     * '+' is escaped first so that URLDecoder keeps it as a literal plus instead of a space. A
     * malformed % escape returns the input unchanged.
     */
    private fun decodeKeepPlus(value: String): String = runCatching { java.net.URLDecoder.decode(value.replace("+", "%2B"), "UTF-8") }.getOrElse { value }

    private fun ssUserInfo(raw: String): String {
        val value = decodeKeepPlus(raw)
        // A colon after URL-decoding means plain "method:password" form, which is returned as is.
        if (':' in value) return value
        // URL-safe Base64 characters are mapped to the standard alphabet and the padding is
        // stripped. The padding is then rebuilt to a multiple of 4 before decoding.
        val compact = value.trim().replace("-", "+").replace("_", "/").trimEnd('=')
        val decoded = runCatching { String(Base64.decode(compact + "=".repeat((4 - compact.length % 4) % 4), Base64.DEFAULT)) }.getOrNull()
        // The decoded text is used only if it begins with a method-like token followed by a colon.
        // Otherwise the raw value is kept.
        return if (decoded != null && Regex("^[A-Za-z0-9-]+:").containsMatchIn(decoded)) decoded else value
    }

    /**
     * Unlike decodeKeepPlus, this turns '+' into a space. A malformed escape also returns the
     * input unchanged.
     */
    private fun decodeUrlSafe(value: String): String = runCatching { java.net.URLDecoder.decode(value, "UTF-8") }.getOrElse { value }

    private fun tls(params: Map<String, String>, host: String, reality: Boolean, utls: Boolean = true, transportType: String = ""): JSONObject {
        val tls = JSONObject().put("enabled", true)
        // The server name is the first non-blank of these parameters, including the transport's
        // host parameter, and it falls back to the server address.
        val serverName = first(params, "sni", "serverName", "servername", "peer", "host").ifBlank { host }
        if (serverName.isNotBlank()) tls.put("server_name", serverName)
        // Reality always marks TLS insecure. Otherwise either insecure flag must be exactly "1".
        if (reality || params["insecure"] == "1" || params["allowInsecure"] == "1") tls.put("insecure", true)
        params["alpn"].orEmpty().takeIf { it.isNotBlank() }?.let { value ->
            tls.put("alpn", JSONArray(value.split(",").map { it.trim() }.filter { it.isNotBlank() }))
        } ?: run {
            if (transportType == "grpc") tls.put("alpn", JSONArray().put("h2"))
        }
        // uTLS: отпечаток TLS-клиента из параметров ссылки.
        if (utls) tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", fingerprint(params)))
        // public_key and short_id become empty strings when none of their aliases is present.
        if (reality) tls.put("reality", JSONObject().put("enabled", true).put("public_key", first(params, "pbk", "publicKey", "publickey")).put("short_id", first(params, "sid", "shortId", "shortid")))
        return tls
    }

    // Допустимые значения uTLS-отпечатка.
    private val knownFp = setOf(
        "chrome", "firefox", "edge", "safari", "360", "qq", "ios", "android",
        "random", "randomized",
        "chrome_psk", "chrome_psk_shuffle", "chrome_padding_psk_shuffle",
        "chrome_pq", "chrome_pq_psk",
    )

    // Отпечаток из параметров; неизвестные значения заменяются на chrome.
    private fun fingerprint(params: Map<String, String>): String {
        // Example: " Chrome " becomes "chrome". A missing fingerprint or an unlisted one such as
        // "foo" becomes "chrome".
        val fp = first(params, "fp", "fingerprint", "clientFingerprint").trim().lowercase()
        return if (fp in knownFp) fp else "chrome"
    }

    /**
     * Only ws, grpc and httpupgrade produce a transport object. tcp, blank and any other type
     * return null, so no transport key is written.
     */
    private fun transport(params: Map<String, String>, type: String): JSONObject? = when (type) {
        "ws" -> JSONObject().put("type", "ws").apply {
            params["path"]?.takeIf { it.isNotBlank() }?.let { put("path", it) }
            // For ws, the host goes into a Host header. For httpupgrade it is written as a plain
            // host field.
            params["host"]?.takeIf { it.isNotBlank() }?.let { put("headers", JSONObject().put("Host", it)) }
        }
        "grpc" -> JSONObject().put("type", "grpc").apply {
            first(params, "serviceName", "service", "grpcServiceName").takeIf { it.isNotBlank() }?.let { put("service_name", it) }
        }
        "httpupgrade" -> JSONObject().put("type", "httpupgrade").apply {
            params["path"]?.takeIf { it.isNotBlank() }?.let { put("path", it) }
            params["host"]?.takeIf { it.isNotBlank() }?.let { put("host", it) }
        }
        else -> null
    }

    /**
     * The aliases are checked in the given order, and the first non-blank value wins. If there is
     * none, the result is an empty string.
     */
    private fun first(params: Map<String, String>, vararg names: String): String = names.firstNotNullOfOrNull { params[it]?.takeIf { v -> v.isNotBlank() } }.orEmpty()
}
