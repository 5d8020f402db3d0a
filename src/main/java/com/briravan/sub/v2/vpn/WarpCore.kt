/*
 * Holds the WARP logic for profiles, keys, registration, WireGuard handshake probes and a
 * per-network endpoint pool. Registration and scanLoop get their network calls, pauses, clocks and
 * callbacks as lambdas, so they only decide the order of steps and how to read replies. The pool
 * is one mutable JSONObject ("nets" → network → "at", "eps", "mask") that the pool, mask and
 * widening functions change in place. poolNet and entry stamp "at" and evict entries over their
 * limits, and poolPrune drops entries by age. Endpoint strings go through parseEndpoint wherever a
 * host and port are needed.
 */
package com.briravan.sub.v2.vpn

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import okhttp3.OkHttpClient
import org.bouncycastle.crypto.digests.Blake2sDigest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONArray
import org.json.JSONObject

/**
 * Чистая часть WARP: профиль, ключи, регистрация, .conf, рукопожатие WireGuard для проб адресов,
 * списки адресов и пул рабочих адресов по сетям. Сеть, хранение и потоки — в [Warp].
 */
object WarpCore {
    /** Версия API Cloudflare: путь, User-Agent и CF-Client-Version. */
    class Api(val ver: String, val ua: String, val cf: String)

    /**
     * Used only when registration through API_NEW fails with an HTTP code other than 429; the
     * profile then records regVer "old" and later mode calls use this API.
     */
    val API_OLD = Api("/v0a2158", "okhttp/3.12.1", "a-6.10-2158")
    /**
     * Tried first for direct registration, and kept for the mode PATCH when the profile came from
     * the site server.
     */
    val API_NEW = Api("/v0a4005", "okhttp/3.12.1", "a-6.30-3596")

    /** Адреса нашего сервера для регистрации (путь добавляет [Warp]). */
    internal var SITE_BASES = listOf("https://site.example")

    /** Встроенные пачки адресов «ip:порт» для поиска точки. */
    internal var BATCHES: List<List<String>> = listOf(
        listOf(
            "162.159.192.1:2408", "162.159.193.1:2408", "162.159.195.1:2408", "188.114.96.1:2408",
            "188.114.97.1:2408", "188.114.98.1:2408", "188.114.99.1:2408", "162.159.192.1:500",
        ),
        listOf(
            "162.159.192.1:1701", "162.159.192.1:4500", "162.159.193.1:500", "162.159.193.1:1701",
            "162.159.195.1:4500", "188.114.96.1:500", "188.114.97.1:1701", "188.114.98.1:4500",
        ),
        listOf(
            "162.159.192.2:854", "162.159.193.2:859", "162.159.195.2:864", "188.114.96.2:878",
            "188.114.97.2:880", "188.114.98.2:890", "188.114.99.2:891", "162.159.192.3:894",
        ),
    )

    /** Все встроенные адреса: внешний обход их пропускает. */
    val ALL_ENDPOINTS: List<String> get() = BATCHES.flatten()

    /** Внешний обход: сети /24 (без последнего октета) и порты, на которых отвечает WARP. */
    internal var EXT_NETS = listOf(
        "162.159.192", "162.159.193", "162.159.195", "188.114.96", "188.114.97", "188.114.98", "188.114.99",
    )
    internal var EXT_PORTS = listOf(
        2408, 500, 1701, 4500, 854, 859, 864, 878, 880, 890, 891, 894, 903, 908, 928, 934, 939, 942, 943,
        945, 946, 955, 968, 987, 988, 1002, 1010, 1014, 1018, 1070, 1074, 1180, 1387, 1843, 2371, 2506,
        3138, 3476, 3581, 3854, 4177, 4198, 4233, 5279, 5956, 7103, 7152, 7156, 7281, 7559, 8319, 8742,
    )

    /** Мусорные датаграммы перед рукопожатием: [jc] штук размером [jmin]..[jmax] байт. */
    class Junk(val jc: Int, val jmin: Int, val jmax: Int)

    /** Ступени маскировки 0…3; ступень 0 — без мусора. */
    val LADDER = listOf(Junk(0, 0, 0), Junk(3, 40, 70), Junk(6, 40, 120), Junk(12, 64, 400))

    /**
     * registration rethrows code 429 from the new API unchanged instead of falling back to the old
     * one.
     */
    class HttpFail(val code: Int) : Exception("HTTP $code")
    /**
     * Thrown when the site server answers 429 or includes "limit"; it ends registration without
     * trying Cloudflare.
     */
    class RegStop(val code: String, val text: String) : Exception(text)
    /**
     * The message is shown to the user as is, so it is written as a user-facing sentence.
     */
    class ProfileError(message: String) : Exception(message)
    /**
     * code is the HTTP status; registration accepts the reply only with a 2xx code and an "id"
     * field.
     */
    class SiteReply(val code: Int, val json: JSONObject)
    /**
     * post is called once per base in list order until one base gives a usable or a limiting
     * reply.
     */
    class Site(val bases: List<String>, val post: (String, JSONObject) -> SiteReply)

    /**
     * The address used by Profile.current when both custom and endpoint are blank.
     */
    private const val BASE = "162.159.192.1:2408"

    /**
     * Профиль WARP. [reserved] — три байта client_id, [address] — адреса интерфейса.
     * [pick]: "hand" (задан вручную), "auto" (подобран) или "".
     */
    data class Profile(
        val privateKey: String,
        val peerPublicKey: String,
        val reserved: List<Int>,
        val endpoint: String,
        val custom: String,
        val pick: String,
        val source: String,
        val created: Long,
        val regVer: String,
        val regId: String,
        val regToken: String,
        val mode: String,
        val modeAt: Long,
        val broken: Boolean,
        val noReply: Boolean,
        val address: List<String>,
    ) {
        /** Адрес, которым подключаемся. */
        val current: String get() = custom.ifBlank { endpoint.ifBlank { BASE } }
        /**
         * recoverGate returns "hand" for such profiles unless force is set.
         */
        val byHand: Boolean get() = pick == "hand"

        /** Регистрация не действует: Cloudflare её не знает, или режим не дослать — нет её данных. */
        val regDead: Boolean get() = broken || isPending(this) && (regId.isEmpty() || regToken.isEmpty())

        /** Данные регистрации пишутся только запечатанными ([seal]); не запечаталось — не пишутся. */
        fun toJson(seal: (String) -> String? = SealNothing): JSONObject {
            // Every field except regId and regToken is written in plain form; those two only go
            // out inside the sealed "reg" string.
            val json = JSONObject().put("privateKey", privateKey).put("peerPublicKey", peerPublicKey)
                .put("reserved", JSONArray(reserved)).put("endpoint", endpoint).put("custom", custom)
                .put("pick", pick).put("source", source).put("created", created).put("regVer", regVer)
                .put("mode", mode).put("modeAt", modeAt).put("broken", broken).put("noReply", noReply)
                .put("address", JSONArray(address))
            // Without a token nothing registration-related is stored; if seal returns null, "reg"
            // is left out and the profile reloads with empty regId and regToken.
            if (regToken.isNotEmpty()) {
                seal(JSONObject().put("id", regId).put("token", regToken).toString())?.let { json.put("reg", it) }
            }
            return json
        }

        /**
         * Reads only the keys toJson writes, so the two must change together.
         */
        companion object {
            /** Null для пустого или негодного JSON; не открылась регистрация — её поля пусты. */
            fun of(json: JSONObject?, open: (String) -> String? = OpenNothing): Profile? {
                // A JSON without privateKey or peerPublicKey throws inside runCatching and yields
                // null.
                if (json == null) return null
                // The return null below exits of directly, because runCatching is inline.
                return runCatching {
                    val priv = json.getString("privateKey")
                    val peer = json.getString("peerPublicKey")
                    // Keys must decode from Base64 to exactly 32 bytes, otherwise the whole
                    // profile is rejected.
                    if (key32(priv) == null || key32(peer) == null) return null
                    // Each of the three steps (non-empty string, open, JSON parse) can fail on its
                    // own; any failure leaves reg null and the profile loads without registration
                    // data.
                    val reg = json.optString("reg").takeIf { it.isNotEmpty() }
                        ?.let { runCatching { open(it) }.getOrNull() }
                        ?.let { runCatching { JSONObject(it) }.getOrNull() }
                    // reserved with any length other than 3 falls back to 0,0,0; missing optional
                    // fields become "", 0 or false.
                    Profile(
                        privateKey = priv, peerPublicKey = peer,
                        reserved = ints(json.optJSONArray("reserved")).takeIf { it.size == 3 } ?: listOf(0, 0, 0),
                        endpoint = json.optString("endpoint"), custom = json.optString("custom"),
                        pick = json.optString("pick"), source = json.optString("source"),
                        created = json.optLong("created"), regVer = json.optString("regVer"),
                        regId = reg?.optString("id").orEmpty(), regToken = reg?.optString("token").orEmpty(),
                        mode = json.optString("mode"), modeAt = json.optLong("modeAt"),
                        broken = json.optBoolean("broken"), noReply = json.optBoolean("noReply"),
                        address = strings(json.optJSONArray("address")),
                    )
                }.getOrNull()
            }

            /**
             * A null array gives an empty list; a non-numeric element becomes 0 through optInt.
             */
            private fun ints(a: JSONArray?): List<Int> = (0 until (a?.length() ?: 0)).map { a!!.optInt(it) }
            private fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
        }
    }

    /** Итог регистрации: [modeError] пуст, если нужный режим включился; [from] — "server", "new" или "old". */
    class Created(val profile: Profile, val modeError: String, val from: String)

    /** Ответ адреса на пробу: [kind] "ok" — ответ на рукопожатие; [step] — ступень маскировки. */
    class Found(val endpoint: String, val rttMs: Long, val kind: String, val step: Int)
    /**
     * step is the masking step the scan settled on, 0 if none; cancelled is read at the moment the
     * result is built.
     */
    class ScanResult(val found: List<Found>, val checked: Int, val total: Int, val cancelled: Boolean, val step: Int = 0)

    /** Автомаскировка поиска: [head] — адреса для пробы ступеней, [on] — в этой сети маскировка уже нужна. */
    class MaskCtl(val head: List<String>, val on: Boolean)

    /** Срез обхода и новая позиция курсора. */
    class Due(val list: List<String>, val cursor: Int)

    /** Выбор автоподбора: [picked] — лучший адрес, [save] — что сохранить (null — ничего), [hint] — текст. */
    class Choice(val picked: String?, val save: String?, val hint: String)
    /**
     * host holds an IPv6 address without brackets, while text keeps the bracketed "[v6]:port"
     * form.
     */
    class Target(val host: String, val port: Int, val text: String)

    /** Что уже работало в этой сети: порты и сети /24. */
    class Pref(val ports: Set<Int>, val nets: Set<String>)

    // ---- профиль ----

    /** Профиль зарегистрирован, но нужный режим у Cloudflare ещё не подтверждён. */
    fun isPending(p: Profile?): Boolean = p != null && p.source == "register" && p.mode.isEmpty()

    /** Профиль только пересоздать: регистрация не действует или адреса молчат. */
    fun needsNew(p: Profile?): Boolean = p != null && (p.regDead || p.noReply)

    /**
     * Example for settleLeft: modeAt 1000 and now 3000 leave 3000 ms; now 7000 gives −1000,
     * clamped to 0; now 0 gives 6000, clamped to 5000.
     */
    private const val SETTLE_MS = 5_000L

    /** Сколько ещё подождать после включения режима, пока Cloudflare его применит. */
    fun settleLeft(p: Profile?, nowMs: Long): Long {
        // A profile whose mode was never switched (modeAt 0) needs no waiting.
        if (p == null || p.modeAt <= 0L) return 0L
        return (p.modeAt + SETTLE_MS - nowMs).coerceIn(0L, SETTLE_MS)
    }

    // ---- ключи ----

    fun key32(b64: String): ByteArray? =
        runCatching { Base64.getDecoder().decode(b64.trim()) }.getOrNull()?.takeIf { it.size == 32 }

    /**
     * Standard Base64 with padding, the same alphabet key32 decodes.
     */
    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** Открытый ключ X25519 (RFC 7748). */
    fun publicOf(priv: ByteArray): ByteArray = ByteArray(32).also { X25519.scalarMultBase(priv, 0, it, 0) }

    /**
     * Makes a fresh X25519 private key; the ephemeral key of each initiation also comes from here.
     */
    fun newPrivate(): ByteArray {
        // A new SecureRandom is created on each call.
        val k = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Clears the low three bits of the first byte, the usual X25519 clamping.
        k[0] = (k[0].toInt() and 248).toByte()
        // Clears the top bit and sets bit 6 of the last byte, completing the clamping.
        k[31] = (k[31].toInt() and 127 or 64).toByte()
        return k
    }

    /** Время принятия условий, ISO-8601. */
    fun tosOf(nowMs: Long): String = Instant.ofEpochMilli(nowMs).toString()

    // ---- регистрация ----

    fun regPath(regId: String): String = "/reg/$regId"

    /** Переключение регистрации на WireGuard. */
    fun modeBody(publicKey: String): JSONObject =
        JSONObject().put("key", publicKey).put("key_type", "curve25519").put("tunnel_type", "wireguard")

    /**
     * Delegates to warpRegister with the same site and client.
     */
    suspend fun register(client: OkHttpClient, site: Site?): Created = warpRegister(site, client)

    /**
     * Регистрация: сначала наш сервер ([site], может отказать лимитом — [RegStop]), иначе Cloudflare
     * напрямую (новый API, при отказе — старый), затем включение нужного режима.
     */
    fun registration(
        priv: ByteArray,
        tos: String,
        type: String,
        site: Site?,
        call: (Api, String, String, JSONObject?, String?) -> JSONObject,
        pause: () -> Unit,
        log: (String) -> Unit,
        now: () -> Long,
    ): Created {
        // The public key is sent both in the registration body and in the later mode PATCH.
        val pub = b64(publicOf(priv))
        val body = JSONObject().put("key", pub).put("install_id", "").put("fcm_token", "")
            .put("tos", tos).put("type", type).put("locale", "ru_RU")
        // reg stays null until a site server or Cloudflare gives a registration; from records
        // which one answered.
        var reg: JSONObject? = null
        var from = ""
        // With no site, the loop runs zero times and Cloudflare is asked directly.
        for (base in site?.bases.orEmpty()) {
            val reply = try {
                // The !! holds because site.bases is non-empty only when site is non-null.
                site!!.post(base, body)
            } catch (e: Exception) {
                log("наш сервер не ответил: ${e.javaClass.simpleName}")
                // A base that throws is skipped and the next base is tried.
                continue
            }
            // This check comes before the success check, so a 2xx reply carrying "limit" still
            // stops registration.
            if (reply.code == 429 || reply.json.has("limit")) {
                throw RegStop(reply.json.optString("limit"), reply.json.optString("error").ifBlank {
                    "Лимит профилей WARP исчерпан. Повторите позже или вставьте готовый профиль."
                })
            }
            // A reply without "id" is logged and the next base is tried, even with a 2xx code.
            if (reply.code in 200..299 && reply.json.has("id")) {
                reg = reply.json; from = "server"; break
            }
            log("наш сервер: код ${reply.code}")
        }
        // api tracks which Cloudflare API registered, so the mode PATCH goes to the same one.
        var api = API_NEW
        if (reg == null) {
            // The pause only separates this call from earlier site attempts; with no site it is
            // skipped.
            if (site != null) pause()
            reg = try {
                call(API_NEW, "POST", "/reg", body, null).also { from = "new" }
            } catch (e: HttpFail) {
                // A 429 from the new API is rethrown, so the old API is not asked during rate
                // limiting.
                if (e.code == 429) throw e
                log("новый API отказал (${e.code}), пробуем старый")
                // Exceptions other than HttpFail from the new API are not caught here and end
                // registration.
                pause()
                api = API_OLD
                call(API_OLD, "POST", "/reg", body, null).also { from = "old" }
            }
        }
        // reg is non-null here: the site loop or one of the API calls either set it or threw.
        val config = reg!!.optJSONObject("config")
        val peer = config?.optJSONArray("peers")?.optJSONObject(0)
        val id = reg.optString("id")
        val token = reg.optString("token")
        val peerKey = peer?.optString("public_key").orEmpty()
        // key32("") is null, so this check also rejects a reply with no peer or no config.
        if (id.isEmpty() || token.isEmpty() || key32(peerKey) == null) throw IllegalStateException("в ответе нет профиля")
        // config is non-null here, because a valid peerKey needed a non-null config.
        val addr = config!!.optJSONObject("interface")?.optJSONObject("addresses")
        // client_id must decode to exactly 3 bytes, each read as 0..255; anything else gives
        // 0,0,0.
        val reserved = runCatching { Base64.getDecoder().decode(config.optString("client_id")) }.getOrNull()
            ?.takeIf { it.size == 3 }?.map { it.toInt() and 255 } ?: listOf(0, 0, 0)
        // Example for reserved: decoded bytes −1, 0, 5 become 255, 0, 5.
        var profile = Profile(
            privateKey = b64(priv), peerPublicKey = peerKey, reserved = reserved,
            endpoint = parseEndpoint(peer!!.optJSONObject("endpoint")?.optString("v4").orEmpty())?.text.orEmpty(),
            custom = "", pick = "", source = "register", created = now(),
            regVer = if (api === API_OLD) "old" else "new", regId = id, regToken = token,
            mode = "", modeAt = 0L, broken = false, noReply = false,
            address = listOfNotNull(
                addr?.optString("v4")?.takeIf { it.isNotBlank() }?.let { "$it/32" },
                addr?.optString("v6")?.takeIf { it.isNotBlank() }?.let { "$it/128" },
            ),
        )
        // The profile keeps mode "" until the PATCH succeeds, which keeps isPending true for a
        // registered profile.
        log("профиль получен ($from), включаем нужный режим")
        // The pause spaces the PATCH from the registration call.
        pause()
        // A failed PATCH does not throw: its message becomes modeError and the profile returns
        // unswitched, with mode "" and modeAt 0.
        val modeError = try {
            call(api, "PATCH", regPath(id), modeBody(pub), token)
            // modeAt starts the SETTLE_MS window read by settleLeft.
            profile = profile.copy(mode = "wg", modeAt = now())
            ""
        } catch (e: Exception) {
            // Falls back to the class name when the exception carries no message.
            e.message ?: e.javaClass.simpleName
        }
        return Created(profile, modeError, from)
    }

    // ---- .conf и адреса ----

    /** Разбор WireGuard .conf; ошибки — [ProfileError] с текстом для пользователя. */
    fun parseConf(text: String): Profile {
        // Keys are stored as "section.key" in lower case, e.g. "PrivateKey" under "[Interface]"
        // becomes "interface.privatekey"; a repeated key keeps the last value.
        val values = HashMap<String, String>()
        var section = ""
        for (raw in text.lines()) {
            // Text after '#' is removed before trimming, so inline comments are ignored.
            val line = raw.substringBefore('#').trim()
            // Lines before any section header get an empty section and a key starting with ".".
            if (line.startsWith("[")) section = line.trim('[', ']').lowercase()
            else if ('=' in line) values["$section." + line.substringBefore('=').trim().lowercase()] =
                line.substringAfter('=').trim()
        }
        // Empty means no line had '=', not that section headers were missing.
        if (values.isEmpty()) throw ProfileError("Это не профиль WireGuard: нет секций [Interface] и [Peer]")
        val priv = values["interface.privatekey"].orEmpty()
        if (key32(priv) == null) throw ProfileError("В профиле нет верного PrivateKey")
        val peer = values["peer.publickey"].orEmpty()
        if (key32(peer) == null) throw ProfileError("В профиле нет верного PublicKey")
        // Address may list several comma-separated entries; blanks between commas are dropped.
        val address = values["interface.address"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // A profile without any address is rejected, since the interface needs one.
        if (address.isEmpty()) throw ProfileError("В профиле нет адреса Address")
        // Reserved values that do not parse as integers are dropped; the result must then have
        // exactly three values, each 0..255, or it becomes 0,0,0.
        val reserved = values["peer.reserved"]?.split(',')?.mapNotNull { it.trim().toIntOrNull() }
            ?.takeIf { it.size == 3 && it.all { b -> b in 0..255 } } ?: listOf(0, 0, 0)
        // A pasted profile has no registration data, so regDead and isPending are false for it.
        return Profile(
            privateKey = priv, peerPublicKey = peer, reserved = reserved,
            endpoint = parseEndpoint(values["peer.endpoint"].orEmpty())?.text.orEmpty(),
            custom = "", pick = "", source = "", created = 0L, regVer = "", regId = "", regToken = "",
            mode = "", modeAt = 0L, broken = false, noReply = false, address = address,
        )
    }

    /**
     * Matches four dot-separated groups of 1–3 digits; the range 0..255 is checked separately.
     */
    private val V4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""")
    /**
     * Needs brackets; the captured inside must also contain ':' to count as IPv6.
     */
    private val V6 = Regex("""\[([0-9a-fA-F:.]+)]""")

    /** "IP:порт" (IPv6 — в квадратных скобках) или null. */
    fun parseEndpoint(text: String): Target? {
        val value = text.trim()
        // Without any ':' the host becomes "" and nothing can match.
        val host = value.substringBeforeLast(':', "")
        // Port 0 or anything above 65535 gives null.
        val port = value.substringAfterLast(':').toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        // IPv4 is tried first; a match returns right away, valid or not.
        V4.matchEntire(host)?.let { m ->
            if (m.groupValues.drop(1).any { it.toInt() > 255 }) return null
            // text rebuilds the address from the trimmed parts, so surrounding spaces are gone.
            return Target(host, port, "$host:$port")
        }
        // An IPv6 host is stored without brackets and text adds them back.
        val v6 = V6.matchEntire(host)?.groupValues?.get(1)?.takeIf { ':' in it } ?: return null
        // The bracketed text form is what endpoint and custom hold for IPv6.
        return Target(v6, port, "[$v6]:$port")
    }

    /** WireGuard-узел для конфига ядра; при ступени маскировки — поля мусора jc/jmin/jmax. */
    fun endpointJson(tag: String, p: Profile, junk: Junk): JSONObject {
        // p.current prefers custom, then endpoint, then BASE, so this throws only when the chosen
        // value does not parse.
        val target = parseEndpoint(p.current) ?: throw ProfileError("Неверный адрес точки: ${p.current}")
        // allowed_ips covers all IPv4 and IPv6 traffic, so everything goes through the peer.
        val peer = JSONObject().put("address", target.host).put("port", target.port)
            .put("public_key", p.peerPublicKey).put("allowed_ips", JSONArray(listOf("0.0.0.0/0", "::/0")))
            .put("reserved", JSONArray(p.reserved))
        // mtu is fixed at 1280.
        val json = JSONObject().put("type", "wireguard").put("tag", tag).put("mtu", 1280)
            .put("address", JSONArray(p.address)).put("private_key", p.privateKey)
            .put("peers", JSONArray().put(peer))
        // Step 0 has jc 0, so its node carries no junk fields at all.
        if (junk.jc > 0) json.put("jc", junk.jc).put("jmin", junk.jmin).put("jmax", junk.jmax)
        return json
    }

    /** Пачка [batch] для поиска; текущий адрес первым — для сравнения. */
    fun candidates(batch: Int, current: String): List<String> =
        (listOf(current) + BATCHES.getOrElse(batch) { emptyList() }).distinct()

    /** Список раунда восстановления: пачки по кругу. */
    fun recoverList(round: Int, current: String, skipCurrent: Boolean): List<String> {
        // Guards the floorMod below against division by zero.
        if (BATCHES.isEmpty()) return emptyList()
        // floorMod keeps negative rounds in range, e.g. round −1 with 3 batches uses batch 2.
        val list = BATCHES[Math.floorMod(round, BATCHES.size)]
        // With skipCurrent the current address is dropped; otherwise it goes first and distinct
        // removes its second copy.
        return if (skipCurrent) list.filter { it != current } else (listOf(current) + list).distinct()
    }

    /**
     * Example: recoveredAt 10 000 and nowElapsed 100 000 is 90 000 ms apart, under the gap, so
     * recoverGate returns "soon".
     */
    private const val RECOVER_GAP_MS = 120_000L

    /** "" — можно искать; "hand" — адрес задан вручную; "soon" — недавно уже искали. [force] снимает оба. */
    fun recoverGate(p: Profile, recoveredAt: Long, nowElapsed: Long, force: Boolean): String = when {
        // force is checked first, so it overrides both a hand-set address and a recent search.
        force -> ""
        // A hand-set address blocks the search before the timing check is reached.
        p.byHand -> "hand"
        // recoveredAt 0 means no earlier search, so the gap is not applied.
        recoveredAt > 0L && nowElapsed - recoveredAt < RECOVER_GAP_MS -> "soon"
        else -> ""
    }

    /** Лучший "ok" по времени ответа; текущий адрес не пересохраняется. */
    fun autoChoice(r: ScanResult, current: String): Choice {
        // Only "ok" replies count; on equal rttMs the first found wins.
        val best = r.found.filter { it.kind == "ok" }.minByOrNull { it.rttMs }
        // The cases are checked in order, so a cancelled scan without an ok reports stopping even
        // if some addresses replied.
        return when {
            // Nothing is saved unless a better address than current answered.
            best == null && r.cancelled -> Choice(null, null, "Поиск остановлен")
            best == null && r.found.isEmpty() ->
                Choice(null, null, "Ни один адрес не ответил — оставляем прежний. Попробуйте поиск позже")
            // found is non-empty here, so addresses replied (e.g. with a cookie) but none
            // completed the handshake.
            best == null -> Choice(null, null, "Адреса отвечают, но рукопожатие не проходит — оставляем прежний")
            // The current address wins by being the fastest ok, and save stays null, so it is not
            // written again.
            best.endpoint == current -> Choice(current, null, "Текущий адрес отвечает — оставляем его")
            else -> Choice(best.endpoint, best.endpoint, "Выбран адрес ${best.endpoint} (${best.rttMs} мс)")
        }
    }

    /** Адреса, на которых пробуют ступени маскировки. */
    fun pickHead(list: List<String>): List<String> = list.take(3)

    // ---- рукопожатие WireGuard (Noise IKpsk2) ----

    private val CONSTRUCTION = "Noise_IKpsk2_25519_ChaChaPoly_BLAKE2s".toByteArray()
    /**
     * Mixed into the chain hash to form the initial handshake hash, together with the responder's
     * public key.
     */
    private val IDENTIFIER = "WireGuard v1 zx2c4 Jason@zx2c4.com".toByteArray()
    /**
     * Hashed with a public key to give the mac1 key, for both sending and checking.
     */
    private val LABEL_MAC1 = "mac1----".toByteArray()

    /**
     * BLAKE2s-256 over all parts concatenated in order.
     */
    private fun hash(vararg parts: ByteArray): ByteArray {
        val d = Blake2sDigest(256)
        parts.forEach { d.update(it, 0, it.size) }
        return ByteArray(32).also { d.doFinal(it, 0) }
    }

    /**
     * HMAC built on BLAKE2s-256; each part is fed in turn, so hmac(k, a, b) equals hmac(k, a‖b).
     */
    private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val m = HMac(Blake2sDigest(256))
        m.init(KeyParameter(key))
        parts.forEach { m.update(it, 0, it.size) }
        return ByteArray(32).also { m.doFinal(it, 0) }
    }

    /** KDF2: новая цепочка и ключ. */
    private fun kdf(chain: ByteArray, input: ByteArray): Pair<ByteArray, ByteArray> {
        // t0 is the extraction step from the chain key and the input.
        val t0 = hmac(chain, input)
        val t1 = hmac(t0, byteArrayOf(1))
        // Returns the new chain key t1 and the second output HMAC(t0, t1‖2), used as an encryption
        // key.
        return t1 to hmac(t0, t1, byteArrayOf(2))
    }

    /**
     * ChaCha20-Poly1305 with an all-zero 12-byte nonce and a 128-bit tag, so the output is the
     * input plus 16 bytes: 32 → 48, 12 → 28.
     */
    private fun seal(key: ByteArray, plain: ByteArray, ad: ByteArray): ByteArray {
        val c = ChaCha20Poly1305()
        c.init(true, AEADParameters(KeyParameter(key), 128, ByteArray(12), ad))
        // getOutputSize includes the tag, so doFinal fills the rest of out after the processed
        // bytes.
        val out = ByteArray(c.getOutputSize(plain.size))
        val n = c.processBytes(plain, 0, plain.size, out, 0)
        c.doFinal(out, n)
        return out
    }

    /**
     * X25519 shared secret of a private and a public key.
     */
    private fun dh(priv: ByteArray, pub: ByteArray): ByteArray =
        ByteArray(32).also { X25519.scalarMult(priv, 0, pub, 0, it, 0) }

    /** Keyed BLAKE2s-128 (mac1). */
    private fun mac(key: ByteArray, data: ByteArray, len: Int): ByteArray {
        // BLAKE2s keyed with key and a 16-byte digest size.
        val d = Blake2sDigest(key, 16, null, null)
        // Only the first len bytes are covered: 116 for an initiation, 60 for a response.
        d.update(data, 0, len)
        return ByteArray(16).also { d.doFinal(it, 0) }
    }

    /**
     * Writes v into four bytes at at, low byte first.
     */
    private fun putLe(b: ByteArray, at: Int, v: Int) {
        for (i in 0 until 4) b[at + i] = (v ushr (8 * i)).toByte()
    }

    /**
     * Reads four bytes at at as little-endian; masking with 255 stops sign extension of negative
     * bytes.
     */
    private fun le(b: ByteArray, at: Int): Int =
        (0 until 4).fold(0) { acc, i -> acc or ((b[at + i].toInt() and 255) shl (8 * i)) }

    /** Инициация рукопожатия (148 байт): тип 1, [reserved] в байтах 1–3, [sender], mac1; mac2 нулевой. */
    fun initiation(priv: ByteArray, peerPub: ByteArray, reserved: List<Int>, sender: Int, nowMs: Long): ByteArray {
        // Layout: 0 type, 1–3 reserved, 4–7 sender, 8–39 ephemeral key, 40–87 sealed static key
        // (32 + 16), 88–115 sealed timestamp (12 + 16), 116–131 mac1, 132–147 mac2 left as zeros.
        val msg = ByteArray(148)
        msg[0] = 1
        // Missing reserved values become 0; values are cut to a byte.
        for (i in 0 until 3) msg[1 + i] = reserved.getOrElse(i) { 0 }.toByte()
        // sender is written little-endian; readReply expects it back in the response.
        putLe(msg, 4, sender)
        // chain starts as the hash of the construction name.
        var chain = hash(CONSTRUCTION)
        var h = hash(hash(chain, IDENTIFIER), peerPub)
        // A new ephemeral key per call, so each initiation differs.
        val ephPriv = newPrivate()
        val ephPub = publicOf(ephPriv)
        // Mixes the ephemeral public key into the chain; only the first KDF output is kept.
        chain = hmac(hmac(chain, ephPub), byteArrayOf(1))
        h = hash(h, ephPub)
        // c1 is the chain after the ephemeral–static DH and k1 seals our static public key.
        val (c1, k1) = kdf(chain, dh(ephPriv, peerPub))
        // The current h is the associated data, so the seal binds everything hashed so far.
        val static = seal(k1, publicOf(priv), h)
        h = hash(h, static)
        // The static–static DH gives k2 for the timestamp; the chain is not needed afterwards.
        val (_, k2) = kdf(c1, dh(priv, peerPub))
        val stamp = ByteArray(12)
        // The timestamp is big-endian seconds with the fixed offset in bytes 0–7, then nanoseconds
        // in bytes 8–11; e.g. nowMs 1500 gives 1 second plus the offset and 500 000 000 ns.
        val secs = nowMs / 1000 + 0x400000000000000aL
        for (i in 0 until 8) stamp[i] = (secs ushr (56 - 8 * i)).toByte()
        // nowMs % 1000 is at most 999, so the product stays under 1e9 and fits in an Int.
        val nanos = (nowMs % 1000 * 1_000_000).toInt()
        for (i in 0 until 4) stamp[8 + i] = (nanos ushr (24 - 8 * i)).toByte()
        // Sealed with k2 and the h that already includes the sealed static key.
        val time = seal(k2, stamp, h)
        ephPub.copyInto(msg, 8)
        static.copyInto(msg, 40)
        time.copyInto(msg, 88)
        // mac1 is keyed by the hash of the label and the peer's public key and covers bytes 0–115.
        mac(hash(LABEL_MAC1, peerPub), msg, 116).copyInto(msg, 116)
        return msg
    }

    /**
     * Вид ответа: "ok" — ответ на наше рукопожатие (тип 2, 92 байта, наш [sender], верный mac1),
     * "cookie" — сервер занят и просит cookie; "" — не наш ответ, ждём дальше.
     */
    fun readReply(buf: ByteArray, len: Int, sender: Int, ownPublic: ByteArray): String {
        // The first byte is read as unsigned.
        val type = buf[0].toInt() and 255
        // A response carries our sender index at offset 8; len is checked before reading it.
        if (type == 2 && len == 92 && le(buf, 8) == sender) {
            // A response's mac1 covers its first 60 bytes and is keyed from our own public key.
            val want = mac(hash(LABEL_MAC1, ownPublic), buf, 60)
            // A response with a wrong mac1 yields "" so the caller keeps waiting.
            return if (MessageDigest.isEqual(want, buf.copyOfRange(60, 76))) "ok" else ""
        }
        // A cookie reply is 64 bytes with our index at offset 4; its contents are not checked.
        if (type == 3 && len == 64 && le(buf, 4) == sender) return "cookie"
        return ""
    }

    /**
     * Поиск по [todo] с паузой между пробами. С [mask]: если обычные рукопожатия [MaskCtl.head] молчат
     * при живой сети, пробуем ступени в порядке [ladder]; найденная ступень идёт и на остальные адреса.
     */
    fun scanLoop(
        todo: List<String>,
        probe: (String) -> Pair<String, Long>?,
        pause: () -> Unit,
        cancelled: () -> Boolean,
        progress: (Int, List<Found>) -> Unit,
        stopOn: (Pair<String, Long>) -> Boolean,
        mask: MaskCtl?,
        real: Boolean,
        ladder: () -> List<Int>,
        probeStep: (String, Int) -> Pair<String, Long>? = NoStepProbe,
        onMaskHit: (String, Int, Long) -> Unit,
        online: () -> Boolean,
        onMasking: () -> Unit,
    ): ScanResult {
        // found collects every reply, ok or not, including replies from masking steps.
        val found = ArrayList<Found>()
        var checked = 0
        // step stays 0 until a masking step gets an ok reply; after that every further address is
        // probed with it.
        var step = 0
        // Without a mask or with real false, tried starts true and masking is never tried in this
        // scan.
        var tried = mask == null || !real
        // cancelled() is read again when the result is built, so a cancel during the last probe
        // shows in it.
        fun result() = ScanResult(found.toList(), checked, todo.size, cancelled(), step)
        for ((i, ip) in todo.withIndex()) {
            // Cancel is checked on both sides of the pause so a cancel during the wait stops the
            // scan before the next probe.
            if (cancelled()) break
            // No pause before the first probe.
            if (i > 0) pause()
            if (cancelled()) break
            // Once a masking step is known, probe is no longer called.
            val reply = if (step > 0) probeStep(ip, step) else probe(ip)
            checked++
            if (reply != null) found += Found(ip, reply.second, reply.first, step)
            // progress gets a copy, so later additions do not change what was passed.
            progress(checked, found.toList())
            // stopOn can end the scan on the first wanted reply, e.g. the first ok.
            if (reply != null && stopOn(reply)) return result()
            // молчат все адреса головы (или маскировка уже нужна здесь и молчит первый)
            if (tried || found.isNotEmpty() || checked < (if (mask!!.on) 1 else mask.head.size)) continue
            // Reached only when masking is untried, nothing has answered and checked reached the
            // threshold: 1 when mask.on, otherwise the head size, e.g. after the third silent
            // probe for a head of 3. mask is non-null here, since tried starts true without it.
            // tried is set before the online check, so an offline moment skips masking for the
            // rest of the scan.
            tried = true
            if (!online()) continue
            // Called once per scan, just before the ladder is tried.
            onMasking()
            // Steps come in ladder order with step 0 removed, e.g. [2, 1, 3] when 2 was
            // remembered.
            steps@ for (s in ladder().filter { it > 0 }) {
                for (head in mask!!.head) {
                    if (cancelled()) return result()
                    // Every step probe is paused first, like the main probes.
                    pause()
                    // A silent head address just moves on to the next one.
                    val hit = probeStep(head, s) ?: continue
                    found += Found(head, hit.second, hit.first, s)
                    progress(checked, found.toList())
                    // A cookie or other non-ok reply is recorded but does not pick the step.
                    if (hit.first != "ok") continue
                    // The first ok fixes the step for all remaining addresses and ends the ladder.
                    step = s
                    onMaskHit(head, s, hit.second)
                    if (stopOn(hit)) return result()
                    break@steps
                }
            }
        }
        // Also reached after a ladder that found nothing; the rest of the list is then probed
        // without masking.
        return result()
    }

    // ---- пул рабочих адресов: {"v":1, "xcursor", "cursor", "nets": {сеть: {"at", "eps": {адрес: …}, "mask"}}} ----

    private const val NET_MAX = 16
    /**
     * Per-network entry limit enforced by entry.
     */
    private const val EP_MAX = 64
    /**
     * Example: an entry whose okAt is 8 days old is past OK_TTL, so working skips it while
     * poolPrune keeps it until 14 days after its last "at".
     */
    private const val DAY = 24L * 3600L * 1000L
    private const val OK_TTL = 7 * DAY
    private const val ENTRY_TTL = 14 * DAY
    private const val NET_TTL = 30 * DAY
    private const val MASK_TTL = 7 * DAY
    private const val DUE_MS = 6L * 3600L * 1000L

    /**
     * Version 1 with no networks, the shape nets and poolPrune expect.
     */
    fun poolEmpty(): JSONObject = JSONObject().put("v", 1).put("nets", JSONObject())

    /**
     * A pool without "nets" gets an empty one attached, so even reading functions may add it.
     */
    private fun nets(pool: JSONObject): JSONObject =
        pool.optJSONObject("nets") ?: JSONObject().also { pool.put("nets", it) }

    /**
     * Copies the keys into a list, so callers can remove keys while iterating.
     */
    private fun keys(o: JSONObject): List<String> = o.keys().asSequence().toList()

    /** Адреса сети для чтения (сеть не создаётся). */
    private fun eps(pool: JSONObject, net: String): JSONObject =
        nets(pool).optJSONObject(net)?.optJSONObject("eps") ?: JSONObject()

    /** Сеть для записи: создаётся, помечается временем; сверх предела уходят давние сети. */
    internal fun poolNet(pool: JSONObject, net: String, now: Long): JSONObject {
        // Creates the network if needed and stamps "at" with now before trimming to NET_MAX.
        val all = nets(pool)
        val n = all.optJSONObject(net) ?: JSONObject().also { all.put(net, it) }
        if (n.optJSONObject("eps") == null) n.put("eps", JSONObject())
        n.put("at", now)
        // Stamping first puts this network after every network with an older "at"; when more than
        // one is over the limit, the oldest go first, and ties follow key order.
        val over = all.length() - NET_MAX
        if (over > 0) {
            keys(all).sortedWith(StaleNetsThenByKey(StaleNetsFirst(all)))
                .take(over).forEach { all.remove(it) }
        }
        return n
    }

    /**
     * Touches the network through poolNet, so writing any entry also refreshes the network's "at"
     * and may evict other networks.
     */
    private fun entry(pool: JSONObject, net: String, ep: String, now: Long): JSONObject {
        val list = poolNet(pool, net, now).getJSONObject("eps")
        // A new entry starts empty: no okAt and no fails.
        val e = list.optJSONObject(ep) ?: JSONObject().also { list.put(ep, it) }
        e.put("at", now)
        // When over EP_MAX, the ep being written is filtered out, so it is never the entry removed
        // here.
        val over = list.length() - EP_MAX
        if (over > 0) {
            // первыми уходят чаще отказывавшие, затем давно не отвечавшие
            keys(list).sortedWith(
                EvictOrderThenByKey(ThenLongestSilent(MostFailsFirst(list), list))
            ).filter { it != ep }.take(over).forEach { list.remove(it) }
        }
        // The caller changes the returned object in place; it lives inside the pool.
        return e
    }

    /**
     * An ok note resets fails and stores ms; a failure only adds to fails and keeps the last ok
     * data.
     */
    fun poolNote(pool: JSONObject, net: String, ep: String, ok: Boolean, ms: Long, now: Long) {
        val e = entry(pool, net, ep, now)
        // A missing fails counts as 0, so a first failure sets it to 1.
        if (ok) e.put("okAt", now).put("fails", 0).put("ms", ms) else e.put("fails", e.optInt("fails") + 1)
    }

    /**
     * Like an ok poolNote but without ms, so an earlier ms stays and msOr keeps using it.
     */
    fun poolWorked(pool: JSONObject, net: String, ep: String, now: Long) {
        entry(pool, net, ep, now).put("okAt", now).put("fails", 0)
    }

    /**
     * Same as a failing poolNote.
     */
    fun poolFailed(pool: JSONObject, net: String, ep: String, now: Long) {
        val e = entry(pool, net, ep, now)
        e.put("fails", e.optInt("fails") + 1)
    }

    /** Рабочие адреса сети: отвечали недавно и с тех пор не отказывали. */
    private fun working(pool: JSONObject, net: String, now: Long): HashMap<String, JSONObject> {
        // Read only; a missing network gives an empty object and nothing is created.
        val list = eps(pool, net)
        val out = HashMap<String, JSONObject>()
        for (k in keys(list)) {
            val e = list.optJSONObject(k) ?: continue
            val okAt = e.optLong("okAt")
            // Working means an ok within OK_TTL and no failure since, since any ok resets fails to
            // 0.
            if (okAt > 0L && e.optInt("fails") == 0 && now - okAt < OK_TTL) out[k] = e
        }
        return out
    }

    /**
     * Count of working entries only, not of all stored entries.
     */
    fun poolCount(pool: JSONObject, net: String, now: Long): Int = working(pool, net, now).size

    /**
     * Empty string when the network has no working entry.
     */
    fun poolLast(pool: JSONObject, net: String, now: Long): String {
        val alive = working(pool, net, now)
        return alive.keys.sortedWith(FreshestOkThenByKey(FreshestOkFirst(alive)))
            .firstOrNull().orEmpty()
    }

    /** Рабочие адреса, лучшие первыми: свежий ответ, затем быстрый. */
    fun poolRank(pool: JSONObject, net: String, now: Long, exclude: List<String>): List<String> {
        // Works on a fresh map, so removing excluded addresses does not touch the pool.
        val alive = working(pool, net, now)
        exclude.forEach { alive.remove(it) }
        // Ties under FreshestOkFirst fall back to msOr, so an entry without ms (99 999) sorts
        // after measured ones, then to the key order comparator.
        return alive.keys.sortedWith(
            RankOrderThenByKey(ThenFastest(FreshestOkFirst(alive), alive))
        )
    }

    /** Когда-то отвечавшие адреса, давно не проверенные, — давние первыми; курсор считает перепроверки. */
    fun poolDue(pool: JSONObject, net: String, now: Long, cursor: Int, count: Int): Due {
        // Only entries that once answered and were not touched for at least DUE_MS qualify, e.g.
        // "at" 7 hours ago is due and 5 hours ago is not.
        val all = eps(pool, net)
        val list = JSONObject()
        for (k in keys(all)) {
            val e = all.optJSONObject(k) ?: continue
            if (e.optLong("okAt") > 0L && now - e.optLong("at") >= DUE_MS) list.put(k, e)
        }
        // At most count keys are taken.
        val due = keys(list).sortedWith(LongestUncheckedThenByKey(LongestUncheckedFirst(list))).take(count)
        // The cursor does not pick entries; it only advances by the number returned.
        return Due(due, cursor + due.size)
    }

    /**
     * Networks older than NET_TTL and entries older than ENTRY_TTL are removed.
     */
    fun poolPrune(pool: JSONObject, now: Long) {
        val all = nets(pool)
        for (net in keys(all)) {
            val n = all.optJSONObject(net)
            // A network value that is not an object is removed as well.
            if (n == null || now - n.optLong("at") > NET_TTL) { all.remove(net); continue }
            val list = n.optJSONObject("eps") ?: continue
            // An entry that is not an object reads as "at" 0 and so counts as expired.
            keys(list).filter { now - (list.optJSONObject(it)?.optLong("at") ?: 0L) > ENTRY_TTL }.forEach { list.remove(it) }
        }
    }

    /** Время ответа записи; без него — заведомо большое. */
    fun msOr(entry: JSONObject): Long = if (entry.has("ms")) entry.optLong("ms") else 99_999L

    // ---- память ступени маскировки по сетям ----

    fun maskGet(pool: JSONObject, net: String, now: Long): Pair<Int, Long>? {
        val m = nets(pool).optJSONObject(net)?.optJSONObject("mask") ?: return null
        val step = m.optInt("step")
        val at = m.optLong("at")
        // Only steps 1..LADDER.size−1 are kept, so a stored 0 or out-of-range step, or one older
        // than MASK_TTL, reads as none.
        if (step !in 1 until LADDER.size || now - at > MASK_TTL) return null
        return step to at
    }

    /**
     * 0 means no masking is remembered.
     */
    fun maskStep(pool: JSONObject, net: String, now: Long): Int = maskGet(pool, net, now)?.first ?: 0

    /** Запоминает ступень; 0 — забывает. */
    fun maskNote(pool: JSONObject, net: String, step: Int, now: Long) {
        // Uses poolNet, so remembering a step creates and stamps the network and may evict others.
        val n = poolNet(pool, net, now)
        // A step of 0 or less removes the memory instead of storing it.
        if (step <= 0) n.remove("mask") else n.put("mask", JSONObject().put("step", step).put("at", now))
    }

    /**
     * Unlike maskNote, this neither creates nor stamps the network.
     */
    fun maskForget(pool: JSONObject, net: String) {
        nets(pool).optJSONObject(net)?.remove("mask")
    }

    /** Порядок ступеней для пробы: запомненная первой. */
    fun ladderOrder(pool: JSONObject, net: String, now: Long): List<Int> =
        (listOfNotNull(maskGet(pool, net, now)?.first) + (1 until LADDER.size)).distinct()

    // ---- внешний обход ----

    private fun extSize(): Int = EXT_PORTS.size * EXT_NETS.size * 254

    /** Адрес обхода номер [i]: порты и сети чередуются, затем хосты 1…254. */
    private fun extAt(i: Int): String {
        // With the lists as initialised, p is 52 and n is 7, so the walk covers 52 × 7 × 254
        // positions.
        val p = EXT_PORTS.size
        val n = EXT_NETS.size
        // Ports change fastest, then networks, then the host: i 0 → first net, host 1, port 2408;
        // i 1 → same net and host, port 500; i 52 → second net, host 1; i 364 → first net, host 2.
        return "${EXT_NETS[i / p % n]}.${1 + i / (p * n)}:${EXT_PORTS[i % p]}"
    }

    /** [count] новых внешних адресов с позиции [cursor], без [exclude] и уже известных этой сети. */
    fun extCandidates(pool: JSONObject, net: String, now: Long, cursor: Int, count: Int, exclude: List<String>): Due {
        // An empty port or network list makes size 0, and the function then returns nothing.
        val size = extSize()
        // Returns the cursor unchanged, so later calls continue from the same place.
        if (size == 0 || count <= 0) return Due(emptyList(), cursor)
        val skip = exclude.toHashSet()
        val known = eps(pool, net)
        val out = ArrayList<String>()
        // floorMod maps any cursor into 0..size−1, negative ones included.
        var at = Math.floorMod(cursor, size)
        var steps = 0
        // At most one full round is walked, so a fully excluded range ends instead of looping.
        while (out.size < count && steps < size) {
            val ep = extAt(at)
            // The returned cursor is the position after the last one examined, wrapping to 0 at
            // the end.
            at = (at + 1) % size
            steps++
            if (ep !in skip && !known.has(ep)) { out += ep; skip += ep }
        }
        return Due(out, at)
    }

    /** До [max] новых адресов, сначала похожие на те, что уже работали в этой сети. */
    fun widenList(pool: JSONObject, net: String, now: Long, cursor: Int, exclude: List<String>, max: Int): Due {
        // Built-in batch addresses are excluded along with exclude, so only addresses outside the
        // batches are offered.
        val due = extCandidates(pool, net, now, cursor, max, ALL_ENDPOINTS + exclude)
        // Every entry that ever had an ok counts, regardless of age or later failures.
        val good = eps(pool, net).let { list -> keys(list).filter { list.optJSONObject(it)?.optLong("okAt") ?: 0L > 0L } }
            .mapNotNull { parseEndpoint(it) }
        val pref = Pref(good.map { it.port }.toSet(), good.map { it.host.substringBeforeLast('.') }.toSet())
        // Only the order changes; the cursor is the one from extCandidates.
        return Due(due.list.sortedWith(ClosestToWorkedFirst(pref)), due.cursor)
    }

    /** Меньше — раньше: совпал порт и сеть /24 с работавшими. */
    fun widenListScore(pref: Pref, ep: String): Int {
        // An address that does not parse scores 3, after every parsable one.
        val t = parseEndpoint(ep) ?: return 3
        // Scores range 0..2: 0 when both port and /24 match worked ones, 1 for one match, 2 for
        // none; an IPv6 host has no '.', so its whole host is compared.
        return (if (t.port in pref.ports) 0 else 1) + (if (t.host.substringBeforeLast('.') in pref.nets) 0 else 1)
    }
}
