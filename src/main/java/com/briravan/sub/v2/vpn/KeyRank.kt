package com.briravan.sub.v2.vpn

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

object KeyRank {
    val SYMPTOMS = listOf("tcp_blocked", "tls_reset", "body_freeze", "udp_failed", "tcp_failed", "host_blocked")
    val TRAITS = listOf("udp", "tcp", "grpc", "ws", "cdn", "xhttp", "msk", "wl")

    /**
     * Half-lives are in ms: net 7 days, cls and tod 14 days, glob 21 days.
     */
    object K {
        // ── core ranking (Bayesian Beta tally + trait transfer + EWMA quality) ──
        // per-level tally half-lives (ms)
        val HALF: Map<String, Double> = mapOf(
            "net" to 6.048E08,
            "cls" to 1.2096E09,
            "glob" to 1.8144E09,
            "tod" to 1.2096E09
        )
        // per-level tally weights
        val LEVEL_W: Map<String, Double> = mapOf(
            "net" to 1.0,
            "cls" to 0.35,
            "glob" to 0.2,
            "tod" to 0.6
        )
        const val PRIOR_A = 1.0         // Beta prior
        const val PRIOR_B = 1.0
        const val MAX_TALLY = 8.0       // cap on decayed ok/bad counts
        const val LR = 0.06        // learning rate
        const val W_MAX = 0.45        // cap on learned trait weights
        const val L2 = 0.01        // tiny shrink toward neutral each update
        const val PEN_WINDOW = 10 * 60_000.0          // penalty applies only within 10 min of the last failure
        const val PEN_STEP = 0.1         // score penalty per counted failure in the streak
        const val PEN_MAX = 3.0         // cap on counted streak
        // per-user maturation (pure transforms; time passed in)
        const val FLUX_HALF = 86_400_000.0      // network-flip-rate half-life (1d)
        const val FLUX_ON = 3.0         // maturation kicks in past this decayed flip count
        const val FLUX_MAX = 12.0        // saturation cap
        // ── symptom signal (structured, decaying) ─────────────────
        const val KAPPA = 0.4         // weight of the posterior sd in the score
        const val SYM_HALF = 4 * 3_600_000.0        // symptom half-life (4h)
        const val SYM_ON = 0.3         // learn/apply only at/above this strength
        const val SYM_MIN = 0.02        // below this reads as absent
        const val TRANSFER_MAX = 0.4    // clamp on the transfer term
        // ── latency quality ───
        const val Q_FRESH = 6.048E08    // EWMA states older than 7d are ignored
        const val Q_LAT = 0.04
        const val Q_JIT = 0.03
        // ── timeouts ───
        const val T_ALPHA = 0.3         // EWMA smoothing
        const val T_BASE = 5000.0
        const val T_FLOOR = 1500.0
        const val T_MIN = 2500.0
        const val T_MAX = 8000.0
        // ── prior tables (structured symptom -> prior pressure) ───
        const val STRUCT = 0.001       // tiny index tiebreak
    }

    // ── evalsol counterfactual (decaying sums) ───
    private const val EV_CAP = 100_000       // cap on counted evaluations
    private const val EV_HALF = 14 * 86_400_000.0        // half-life (14d)
    private const val EV_MIN = 5         // minimum counted evaluations before a read is reported
    private const val EV_POS = 50L       // cap on a recorded rank position

    data class Tally(val ok: Double, val bad: Double, val at: Double)

    /** Tallies per level: net, cls, glob, tod. */
    data class Parts(val net: Tally? = null, val cls: Tally? = null, val glob: Tally? = null, val tod: Tally? = null) {
        /**
         * An unknown level yields null, which read() treats as (0, 0).
         */
        operator fun get(level: String): Tally? = when (level) {
            "net" -> net; "cls" -> cls; "glob" -> glob; "tod" -> tod; else -> null
        }
    }

    data class KeyMeta(val kind: String = "", val msk: Boolean = false, val wl: Boolean = false)

    data class Posterior(val a: Double, val b: Double, val n: Double, val mu: Double, val sd: Double)

    data class EwmaState(val m: Double, val v: Double, val n: Int, val at: Double)

    /** Decaying network flip count and the time it was last updated. */
    data class Flux(val v: Double, val at: Double)

    data class SymVal(val v: Double, val at: Double)

    data class EvalState(val n: Double, val r1: Double, val s1: Double, val rs: Double, val ss: Double, val c: Int, val at: Double)

    data class EvalRead(val episodes: Int, val n: Double, val top1R: Double, val top1S: Double, val avgR: Double, val avgS: Double)

    data class Survival(val ok: Double, val bad: Double)

    /**
     * quality is added straight onto the score without any scaling.
     */
    data class Arm(val tag: String, val parts: Parts = Parts(), val streak: Double = 0.0, val lastFailAt: Double = 0.0, val traits: List<String> = emptyList(), val quality: Double = 0.0)

    data class Ranked(val tag: String, val i: Int, val mu: Double, val sd: Double, val n: Double, val trans: Double, val score: Double)

    data class Described(val name: String, val text: String, val pct: Int, val advice: String)

    private fun clamp(x: Double, lo: Double, hi: Double): Double = max(lo, min(hi, x))

    // orders symptoms by strength, strongest first
    private fun describeCompare(strengths: Map<String, Double>, first: String, second: String): Int =
        (strengths.getValue(second) - strengths.getValue(first)).let {
            when {
                it < 0.0 -> -1
                it > 0.0 -> 1
                else -> 0
            }
        }

    // active symptoms (>= SYM_ON) with a known name, strongest first
    fun describe(symptoms: Map<String, Double>?): List<Described> {
        if (symptoms == null) return emptyList()
        return symptoms.keys
            .filter { (symptoms[it] ?: 0.0) >= K.SYM_ON && NAMES[it] != null }
            .sortedWith { a, b -> describeCompare(symptoms, a, b) }
            .map { Described(it, NAMES.getValue(it), Math.round(symptoms.getValue(it) * 100.0).toInt(), ADVICE.getValue(it)) }
    }

    private fun evPos(v: Double, fallback: Int): Int {
        // Non-finite values take the fallback, fractions truncate, and the result is clamped to
        // 1..EV_POS.
        val n = if (v.isFinite()) v.toLong() else fallback.toLong()
        return n.coerceIn(1L, EV_POS).toInt()
    }

    // Beta posterior over the decayed, level-weighted tallies with a Beta(PRIOR_A, PRIOR_B) prior.
    fun posterior(parts: Parts?, now: Double): Posterior {
        var a = 0.0
        var b = 0.0
        for (k in listOf("net", "cls", "glob", "tod")) {
            val r = read(parts?.get(k), now, K.HALF.getValue(k))
            a += K.LEVEL_W.getValue(k) * r.first
            b += K.LEVEL_W.getValue(k) * r.second
        }
        val A = a + K.PRIOR_A
        val B = b + K.PRIOR_B
        val n = A + B
        val mu = A / n
        // This is the standard deviation of Beta(A, B). With no tallies, A = B = 1, so mu = 0.5
        // and sd = sqrt(1 / (3 * 4)) ≈ 0.289.
        val sd = sqrt((A * B) / ((n + 1.0) * (n * n)))
        // a and b include the prior, but n is only the weighted, decayed evidence, so n stays 0
        // for an arm with no tallies.
        return Posterior(A, B, a + b, mu, sd)
    }

    // decayed ok/bad of a tally; (0, 0) without one
    fun read(tally: Tally?, now: Double, half: Double): Pair<Double, Double> {
        if (tally == null) return Pair(0.0, 0.0)
        val f = fade(tally.at, now, half)
        return Pair(tally.ok * f, tally.bad * f)
    }

    // score = mu + 0.4*sd - penalty + transfer - 0.001*index.
    fun score(posterior: Posterior, streak: Double = 0.0, lastFailAt: Double = 0.0, now: Double, trans: Double = 0.0, index: Int = 0): Double {
        // The streak counts for at most 3, so the penalty is at most 0.3. A lastFailAt of 0 means
        // no failure is recorded.
        val pen = if (lastFailAt != 0.0 && now - lastFailAt < K.PEN_WINDOW) min(K.PEN_MAX, streak) * K.PEN_STEP else 0.0
        // Every later index loses 0.001, so earlier arms win near-ties. rankArms adds arm.quality
        // on top of this.
        return posterior.mu + K.KAPPA * posterior.sd - pen + trans - K.STRUCT * index
    }

    // exponentially weighted mean/variance of positive latencies; other values leave the state unchanged.
    fun ewma(state: EwmaState?, x: Double, now: Double): EwmaState {
        // The check is !(x > 0), so NaN is rejected too. A fresh state has n = 0, which lets the
        // next positive sample seed the mean.
        if (!(x > 0)) return state ?: EwmaState(0.0, 0.0, 0, 0.0)
        if (state == null || state.n == 0) return EwmaState(x, 0.0, 1, now)
        val d = x - state.m
        val m = state.m + K.T_ALPHA * d
        // For example, m = 100, v = 0 and x = 200 give d = 100, m = 130 and v = 0.7 * 0.3 * 10000
        // = 2100.
        val v = (1 - K.T_ALPHA) * (state.v + K.T_ALPHA * d * d)
        return EwmaState(m, v, state.n + 1, now)
    }

    // decays the tally to now, adds the new counts and caps each at MAX_TALLY.
    fun bump(tally: Tally?, ok: Double, bad: Double, now: Double, half: Double): Tally {
        // An unset at means nothing decays. Each count is capped at MAX_TALLY separately.
        val decay = if (tally != null && tally.at != 0.0) fade(tally.at, now, half) else 1.0
        return Tally(min(K.MAX_TALLY, (tally?.ok ?: 0.0) * decay + ok), min(K.MAX_TALLY, (tally?.bad ?: 0.0) * decay + bad), now)
    }

    // 0.5^(age/half); 1 when at is unset.
    fun fade(at: Double, now: Double, half: Double): Double = if (at > 0) 0.5.pow(max(0.0, now - at) / half) else 1.0

    // counts a network flip only when the previous state lasted longer than a minute and
    // shorter than FLUX_HALF, and not while losing.
    fun fluxBump(flux: Flux?, prevOnline: Boolean?, prevChangeAt: Double, online: Boolean, losing: Boolean, now: Double): Flux? {
        var out = flux
        // A null prevOnline means there is no earlier state, so nothing is counted.
        if (!losing && prevOnline != null && prevOnline != online) {
            val s = now - prevChangeAt
            // A flip counts only if the previous state lasted between one minute and one day. The
            // stored value is the count decayed to now plus 1, capped at FLUX_MAX.
            if (s > 60_000.0 && s < K.FLUX_HALF) out = Flux(min(K.FLUX_MAX, fluxOf(flux, now) + 1.0), now)
        }
        return out
    }

    // 0 with no history; otherwise v decayed with FLUX_HALF.
    fun fluxOf(flux: Flux?, now: Double): Double {
        if (flux == null) return 0.0
        return flux.v * 0.5.pow(max(0.0, now - flux.at) / K.FLUX_HALF)
    }

    // net half-life while not yet mature; past FLUX_ON flips half=max(FLUX_HALF, net.half/(flux-1)).
    fun netHalf(flux: Flux?, now: Double): Double {
        val f = fluxOf(flux, now)
        val half = K.HALF.getValue("net")
        // f = 3 gives 7d / 2 = 3.5d. f = 12 (the cap) gives 7d / 11 ≈ 0.64d, which the max raises
        // to 1d. So the net half-life never drops below FLUX_HALF.
        if (f >= K.FLUX_ON) return max(K.FLUX_HALF, half / (f - 1.0))
        return half
    }

    // re-fade a network tally's mass to the flux-adjusted half-life; unchanged when the
    // half-life is not shortened.
    fun netTally(tally: Tally?, flux: Flux?, now: Double): Tally? {
        if (tally == null) return null
        val h = netHalf(flux, now)
        val half = K.HALF.getValue("net")
        if (h >= half) return tally
        // An unset at gives age 0, so f = 1 and the counts stay unchanged.
        val age = max(0.0, now - if (tally.at == 0.0) now else tally.at)
        // read() will still fade this tally with the base half-life from the unchanged at. The
        // extra factor makes the total decay 0.5^(age/h). For example, with age 7d, h 3.5d and
        // half 7d, f = 0.5^(2 - 1) = 0.5, and the total is 0.25.
        val f = 0.5.pow(age / h - age / half)
        return Tally(tally.ok * f, tally.bad * f, tally.at)
    }

    // shortened network half-life in days (one decimal); 0 while it is not shortened.
    fun forgetDays(flux: Flux?, now: Double): Double {
        val h = netHalf(flux, now)
        val base = K.HALF.getValue("net")
        // For example, h = 3.5 days returns 3.5.
        if (h < base) return Math.round(h / DAY * 10) / 10.0
        return 0.0
    }

    fun quality(st: EwmaState?, winnerMs: Double, now: Double): Double {
        if (st == null || st.n < 2 || !(st.m > 0) || !(winnerMs > 0)) return 0.0
        if (now - st.at > K.Q_FRESH) return 0.0
        // lat is positive when this key's mean is below winnerMs. For example, winner 200 and m =
        // 150 give lat = 0.25, which adds 0.01. The result stays within [-0.07, 0.04].
        val lat = clamp((winnerMs - st.m) / winnerMs, -1.0, 1.0)
        val jit = clamp(sqrt(st.v) / st.m, 0.0, 1.0)
        return K.Q_LAT * lat - K.Q_JIT * jit
    }

    // lower median of the fresh EWMA means; 0 with fewer than two.
    fun qualityMid(others: List<EwmaState?>, now: Double): Double {
        val means = others.filter { it != null && it.n >= 2 && now - it.at <= K.Q_FRESH }.map { it!!.m }.sorted()
        if (means.size <= 1) return 0.0
        // With 4 means this picks index 1, the lower of the two middle values.
        return means[(means.size - 1) / 2]
    }

    // probe timeout from latency mean and jitter, clamped to [T_MIN, T_MAX]; T_BASE without enough samples.
    fun timeoutFor(state: EwmaState?): Int {
        if (state != null && state.n >= 2) {
            // The timeout is 3*sd + 2.5*mean + 1500. At least two samples are needed because the
            // first one leaves v = 0. For example, m = 800 and v = 40000 give 600 + 2000 + 1500 =
            // 4100.
            return Math.round(sqrt(state.v) * 3.0 + state.m * 2.5 + K.T_FLOOR).coerceIn(K.T_MIN.toLong(), K.T_MAX.toLong()).toInt()
        }
        return K.T_BASE.toInt()
    }

    // rank candidate arms best-first: higher score first, then lower index.
    fun rankArms(arms: List<Arm>, now: Double = System.currentTimeMillis().toDouble(), traitPriors: Map<String, Double>? = emptyMap(), blend: Map<String, Map<String, Double>>? = null): List<Ranked> {
        val ranked = arms.mapIndexed { index, arm ->
            val p = posterior(arm.parts, now)
            val trans = transfer(traitPriors, arm.traits, blend)
            Ranked(arm.tag, index, p.mu, p.sd, p.n, trans, score(p, arm.streak, arm.lastFailAt, now, trans, index) + arm.quality)
        }
        // A positive difference means y scores higher, so y sorts first. Equal scores keep the
        // original index order.
        return ranked.sortedWith { x, y -> (y.score - x.score).let { if (it == 0.0) x.i - y.i else if (it < 0) -1 else 1 } }
    }

    // symptom-weighted sum of prior and learned trait weights, clamped to ±TRANSFER_MAX.
    fun transfer(traitPriors: Map<String, Double>?, traits: List<String>?, blend: Map<String, Map<String, Double>>?): Double {
        var t = 0.0
        for ((s, v) in traitPriors ?: emptyMap()) {
            // Symptoms below SYM_ON contribute nothing. A symptom's strength scales the sum of its
            // prior and learned weight for each trait the arm has.
            if (v < K.SYM_ON) continue
            val base = PRIOR_M[s] ?: emptyMap()
            val learned = (blend ?: emptyMap())[s] ?: emptyMap()
            for (tr in traits ?: emptyList()) t += v * ((base[tr] ?: 0.0) + (learned[tr] ?: 0.0))
        }
        return clamp(t, -K.TRANSFER_MAX, K.TRANSFER_MAX)
    }

    // moves the learned trait weights of each active symptom by the outcome, with L2 shrink.
    fun learnW(cur: Map<String, Map<String, Double>>?, traitPriors: Map<String, Double>?, traits: List<String>?, outcome: Double): Map<String, Map<String, Double>> {
        val out = LinkedHashMap(cur ?: emptyMap())
        for ((s, v) in traitPriors ?: emptyMap()) {
            if (v < K.SYM_ON) continue
            val row = LinkedHashMap(out[s] ?: emptyMap())
            for (tr in traits ?: emptyList()) {
                val w0 = row[tr] ?: 0.0
                // For example, w0 = 0.1, outcome 1 and v = 0.5 give 0.1 + 0.03 - 0.001 = 0.129.
                val w1 = w0 + K.LR * outcome * v - K.L2 * w0
                row[tr] = clamp(w1, -K.W_MAX, K.W_MAX)
            }
            out[s] = row
        }
        return out
    }

    // symptom strengths (0..1) that decay with SYM_HALF.

    fun symRead(stored: Map<String, SymVal>?, now: Double): Map<String, Double> {
        val out = LinkedHashMap<String, Double>()
        for (s in SYMPTOMS) {
            // A null stored returns the empty map. Only keys from SYMPTOMS are read, in SYMPTOMS
            // order.
            val sv = (stored ?: return out)[s] ?: continue
            val st = sv.v * fade(sv.at, now, K.SYM_HALF)
            if (st >= K.SYM_MIN) out[s] = st
        }
        return out
    }

    // step up: s <- s + (1-s)*clamp(strength) (saturates at 1)
    fun symAdd(stored: Map<String, SymVal>?, symptom: String, strength: Double, now: Double): Map<String, SymVal> {
        if (symptom !in SYMPTOMS) return stored ?: emptyMap()
        val cur = symRead(stored, now)[symptom] ?: 0.0
        val out = LinkedHashMap(stored ?: emptyMap())
        // For example, cur 0.5 and strength 0.4 give 0.5 + 0.5 * 0.4 = 0.7. The value is
        // re-stamped at now with its decayed strength, so decay restarts from here.
        out[symptom] = SymVal(min(1.0, cur + (1.0 - cur) * clamp(strength, 0.0, 1.0)), now)
        return out
    }

    // step down: s <- s*(1-clamp(strength))
    fun symEase(stored: Map<String, SymVal>?, symptom: String, strength: Double, now: Double): Map<String, SymVal> {
        // Easing never creates an entry for a symptom that is not stored.
        if (symptom !in SYMPTOMS || stored == null || stored[symptom] == null) return stored ?: emptyMap()
        val cur = symRead(stored, now)[symptom] ?: 0.0
        val out = LinkedHashMap(stored)
        out[symptom] = SymVal(cur * (1.0 - clamp(strength, 0.0, 1.0)), now)
        return out
    }

    fun traitsOf(meta: KeyMeta?): List<String> {
        val m = meta ?: KeyMeta()
        val kind = m.kind
        val out = mutableListOf<String>()
        // Every key gets exactly one of udp or tcp. The UDP and WS patterns are anchored, so kind
        // must match exactly. All patterns are case-sensitive.
        out += if (RX_UDP.containsMatchIn(kind)) "udp" else "tcp"
        if (RX_GRPC.containsMatchIn(kind)) out += "grpc"
        if (RX_WS.containsMatchIn(kind)) out += "ws"
        if (RX_CDN.containsMatchIn(kind)) out += "cdn"
        if (RX_XHTTP.containsMatchIn(kind)) out += "xhttp"
        if (m.msk) out += "msk"
        if (m.wl || RX_WL.containsMatchIn(kind)) out += "wl"
        return out
    }

    fun slotOf(hour: Int): Int {
        var h = hour % 24
        if (h < 0) h += 24
        // Hours map to slots 0..3 of 6 hours each. Negative hours wrap, so -1 becomes 23 and then
        // slot 3.
        return h / 6
    }

    // survival credit by how long the connection lasted:
    //   < 90s -> (0, 1), < 5m -> (0, 0.5), < 15m -> (0.5, 0), longer -> (1, 0)
    fun survival(elapsedMs: Double): Survival =
        if (elapsedMs < 90_000.0) Survival(0.0, 1.0)
        else if (elapsedMs < 5 * 60_000.0) Survival(0.0, 0.5)
        else if (elapsedMs < 15 * 60_000.0) Survival(0.5, 0.0)
        else Survival(1.0, 0.0)

    val NAMES: Map<String, String> = mapOf(
        "body_freeze" to "обрыв после первых килобайт",
        "tls_reset" to "сброс шифрования",
        "tcp_blocked" to "порты закрыты",
        "udp_failed" to "UDP не проходит",
        "tcp_failed" to "сбой TCP",
        "host_blocked" to "адрес закрыт целиком"
    )

    val ADVICE: Map<String, String> = mapOf(
        "body_freeze" to "данные встают после первых килобайт — помогают UDP-конфиги (HY2, TUIC), XHTTP и «Белые списки»",
        "tls_reset" to "рукопожатие рвут — попробуйте конфиги «Москва» и XHTTP",
        "tcp_blocked" to "порты закрыты — попробуйте UDP-конфиги (HY2, TUIC)",
        "udp_failed" to "UDP не проходит — выбирайте TCP-конфиги",
        "tcp_failed" to "TCP-конфиги не работают — попробуйте HY2, TUIC или «Белые списки»",
        "host_blocked" to "адрес сервера закрыт целиком — помогают «Белые списки» или другая сеть"
    )

    private const val DAY = 86_400_000.0
    private val RX_UDP = Regex("^(HY2|TUIC|WireGuard|AmneziaWG)$")
    private val RX_GRPC = Regex("grpc")
    private val RX_WS = Regex("^(WS|httpupgrade)$")
    private val RX_CDN = Regex("CDN")
    private val RX_XHTTP = Regex("xhttp")
    private val RX_WL = Regex("Белые списки")
    private const val HOUR = 3_600_000.0

    val PRIOR_M: Map<String, Map<String, Double>> = mapOf(
        "tcp_blocked" to mapOf("udp" to 0.20, "wl" to 0.10, "tcp" to -0.04),
        "tls_reset" to mapOf("msk" to 0.10, "xhttp" to 0.12, "udp" to 0.08, "ws" to 0.06, "cdn" to 0.04),
        "body_freeze" to mapOf("udp" to 0.20, "xhttp" to 0.14, "wl" to 0.15, "cdn" to 0.08, "grpc" to 0.08, "msk" to 0.06),
        "udp_failed" to mapOf("udp" to -0.25, "tcp" to 0.05),
        "tcp_failed" to mapOf("udp" to 0.10, "wl" to 0.08),
        "host_blocked" to mapOf("wl" to 0.30, "udp" to 0.05)
    )

    fun evalBump(state: EvalState?, rb: Double, sb: Double, now: Double): EvalState {
        val r = evPos(rb, 1)
        // An unusable sb falls back to the rank already computed from rb.
        val s = evPos(sb, r)
        // Only the sums decay. c counts raw evaluations and is capped at EV_CAP.
        val d = if (state != null) fade(state.at, now, EV_HALF) else 1.0
        return EvalState(
            (state?.n ?: 0.0) * d + 1.0,
            (state?.r1 ?: 0.0) * d + if (r == 1) 1.0 else 0.0,
            (state?.s1 ?: 0.0) * d + if (s == 1) 1.0 else 0.0,
            (state?.rs ?: 0.0) * d + r,
            (state?.ss ?: 0.0) * d + s,
            min(EV_CAP, (state?.c ?: 0) + 1),
            now
        )
    }

    fun evalRead(stored: EvalState?, now: Double): EvalRead? {
        // A read needs at least EV_MIN raw evaluations and a positive n, which also guards the
        // divisions below.
        if (stored == null || stored.c < EV_MIN || !(stored.n > 0.0)) return null
        val n = stored.n * fade(stored.at, now, EV_HALF)
        // The read disappears once the decayed count falls below 1. For example, n = 8 fades to
        // 0.5 after three half-lives (42 days).
        if (!(n >= 1.0)) return null
        return EvalRead(
            stored.c,
            n,
            stored.r1 / stored.n,
            stored.s1 / stored.n,
            stored.rs / stored.n,
            stored.ss / stored.n
        )
    }

}
