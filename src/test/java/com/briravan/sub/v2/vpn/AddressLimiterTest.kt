/*
 * Checks AddressLimiter, which says how long a start to a host and port must wait, using a clock
 * lambda so the test sets now by hand. reserve books a start and returns its delay, or -1 when
 * that delay exceeds maxWait. holdBefore only reads the delay implied by starts recorded through
 * started, and clear forgets them.
 */
package com.briravan.sub.v2.vpn

import org.junit.Assert.*
import org.junit.Test

class AddressLimiterTest {
    private var now = 10_000L
    /**
     * The lambda reads the var on every call, so assigning now moves the limiter's clock.
     */
    private val lim = AddressLimiter({ now })

    @Test
    fun reserveSpacesPort443AndMoscowStarts() {
        assertEquals(0L, lim.reserve("a", 80, false))
        // Port 443 on one host: three starts go at once, and the fourth and fifth wait 60 000 ms.
        assertEquals(listOf(0L, 0L, 0L, 60_000L, 60_000L), List(5) { lim.reserve("a", 443, false) })
        // Another host keeps its own count.
        assertEquals(0L, lim.reserve("b", 443, false))
        // Отказ по maxWait ничего не записывает.
        now = 20_000L
        // The booked slots fall at 70 000, so at now 20 000 the wait is 50 000, and a maxWait of
        // 49 999 is refused.
        assertEquals(-1L, lim.reserve("a", 443, false, maxWait = 49_999))
        assertEquals(50_000L, lim.reserve("a", 443, false, maxWait = 50_000))
        // With the flag set, starts to m are spaced 10 000 ms apart.
        assertEquals(listOf(0L, 10_000L, 20_000L), List(3) { lim.reserve("m", 80, true) })
        // Окно сдвигается: старты старше 60 с забываются.
        now = 200_000L
        assertEquals(0L, lim.reserve("a", 443, false))
    }

    @Test
    fun holdBeforeCountsOnlyRealStarts() {
        lim.reserve("a", 443, true)
        // A flagged reserve on port 80 also waits 10 000 after the flagged one on 443, so the
        // spacing spans the host's ports.
        assertEquals(10_000L, lim.reserve("a", 80, true))
        assertEquals(0L, lim.holdBefore("a", 443, true))
        repeat(3) { lim.started("a", 443, false) }
        now += 1_000
        lim.started("a", 80, true)
        // Three real starts on 443 at 10 000, checked at 11 000: the hold is the 59 000 left of 60
        // s.
        assertEquals(59_000L, lim.holdBefore("a", 443, false))
        // The flagged start at 11 000 on port 80 holds the next flagged start for 10 000 ms.
        assertEquals(10_000L, lim.holdBefore("a", 80, true))
        assertEquals(0L, lim.holdBefore("x", 443, true))
        // Фактический старт не сдвигает назад будущий резерв msk (20 000).
        assertEquals(19_000L, lim.reserve("a", 80, true))
        lim.clear()
        // After clear no starts remain, so the hold drops to 0.
        assertEquals(0L, lim.holdBefore("a", 443, false))
    }
}
