/*
 * Tests Reporter with a MockWebServer as the only base. A manual report from the page is expected
 * to post JSON with a reason and a scrubbed summary, with the token in X-Site-Token. It must keep
 * a pace of one report per 20 minutes and 12 per day, which the test fakes by writing send times
 * into rep_times. Automatic triggers keep the report pending on 401 until the token changes, drop
 * it on 400, and keep it on 503 for flushPending.
 */
package com.briravan.sub.v2

import android.webkit.WebView
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.vpn.VpnState
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Отчёт в поддержку: отправка со страницы, 401/400/503, частота. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReporterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val bridge = Bridge(ctx, WebView(ctx))

    @Before fun setUp() {
        server.start()
        // The mock server URL, without its trailing slash, is the only base.
        Reporter.BASES = listOf(server.url("").toString().trimEnd('/'))
        MagicLog.init(ctx)
        // Sent as X-Site-Token; the second test changes it to tok2.
        Store.uiSet(ctx, "auth_token", "tok1")
    }

    @After fun tearDown() { server.shutdown(); bridge.close() }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Polls every 50 ms for up to 20 s and never fails on timeout; the extra 100 ms lets work
        // still in flight finish.
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(50)
        Thread.sleep(100)
    }

    /**
     * Throws a NullPointerException if no request arrives within 20 s.
     */
    private fun post() = server.takeRequest(20, TimeUnit.SECONDS)!!

    /**
     * Writes the given ages in minutes as a JSON array of send timestamps under rep_times.
     */
    private fun sentAgo(vararg minutes: Long) = Store.putString(ctx, "rep_times",
        JSONArray(minutes.map { System.currentTimeMillis() - it * 60_000L }).toString())

    @Test fun manualReportPostsOnceScrubbedAndKeepsItsPace() {
        // The log line and the state carry addresses and a host name that must not reach the
        // summary.
        MagicLog.i("vpn", "соединение с 203.0.113.7 через edge.node.example")
        VpnState.set("error", "нет ответа от 198.51.100.9")
        server.enqueue(MockResponse().setBody("""{"saved":true}"""))
        bridge.report("Не открываются сайты")
        val req = post()
        assertEquals("/api/pc2/report", req.path)
        assertEquals("tok1", req.getHeader("X-Site-Token"))
        val body = JSONObject(req.body.readUtf8())
        assertEquals("manual", body.getString("reason"))
        val summary = body.getString("summary")
        assertTrue(summary.contains("Причина: Не открываются сайты") && summary.contains("[ip·"))
        assertFalse(summary.contains("203.0.113.7") || summary.contains("edge.node.example") || summary.contains("198.51.100.9"))
        VpnState.set("off", "")
        // Waits until the send is recorded, so the pace checks below see it.
        until { Reporter.last(ctx) != null }
        // Не чаще раза в 20 минут и не больше 12 за сутки.
        bridge.report("ещё раз")
        // Twelve sends made 1200, 1100 … 100 minutes ago: the newest is over 20 minutes old, but
        // the daily count of 12 is reached.
        sentAgo(*LongArray(12) { 1200L - it * 100 })
        bridge.report("ещё раз")
        // Eleven sends, from 1200 down to 200 minutes ago, leave room for one more, so this one
        // posts.
        sentAgo(*LongArray(11) { 1200L - it * 100 })
        server.enqueue(MockResponse().setBody("{}"))
        bridge.report("ещё раз")
        post()
        until { Reporter.pending(ctx) == null }
        // Only the first report and the last one reached the server.
        assertEquals(2, server.requestCount)
    }

    @Test fun keptOn401UntilLoginChangesDroppedOn400RetriedOn503() {
        server.enqueue(MockResponse().setResponseCode(401))
        Reporter.trigger(ctx, "connect_failed", "x")
        post(); until { Reporter.pending(ctx) != null }
        // A flush with the unchanged token sends nothing, so the count stays at 1.
        Reporter.flushPending(ctx)
        Thread.sleep(300)
        assertEquals(1, server.requestCount)
        server.enqueue(MockResponse().setBody("{}"))
        // Changing auth_token through the bridge is expected to resend the pending report at once
        // with the new token.
        bridge.uiSet("auth_token", "tok2")
        assertEquals("tok2", post().getHeader("X-Site-Token"))
        until { Reporter.pending(ctx) == null }

        // A last send 30 minutes ago lets the next trigger through the pace check.
        sentAgo(30)
        server.enqueue(MockResponse().setResponseCode(400))
        Reporter.trigger(ctx, "health_failed", "x")
        post(); Thread.sleep(300)
        assertNull(Reporter.pending(ctx))

        sentAgo(30)
        server.enqueue(MockResponse().setResponseCode(503))
        Reporter.trigger(ctx, "core_failed", "x")
        post(); until { Reporter.pending(ctx) != null }
        assertNotNull(Reporter.pending(ctx))
        server.enqueue(MockResponse().setBody("{}"))
        // Flushing after the 503 resends the same report.
        Reporter.flushPending(ctx)
        assertEquals("core_failed", JSONObject(post().body.readUtf8()).getString("reason"))
        until { Reporter.pending(ctx) == null }
        assertNull(Reporter.pending(ctx))
    }
}
