package com.briravan.sub.v2.vpn

import android.app.Application
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProbeGateTest {
    @Test
    fun pingGroupTriesTwoNon443FirstAndCoolsFailures() = runBlocking {
        ProbeGate.forget()
        val h = "127.0.0.1"
        val open = ServerSocket(0, 50, InetAddress.getByName(h))
        val closed = ServerSocket(0, 50, InetAddress.getByName(h)).run { close(); localPort }
        open.use {
            // 443 — последним, до него не доходит.
            val ms = ProbeGate.pingGroup("g", listOf(h to 443, h to closed, h to closed, h to open.localPort), false, false) { true }!!
            assertTrue(ms >= 1)
            assertTrue(ProbeGate.waitLeft(h, closed) > 0)
            assertEquals(0L, ProbeGate.waitLeft(h, open.localPort))
            open.close()
            assertEquals(ms, ProbeGate.pingGroup("g", listOf(h to open.localPort), false, false) { true })
            assertEquals(-1, ProbeGate.pingGroup("g2", listOf(h to closed), false, false) { true })
            ShadowSystemClock.advanceBy(Duration.ofMillis(ProbeGate.COOLDOWN_MS + 1))
            assertFalse(ProbeGate.anyCooling())
            // Неудача кешируется на 5 мин.
            val again = ServerSocket(closed, 50, InetAddress.getByName(h))
            again.use {
                assertEquals(-1, ProbeGate.tcpMs(h, closed, 1_000))
                ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
                assertTrue(ProbeGate.tcpMs(h, closed, 1_000) >= 1)
            }
        }
    }
}
