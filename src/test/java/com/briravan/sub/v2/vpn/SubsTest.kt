package com.briravan.sub.v2.vpn

import com.briravan.sub.data.api.MagicDns
import com.briravan.sub.v2.Store
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Подписка: сохранённая копия, окно после сбоя, лимит устройств; «привязка» без адреса Cloudflare. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val sub = MockWebServer().apply { start() }
    private val key = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:443?security=none#Saved"

    @After fun tearDown() = sub.shutdown()

    private fun copy(url: String, ageMs: Long) = Store.putJson(ctx, "sub_" + Subs.sha(SubParser.normalizeUrl(url)),
        JSONObject().put("body", key).put("at", System.currentTimeMillis() - ageMs))

    @Test fun savedCopyFailureWindowAndDeviceLimit() {
        MagicDns.resolver = "http://127.0.0.1:1/dns-query"
        val url = "http://127.0.0.1:${sub.port}/sub/a"
        copy(url, 60_000)
        assertEquals(key, Subs.body(ctx, url))
        assertEquals(0, sub.requestCount)
        // Копия старше 10 минут, сервер падает: отдаётся копия, ошибка — в onError.
        copy(url, 11 * 60_000)
        repeat(3) { sub.enqueue(MockResponse().setResponseCode(500)) }
        var err = ""
        assertEquals(key, Subs.body(ctx, url) { err = it })
        assertEquals("Сервер подписки вернул HTTP 500 3", "$err ${sub.requestCount}")
        assertFalse(Subs.last!!.ok)
        // Две минуты после сбоя — копия без запроса.
        assertEquals(key, Subs.body(ctx, url))
        assertEquals(3, sub.requestCount)
        // Лимит устройств не прячется за копией и не повторяется.
        sub.enqueue(MockResponse().setHeader("X-Hwid-Max-Devices-Reached", "true").setHeader("X-Hwid-Limit", "3").setBody(key))
        val e = runCatching { Subs.body(ctx, url, fresh = true) }.exceptionOrNull()
        assertEquals(3, (e as DeviceLimitException).limit)
        assertEquals(4, sub.requestCount)
        val fresh = key.replace("Saved", "Fresh")
        sub.enqueue(MockResponse().setBody(fresh))
        assertEquals(fresh, Subs.body(ctx, url, fresh = true))
        assertEquals(fresh, Subs.copy(ctx, url)!!.body)
        assertTrue(Subs.last!!.ok)
    }

    @Test fun pinnedRouteFailsWithoutCloudflareAddress() {
        MockWebServer().use { doh ->
            MagicDns.resolver = "http://127.0.0.1:${doh.port}/dns-query"
            // Имя «привязываемо» (адрес Cloudflare есть), но при загрузке адреса уже нет.
            doh.enqueue(MockResponse().setBody("""{"Answer":[{"type":1,"data":"104.16.1.2"}]}"""))
            doh.enqueue(MockResponse().setBody("""{"Status":0}"""))
            repeat(2) { sub.enqueue(MockResponse().setResponseCode(500)) }
            val url = "http://localhost:${sub.port}/sub/p"
            val e = runCatching { Subs.body(ctx, url) }.exceptionOrNull()
            assertEquals("Сервер подписки вернул HTTP 500", e?.message)
            // Привязанная попытка не дошла ни до какого сервера: только две прямые.
            assertEquals("2 2", "${doh.requestCount} ${sub.requestCount}")
            assertTrue(doh.takeRequest().path!!.contains("name=localhost"))
        }
        MagicDns.resolver = "http://127.0.0.1:1/dns-query"
    }
}
