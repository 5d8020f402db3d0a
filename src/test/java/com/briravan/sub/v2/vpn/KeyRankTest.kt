/*
 * Pins the numbers KeyRank gives for scoring and ranking keys: the posterior and score with a
 * recent-failure penalty, the latency average and timeouts, symptom strength with add, ease and
 * decay, flux after network events, key traits, hour slots, survival and the evaluation tally.
 * Each call takes an explicit now, fixed at day 100, and the timestamps are placed relative to it.
 */
package com.briravan.sub.v2.vpn

import com.briravan.sub.v2.vpn.KeyRank.Arm
import com.briravan.sub.v2.vpn.KeyRank.EwmaState
import com.briravan.sub.v2.vpn.KeyRank.Flux
import com.briravan.sub.v2.vpn.KeyRank.Parts
import com.briravan.sub.v2.vpn.KeyRank.SymVal
import com.briravan.sub.v2.vpn.KeyRank.Tally
import org.junit.Assert.*
import org.junit.Test

class KeyRankTest {
    private val day = 86_400_000.0
    private val now = 100 * day

    @Test
    fun rankingScoresPenaltyAndTransfer() {
        val p0 = KeyRank.posterior(null, now)
        assertEquals(0.5 + 0.4 * Math.sqrt(1 / 12.0), KeyRank.score(p0, now = now), 1e-12)
        // Four successes seven days old count as an effective n of 2.
        assertEquals(2.0, KeyRank.posterior(Parts(net = Tally(4.0, 0.0, now - 7 * day)), now).n, 1e-9)
        // Штраф не больше 0,3 и только 10 минут после сбоя.
        assertEquals(KeyRank.score(p0, now = now) - 0.3, KeyRank.score(p0, 9.0, now - 60_000, now), 1e-12)
        // 600,001 ms is just past ten minutes, so the penalty no longer applies.
        assertEquals(KeyRank.score(p0, now = now), KeyRank.score(p0, 9.0, now - 600_001, now), 1e-12)
        val arms = listOf(Arm("a"), Arm("b"), Arm("bad", Parts(net = Tally(0.0, 8.0, now))),
            Arm("good", Parts(net = Tally(8.0, 0.0, now))), Arm("udp", traits = listOf("udp")), Arm("q", quality = 0.01))
        // With udp_failed at 1.0, the udp key ranks below the plain keys but above the key with
        // eight failures. The key with quality 0.01 sits between good and the plain keys.
        assertEquals(listOf("good", "q", "a", "b", "udp", "bad"), KeyRank.rankArms(arms, now, mapOf("udp_failed" to 1.0)).map { it.tag })
        // Three symptoms against the traits udp and wl give 0.4. tcp_blocked alone at 0.29 gives
        // exactly 0.
        assertEquals(0.4, KeyRank.transfer(mapOf("tcp_blocked" to 1.0, "body_freeze" to 1.0, "host_blocked" to 1.0), listOf("udp", "wl"), null), 1e-12)
        assertEquals(0.0, KeyRank.transfer(mapOf("tcp_blocked" to 0.29), listOf("udp"), null), 0.0)
    }

    @Test
    fun latencyStateAndTimeouts() {
        val seed = KeyRank.ewma(null, 100.0, now)
        // A NaN sample returns the state unchanged, including its time.
        assertEquals(seed, KeyRank.ewma(seed, Double.NaN, now + 1))
        val s = KeyRank.ewma(seed, 200.0, now)
        // Feeding 200 into a seed of 100 gives a mean of 130 and a variance of about 2100.
        assertEquals(listOf(130.0, 2100.0), listOf(s.m, Math.round(s.v).toDouble()))
        // Expected timeouts in ms: the seed gives 5000, mean 800 with variance 40,000 gives 4100,
        // a fast steady key gives 2500, and mean 5000 gives 8000.
        assertEquals(listOf(5000, 4100, 2500, 8000), listOf(seed, EwmaState(800.0, 40_000.0, 2, now),
            EwmaState(10.0, 0.0, 5, now), EwmaState(5000.0, 0.0, 5, now)).map(KeyRank::timeoutFor))
        // Mean 150 against a reference of 200 gives a quality of 0.01.
        assertEquals(0.01, KeyRank.quality(EwmaState(150.0, 0.0, 3, now), 200.0, now), 1e-12)
    }

    @Test
    fun symptomsStepDecayAndDescribe() {
        // Adding 0.5 and then 0.4 to one symptom gives 0.7, not 0.9.
        val a = KeyRank.symAdd(KeyRank.symAdd(null, "tls_reset", 0.5, now), "tls_reset", 0.4, now)
        assertEquals(0.7, a.getValue("tls_reset").v, 1e-12)
        // Через 4 ч сила вдвое меньше, снижение — от неё.
        assertEquals(0.175, KeyRank.symEase(a, "tls_reset", 0.5, now + 4 * 3_600_000.0).getValue("tls_reset").v, 1e-12)
        val st = mapOf("tcp_failed" to SymVal(0.019, now), "udp_failed" to SymVal(0.5, now), "tls_reset" to SymVal(0.9, now))
        // tcp_failed at 0.019 is dropped; the rest come back strongest first.
        assertEquals(listOf("tls_reset", "udp_failed"), KeyRank.symRead(st, now).keys.toList())
        // describe drops tcp_failed at 0.29 and x, and gives each remaining strength as a percent,
        // strongest first.
        assertEquals(listOf("tls_reset:90", "udp_failed:50"),
            KeyRank.describe(mapOf("udp_failed" to 0.5, "tls_reset" to 0.9, "tcp_failed" to 0.29, "x" to 1.0)).map { "${it.name}:${it.pct}" })
    }

    @Test
    fun fluxTraitsSlotsSurvivalAndEvals() {
        val min2 = now - 2 * 60_000
        // The first two bumps give null: the first is only 30 s after the change, the second has
        // its last flag set. The third starts at 1.0, and a bump of 12.0 with no internet keeps
        // 12.0.
        assertEquals(listOf(null, null, Flux(1.0, now), Flux(12.0, now)), listOf(KeyRank.fluxBump(null, false, now - 30_000, true, false, now),
            KeyRank.fluxBump(null, false, min2, true, true, now), KeyRank.fluxBump(null, false, min2, true, false, now),
            KeyRank.fluxBump(Flux(12.0, now), true, min2, false, false, now)))
        // Flux 3 gives a half-life of 3.5 days, and flux 12 gives one day.
        assertEquals(listOf(3.5 * day, day), listOf(3.0, 12.0).map { KeyRank.netHalf(Flux(it, now), now) })
        // Traits come from words in the name, case ignored, plus the msk and wl flags; tcp is
        // added when no udp protocol is named.
        assertEquals(listOf("tcp", "grpc", "cdn", "msk", "wl"), KeyRank.traitsOf(KeyRank.KeyMeta("grpc CDN TUIC", msk = true, wl = true)))
        assertEquals(listOf("udp"), KeyRank.traitsOf(KeyRank.KeyMeta("HY2")))
        assertEquals(listOf(3, 0), listOf(-1, 24).map(KeyRank::slotOf))
        // Survival is bad 1.0 just under 90 s, 0.5 at 90 s and 0 at 300 s.
        assertEquals(listOf(1.0, 0.5, 0.0), listOf(89_999.0, 90_000.0, 300_000.0).map { KeyRank.survival(it).bad })
        var e: KeyRank.EvalState? = null
        // Bumps whose second value is NaN leave the tally unreadable. One bump with 3.0 makes it
        // readable, and 42 days later it reads null again.
        for (r in listOf(1.0, 2.0, Double.NaN, 999.0)) e = KeyRank.evalBump(e, r, Double.NaN, now)
        assertNull(KeyRank.evalRead(e, now))
        e = KeyRank.evalBump(e, 1.0, 3.0, now)
        val rd = KeyRank.evalRead(e, now)!!
        assertEquals(listOf(0.6, 0.4, 11.0), listOf(rd.top1R, rd.top1S, rd.avgR))
        assertNull(KeyRank.evalRead(e, now + 42 * day))
    }
}
