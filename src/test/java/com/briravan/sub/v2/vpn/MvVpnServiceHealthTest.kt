/*
 * Exercises the service's health logic against a MockWebServer that plays the core's check proxy.
 * It covers replacing a silent key, waiting for uplink, the start watchdog, TUN stack switching,
 * data checks and per-network ranking. The dispatcher decodes the Basic Proxy-Authorization login
 * to learn which key a probe used, and records it in asked, so tests can assert which keys were
 * tried. setUp points the probe URLs, check port and credentials at the server, and builds a
 * service with five keys and a started libbox selector. It marks the service ready and connected
 * on key A.
 */
package com.briravan.sub.v2.vpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.SubFetch
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import java.time.Duration
import java.util.Base64
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

/**
 * Здоровье и данные: замена ключа, ожидание интернета, сторож, TUN без TCP, проверки данными, ранжирование.
 * Локальный сервер играет прокси проверки: ключ узнаётся по логину (общий — текущий, «-i» — i-й ключ).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MvVpnServiceHealthTest {
    private val app = RuntimeEnvironment.getApplication()
    private val web = MockWebServer()
    /**
     * Canned responses keyed by login; an unlisted login gets 204.
     */
    private val answers = HashMap<String, () -> MockResponse>()
    /**
     * Logins in arrival order. The server thread appends while the test reads, so both sides lock
     * on the list.
     */
    private val asked = ArrayList<String>()
    private lateinit var ctl: ServiceController<MvVpnService>
    private lateinit var s: MvVpnService

    /** Задержки корутин без ожидания (для 20 с + 10 с в watchTun). */
    @OptIn(InternalCoroutinesApi::class)
    private object Instant : CoroutineDispatcher(), Delay {
        override fun dispatch(context: CoroutineContext, block: Runnable) = block.run()
        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) =
            continuation.resumeWith(Result.success(Unit))
    }

    @Before fun setUp() {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The login is the part before the colon; a request without the header throws
                // here.
                val user = String(Base64.getDecoder().decode(request.getHeader("Proxy-Authorization")!!.removePrefix("Basic ")))
                    .substringBefore(':')
                synchronized(asked) { asked += user }
                return answers[user]?.invoke() ?: MockResponse().setResponseCode(204)
            }
        }
        web.start()
        SubFetch.TEST_URL = "http://127.0.0.1:${web.port}/generate_204"
        DATA_URL = "http://127.0.0.1:${web.port}/data"
        VpnState.checkPort = web.port
        VpnState.checkUser = "mv"
        VpnState.checkPass = "p"
        network(true)
        ctl = Robolectric.buildService(MvVpnService::class.java).create()
        s = ctl.get()
        s.keys = listOf("A", "B", "C", "D", "E").mapIndexed { i, t ->
            Outbound(t, JSONObject().put("type", "vless").put("server", "10.0.0.${i + 1}").put("server_port", 8443))
        }
        val platform = object : PlatformInterface {
            // There is no real TUN: openTun returns -1 and log lines are dropped.
            override fun openTun(options: TunOptions) = -1
            override fun localDNSTransport() = null
            override fun writeLog(message: String) {}
        }
        // A minimal core with only a selector over the five key tags, under the tag the service
        // selects through.
        s.server = Libbox.newService(JSONObject().put("outbounds", JSONArray().put(JSONObject().put("type", "selector")
            .put("tag", ConfigBuilder.SELECTOR).put("outbounds", JSONArray(s.keys.map { it.tag })))).toString(), platform)
            .also { it.start() }
        // Set by hand so the health code treats the connection as up without a real start.
        s.ready = true
        s.coreReady = true
        VpnState.selected = "auto"
        VpnState.active = "A"
        VpnState.set("connected", "")
        // Clears probe gating and network stats so tests do not share history.
        ProbeGate.forget()
        NetStats.reset(app)
    }

    @After fun tearDown() {
        ctl.destroy()
        web.shutdown()
    }

    /** Физическая сеть Wi-Fi с интернетом или без него. */
    private fun network(on: Boolean) {
        // Replaces the active network's capabilities with Wi-Fi, adding internet capability only
        // when on is true.
        val real = app.getSystemService(ConnectivityManager::class.java)!!
        val cm = shadowOf(real)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        cm.setNetworkCapabilities(real.activeNetwork, caps)
    }

    private fun until(what: String, ms: Long = 10_000, ok: () -> Boolean) {
        // Polls every 20 ms until ok holds, and fails with the current status and message once ms
        // has passed.
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            assertTrue("$what: ${VpnState.status} ${VpnState.message}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test fun silentKeyIsSuspectedAndReplacedByTheNextRankedKey() {
        // Здесь раньше работал C — он выше B по рангу.
        NetStats.record(app, s.physicalNetwork(), "C", "WS", true)
        answers["mv"] = { MockResponse().setResponseCode(502) }
        // The probe through login mv, which is the current key A, gets 502, so A comes under
        // suspicion.
        runBlocking { s.quickCheckAfterDelay(s.gen, "тест") }
        until("замена") { VpnState.active == "C" && VpnState.selected == "auto" }
        // C ranks above B from its recorded success, so B's login mv-1 never reaches the server.
        assertFalse("B не пробовали", "mv-1" in synchronized(asked) { asked.toList() })
        assertTrue(NetStats.history(app, s.physicalNetwork()).isRejected("A"))
    }

    @Test fun rankingPrefersKeysThatWorkedOnThisNetwork() {
        val net = s.physicalNetwork()
        NetStats.record(app, net, "C", "WS", true, latencyMs = 120)
        NetStats.record(app, net, "A", "WS", false)
        // C with a success comes first and A with a failure comes last; untried keys keep their
        // given order.
        assertEquals(listOf("C", "B", "D", "E", "A"), s.ranked(listOf("A", "B", "C", "D", "E")))
    }

    @Test fun probeFailureWithoutUplinkWaitsInsteadOfRelaunching() {
        // Short uplink polling so the wait ends soon after the network comes back.
        UPLINK_POLL_MS = 50L
        answers["mv"] = { MockResponse().setResponseCode(502) }
        network(false)
        // Будь перезапуск, он взял бы сохранённое подключение и сменил поколение.
        Store.putJson(app, "vpn_last", JSONObject().put("url", "http://127.0.0.1:1/sub"))
        val gen = s.gen
        // A failed probe with no internet capability should lead to waiting, not a relaunch.
        s.recover("тест", true)
        until("проба") { "mv" in synchronized(asked) { asked.toList() } }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        until("ожидание интернета") { s.waitingUplink }
        shadowOf(Looper.getMainLooper()).idle()
        // Same status and generation as before, so no relaunch happened while waiting.
        assertEquals("connected $gen", "${VpnState.status} ${s.gen}")
        network(true)
        // Once internet returns, waiting ends and the health job is active again.
        until("интернет вернулся") { !s.waitingUplink && s.healthJob?.isActive == true }
        assertEquals("connected", VpnState.status)
    }

    @Test fun watchdogRelaunchesStuckStartWithBackoffAndStopsAtThree() {
        Store.setBool(app, "", true)
        VpnState.set("connecting", "Подключаемся: тест")
        // changedAt is private, so reflection moves the connecting state 20 s into the past to
        // make the start look stuck.
        VpnState::class.java.getDeclaredField("changedAt").apply { isAccessible = true }
            .setLong(null, System.currentTimeMillis() - 20_000)
        until("первый перезапуск", 4_000) { s.retries == 1 }
        // Вторая попытка — не раньше BACKOFF[1] после первой.
        s.lastRestartAt = System.currentTimeMillis() - 20_000
        // 2.5 s of real time gives the watchdog a chance to act, yet retries must stay 1.
        Thread.sleep(2_500)
        assertEquals(1, s.retries)
        s.lastRestartAt = System.currentTimeMillis() - MvVpnService.BACKOFF[1] - 1_000
        until("второй", 4_000) { s.retries == 2 }
        s.lastRestartAt = System.currentTimeMillis() - MvVpnService.BACKOFF[2] - 1_000
        until("третий", 4_000) { s.retries == 3 }
        // Even with no backoff pending, the count stops at three.
        s.lastRestartAt = 0L
        Thread.sleep(2_500)
        assertEquals(3, s.retries)
    }

    @Test fun dnsWithoutTcpThroughTunSwitchesToGvisor() {
        // System stack with zeroed TUN counters, then seven DNS connections over UDP port 53 from
        // tun-in and no TCP.
        VpnState.stack = "system"
        VpnState.tunTcp = 0
        VpnState.tunDns = 0
        repeat(7) { s.connOpened("d$it", "tun-in", "dns", "udp", 53, 100, false, false) }
        // Instant makes watchTun's delays immediate; idling the main looper runs any work it
        // posted.
        runBlocking(Instant) { watchTun(s.gen, s, 0, 0, "тест") }
        shadowOf(Looper.getMainLooper()).idle()
        // A non-empty tun_gvisor_for records the switch to gvisor.
        assertTrue(Store.getString(app, "tun_gvisor_for", "").isNotEmpty())
        // С TCP через TUN туннель исправен.
        Store.putString(app, "tun_gvisor_for", "")
        VpnState.set("connected", "")
        // One TCP connection through tun-in is enough for the tunnel to count as working.
        s.connOpened("t1", "tun-in", "A", "tcp", 443, 100, false, false)
        runBlocking(Instant) { watchTun(s.gen, s, 0, 0, "тест") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", Store.getString(app, "tun_gvisor_for", ""))
    }

    @Test fun dataChecksGiveOkCutDeadAndSkippedWithinBudget() {
        // A full DATA_BYTES body for the current key. Each response gets a copy because a Buffer
        // is consumed when it is sent.
        val body = Buffer().write(ByteArray(DATA_BYTES.toInt()))
        answers["mv"] = { MockResponse().setBody(body.copy()) }
        // B is cut mid-body, C drops after the request, and D's handler moves the clock two
        // minutes before answering in full.
        answers["mv-1"] = { MockResponse().setBody(Buffer().write(ByteArray(16_384))).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) }
        answers["mv-2"] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        answers["mv-3"] = { ShadowSystemClock.advanceBy(Duration.ofMinutes(2)); MockResponse().setBody(body.copy()) }
        val r = runBlocking { s.dataCheckKeys(listOf("A", "B", "C"), 60_000L) }
        assertTrue(r["A"]!!.ok && r["A"]!!.bytes == DATA_BYTES)
        assertTrue(r["B"]!!.cut && r["B"]!!.bad && r["B"]!!.bytes in 1..32_768)
        assertTrue(r["C"]!!.dead && r["C"]!!.bytes == 0L)
        // One cut among real keys, with A passing, sets cutReal but not cutAll and fills the data
        // table.
        assertTrue(VpnState.cutReal && !VpnState.cutAll && VpnState.dataTable().isNotBlank())
        // Within 600,000 ms, recentData returns the very result object stored by the check.
        assertSame(r["A"], s.recentData("A", 600_000L))
        // C в паузе после отказа, D съедает бюджет, до E очередь не доходит.
        val q = runBlocking { s.dataCheckKeys(listOf("C", "D", "E"), 60_000L, "отчёт", publish = false) }
        // C is skipped in its pause with an empty error. D passes, but its two-minute clock jump
        // uses up the 60 s budget, so E is skipped with an error and login mv-4 never reaches the
        // server.
        assertEquals(listOf(true, false, true), listOf("C", "D", "E").map { q[it]!!.skipped })
        assertEquals("", q["C"]!!.err)
        assertTrue(q["D"]!!.ok && q["E"]!!.err.isNotBlank())
        assertFalse("mv-4" in synchronized(asked) { asked.toList() })
    }
}
