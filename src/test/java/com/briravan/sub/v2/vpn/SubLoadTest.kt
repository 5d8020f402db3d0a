package com.briravan.sub.v2.vpn

import com.briravan.sub.v2.vpn.SubLoad.Via
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class SubLoadTest {
    private val pool = Executors.newCachedThreadPool()
    private val a = "https://sub-a.example/sub/k"
    private val other = "https://other.example/sub/k"

    private class Net(val tunnel: Boolean, val pin: Boolean, val answer: (String, Via) -> String) : SubLoad.Net {
        val calls: MutableList<String> = Collections.synchronizedList(ArrayList())
        override fun tunnelUp() = tunnel
        override fun pinnable(url: String) = pin
        override fun fetch(url: String, via: Via, timeoutMs: Long): String {
            calls += "$via ${url.substringAfter("//").substringBefore(".")} $timeoutMs"
            return answer(url.substringAfter("//").substringBefore("."), via)
        }
        override fun accept(body: String) = body.startsWith("ok")
        override fun isFinal(e: Throwable) = e is DeviceLimitException
    }

    private fun err(e: Throwable): Nothing = throw e
    private fun failure(net: Net, url: String = a): Throwable {
        try { SubLoad.load(net, url, pool) } catch (e: Throwable) { return e }
        throw AssertionError("нет ошибки")
    }

    @After
    fun restore() {
        SubLoad.DIRECT_MS = 10_000; SubLoad.VIA_MS = 10_000; SubLoad.HEAD_MS = 1_200
        SubLoad.HARD_PAD_MS = 2_500; SubLoad.TRIES_MS = 16_000; SubLoad.RACE_MAX_MS = 45_000
        pool.shutdownNow()
    }

    @Test
    fun withoutTunnelStepsRunInOrder() {
        val allFail = Net(false, true) { h, via -> err(IOException("$via $h")) }
        assertEquals("DIRECT sub-a", failure(allFail).message)
        assertEquals(listOf("DIRECT sub-a 10000", "PIN sub-a 10000", "DIRECT sub-b 10000"), allFail.calls)
        // Заглушка без ключей не принимается; запасной адрес отмечен.
        val alt = SubLoad.load(Net(false, true) { h, via -> if (via == Via.PIN) err(IOException()) else if (h == "sub-a") "stub" else "ok" }, a, pool)
        assertEquals("напрямую (запасной адрес) ok", "${alt.title} ${alt.body}")
        val n = AtomicInteger()
        assertEquals("ok", SubLoad.load(Net(false, false) { _, _ -> if (n.incrementAndGet() < 3) err(IOException()) else "ok" }, other, pool).body)
        val final = Net(false, true) { _, _ -> err(DeviceLimitException(2)) }
        assertTrue(failure(final) is DeviceLimitException)
        assertEquals(1, final.calls.size)
        // Жёсткий предел попытки; после TRIES_MS шагов больше нет.
        SubLoad.DIRECT_MS = 100; SubLoad.HARD_PAD_MS = 1_000; SubLoad.TRIES_MS = 0
        val hung = Net(false, false) { _, _ -> Thread.sleep(5_000); "ok" }
        assertEquals("нет ответа за 1 с", failure(hung, other).message)
        assertEquals(1, hung.calls.size)
    }

    @Test
    fun withTunnelDirectLeadsAndTunnelRoutesJoin() {
        SubLoad.HEAD_MS = 5_000; SubLoad.VIA_MS = 7_000
        // Прямые упали — туннель подключается сразу, не дожидаясь HEAD_MS.
        val core = Net(true, true) { h, via -> if (via == Via.CORE && h == "sub-a") "ok core" else err(IOException("$via $h")) }
        val r = SubLoad.load(core, a, pool)
        assertEquals("через VPN false DIRECT sub-a true", "${r.title} ${r.alt} ${r.directErr} ${r.ms < 5_000}")
        assertTrue(core.calls.containsAll(listOf("DIRECT sub-b 10000", "CORE sub-a 7000")))
        assertEquals("DIRECT sub-a", failure(Net(true, true) { h, via -> err(IOException("$via $h")) }).message)
        assertTrue(failure(Net(true, false) { _, via -> err(if (via == Via.CORE) DeviceLimitException(1) else IOException()) }) is DeviceLimitException)
        // Медленный прямой: через HEAD_MS вступает туннель.
        SubLoad.HEAD_MS = 100
        val slow = SubLoad.load(Net(true, false) { _, via -> if (via == Via.DIRECT) { Thread.sleep(3_000); "ok direct" } else "ok core" }, other, pool)
        assertEquals("CORE ответ не пришёл за 0.1 с", "${slow.via} ${slow.directErr}")
    }

    @Test
    fun flightsShareOneRun() {
        val fl = SubLoad.Flights<String>()
        val runs = AtomicInteger()
        val gate = CountDownLatch(1)
        val first = FutureTask { fl.once("k", 5_000) { runs.incrementAndGet(); gate.await(); "shared" } }.also { Thread(it).start() }
        while (runs.get() == 0) Thread.sleep(5)
        try { fl.once("k", 50) { "own" }; fail() } catch (e: IOException) { assertEquals("нет ответа за 0 с", e.message) }
        val joiner = java.util.concurrent.atomic.AtomicReference<Thread>()
        val second = FutureTask { joiner.set(Thread.currentThread()); fl.once("k", 5_000) { "own" } }.also { Thread(it).start() }
        while (joiner.get()?.state != Thread.State.TIMED_WAITING) Thread.sleep(5)
        gate.countDown()
        assertEquals("shared shared 1", "${first.get()} ${second.get()} ${runs.get()}")
        try { fl.once("k", 50) { throw IOException("boom") }; fail() } catch (e: IOException) { assertEquals("boom", e.message) }
        assertEquals("again", fl.once("k", 50) { "again" })
    }
}
