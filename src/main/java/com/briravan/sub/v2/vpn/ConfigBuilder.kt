package com.briravan.sub.v2.vpn

import android.content.Context
import com.briravan.sub.v2.Store
import org.json.JSONArray
import org.json.JSONObject
import java.net.ServerSocket
import java.security.SecureRandom

/**
 * Конфигурация ядра (sing-box JSON) из ключей подписки и настроек приложения:
 * селектор по ключам, хопы цепочек, TUN, локальный проверочный прокси, DNS и наборы правил.
 */
object ConfigBuilder {

    /** Тег селектора ключей. */
    const val SELECTOR = "select"

    /** Тег проверочного входа (HTTP-прокси на 127.0.0.1). */
    const val CHECK_IN = "check-in"

    /** Наборы правил: имя → путь файла (готовит MvApp). */
    @Volatile var ruleSets: Map<String, String> = emptyMap()

    class Result(
        val json: JSONObject,
        /** Ключ, выбранный в конфиге. */
        val selected: String,
        val checkPort: Int,
        val checkUser: String,
        val checkPass: String,
        val stack: String,
        val mtu: Int,
    )

    fun build(ctx: Context, subKeys: List<Outbound>, settings: JSONObject): Result {
        // WARP — ещё одна локация, если показан; его адрес — последний рабочий в этой сети.
        Warp.prefer(ctx)
        val keys = subKeys + listOfNotNull(Warp.outbound(ctx))
        val want = settings.optString("selectedNodeTag", "auto")
        val selected = keys.firstOrNull { it.tag == want }?.tag ?: keys.first().tag
        val compat = settings.optBoolean("compat", false)
        // Стек и MTU — как их описывает Diag.tunnelInfo.
        val stack = when {
            Store.getString(ctx, "tun_gvisor_for", "").isNotEmpty() || compat -> "gvisor"
            settings.optString("tunStack", "auto") in setOf("system", "gvisor", "mixed") -> settings.optString("tunStack")
            else -> "gvisor"
        }
        val mtu = if (compat) 1360 else settings.optInt("tunMtu", 4064).let { if (it == 8000) 4064 else it }

        val tun = JSONObject().put("type", "tun").put("tag", "tun-in")
            .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
            .put("mtu", mtu).put("stack", stack).put("auto_route", true)
        if (settings.optString("appMode", "exclude") == "include") {
            tun.put("include_package", settings.optJSONArray("includedApps") ?: JSONArray())
        } else {
            val out = JSONArray(settings.optJSONArray("excludedApps")?.toString() ?: "[]")
            if (settings.optBoolean("russianBypass", true) && settings.optBoolean("ruApps", true)) {
                MvVpnService.RU_APPS.forEach { out.put(it) }
            }
            tun.put("exclude_package", out)
        }

        val port = ServerSocket(0).use { it.localPort }
        val user = "mv" + hex(4)
        val pass = hex(16)
        // Общий пользователь идёт через селектор, пользователь "<user>-<i>" — через ключ i (проверки по ключам).
        val users = JSONArray().put(JSONObject().put("username", user).put("password", pass))
        keys.indices.forEach { users.put(JSONObject().put("username", "$user-$it").put("password", pass)) }
        val check = JSONObject().put("type", "http").put("tag", CHECK_IN)
            .put("listen", "127.0.0.1").put("listen_port", port).put("users", users)

        val outbounds = JSONArray()
        outbounds.put(JSONObject().put("type", "selector").put("tag", SELECTOR)
            .put("outbounds", JSONArray(keys.map { it.tag })).put("default", selected))
        keys.forEach { outbounds.put(it.json) }
        // Хоп цепочки — отдельный outbound; ключ идёт через него (detour).
        keys.mapNotNull { it.hop }.distinctBy { it.optString("tag") }.forEach { outbounds.put(it) }
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))

        val dnsServers = mutableListOf(
            JSONObject().put("type", "https").put("tag", "dns-remote").put("server", "1.1.1.1").put("detour", SELECTOR),
            JSONObject().put("type", "local").put("tag", "dns-direct"),
        )
        val local = LocalDns.build(settings, SELECTOR, "dns-remote", "dns-direct") { t -> dnsServers.any { it.optString("tag") == t } }
        dnsServers += local.servers

        val rules = JSONArray()
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        keys.forEachIndexed { i, k -> rules.put(JSONObject().put("auth_user", JSONArray().put("$user-$i")).put("outbound", k.tag)) }
        if (settings.optBoolean("blockQuic", false)) rules.put(JSONObject().put("network", "udp").put("port", 443).put("action", "reject"))
        val used = LinkedHashSet<String>()
        fun sets(names: List<String>): JSONArray = JSONArray(names.filter { it in ruleSets }.also { used += it })
        if (settings.optBoolean("adBlock", false)) {
            sets(listOf("geosite-ads")).takeIf { it.length() > 0 }?.let { rules.put(JSONObject().put("rule_set", it).put("action", "reject")) }
        }
        if (settings.optBoolean("russianBypass", true)) {
            sets(listOf("geosite-ru", "geosite-gov-ru", "geoip-ru", "geoip-by")).takeIf { it.length() > 0 }
                ?.let { rules.put(JSONObject().put("rule_set", it).put("outbound", "direct")) }
        }
        if (settings.optBoolean("torrentDirect", false)) rules.put(JSONObject().put("protocol", "bittorrent").put("outbound", "direct"))

        val json = JSONObject()
            .put("log", JSONObject().put("level", "info"))
            .put("dns", JSONObject().put("servers", JSONArray(dnsServers)).put("rules", JSONArray(local.rules)).put("final", "dns-remote"))
            .put("inbounds", JSONArray().put(tun).put(check))
            .put("outbounds", outbounds)
            .put("route", JSONObject().put("rules", rules).put("final", SELECTOR).put("auto_detect_interface", true)
                .put("rule_set", JSONArray(used.map {
                    JSONObject().put("type", "local").put("tag", it).put("format", "binary").put("path", ruleSets[it])
                })))
        return Result(json, selected, port, user, pass, stack, mtu)
    }

    private fun hex(n: Int): String = ByteArray(n).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
