/*
 * Checks the WARP address stock for the current network in the background and returns how many
 * addresses it probed. It returns 0 without probing if there is no profile, the profile is
 * pending, probing is not allowed, a scan or pass already runs, the last pass was under ten
 * minutes ago, or the network key is "none". Otherwise it holds Warp.pass with its own Scan,
 * probes the due pool addresses plus those from nextExt, records each result and logs what is
 * left.
 */
package com.briravan.sub.v2.vpn

import android.content.Context
import android.os.SystemClock
import com.briravan.sub.MagicLog

/** Фоновая проверка запаса адресов WARP для текущей сети. Возвращает число проверенных адресов. */
internal suspend fun warpMaintain(c: Context): Int {
    val p = Warp.profile(c) ?: return 0
    // Пока профиль в ожидании, пул не трогаем.
    if (WarpCore.isPending(p)) return 0
    val now = SystemClock.elapsedRealtime()
    // Warp.pass is set below, so a held pass blocks a second one from starting here.
    if (!Warp.shown(c) || !Warp.canProbe() || Warp.scan != null || Warp.pass != null) return 0
    // Не чаще раза в 10 минут.
    if (Warp.passedAt > 0 && now - Warp.passedAt < 600_000) return 0
    val key = Warp.netKey(c)
    if (key == "none") return 0
    val scan = Warp.Scan()
    Warp.pass = scan
    var checked = 0
    try {
        // The time is stored before probing, so a pass that is cancelled or throws still counts
        // toward the ten-minute gap.
        Warp.passedAt = now
        // Адреса этой сети, которым пора на проверку; курсор сохраняется в пуле.
        val due = Warp.withPool(c) {
            val t = System.currentTimeMillis()
            WarpCore.poolPrune(it, t)
            val d = WarpCore.poolDue(it, key, t, it.optInt("cursor"), 2)
            it.put("cursor", d.cursor)
            d.list
        }
        // due is passed to nextExt along with the key, so the extra addresses are chosen knowing
        // which ones are already listed.
        val candidates = due + Warp.nextExt(c, key, 1, due)
        for ((i, ip) in candidates.withIndex()) {
            if (scan.cancelled || !Warp.canProbe()) break
            val step = Warp.stepForProbe(c)
            val r = Warp.probe(ip, p, scan, WarpCore.LADDER[step])
            // If cancelled during the probe, that result is neither counted nor recorded.
            if (scan.cancelled) break
            checked++
            Warp.record(c, key, ip, r, WarpCore.LADDER[step].jc == 0)
            if (r?.first == "ok") Warp.heard(c)
            // The pause runs only between probes, never after the last one.
            if (i < candidates.size - 1) Warp.pauseFor(scan)
        }
        val left = Warp.withPool(c, false) { WarpCore.poolCount(it, key, System.currentTimeMillis()) }
        MagicLog.i("warp", "запас адресов: проверено $checked, в запасе этой сети $left")
    } finally {
        // The pass is cleared only if it is still this scan, so a newer one set meanwhile stays.
        if (Warp.pass === scan) Warp.pass = null
    }
    return checked
}
