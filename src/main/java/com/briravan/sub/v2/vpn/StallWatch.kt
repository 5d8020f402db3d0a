package com.briravan.sub.v2.vpn

/**
 * Detects the mid-session stall the user sees as "speed drops to 0 and the
 * line stops": download traffic, which was recently alive, falls to ~0 for
 * [STALL_S] seconds while some upload still flows (a fully idle connection
 * isn't a stall).
 *
 * It only returns notes about a stall and its end; it doesn't act on them.
 */
class StallWatch {
    companion object {
        /** download below this counts as nothing arriving. */
        const val DOWN_DEAD = 100L
        /** upload (bytes/sec) that has to go on during a stall. */
        const val UP_MIN = 200L

        /** upper bound of the upload that still goes with a stall. */
        const val UP_MAX = 200_000L

        /** download considered "alive" and used as the baseline. */
        const val GOOD_BPS = 20_000L

        /** the baseline must be this recent when a dead streak begins. */
        const val GOOD_WINDOW_MS = 60_000L

        /** report from this many dead seconds. */
        const val STALL_S = 20

        /** download at which a reported stall counts as over. */
        const val BACK_BPS = 1_000L

        /** the least time between two reports. */
        const val GAP_MS = 180_000L
        /**
         * Half of Long.MIN_VALUE, so nowMs - reportedAt can't overflow and the first stall always
         * passes the GAP_MS check.
         */
        private const val NEVER = Long.MIN_VALUE / 2
    }

    private var reportedAt = NEVER
    private var deadStart = 0L
    private var lastGoodAt = 0L
    private var lastTick = 0L
    /** whether the current dead streak began soon after real download
     *  traffic. Without it nothing is reported. */
    private var eligible = false
    private var stalledAt = 0L
    var count = 0
        private set
    var lastSecs = 0L
        private set
    var lastAt = 0L
        private set

    /**
     * Returns a report string when a stall is recognized or a reported one
     * ends, else null.
     * @param up upload bytes/sec over the last interval
     * @param dn download bytes/sec over the last interval
     */
    fun feed(nowMs: Long, up: Long, dn: Long): String? {
        // a tick more than 5 s after the previous one breaks the dead streak
        if (lastTick != 0L && nowMs - lastTick > 5_000L) deadStart = 0L
        lastTick = nowMs
        // GOOD_BPS is above DOWN_DEAD, so a good tick is never a dead one. The baseline is updated
        // before the dead check.
        if (dn >= GOOD_BPS) lastGoodAt = nowMs
        if (dn < DOWN_DEAD && up in UP_MIN..UP_MAX) {
            if (deadStart == 0L) {
                deadStart = nowMs
                // Decided once, when the streak starts. A lastGoodAt of 0 means no good download
                // has been seen yet, so that streak is never reported.
                eligible = lastGoodAt != 0L && nowMs - lastGoodAt <= GOOD_WINDOW_MS
            }
            val deadS = (nowMs - deadStart) / 1000
            // deadS counts whole seconds after the first dead tick. With 1 s ticks, deadS 19 is
            // the 20th dead tick, reported as "20 с".
            if (eligible && stalledAt == 0L &&
                deadS >= STALL_S - 1 &&
                nowMs - reportedAt >= GAP_MS
            ) {
                reportedAt = nowMs
                // The streak start is used, not the report time, so the resumed duration covers
                // the whole stall.
                stalledAt = deadStart
                count++
                lastAt = nowMs
                // Rounded to tenths of a KB: up 1550 gives round(15.5) = 16, shown as 1.6.
                return "передача, похоже, встала: уходит ${Math.round(up / 100.0) / 10.0} " +
                    "КБ/с, приходит 0 уже ${deadS + 1} с"
            }
        } else {
            deadStart = 0L
            // A tick with dn from DOWN_DEAD up to below BACK_BPS, or an idle tick, breaks the
            // streak but leaves a reported stall open.
            if (stalledAt != 0L && dn >= BACK_BPS) {
                val secs = (nowMs - stalledAt) / 1000
                stalledAt = 0L
                lastSecs = secs
                return "передача возобновилась через $secs с"
            }
        }
        return null
    }

    /**
     * Clears all state, the stall statistics included.
     */
    fun reset() {
        lastGoodAt = 0L
        deadStart = 0L
        eligible = false
        reportedAt = NEVER
        stalledAt = 0L
        lastTick = 0L
        count = 0
        lastAt = 0L
        lastSecs = 0L
    }

    /** "" if there were no stalls in this session. */
    fun summary(nowMs: Long): String {
        if (count == 0) return ""
        val agoSec = (nowMs - lastAt) / 1000
        val tail = when {
            // A reported stall that hasn't ended yet. agoSec counts from its report, not from its
            // start.
            stalledAt != 0L -> ", стоит сейчас"
            lastSecs > 0 -> ", стояла ~$lastSecs с"
            else -> ""
        }
        return "вставала $count раз(а) за это подключение; " +
            "последний раз $agoSec с назад$tail"
    }
}
