/*
 * Drives WlUsage against a MockWebServer. get fetches /api/pc2/wl-usage with the subscription id
 * and the auth token and returns the card as JSON. WlUsage keeps state between calls, including
 * the last data, the triedAt time that spaces out polls and a pause after 429. setUp therefore
 * calls reset, and gapPassed rewinds triedAt through reflection.
 */
package com.briravan.sub.v2

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Карточка «Белые списки»: ответ сервера → состояние карточки, устаревание на 5xx, пауза после 429. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WlUsageTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val gib = 1024L * 1024 * 1024

    @Before fun setUp() {
        server.start()
        // A single base; the second test doubles the list to act as two mirrors.
        WlUsage.BASES = listOf(server.url("").toString().trimEnd('/'))
        WlUsage.reset()
        Store.uiSet(ctx, "auth_token", "tok1")
    }

    @After fun tearDown() = server.shutdown()

    private fun usage(limit: Long, used: Long) = MockResponse().setBody(
        """{"has":true,"limit":$limit,"used":$used,"updatedAt":0}""")

    /** Срок между опросами вышел (MIN_GAP_MS), не дожидаясь его. */
    private fun gapPassed() = WlUsage::class.java.getDeclaredField("triedAt")
        .apply { isAccessible = true }.setLong(null, 0L)

    @Test fun cardFollowsServerJson() {
        server.enqueue(usage(10 * gib, 2 * gib))
        // The id abcd1234 from the link becomes the sub query parameter.
        val many = WlUsage.get(ctx, true, "https://s.example/sub/abcd1234")
        assertEquals("many", many.getString("state"))
        // A 10 GiB limit minus 2 GiB used leaves 8 ГБ.
        assertEquals("8 ГБ", many.getString("leftText"))
        val req = server.takeRequest()
        assertEquals("/api/pc2/wl-usage?sub=abcd1234", req.path)
        assertEquals("tok1", req.getHeader("X-Site-Token"))

        // reset() before each case lets the next get reach the server again.
        WlUsage.reset(); server.enqueue(usage(10 * gib, 10 * gib - gib / 2))
        // Half a GiB left out of ten gives low.
        assertEquals("low", WlUsage.get(ctx, true, null).getString("state"))
        WlUsage.reset(); server.enqueue(usage(10 * gib, 10 * gib))
        val zero = WlUsage.get(ctx, true, null)
        assertEquals("zero", zero.getString("state"))
        assertEquals("alert", zero.getString("noteKind"))
    }

    @Test fun keepsOldDataOn5xxAndHoldsOffAfter429() {
        server.enqueue(usage(10 * gib, 2 * gib))
        assertEquals(false, WlUsage.get(ctx, false, null).getBoolean("stale"))
        // Оба зеркала отвечают 5xx: прежние данные остаются, но помечены устаревшими.
        WlUsage.BASES = WlUsage.BASES + WlUsage.BASES
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setResponseCode(502))
        gapPassed()
        val stale = WlUsage.get(ctx, false, null)
        assertEquals("many", stale.getString("state"))
        assertEquals(true, stale.getBoolean("stale"))
        // One request from the first poll, plus one to each of the two bases.
        assertEquals(3, server.requestCount)
        // 429 останавливает перебор зеркал и держит паузу: следующий опрос в сеть не идёт.
        server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "120"))
        gapPassed()
        WlUsage.get(ctx, false, null)
        // The 429 was the only request of that poll: the second base was not tried.
        assertEquals(4, server.requestCount)
        gapPassed()
        // Even with true as the second argument and the gap rewound, the 429 pause holds: the old
        // data is returned and no request is made.
        assertEquals("many", WlUsage.get(ctx, true, null).getString("state"))
        assertEquals(4, server.requestCount)
    }
}
