/*
 * Checks the pure time arithmetic of ExpiryPlan. daytime shifts a moment into a local daytime
 * window for a given zone offset, and times and next list the reminder marks before an end. text
 * and daysLeft build the Russian notice, with the day count rounded up.
 */
package com.briravan.sub.v2

import com.briravan.sub.v2.ExpiryPlan.DAY
import com.briravan.sub.v2.ExpiryPlan.H
import org.junit.Assert.*
import org.junit.Test

class ExpiryPlanTest {
    private val p = ExpiryPlan.INSTANCE
    private val msk = 3 * H
    // 2026-01-10 00:00 по Москве.
    private val day0 = 20_463 * DAY - msk

    @Test
    fun daytimeMovesIntoTenToTwentyOneLocal() {
        assertEquals(day0 + 10 * H, p.daytime(day0 + 7 * H, msk))
        assertEquals(day0 + 15 * H, p.daytime(day0 + 15 * H, msk))
        // Before the window the moment moves forward within the same day, inside the window it
        // stays, and at the upper edge it moves to the next day's start.
        assertEquals(day0 + DAY + 10 * H, p.daytime(day0 + 21 * H, msk))
        // Отрицательное смещение: 02:00 UTC = 21:00 накануне в UTC-5 → 10:00 UTC-5 = 15:00 UTC.
        assertEquals(20_463 * DAY + 15 * H, p.daytime(20_463 * DAY + 2 * H, -5 * H))
        // The expected value is -DAY + 10 * H and not 10 * H, so the day must be found by flooring
        // the negative value, not by truncating toward zero.
        assertEquals(-DAY + 10 * H, p.daytime(-DAY + H, 0))
    }

    @Test
    fun timesAndNextGiveSortedMarksBeforeTheEnd() {
        val end = day0 + 5 * DAY + 23 * H
        // За трое суток 23:00 → 10:00 следующего дня; за сутки так же.
        val marks = listOf(day0 + 3 * DAY + 10 * H, day0 + 5 * DAY + 10 * H)
        assertEquals(marks, p.times(end, msk))
        assertEquals(marks[0], p.next(end, day0, msk))
        assertEquals(marks[1], p.next(end, marks[0], msk))
        // After the last mark, and at the end itself, next returns null.
        assertNull(p.next(end, marks[1], msk))
        assertNull(p.next(end, end, msk))
    }

    @Test
    fun textUsesDaysLeftRoundedUpAndRussianPlural() {
        val now = 0L
        assertEquals("Подписка заканчивается в ближайшие сутки. Продлите её, чтобы не потерять доступ", p.text(DAY, now))
        // One millisecond past a full day already counts as two days.
        assertEquals(2, p.daysLeft(DAY + 1, now))
        // An end in the past gives 0, never a negative count.
        assertEquals(0, p.daysLeft(-5, now))
        // 2 and 22 take one plural form, 5, 11, 12 and 111 another, and 21 a third; 11, 12 and 111
        // show that the teen rule wins over the last digit.
        val words = mapOf(2 to "2 дня", 5 to "5 дней", 11 to "11 дней", 12 to "12 дней", 21 to "21 день", 22 to "22 дня", 111 to "111 дней")
        for ((d, w) in words) assertEquals(w, p.text(d * DAY, now).removePrefix("Подписка закончится через ").substringBefore("."))
    }
}
