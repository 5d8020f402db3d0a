package com.briravan.sub.data.api

import com.briravan.sub.v2.vpn.Cidr
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * DNS приложения: системный резолвер, а если он не знает имени, DNS-over-HTTPS [resolver].
 * [cloudflare] даёт адреса имени из сетей Cloudflare: по ним подписка грузится «с привязкой».
 */
object MagicDns : Dns {
    /** DoH-резолвер (JSON); адрес — IP, чтобы самому не требовать DNS. */
    internal var resolver = "https://1.1.1.1/dns-query"

    /** Сети Cloudflare (IPv4). */
    internal var ranges = listOf(
        "173.245.48.0/20", "103.21.244.0/22", "103.22.200.0/22", "103.31.4.0/22", "141.101.64.0/18",
        "108.162.192.0/18", "190.93.240.0/20", "188.114.96.0/20", "197.234.240.0/22", "198.41.128.0/17",
        "162.158.0.0/15", "104.16.0.0/13", "104.24.0.0/14", "172.64.0.0/13", "131.0.72.0/22",
    )

    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(4, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS).build()
    }

    override fun lookup(hostname: String): List<InetAddress> =
        try {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
            doh(hostname).ifEmpty { throw e }
        }

    fun cloudflare(host: String): List<InetAddress> =
        runCatching { doh(host) }.getOrDefault(emptyList())
            .filter { a -> ranges.any { Cidr.parse(it).contains(Cidr.parse(a.hostAddress + "/32")) } }

    private fun doh(host: String): List<InetAddress> {
        val url = resolver.toHttpUrl().newBuilder().addQueryParameter("name", host)
            .addQueryParameter("type", "A").build()
        val req = Request.Builder().url(url).header("accept", "application/dns-json").build()
        val body = client.newCall(req).execute().use { it.body?.string().orEmpty() }
        val answers = JSONObject(body).optJSONArray("Answer") ?: return emptyList()
        return (0 until answers.length()).map { answers.getJSONObject(it) }
            .filter { it.optInt("type") == 1 }
            .map { InetAddress.getByName(it.getString("data")) }
    }
}
