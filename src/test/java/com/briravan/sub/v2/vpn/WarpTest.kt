package com.briravan.sub.v2.vpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import com.briravan.sub.v2.Bridge
import com.briravan.sub.v2.Store
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.bouncycastle.crypto.digests.Blake2sDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** WARP: регистрация у API на 127.0.0.1, .conf, поиск точки у UDP-ответчика на 127.0.0.1, ворота восстановления. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WarpTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Client private key: its public half is what the responder's reply MAC is keyed to, and it is
     * the PrivateKey of every imported conf.
     */
    private val me = WarpCore.newPrivate()
    /**
     * Server-side private key: the responder validates initiations against its public key, and
     * confs and registration replies advertise that key.
     */
    private val peer = WarpCore.newPrivate()
    /**
     * Every responder socket lands here so tearDown can close it, which also ends that responder's
     * receive loop.
     */
    private val sockets = ArrayList<DatagramSocket>()

    @Before fun setUp() {
        // Port 0 takes any free port; binding to loopback keeps all traffic local.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Trailing slash dropped so Warp can append paths such as /v0a4005/reg/r1 directly.
        Warp.API_HOST = server.url("").toString().trimEnd('/')
    }

    @After fun tearDown() {
        server.shutdown()
        sockets.forEach { it.close() }
    }

    private fun register(replace: Boolean = false) = runBlocking {
        Warp.register(ctx, JSONObject().put("acceptTerms", true).put("replace", replace))
    }

    /**
     * Canned registration reply: id r1 and the token reappear in the follow-up PATCH, and
     * client_id is the field the stored profile's reserved list (checked as 1, 2, 3) comes from.
     */
    private fun regReply(endpoint: String = "127.0.0.1:0") = MockResponse().setBody(
        """{"id":"r1","token":"secret-token","config":{"client_id":"AQID","peers":[{"public_key":"${
            WarpCore.b64(WarpCore.publicOf(peer))}","endpoint":{"v4":"$endpoint"}}],
            "interface":{"addresses":{"v4":"172.16.0.2","v6":"fd01::2"}}}}""")

    /**
     * WireGuard mac1 per its spec: key = BLAKE2s-256 of "mac1----" followed by the receiver's
     * public key, then a 16-byte keyed BLAKE2s over the first len bytes of the message.
     */
    private fun mac1(pub: ByteArray, data: ByteArray, len: Int): ByteArray {
        val label = Blake2sDigest(256)
        val head = "mac1----".toByteArray() + pub
        label.update(head, 0, head.size)
        val key = ByteArray(32).also { label.doFinal(it, 0) }
        val d = Blake2sDigest(key, 16, null, null)
        d.update(data, 0, len)
        return ByteArray(16).also { d.doFinal(it, 0) }
    }

    /** UDP-ответчик с ключом [peer]: на верную инициацию отвечает ответом рукопожатия (с [masked] — только после мусора), или молчит. */
    private fun responder(answer: Boolean, masked: Boolean = false): String {
        val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).also { sockets += it }
        thread(isDaemon = true) {
            val buf = ByteArray(256)
            var junk = false
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                // A closed socket makes receive throw, which is the only way out of this loop.
                runCatching { socket.receive(p) }.onFailure { return@thread }
                // A valid initiation is 148 bytes of type 1 whose bytes 116..131 equal mac1 over
                // bytes 0..115 keyed to the peer's public key.
                val valid = p.length == 148 && buf[0] == 1.toByte() &&
                    mac1(WarpCore.publicOf(peer), buf, 116).contentEquals(buf.copyOfRange(116, 132))
                // Latches once any datagram that is not 148 bytes arrives, so in masked mode only
                // initiations that follow such junk get a reply.
                junk = junk || p.length != 148
                if (!answer || !valid || masked && !junk) continue
                // 92-byte handshake response of type 2; all other fields stay zero.
                val reply = ByteArray(92).also { it[0] = 2 }
                // The initiation's sender index (bytes 4..7) becomes the reply's receiver index at
                // bytes 8..11, matching the reply to its initiation.
                buf.copyInto(reply, 8, 4, 8)
                // The reply's mac1 covers bytes 0..59 and is keyed to the client's public key,
                // since the client is the receiver.
                mac1(WarpCore.publicOf(me), reply, 60).copyInto(reply, 60)
                socket.send(DatagramPacket(reply, 92, p.socketAddress))
            }
        }
        return "127.0.0.1:${socket.localPort}"
    }

    /**
     * Full conf with Reserved 7, 8, 9, which importedConfGivesOutboundOfItsFields expects to come
     * out unchanged in the peer JSON.
     */
    private fun conf(endpoint: String) = """
        [Interface]
        PrivateKey = ${WarpCore.b64(me)}
        Address = 172.16.0.2/32, fd01::2/128
        DNS = 1.1.1.1
        [Peer]
        PublicKey = ${WarpCore.b64(WarpCore.publicOf(peer))}
        Reserved = 7, 8, 9
        AllowedIPs = 0.0.0.0/0, ::/0
        Endpoint = $endpoint
    """.trimIndent()

    @Test fun registerStoresProfileWhosePublicKeyMatchesItsPrivateKey() {
        server.enqueue(regReply())
        // Answers the PATCH that follows a new registration.
        server.enqueue(MockResponse().setBody("{}"))
        val r = register()
        assertTrue(r.toString(), r.getBoolean("ok"))
        assertEquals("new", r.getString("how"))
        // First recorded request is the registration POST, whose "key" must be the public half of
        // the private key that gets stored.
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        val patch = server.takeRequest()
        assertEquals("PATCH /v0a4005/reg/r1", "${patch.method} ${patch.path}")
        assertEquals("Bearer secret-token", patch.getHeader("Authorization"))
        val p = Warp.profile(ctx)!!
        assertEquals(sent.getString("key"), WarpCore.b64(WarpCore.publicOf(WarpCore.key32(p.privateKey)!!)))
        assertEquals(listOf(1, 2, 3), p.reserved)
        assertFalse(Warp.pending(ctx))
        // Данные регистрации хранятся запечатанными и открываются снова.
        val stored = Store.getJson(ctx, "warp_profile")!!
        assertFalse(stored.toString().contains("secret-token"))
        assertEquals("secret-token", WarpCore.Profile.of(stored, WarpVault::open)!!.regToken)
    }

    /**
     * Order of queued replies: registration OK, PATCH 401 (leaves it pending), then 404 on the
     * next send, which marks the profile broken and asks for a new one.
     */
    @Test fun goneRegistrationMarksProfileBrokenAndAsksForNewOne() {
        server.enqueue(regReply())
        server.enqueue(MockResponse().setResponseCode(401))
        val r = register()
        assertTrue(r.toString(), r.getBoolean("pending"))
        assertTrue(Warp.pending(ctx))
        server.enqueue(MockResponse().setResponseCode(404))
        assertTrue(Warp.sendMode(ctx).recreate)
        assertTrue(Warp.profile(ctx)!!.broken)
        assertTrue(Warp.state(ctx).getBoolean("recreate"))
        // While the profile is broken a plain register is refused; only replace = true succeeds
        // and clears recreate.
        assertFalse(register().getBoolean("ok"))
        server.enqueue(regReply())
        server.enqueue(MockResponse().setBody("{}"))
        assertTrue(register(replace = true).getBoolean("ok"))
        assertFalse(Warp.state(ctx).getBoolean("recreate"))
    }

    @Test fun rateLimitGivesLimitText() {
        server.enqueue(MockResponse().setResponseCode(429))
        assertTrue(register().getString("error").contains("ограничил выдачу профилей"))
        // Через наш сервер: отказ лимитом — его текст.
        Store.uiSet(ctx, "auth_token", "tok")
        // With a site token set and SITE_BASES pointing at the mock server, registration goes to
        // the site, whose 429 body text is returned with limited = "rate".
        WarpCore.SITE_BASES = listOf(Warp.API_HOST)
        server.enqueue(MockResponse().setResponseCode(429).setBody("""{"error":"Лимит на сегодня"}"""))
        val r = register()
        assertEquals("Лимит на сегодня", r.getString("error"))
        assertEquals("rate", r.getString("limited"))
        // Drains the direct API request from the first register, so the next recorded request is
        // the site call.
        server.takeRequest()
        val site = server.takeRequest()
        assertEquals("/api/pc2/warp/register tok", "${site.path} ${site.getHeader("X-Site-Token")}")
    }

    @Test fun importedConfGivesOutboundOfItsFields() {
        assertTrue(Warp.importText(ctx, "[Interface]\nAddress = 10.0.0.2/32").getString("error").contains("PrivateKey"))
        assertTrue(Warp.importText(ctx, conf("162.159.193.5:500")).getBoolean("ok"))
        val out = Warp.outbound(ctx)!!
        assertTrue(out.isWarp)
        assertEquals("wireguard 162.159.193.5 500", "${out.type} ${out.server} ${out.port}")
        assertEquals(WarpCore.b64(me), out.json.getString("private_key"))
        // org.json escapes "/" as "\/" in toString, hence the escaped slashes.
        assertEquals("[\"172.16.0.2\\/32\",\"fd01::2\\/128\"]", out.json.getJSONArray("address").toString())
        val p = out.json.getJSONArray("peers").getJSONObject(0)
        assertEquals(WarpCore.b64(WarpCore.publicOf(peer)), p.getString("public_key"))
        assertEquals("[7,8,9]", p.getJSONArray("reserved").toString())
        // Показанный WARP — ещё одна локация конфига.
        val sub = listOf(Outbound("k", JSONObject().put("type", "direct").put("tag", "k")))
        val warp = JSONObject().put("selectedNodeTag", Warp.TAG)
        // While WARP is shown, a selectedNodeTag of Warp.TAG is kept; once hidden it falls back to
        // the subscription's only outbound, "k".
        assertEquals(Warp.TAG, ConfigBuilder.build(ctx, sub, warp).selected)
        Warp.setShown(ctx, false)
        assertEquals(null, Warp.outbound(ctx))
        assertEquals("k", ConfigBuilder.build(ctx, sub, warp).selected)
    }

    @Test fun pageSetsEndpointMaskAndShowAndRemoves() {
        val page = Bridge(ctx, WebView(ctx))
        assertTrue(JSONObject(page.warpImport(conf("162.159.193.5:500"))).getBoolean("has"))
        // "1.2.3" has no port, so it is rejected.
        assertTrue(JSONObject(page.warpEndpoint("1.2.3")).getString("error").contains("IP-адрес и порт"))
        val s = JSONObject(page.warpEndpoint("162.159.192.9:4500"))
        assertEquals("162.159.192.9:4500 true", "${s.getString("endpoint")} ${s.getBoolean("byHand")}")
        assertEquals(2, JSONObject(page.warpMask("2")).getInt("maskStep"))
        // Step 2 is accepted but 5 is not, so the valid mask steps stop somewhere below 5.
        assertEquals(false, JSONObject(page.warpMask("5")).getBoolean("ok"))
        assertFalse(JSONObject(page.warpShow(false)).getBoolean("shown"))
        assertFalse(JSONObject(page.warpRemove()).getBoolean("has"))
        // After removal the state reports shown as true again.
        assertTrue(JSONObject(page.warpState()).getBoolean("shown"))
    }

    /**
     * Polls every 50 ms until scanning ends, giving up after 20 s; a timeout only shows up as a
     * failed assertion afterwards.
     */
    private fun awaitScan() {
        val until = System.currentTimeMillis() + 20_000
        while (Warp.state(ctx).getBoolean("scanning") && System.currentTimeMillis() < until) Thread.sleep(50)
    }

    @Test fun autoPickStoresEndpointThatAnswersHandshake() {
        val silent = responder(false)
        val ok = responder(true)
        // The configured endpoint is the silent one, so a pick of ok can only come from the
        // BATCHES candidates.
        Warp.importText(ctx, conf(silent))
        WarpCore.BATCHES = listOf(listOf(ok))
        // Со страницы: ход поиска событиями, итог — последним.
        val events = CopyOnWriteArrayList<JSONObject>()
        assertTrue(Warp.autoPickFlow(ctx) { events += it })
        awaitScan()
        assertEquals("$ok 1", events.last().let { "${it.getString("picked")} ${it.getInt("found")}" })
        assertEquals(ok to "auto", Warp.profile(ctx)!!.let { it.custom to it.pick })
        // Из службы: находки по одной.
        Warp.setEndpoint(ctx, "")
        val found = CopyOnWriteArrayList<WarpCore.Found>()
        assertTrue(Warp.autoPick(ctx) { found += it })
        awaitScan()
        assertEquals(listOf("$ok ok"), found.map { "${it.endpoint} ${it.kind}" })
        assertEquals(ok to "auto", Warp.profile(ctx)!!.let { it.custom to it.pick })
        assertEquals(ok, Warp.state(ctx).getJSONObject("pool").getString("last"))
    }

    @Test fun manualSearchInAutoMaskModeStepsUpWhenPlainHandshakeIsSilent() {
        // This endpoint answers only after junk, so a plain handshake sees silence and the scan
        // has to raise the mask step.
        val masked = responder(true, masked = true)
        Warp.importText(ctx, conf(masked))
        WarpCore.BATCHES = listOf(listOf(masked))
        // The host's network has no capabilities: it is given internet, so silence counts.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val result = runBlocking { Warp.scan(ctx, null) {} }
        // The scan reports step 1 and stores maskStep 1: stepping up once was enough to get a
        // reply.
        assertEquals(1, result.getInt("step"))
        assertEquals(1, Warp.state(ctx).getInt("maskStep"))
    }

    @Test fun cancelledProbeDoesNotMarkWorkingAddressFailed() {
        val ok = responder(true)
        Warp.importText(ctx, conf(ok))
        WarpCore.BATCHES = listOf(listOf(ok))
        runBlocking { Warp.scan(ctx, null) {} }
        // The first scan records ok in the pool.
        assertEquals(1, Warp.state(ctx).getJSONObject("pool").getInt("count"))
        // Closing the sockets makes ok silent, so the second scan cannot succeed and is cut short
        // by cancel after 300 ms.
        sockets.forEach { it.close() }
        thread { Thread.sleep(300); Warp.cancel() }
        assertTrue(runBlocking { Warp.scan(ctx, null) {} }.getBoolean("cancelled"))
        // Pool count unchanged: the cancelled probe did not remove or count against the address.
        assertEquals(1, Warp.state(ctx).getJSONObject("pool").getInt("count"))
    }

    @Test fun serviceSendsPendingModeAfterConnectingWithWarp() {
        val silent = responder(false)
        WarpCore.BATCHES = listOf(listOf(silent))
        // The registration names the silent responder as the endpoint; the PATCH gets 500, leaving
        // the profile pending.
        server.enqueue(regReply(silent))
        server.enqueue(MockResponse().setResponseCode(500))
        assertTrue(register().getBoolean("pending"))
        // Queued for the PATCH the service resends once it connects through WARP.
        server.enqueue(MockResponse().setBody("{}"))
        // VpnState holds static fields, so they are restored in finally to avoid leaking into
        // other tests.
        VpnState.selected = Warp.TAG
        VpnState.active = Warp.TAG
        val service = Robolectric.buildService(MvVpnService::class.java).create()
        try {
            service.get().setConnected()
            val until = System.currentTimeMillis() + 10_000
            while (Warp.pending(ctx) && System.currentTimeMillis() < until) Thread.sleep(50)
            assertFalse(Warp.pending(ctx))
            // Skips the registration and the failed 500 PATCH, so the third request is the resent
            // PATCH.
            server.takeRequest(); server.takeRequest()
            assertEquals("PATCH /v0a4005/reg/r1", server.takeRequest().let { "${it.method} ${it.path}" })
            awaitScan()
        } finally {
            VpnState.selected = "auto"
            VpnState.active = ""
            service.destroy()
        }
    }

    @Test fun recoverRespectsItsGate() {
        val ok = responder(true)
        Warp.importText(ctx, conf(ok))
        WarpCore.BATCHES = listOf(listOf(ok))
        // Sets the endpoint by hand, which the recovery gate respects unless forced.
        Warp.setEndpoint(ctx, ok)
        fun recover(force: Boolean) = runBlocking { Warp.recover(ctx, false, force) {} }
        // Unforced recovery refuses with reason "hand" because the endpoint was chosen manually.
        assertEquals("hand", recover(false).getString("why"))
        val forced = recover(true)
        // Forced recovery finds ok through BATCHES and switches the pick to auto.
        assertEquals(ok, forced.getString("endpoint"))
        assertEquals("auto", Warp.profile(ctx)!!.pick)
        // Right after a recovery, an unforced one is refused as "soon".
        assertEquals("soon", recover(false).getString("why"))
    }
}
