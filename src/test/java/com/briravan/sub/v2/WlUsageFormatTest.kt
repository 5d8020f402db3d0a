/*
 * Checks the pure formatting side of WlUsage. parse maps an HTTP status and body to Keep, None or
 * Ok with optional Data, and gb renders bytes as gigabytes with a comma decimal. view builds the
 * card fields, resetText the reset line, and subId pulls the subscription id out of a link. Dates
 * are shown in the Moscow zone.
 */
package com.briravan.sub.v2

import com.briravan.sub.v2.WlUsageFormat.Data
import com.briravan.sub.v2.WlUsageFormat.GIB
import com.briravan.sub.v2.WlUsageFormat.Reply
import java.time.ZoneId
import org.junit.Assert.*
import org.junit.Test

class WlUsageFormatTest {
    private val f = WlUsageFormat
    private val msk = ZoneId.of("Europe/Moscow")
    // 2026-07-12 23:00 МСК.
    private val now = 1_783_886_400L

    @Test
    fun parseKeepsDropsOrReads() {
        // Status 0, 408, 429 and 500 keep the old data, while 404 drops it.
        for (st in listOf(0, 408, 429, 500)) assertSame(Reply.Keep, f.parse(st, "{}"))
        assertSame(Reply.None, f.parse(404, "{}"))
        // A body that is not JSON is treated like a temporary failure and keeps the old data.
        assertSame(Reply.Keep, f.parse(200, "<html>"))
        // success false wins over has true.
        assertSame(Reply.None, f.parse(200, """{"success":false,"has":true}"""))
        for (b in listOf("""{"has":false}""", """{"has":true,"limit":0,"used":1}""", """{"has":true,"limit":5}"""))
            // No usage, a zero limit and a missing used value each give Ok without data.
            assertNull((f.parse(200, b) as Reply.Ok).data)
        val d = (f.parse(200, """{"has":true,"limit":10,"used":10,"resetIn":3}""") as Reply.Ok).data!!
        // used equal to limit counts as exhausted.
        assertEquals("true 3", "${d.exhausted} ${d.resetIn}")
    }

    @Test
    fun gigabytesRounding() {
        val got = listOf(0L, GIB / 25, GIB * 6 / 100, GIB * 246 / 100, GIB * 996 / 1000, GIB * 998 / 100, GIB * 105 / 10).map { f.gb(it) }
        // GIB / 25 is 0,04 and shows as <0,1; 0,06 rounds up to 0,1; 2,46 rounds to 2,5; 0,996 and
        // 9,98 round to 1 and 10 and drop the zero decimal; 10,5 rounds half up to 11.
        assertEquals(listOf("0 ГБ", "<0,1 ГБ", "0,1 ГБ", "2,5 ГБ", "1 ГБ", "10 ГБ", "11 ГБ"), got)
    }

    @Test
    fun viewCapsPercentAndTellsStaleness() {
        // 99,6 % без исчерпания — не 100 %; перерасход — не больше лимита.
        val v = f.view(Data(996, 1000, 0, 0, false, true, now - 60), now, msk)
        // A 1000-byte limit is below 0,1 GB; data updated 60 before now is not stale, while data
        // updated 21 * 60 before is.
        assertEquals("99 % 1 % Лимит <0,1 ГБ false", "${v["usedPct"]} ${v["leftPct"]} ${v["limitText"]} ${v["stale"]}")
        val over = f.view(Data(1500, 1000, now + 7200, 0, false, false, now - 21 * 60), now, msk)
        // Use above the limit caps the used share at 100 % and the bar at 100.0; the stale text
        // gives the update time, and the note names the reset day.
        assertEquals("100 % 0 % 100.0 Не удалось обновить — данные на 22:39 Лимит исчерпан — белые списки заработают после сброса 13 июля",
            "${over["usedPct"]} ${over["leftPct"]} ${over["barPct"]} ${over["staleText"]} ${over["note"]}")
        // With failed set and an update time of 0, the stale text falls back to a wording without
        // a time.
        assertEquals("Не удалось обновить — данные могли устареть", f.view(Data(1, 1000, 0, 0, false, false, 0), now, msk, failed = true)["staleText"])
    }

    @Test
    fun resetDaysAndSubId() {
        val d = { at: Long, inDays: Int -> Data(1, 10, at, inDays, false, false, 0) }
        // When a reset time exists, a date is shown, with (завтра) added if it falls on the next
        // local day; a past time still shows its date; with no time, the day count is used.
        assertEquals("Сброс 13 июля (завтра)", f.resetText(d(now + 7200, 9), now, msk))
        assertEquals("Сброс 11 июля", f.resetText(d(now - 86_400, 0), now, msk))
        assertEquals("Сброс через 4 дн.", f.resetText(d(0, 4), now, msk))
        // The #fragment is dropped, and _ and - are allowed in the id.
        assertEquals("ab_-", f.subId("https://x/sub/ab_-#t"))
        // Rejected: an id starting with wlmagic_, a trailing slash, and an id of 81 characters.
        for (bad in listOf("https://x/sub/wlmagic_abcd", "/sub/abc/", "/sub/" + "a".repeat(81))) assertNull(bad, f.subId(bad))
    }
}
