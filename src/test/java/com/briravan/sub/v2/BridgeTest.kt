package com.briravan.sub.v2

import android.Manifest
import android.content.Intent
import android.webkit.WebView
import com.briravan.sub.data.api.MagicDns
import com.briravan.sub.v2.vpn.MvVpnService
import com.briravan.sub.v2.vpn.Outbound
import com.briravan.sub.v2.vpn.Subs
import com.briravan.sub.v2.vpn.VpnState
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

/** Главный экран и его мост: страница, цель из уведомления, подключение, пинг, HTTP-гонка, подписка. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun bridge() = Bridge(app, WebView(app))
    private val closedPort get() = ServerSocket(0).use { it.localPort }

    @Test fun activityLoadsPageWithBridgeAndTakesTargetOnce() {
        val start = Intent(app, MainActivity::class.java).putExtra(NotifyTarget.EXTRA, "Diag")
        val ctl = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        val web = shadowOf(ctl.get().web)
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertTrue(app.assets.open("index.html").reader().readText().contains("Bridge.status()"))
        val b = web.getJavascriptInterface("Bridge") as Bridge
        assertEquals("diag", b.target())
        assertEquals("", b.target())
        ctl.newIntent(Intent(app, MainActivity::class.java).putExtra(NotifyTarget.EXTRA, "settings"))
        assertEquals("settings", b.target())
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(ctl.get()).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun connectKeepsVpnLastAndStartsService() {
        ShadowVpnService.setPrepareResult(null) // согласие на VPN уже дано
        Store.uiSet(app, "app_settings", """{"selectedNodeTag":"auto"}""")
        bridge().connect(" https://sub.example/s/1 ")
        val last = Store.getJson(app, "vpn_last")!!
        assertEquals("https://sub.example/s/1", last.getString("url"))
        assertEquals("auto", last.getJSONObject("settings").getString("selectedNodeTag"))
        assertEquals(MvVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun pingGivesMsForOpenPortsAndLeavesUdpOut() {
        // ProbeGate's pacing outlives a test in this JVM while the host's clock starts over:
        // moving the clock on puts pauses left by earlier tests in the past.
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        val open = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        fun key(tag: String, type: String, host: String, port: Int) =
            Outbound(tag, JSONObject().put("type", type).put("server", host).put("server_port", port))
        val keys = listOf(
            key("A", "vless", "127.0.0.1", open.localPort),
            key("U", "hysteria2", "127.0.0.1", 443),
            key("B", "trojan", "127.0.0.2", closedPort),
        )
        val b = bridge()
        val plain = runBlocking { b.pingKeys(keys, false) }
        assertTrue(plain.getInt("A") >= 1)
        assertEquals(-1, plain.getInt("B"))
        assertFalse(plain.has("U"))
        open.close()
    }

    @Test fun httpRaceTakesDirectWhenCoreIsDownAndCoreWhenDirectIsSlow() {
        val direct = MockWebServer()
        val core = MockWebServer()
        val b = bridge()
        val req = Request.Builder().url(direct.url("/x")).build()
        direct.enqueue(MockResponse().setBody("direct"))
        VpnState.checkPort = closedPort
        val r1 = runBlocking { b.race(req, 5_000L) } as JSONObject
        assertEquals("direct", r1.getString("via"))
        assertEquals("direct", r1.getString("body"))

        direct.enqueue(MockResponse().setBody("late").setHeadersDelay(4, TimeUnit.SECONDS))
        core.enqueue(MockResponse().setBody("core"))
        VpnState.checkPort = core.port
        val r2 = runBlocking { b.race(req, 5_000L) } as JSONObject
        assertEquals("core", r2.getString("via"))
        assertEquals("core", r2.getString("body"))
        assertTrue(core.takeRequest().requestLine.contains(direct.url("/x").toString()))
        VpnState.checkPort = 0
        direct.shutdown(); core.shutdown()
    }

    @Test fun refreshSubRetriesAfterFailureAndStopsOnceOk() {
        MagicDns.resolver = "http://127.0.0.1:$closedPort/dns-query"
        Bridge.SUB_RETRY_MS = listOf(300L, 300L, 300L)
        val failing = AtomicBoolean(true)
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (failing.get()) MockResponse().setResponseCode(500)
                else MockResponse().setBody("vless://id@127.0.0.1:443?type=tcp#K1\n")
        }
        val b = bridge()
        runBlocking { b.refreshSub(server.url("/s").toString(), 0) }
        assertFalse(Subs.last!!.ok)
        failing.set(false)
        val until = System.currentTimeMillis() + 5_000
        while (Subs.last?.ok != true && System.currentTimeMillis() < until) Thread.sleep(50)
        assertTrue(Subs.last!!.ok)
        val n = server.requestCount
        Thread.sleep(1_000)
        assertEquals(n, server.requestCount)
        server.shutdown()
    }
}
