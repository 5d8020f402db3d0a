package com.briravan.sub.v2.vpn

import android.content.Context
import com.briravan.sub.MagicLog
import org.json.JSONArray
import org.json.JSONObject

// Подбор точки после создания профиля: первая волна по списку,
// при отсутствии ok-ответов — вторая, расширенная.
internal class WarpAutoPick(
    private val context: Context,
    private val ctl: Warp.Scan,
    private val todo: List<String>,
    private val profile: WarpCore.Profile,
    private val emit: (JSONObject) -> Unit,
) {
    suspend fun invoke() {
        try {
            try {
                Warp.settle(context, ctl)
                val pass1 = if (ctl.cancelled) {
                    WarpCore.ScanResult(emptyList(), 0, todo.size, true)
                } else {
                    val mask = Warp.newMask(context, todo)
                    warpRunScan(
                        context, todo, mask, profile, ctl,
                        emit, auto = true, firstOk = true,
                    )
                }
                // Ни одна точка не ответила ok — запускаем вторую волну.
                val wave = !pass1.cancelled && pass1.found.none { it.kind == "ok" }
                // pass2 starts as pass1, so the choice and the report use the first pass whenever
                // no second wave runs.
                var pass2 = pass1
                var regen = false
                if (wave) {
                    Warp.pauseFor(ctl)
                    // This counts first-pass results of any kind. For example, two non-ok results
                    // give wideN 2, so the network is not marked silent even if the wide pass
                    // finds nothing.
                    val wideN = pass1.found.size
                    if (!ctl.cancelled) {
                        val wide = Warp.widen(context, Warp.netKey(context), todo)
                        pass2 = warpRunScan(
                            context, wide, null, profile, ctl,
                            emit, auto = true, firstOk = true,
                        )
                        // Обе волны пусты — сеть помечается как молчащая.
                        regen = wideN == 0 && !pass2.cancelled && pass2.found.isEmpty()
                    } else {
                        // If cancelled during the pause, the first-pass findings are kept but
                        // flagged as cancelled, so the wave is not treated as empty.
                        pass2 = WarpCore.ScanResult(
                            pass1.found, pass1.checked, pass1.total, true,
                        )
                    }
                }
                // The network is marked silent only while the device is online, so an offline
                // empty scan is not counted against it.
                if (regen && Warp.online(context)) Warp.markSilent(context)
                val choice = WarpCore.autoChoice(pass2, profile.current)
                val p = Warp.profile(context)
                // The key and custom address are compared with the profile this search was started
                // for. A change means the profile was replaced or edited during the scan.
                val stillValid = p != null &&
                    p.privateKey == profile.privateKey &&
                    p.custom == profile.custom
                // Если автоселект эндпоинта произошёл — обновляем адрес,
                // но только пока профиль не сменился за время поиска (stillValid).
                var pickedEp: String? = choice.picked
                // choice.picked can be set while save is null. In that case nothing is written and
                // the picked address is still reported.
                val newEp = choice.save
                if (newEp != null) {
                    if (stillValid) {
                        // stillValid guarantees p is non-null here.
                        Warp.store(context, p!!.copy(custom = newEp, pick = "auto"))
                    } else {
                        // Clearing pickedEp while choice.picked is set makes the hint below report
                        // that the manual address is kept.
                        pickedEp = null
                    }
                }
                MagicLog.i("warp",
                    if (pickedEp != null) "точка после создания профиля: $pickedEp" else "точка после создания профиля не менялась",
                )
                emit(
                    JSONObject()
                        .put("type", "warpScan")
                        .put("running", false)
                        .put("done", true)
                        .put("auto", true)
                        .put("results", Warp.foundJson(pass2.found))
                        .put("checked", pass2.checked)
                        .put("total", pass2.total)
                        .put("found", pass2.found.size)
                        .put("cancelled", pass2.cancelled)
                        .put("picked", pickedEp ?: "")
                        .put(
                            "recreate",
                            WarpCore.needsNew(Warp.profile(context)),
                        )
                        .put(
                            "hint",
                            if (pickedEp == null && choice.picked != null)
                                "Адрес точки задан вручную — оставляем его"
                            else choice.hint,
                        ).apply { if (pass2.step > 0) put("step", pass2.step) },
                )
            } catch (t: Throwable) {
                MagicLog.i("warp", "поиск точки после создания профиля не удался: ${t.message}")
                emit(
                    JSONObject()
                        .put("type", "warpScan")
                        .put("running", false)
                        .put("done", true)
                        .put("auto", true)
                        .put("results", JSONArray())
                        .put("checked", 0)
                        .put("total", todo.size)
                        .put("found", 0)
                        .put("picked", "")
                        .put("hint", "Поиск точки не удался — подберите её вручную"),
                )
            }
        } finally {
            // Поиск завершён при любом исходе — сбрасываем текущий скан.
            Warp.scan = null
        }
    }
}
