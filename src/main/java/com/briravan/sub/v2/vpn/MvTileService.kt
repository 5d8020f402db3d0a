/*
 * Quick Settings tile that shows the VPN state and toggles it with one tap. While the tile is
 * visible, onStartListening registers a VpnState listener and onStopListening removes it. Each
 * callback calls render, which reads VpnState to set the tile's state and subtitle. A tap stops a
 * live VPN, starts it directly when a saved connection exists and permission is granted, and
 * otherwise opens the consent screen or the main screen.
 */
package com.briravan.sub.v2.vpn

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.briravan.sub.MagicLog
import com.briravan.sub.R
import com.briravan.sub.v2.MainActivity
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.VpnConsentActivity
import org.json.JSONObject
import java.util.regex.Pattern

/** Плитка в шторке быстрых настроек: вкл/выкл VPN в один тап. */
class MvTileService : TileService() {

    private val listener = object : VpnState.Listener {
        override fun onEvent(event: String, data: JSONObject) {
            // Only these two events redraw; every status change redraws.
            if (event == "active" || event == "switched") render()
        }
        override fun onStatus(status: String, detail: String) = render()
    }

    /* "connected"/"connecting" → плитка активна */
    private fun render() {
        // qsTile is null when the tile is not bound, so nothing is drawn then.
        val tile = qsTile ?: return
        val status = VpnState.status
        tile.state = when (status) {
            "connected", "connecting" -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        tile.label = "MAGIC VPN"
        // Tile subtitles exist only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            tile.subtitle = when (status) {
                "connected" -> place()
                "connecting" -> "Подключение…"
                "error" -> "Ошибка"
                else -> "Отключено"
            }
        }
        tile.icon = Icon.createWithResource(this, R.drawable.ic_tile)
        // A failed update is swallowed so a redraw cannot crash the service.
        try { tile.updateTile() } catch (_: Throwable) {}
    }

    /* Куда подключено: имя сервера без флагов и начального префикса. */
    private fun place(): String {
        // In auto mode the name comes from the server actually in use.
        val whole = if (VpnState.selected == "auto") VpnState.active else VpnState.selected
        // Flag emoji are removed, the text before the first "·" is kept and trimmed, then
        // getLEAD() matches are stripped: "🇩🇪 Berlin · 2" gives "Berlin" when nothing matches.
        val name = Pattern.compile("[\\x{1F1E6}-\\x{1F1FF}]")
            .matcher(whole).replaceAll("").split("·").firstOrNull()?.trim()
            ?.let { Helpers.getLEAD().replace(it, "") }.orEmpty()
        return when {
            VpnState.selected == "auto" && name.isNotBlank() -> "Авто · $name"
            name.isNotBlank() -> name
            else -> "Подключено"
        }
    }

    override fun onClick() {
        super.onClick()
        if (VpnState.live()) { MvVpnService.stop(this); return }

        val last = Store.getJson(this, "vpn_last")
        // prepare returns null once permission is granted.
        if (last != null && last.optString("url").isNotBlank() && VpnService.prepare(this) == null) {
            VpnStarter.start(this)
            render()
            return
        }
        /* Разрешение ещё не выдано или включать нечего: если есть сохранённое
           подключение — открываем экран согласия, иначе ведём на главную. */
        val target = if (last == null || last.optString("url").isBlank()) MainActivity::class.java else VpnConsentActivity::class.java
        val intent = Intent(this, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val denied = runCatching {
            if (Build.VERSION.SDK_INT >= 34)
                // From API 34 this call takes a PendingIntent.
                startActivityAndCollapse(PendingIntent.getActivity(this, 7, intent, PendingIntent.FLAG_IMMUTABLE))
            else
                startActivityAndCollapse(intent)
        }.exceptionOrNull()
        // A failure is only logged; the tile keeps its state.
        if (denied != null) MagicLog.e("tile", "не открылось окно: ${denied.message}")
    }

    override fun onStartListening() {
        super.onStartListening()
        VpnState.add(listener)
        // Draws at once so the tile is current when the shade opens.
        render()
    }

    override fun onStopListening() {
        VpnState.remove(listener)
        super.onStopListening()
    }
}
