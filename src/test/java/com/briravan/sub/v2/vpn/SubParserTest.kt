package com.briravan.sub.v2.vpn

import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubParserTest {
    private val u = "11111111-2222-3333-4444-555555555555"

    @Test
    fun parsesEachLinkKind() {
        val ss = Base64.getEncoder().encodeToString("aes-256-gcm:secret".toByteArray())
        val text = """
            ["vless://$u@v.example.org:8443?security=reality&type=tcp&flow=xtls-rprx-vision&pbk=PUB&sid=ab&sni=sni.example&fp=firefox#Germany%20One",
            "vless://$u@w.example?security=tls&type=ws&path=%2Fws&host=cdn.example&flow=x&fp=weird#WS",
            hy2://pa+ss@h.example?obfs=salamander&obfs-password=op&insecure=1#Hy,
            trojan://pw@[2001:db8::5]:2053?type=grpc&serviceName=svc#Trojan%20NL
            tuic://uu:p+p@u.example:10443?congestion_control=cubic&reduce_rtt=1#TUIC%20FI
            vless://host.example:443#NoUser
            ss://$ss@s.example:8388#SS%20Box]
        """.trimIndent()
        val obs = SubParser.parse(text)
        assertEquals(listOf("Germany One", "NOVA VLESS 2", "NOVA HYSTERIA2 3", "Trojan NL", "TUIC FI", "SS Box"), obs.map { it.tag })
        val got = listOf(
            "server server_port flow tls.server_name tls.insecure tls.utls.fingerprint tls.reality.public_key tls.reality.short_id",
            "flow server_port transport.type transport.path transport.headers.Host tls.server_name tls.utls.fingerprint",
            "password obfs.type obfs.password tls.insecure tls.utls",
            "server tls.alpn transport.service_name tls.utls.enabled",
            "uuid password congestion_control udp_relay_mode zero_rtt_handshake tls.alpn tls.utls",
            "type server server_port method password",
        ).mapIndexed { i, keys -> keys.split(" ").joinToString(" ") { k -> k.split('.').fold(obs[i].json as Any?) { o, n -> (o as? JSONObject)?.opt(n) }.toString() } }
        assertEquals(listOf(
            "v.example.org 8443 xtls-rprx-vision sni.example true firefox PUB ab",
            "null 443 ws /ws cdn.example cdn.example chrome",
            "pa+ss salamander op true null",
            "2001:db8::5 [\"h2\"] svc true",
            "uu p+p cubic native true [\"h3\"] null",
            "shadowsocks s.example 8388 aes-256-gcm secret",
        ), got)
    }

    @Test
    fun chainsDuplicatesBase64AndDeadNodes() {
        val inner = "vless://$u@hop.example:443?security=tls#inner"
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(inner.toByteArray())
        val chain = "vless://$u@main.example:443?security=tls&mvchain=$token#Same"
        val lines = listOf(
            chain, chain, "vless://$u@b.example:443#Same",
            "vless://$u@server7node.provider.example:443#Dead",
            "vless://$u@de1.relay.example:8880#Relay",
            "vless://$u@x.example:443#%D0%9F%D1%80%D1%8F%D0%BC%D0%BE%D0%B9%20RU",
        ).joinToString("\n")
        for (body in listOf(lines, Base64.getMimeEncoder().encodeToString(lines.toByteArray()))) {
            val obs = SubParser.parse(body)
            assertEquals(listOf("Same #1", "Same #2", "Relay"), obs.map { it.tag })
            val c = obs[0]
            assertEquals("⛓ Same #1", c.json["detour"])
            assertEquals("⛓ Same #1 hop.example", "${c.hop!!["tag"]} ${c.hop!!["server"]}")
            assertEquals("Same #1", c.json["tag"])
            assertNull(obs[1].hop)
        }
    }

    @Test
    fun fetchAddsChainHeadersAndMapsErrors() {
        MockWebServer().use { srv ->
            srv.enqueue(MockResponse().setBody("  body \n"))
            srv.enqueue(MockResponse().setBody("x"))
            srv.enqueue(MockResponse().addHeader("X-Hwid-Max-Devices-Reached", "TRUE").addHeader("X-Hwid-Limit", "3"))
            srv.enqueue(MockResponse().addHeader("X-Device-Limit", "reached"))
            srv.enqueue(MockResponse().setResponseCode(503))
            val base = srv.url("/").toString()
            assertEquals("body", SubParser.fetch(base + "api/sub/abc", mapOf("x-hwid" to "id1", "x-empty" to " ")))
            val r = srv.takeRequest()
            assertEquals("/api/sub/abc?chain=1", r.path)
            assertEquals("id1 null NOVA-Android/2.0 sing-box", "${r.getHeader("x-hwid")} ${r.getHeader("x-empty")} ${r.getHeader("User-Agent")}")
            SubParser.fetch(base + "sub/x?chain=0", emptyMap(), timeoutMs = 5_000)
            assertEquals("/sub/x?chain=0", srv.takeRequest().path)
            for (limit in listOf(3, 0)) try {
                SubParser.fetch(base + "sub/a", emptyMap()); fail()
            } catch (e: DeviceLimitException) { assertEquals(limit, e.limit) }
            try { SubParser.fetch(base + "sub/a", emptyMap()); fail() }
            catch (e: IllegalStateException) { assertTrue(e.message!!.contains("503")) }
        }
    }
}
