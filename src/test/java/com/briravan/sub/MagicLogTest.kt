package com.briravan.sub

import android.app.Application
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MagicLogTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun linesTailShrinkAndCrashHandler() {
        MagicLog.init(ctx)
        assertEquals("", MagicLog.readTail(100))
        MagicLog.i("vpn", "старт")
        MagicLog.e("sub", "сбой", IllegalStateException("x"))
        val all = MagicLog.readTail(100_000)
        assertTrue(all, Regex("^\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I \\[vpn] старт\n.{19}E \\[sub] сбой\njava.lang.IllegalStateException: x\n").containsMatchIn(all))
        assertEquals(all.takeLast(7), MagicLog.readTail(7))
        // Перерос предел — остаётся вторая половина, с начала строки.
        val f = File(ctx.filesDir, "app.log")
        f.appendText(("x".repeat(99) + "\n").repeat(20_000))
        val before = f.length()
        MagicLog.i("upd", "после")
        val text = f.readText()
        assertTrue("${f.length()} / $before", f.length() in before / 2 - 100..before / 2 + 40)
        assertTrue(text.startsWith("x".repeat(99) + "\n") && text.endsWith(" I [upd] после\n"))
        // Падение записывается и передаётся прежнему обработчику.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        val seen = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        try {
            MagicLog.installCrashHandler()
            val boom = RuntimeException("boom")
            Thread({ throw boom }, "w1").apply { start(); join() }
            assertEquals(listOf(boom), seen)
            assertTrue(MagicLog.readTail(5_000).contains(" E [crash] поток w1: java.lang.RuntimeException: boom\n"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(prev)
        }
    }
}
