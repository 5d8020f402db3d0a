package com.briravan.sub.v2.widget

import android.content.Context
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.vpn.VpnState
import org.json.JSONArray

/** Недавние узлы для виджета: теги, последний использованный — первым. */
object WidgetRecents {

    private const val KEY = "widget_recents"
    private const val MAX = 8

    fun list(ctx: Context): List<String> {
        val arr = runCatching { JSONArray(Store.getString(ctx, KEY, "[]")) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    /** Запомнить узел, через который сейчас подключено (при автовыборе — активный); без повторов. */
    fun noteCurrent(ctx: Context) {
        if (VpnState.status != "connected") return
        val tag = VpnState.selected.takeIf { it.isNotBlank() && it != "auto" }
            ?: VpnState.active.takeIf { it.isNotBlank() && it != "auto" }
            ?: return
        val old = list(ctx)
        // Already first: nothing to write, so a refresh on every state change stays cheap.
        if (old.firstOrNull() == tag) return
        val tags = (listOf(tag) + old.filter { it != tag }).take(MAX)
        Store.putString(ctx, KEY, JSONArray(tags).toString())
    }
}
