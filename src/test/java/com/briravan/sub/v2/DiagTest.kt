/*
 * Runs diagnostics against a fake page: a WebView subclass whose evaluateJavascript only records
 * each script in js, so every onBridge event the Bridge emits can be read back as text. setUp
 * keeps the run local by pointing the DNS resolver, the probe list, the API URL and the provider
 * lookup at loopback sockets and a MockWebServer. That server serves a two-key subscription and a
 * provider JSON. page() spins the main looper until a closing event arrives, then pulls out the
 * JSON argument of each matching event.
 */
package com.briravan.sub.v2

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Диагностика со страницы: шаги и итог через мост, нет подписки, отмена, текстовый отчёт. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DiagTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Listening socket on a free port; the Open key points at it, so that key is expected to
     * answer.
     */
    private val open = ServerSocket(0)
    /**
     * Binds a free port and closes it at once, which leaves a port with no listener for the Closed
     * key.
     */
    private val closedPort = ServerSocket(0).run { close(); localPort }
    /**
     * CopyOnWriteArrayList lets page() iterate while scripts are still being appended, without a
     * ConcurrentModificationException.
     */
    private val js = CopyOnWriteArrayList<String>()
    // WebView хоста скриптов не выполняет: страница здесь — список вызовов onBridge.
    private val bridge = Bridge(ctx, object : WebView(ctx) {
        override fun evaluateJavascript(script: String, cb: ValueCallback<String>?) { js += script }
    })

    @Before fun setUp() {
        server.start()
        // Port 1 on loopback, where the test starts nothing, so resolver lookups stay on this
        // machine.
        com.briravan.sub.data.api.MagicDns.resolver = "http://127.0.0.1:1/dns-query"
        DiagRunSuspend.PROBES = listOf("127.0.0.1" to open.localPort)
        DiagRunSuspend.API_URL = server.url("/api/pc2/latest").toString()
        Diag.ISP_URL = server.url("/isp").toString()
        // Routes by path: /sub/abcd gives one key per line, /isp gives the provider JSON, and any
        // other path, the API URL included, gets an empty 200.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/sub/abcd" -> MockResponse().setBody(
                    "vless://u1@127.0.0.1:${open.localPort}?security=none#Open\n" +
                        "vless://u2@127.0.0.1:$closedPort?security=none#Closed\n")
                "/isp" -> MockResponse().setBody("""{"success":true,"connection":{"isp":"LocalNet"},"city":"Town"}""")
                else -> MockResponse()
            }
        }
    }

    @After fun tearDown() { server.shutdown(); open.close(); bridge.close() }

    /** События страницы [name] (JSON-данные) — после того как пришло [until]. */
    private fun page(name: String, until: String): List<String> {
        val end = System.currentTimeMillis() + 60_000
        // Stops at the first recorded script that contains onBridge("until"; each round idles the
        // main looper so queued evaluateJavascript calls run.
        while (js.none { it.contains("onBridge(\"$until\"") } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Keeps the events of the given name and strips the call prefix and the closing
        // parenthesis, which leaves only the JSON argument.
        return js.filter { it.contains("onBridge(\"$name\", ") }
            .map { it.substringAfter("onBridge(\"$name\", ").removeSuffix(")") }
    }

    @Test fun stepsAndResultReachThePage() {
        Store.putJson(ctx, "vpn_last", JSONObject().put("url", server.url("/sub/abcd").toString()))
        bridge.diag("d", true)
        val result = JSONObject(page("d", "d").single())
        // Interim run states are dropped; associate keeps the last state for each id.
        val steps = page("step", "d").map { JSONObject(it) }.filter { it.getString("state") != "run" }
            .associate { it.getString("id") to it.getString("state") }
        assertEquals(mapOf("net" to "ok", "sub" to "ok", "keys" to "ok"), steps.filterKeys { it in setOf("net", "sub", "keys") })
        val nodes = result.getJSONArray("nodes")
        // Maps each tag to its ok flag: the key on the open port answers, and the one on the
        // closed port does not.
        val ok = (0 until nodes.length()).associate { nodes.getJSONObject(it).let { n -> n.getString("tag") to n.getBoolean("ok") } }
        assertEquals(mapOf("Open" to true, "Closed" to false), ok)
        assertTrue(result.getString("summary").contains("Провайдер: LocalNet"))
        assertTrue(result.getString("report").contains("Ключи: отвечают 1 из 2"))
    }

    @Test fun noSubscriptionAndCancel() = runBlocking {
        val r = DiagRunTask(ctx, bridge).run(JSONObject())
        val v = r.getJSONArray("verdicts").getJSONObject(0)
        assertEquals("Нет активной подписки", v.getString("title"))
        assertEquals("pay", v.getJSONObject("fix").getString("id"))
        // Отмена со страницы, пока идёт шаг: итог — cancelled.
        val cut = DiagRunSuspend(JSONObject().put("url", server.url("/sub/abcd").toString()), ctx) {
            if (it.optString("id") == "api") bridge.diagCancel()
        }.run()
        assertEquals(true, cut.optBoolean("cancelled"))
    }

    @Test fun textReportStreamsProgress() {
        Store.putJson(ctx, "vpn_last", JSONObject().put("url", server.url("/sub/abcd").toString()))
        // Presets the parsed keys with only the Open key, which the text report is then expected
        // to name.
        SubFetch.lastAllKeys = com.briravan.sub.v2.vpn.SubParser.parse(
            "vless://u1@127.0.0.1:${open.localPort}?security=none#Open")
        bridge.diagText("t")
        // The result arrives as a JSON string literal; wrapping it as the value of key a lets
        // JSONObject unescape it into plain text.
        val text = JSONObject("{\"a\":${page("t", "t").single()}}").getString("a")
        assertTrue(text, text.contains("✓") && text.contains("Open") && text.contains("LocalNet"))
        assertTrue(page("text", "t").isNotEmpty())
    }
}
