package com.briravan.sub.v2.vpn

import org.json.JSONObject

/**
 * Исходящий узел: тег, JSON-конфиг [json] и, для цепочки, конфиг хопа [hop].
 */
data class Outbound(val tag: String, val json: JSONObject, val hop: JSONObject? = null) {
    val type: String get() = json.optString("type")
    val server: String get() = json.optString("server").ifBlank {
        json.optJSONArray("peers")?.optJSONObject(0)?.optString("address") ?: ""
    }
    val port: Int get() = json.optInt("server_port", 0).takeIf { it > 0 }
        ?: json.optJSONArray("peers")?.optJSONObject(0)?.optInt("port", 0) ?: 0
    val isChain: Boolean get() = hop != null
    /** Узел WARP узнаём по тегу. */
    val isWarp: Boolean get() = tag == "WARP · Cloudflare"
}
