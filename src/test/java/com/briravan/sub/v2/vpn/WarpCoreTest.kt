package com.briravan.sub.v2.vpn

import org.junit.Assert.assertEquals
import org.junit.Test

/** Пул рабочих адресов: порядок по его компараторам. */
class WarpCoreTest {
    private val net = "wifi:home"

    @Test fun poolOrdersByItsComparators() {
        val pool = WarpCore.poolEmpty()
        WarpCore.poolNote(pool, net, "a:1", true, 90, 1000)
        WarpCore.poolNote(pool, net, "b:1", true, 30, 1000)
        WarpCore.poolNote(pool, net, "c:1", true, 50, 2000)
        WarpCore.poolNote(pool, net, "d:1", false, 0, 2000)
        // Свежий ответ первым, при равенстве — быстрый; молчащий не в списке.
        assertEquals(listOf("c:1", "b:1", "a:1"), WarpCore.poolRank(pool, net, 3000, emptyList()))
        assertEquals("c:1", WarpCore.poolLast(pool, net, 3000))
        WarpCore.poolFailed(pool, net, "c:1", 3000)
        assertEquals(listOf("a:1"), WarpCore.poolRank(pool, net, 3000, listOf("b:1")))
        assertEquals(2, WarpCore.poolCount(pool, net, 3000))
        // На перепроверку — давно проверенные первыми.
        val later = 3000 + 7 * 3600_000L
        assertEquals(listOf("a:1", "b:1"), WarpCore.poolDue(pool, net, later, 0, 2).list)
        // Сверх предела (64) уходят отказывавшие, затем давно ответившие: d, c, a.
        repeat(63) { WarpCore.poolNote(pool, net, "n$it:1", true, 10, later) }
        assertEquals(64, WarpCore.poolCount(pool, net, later))
        assertEquals(listOf("b:1"), WarpCore.poolDue(pool, net, later + 7 * 3600_000L, 0, 1).list)
    }
}
