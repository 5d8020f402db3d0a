package com.briravan.sub.v2.vpn

import android.content.Context
import com.briravan.sub.MagicLog
import org.json.JSONObject

internal suspend fun warpRunScan(c: Context, todo: List<String>, mask: WarpCore.MaskCtl?, p: WarpCore.Profile, ctl: Warp.Scan, emit: (JSONObject) -> Unit, auto: Boolean, firstOk: Boolean) = run {
    val key = Warp.netKey(c)
    val manual = Warp.manualStep(c)
    val fixedMask = manual != null
    val junk = manual?.let { WarpCore.LADDER[it] }
    // Results are treated as real when there is no manual step, or when that step has jc == 0.
    val real = junk == null || junk.jc == 0
    // The last callback sets this flag, and later progress events report it.
    var masking = false
    WarpCore.scanLoop(
        todo,
        { ip ->
            val r = Warp.probe(ip, p, ctl, junk)
            // после отмены результат не записываем
            if (!ctl.cancelled) Warp.record(c, key, ip, r, real)
            // Even after cancellation, scanLoop still gets the result; only the pool write is
            // skipped.
            r
        },
        { Warp.pauseFor(ctl) },
        { ctl.cancelled },
        { checked, found ->
            emit(JSONObject().put("type", "warpScan").put("running", true).put("auto", auto)
                .put("checked", checked).put("total", todo.size)
                .put("found", found.size).put("results", Warp.foundJson(found))
                .put("masking", masking))
        },
        { (kind, _) -> firstOk && kind == "ok" },
        if (fixedMask) null else mask,
        real,
        { Warp.withPool(c, false) { WarpCore.ladderOrder(it, key, System.currentTimeMillis()) } },
        { ip, step -> Warp.probe(ip, p, ctl, WarpCore.LADDER[step]) },
        { ip, step, bestHs ->
            // ответ пришёл только со ступенью маскировки: отмечаем адрес и ступень в пуле
            Warp.withPool(c) {
                // One timestamp serves both notes, so the address entry and the step entry share
                // the same time.
                val now = System.currentTimeMillis()
                WarpCore.poolNote(it, key, ip, true, bestHs, now)
                WarpCore.maskNote(it, key, step, now)
            }
            MagicLog.i("warp", "обычное рукопожатие молчит, ответ со ступенью маскировки $step")
        },
        { Warp.online(c) },
        { masking = true },
    )
}
