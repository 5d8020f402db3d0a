/*
 * Tests the Telegram proxy core under Robolectric, with a MockWebServer as the WebSocket end.
 * Through the page, Bridge.tgSet is expected to start MvVpnService with ACTION_TG; the test builds
 * the service from that intent and reads the answer scripts. Directly, TgProxy.startCore runs with
 * options that send DC 2 to the local server; the test takes the secret and port from the state
 * link and plays a client handshake built by hello(). A last test checks that a stopped TgWsCore
 * can start again.
 */
package com.briravan.sub.v2.tgws

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.briravan.sub.v2.Bridge
import com.briravan.sub.v2.vpn.MvVpnService
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TgProxyTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Server-side WebSockets, recorded in onOpen and closed in tearDown before the server shuts
     * down.
     */
    private val far = ArrayList<WebSocket>()

    @After fun tearDown() {
        TgProxy.stopCore()
        far.forEach { it.close(1000, null) }
        server.shutdown()
    }

    /** Ждёт (до 10 с, крутя главный поток), пока [get] не даст значение. */
    private fun <T> until(get: () -> T?): T {
        // The return inside repeat leaves the function as soon as get yields a value.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("не дождались")
    }

    @Test fun pageTurnsProxyOnInTheServiceAndOff() {
        val web = WebView(ctx)
        val page = Bridge(ctx, web)
        // An answer is the last evaluated script that names the callback id in quotes.
        fun answer(cb: String) = until { shadowOf(web).lastEvaluatedJavascript?.takeIf { it.contains("\"$cb\"") } }
        page.tgSet("cb1", true)
        val start = until { shadowOf(ctx).nextStartedService }
        assertEquals(MvVpnService.ACTION_TG, start.action)
        // The service is created and then sent the same intent, as startService would deliver it.
        val service = Robolectric.buildService(MvVpnService::class.java, start).create().startCommand(0, 1).get()
        try {
            assertTrue(answer("cb1").contains("\"running\":true"))
            assertTrue(JSONObject(page.tgState()).getBoolean("on"))
            // tgLink returns the same link that the state carries.
            assertEquals(JSONObject(page.tgState()).getString("link"), page.tgLink())
            page.tgSet("cb2", false)
            assertTrue(answer("cb2").contains("\"running\":false"))
        } finally {
            // Runs in finally so the service is torn down even when an assertion fails.
            service.onDestroy()
        }
    }

    /** Начало потока клиента Telegram (intermediate, DC 2), зашифрованное ключом с [secret]. */
    private fun hello(secret: ByteArray): Pair<ByteArray, CtrStream> {
        val hs = TgCrypto.INSTANCE.random(64)
        // The key is sha256 of the slice [8, 40) together with the secret; the IV is the slice
        // [40, 56).
        val enc = CtrStream(TgCrypto.INSTANCE.sha256(hs.copyOfRange(8, 40), secret), hs.copyOfRange(40, 56))
        // Encrypting 64 zero bytes yields the keystream for positions 0 to 63 and leaves the
        // stream at position 64.
        val ks = enc.update(ByteArray(64))
        // The tag plus 2, 0, 0, 0 must total eight bytes, because the loop reads tail[0..7].
        val tail = TgProto.TAG_INTERMEDIATE + byteArrayOf(2, 0, 0, 0)
        // Only bytes 56 to 63 become tail XOR keystream, so a peer that decrypts with the same key
        // reads the tag and DC there; the rest stays random.
        for (i in 0 until 8) hs[56 + i] = (tail[i].toInt() xor ks[56 + i].toInt()).toByte()
        // enc is returned at position 64 so that the caller can encrypt the message right after
        // the header.
        return hs to enc
    }

    @Test fun clientWithSecretIsRelayedToWebSocketAndWrongSecretRefused() {
        val got = LinkedBlockingQueue<ByteArray>()
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { far.add(webSocket) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { got.add(bytes.toByteArray()) }
        }
        // Two upgrades are queued: one for the relayed client and one for the spare the pool
        // opens.
        repeat(2) { server.enqueue(MockResponse().withWebSocketUpgrade(listener)) }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // With cf and tcpFallback off and wsSecure false, DC 2 goes to the local server over plain
        // ws on its port.
        TgProxy.opts = TgWsCore.Opts(dcRedirects = mapOf(2 to "127.0.0.1"), poolSize = 1, cf = false,
            tcpFallback = false, wsPort = server.port, wsSecure = false)
        assertTrue(TgProxy.startCore(ctx))
        val state = TgProxy.state(ctx)
        assertTrue(state.getBoolean("running"))
        // The link carries the secret as hex after secret=dd, and the 16 bytes are parsed two hex
        // digits at a time.
        val secretHex = state.getString("link").substringAfter("secret=dd")
        val secret = ByteArray(16) { secretHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        val port = state.getInt("port")

        // Twelve bytes: 8, 0, 0, 0, then eight payload bytes.
        val msg = byteArrayOf(8, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8)
        Socket("127.0.0.1", port).use { s ->
            val (hs, enc) = hello(secret)
            s.getOutputStream().write(hs + enc.update(msg))
            // Waits up to 10 s; a missing message fails with a NullPointerException from !!.
            val init = got.poll(10, TimeUnit.SECONDS)!!
            assertEquals(64, init.size)
            // The relay's own start tells the server the same protocol and DC.
            val dec = CtrStream(init.copyOfRange(8, 40), init.copyOfRange(40, 56))
            // Bytes 56 to 61 hold the tag and the first two bytes of the DC field.
            assertArrayEquals(TgProto.TAG_INTERMEDIATE + byteArrayOf(2, 0), dec.update(init).copyOfRange(56, 62))
            // The same stream continues past the 64 start bytes, so the next frame decrypts to the
            // client's message exactly as sent.
            assertArrayEquals(msg, dec.update(got.poll(10, TimeUnit.SECONDS)!!))
        }
        assertEquals("/apiws", server.takeRequest().path)
        // A used DC gets a spare connection in the pool.
        assertEquals("/apiws", server.takeRequest(10, TimeUnit.SECONDS)?.path)

        Socket("127.0.0.1", port).use { s ->
            s.soTimeout = 10_000
            s.getOutputStream().write(hello(ByteArray(16) { 7 }).first)
            // With a secret of sixteen 7 bytes, the proxy is expected to close the connection:
            // read returns -1, end of stream, within the 10 s timeout.
            assertEquals(-1, s.getInputStream().read())
        }
        // No WebSocket was opened for the refused client; the count is still the two from before.
        assertEquals(2, server.requestCount)
    }

    @Test fun coreStartsAgainAfterStop() {
        val core = TgWsCore(0, "00".repeat(16))
        core.start(); core.stop()
        // start returns the port it bound, which the socket below connects to.
        val port = core.start()
        try {
            assertTrue(core.running)
            Socket("127.0.0.1", port).use { s ->
                s.soTimeout = 10_000
                s.getOutputStream().write(hello(ByteArray(16) { 7 }).first)
                // A bad header still gets the connection closed, which shows that the restarted
                // listener accepts and handles clients.
                assertEquals(-1, s.getInputStream().read())
            }
        } finally {
            core.stop()
        }
    }
}
