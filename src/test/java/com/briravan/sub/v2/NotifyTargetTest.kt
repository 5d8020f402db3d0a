/*
 * Checks NotifyTarget's cleanup of target names, its numeric codes, and Slot, which hands out a
 * stored target once within a time limit.
 */
package com.briravan.sub.v2

import org.junit.Assert.*
import org.junit.Test

class NotifyTargetTest {
    private val t = NotifyTarget.INSTANCE

    @Test
    fun cleanAndCodes() {
        // Input is trimmed and lowercased, Updates becomes update, and unknown or null names
        // become empty.
        assertEquals("diag", t.clean("  DIAG "))
        assertEquals("update", t.clean("Updates"))
        assertEquals("", t.clean("admin"))
        assertEquals("", t.clean(null))
        assertEquals(5200, t.code("support"))
        assertEquals(5207, t.code("home"))
        assertEquals(t.code("update"), t.code("updates"))
        // An unknown name still gets a code, 5290, which differs from the known ones checked here.
        assertEquals(5290, t.code("admin"))
    }

    @Test
    fun slotIsOneShotWithinTtl() {
        val s = NotifyTarget.Slot()
        s.put("settings", 1_000)
        // A take 120 000 ms after the put still returns the target; the second take finds nothing.
        assertEquals("settings", s.take(121_000))
        assertNull(s.take(121_000))
        s.put("settings", 1_000)
        // At 120 001 ms after the put, the target has expired.
        assertNull(s.take(121_001))
        // Устаревшая цель тоже забрана.
        assertNull(s.take(2_000))
        s.put("home", 5_000)
        // A take timed before the put returns null.
        assertNull(s.take(4_999))
        s.put("home", 5_000)
        s.put("nowhere", 5_000)
        // After nowhere overwrites home, take returns null.
        assertNull(s.take(5_000))
    }
}
