/*
 * Builds the RemoteViews for five home-screen widget providers from the live VPN state (VpnState)
 * and stored settings (Store), then pushes them to every placed instance. refresh is the entry
 * point: it records the current node among the recents, then push walks each provider's widget ids
 * and calls a builder for each one. The config and recent builders go through sized, which picks
 * one layout variant or, on API 31 and later, hands the launcher every variant keyed by size. Taps
 * go to MainActivity, to a NotifyPending tab, or to WidgetActionReceiver as "toggle" or "pick"
 * broadcasts, and pick saves the choice and then switches or starts the VPN. Every builder reads
 * VpnState when it runs, so a widget shows the state as of its last refresh.
 */
package com.briravan.sub.v2.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews

import com.briravan.sub.MagicLog
import com.briravan.sub.R
import com.briravan.sub.v2.ExpiryPlan
import com.briravan.sub.v2.MainActivity
import com.briravan.sub.v2.NotifyPending
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.vpn.MvVpnService
import com.briravan.sub.v2.vpn.NodeNames
import com.briravan.sub.v2.vpn.VpnStarter
import com.briravan.sub.v2.vpn.VpnState

// Конструкторы RemoteViews для всех виджетов + общие утилиты.
object Widgets {

    /** Тап по корню виджета: открыть приложение. */
    private fun openApp(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            42,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Тач по виджету: подключено → отключить, иначе → подключить. */
    private fun toggleIntent(context: Context): PendingIntent =
        actionIntent(context, "toggle", 41)

    // Тег кнопки хранится в extra, а requestCode у каждой кнопки свой: PendingIntent сравниваются
    // по filterEquals, который extras игнорирует.
    private fun actionIntent(context: Context, action: String, requestCode: Int, tag: String? = null): PendingIntent {
        // The explicit component targets WidgetActionReceiver, and setAction separates toggle from
        // pick, so Intents with different actions are never equal under filterEquals.
        val intent = Intent(context, WidgetActionReceiver::class.java).setAction(action)
        // Only pick broadcasts carry a tag; the toggle intent has no extras.
        if (tag != null) intent.putExtra("tag", tag)
        // FLAG_UPDATE_CURRENT makes a rebuilt chip with the same requestCode replace the old
        // extra, so each chip carries the tag from the latest refresh.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    // compact — короткий текст ошибки.
    private fun statusText(s: String, compact: Boolean = true): String = when (s) {
        "connected" -> "Подключено"
        "connecting" -> "Подключение…"
        "stopping" -> "Отключение…"
        "error" -> if (compact) "Ошибка" else "Не удалось подключиться"
        else -> "Отключено"
    }

    /** Что нарисовать в слоте таймера: живой секундомер или текст-статус. */
    private fun statusRow(views: RemoteViews, s: String, compact: Boolean = true, timer: Boolean = true) {
        // The stopwatch needs all three conditions: connected, a known start time (since > 0) and
        // a caller that allows it. config allows it only in mode 0, while fillWide keeps the
        // default of true.
        if (s == "connected" && VpnState.since > 0 && timer) {
            views.setViewVisibility(R.id.w_status, View.GONE)
            views.setViewVisibility(R.id.w_timer, View.VISIBLE)
            // since — время по часам; переводим в шкалу elapsedRealtime для Chronometer.
            val base = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - VpnState.since)
            // The format string puts the elapsed time after the status prefix, and true starts the
            // ticking.
            views.setChronometer(R.id.w_timer, base, "Подключено · %s", true)
        } else {
            views.setViewVisibility(R.id.w_status, View.VISIBLE)
            // compact picks the short or the long error text; every other status gets the same
            // text in both cases.
            views.setTextViewText(R.id.w_status, statusText(s, compact))
            views.setViewVisibility(R.id.w_timer, View.GONE)
            // The hidden chronometer is reset to now and stopped, so it does not keep counting
            // while another status is shown.
            views.setChronometer(R.id.w_timer, SystemClock.elapsedRealtime(), null, false)
        }
    }

    /** Одна кнопка действия: подключено → «Отключить», иначе → «Подключить». */
    private fun button(views: RemoteViews, context: Context, full: Boolean) {
        // The label follows VpnState.live(), not the status string, so a status such as
        // "connecting" can still show the on or off label depending on live().
        val on = VpnState.live()
        val label = when {
            on && full -> "Отключить"
            on -> "Выкл"
            full -> "Подключить"
            else -> "Вкл"
        }
        // Both views get the same text, and the visibility lines below keep exactly one of them
        // shown.
        views.setTextViewText(R.id.w_action_on, label)
        views.setTextViewText(R.id.w_action_off, label)
        views.setViewVisibility(R.id.w_action_on, if (on) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.w_action_off, if (on) View.VISIBLE else View.GONE)
        views.setContentDescription(
            R.id.w_action,
            if (on) "Отключить VPN" else "Подключить VPN",
        )
        // The container always sends toggle; which way to switch is decided when the broadcast
        // arrives, not when the widget is drawn.
        views.setOnClickPendingIntent(R.id.w_action, toggleIntent(context))
    }

    /** Точка статуса. */
    private fun dot(): Int = when (VpnState.status) {
        "connecting", "stopping" -> R.drawable.widget_dot_wait
        "connected" -> R.drawable.widget_dot_on
        "error" -> R.drawable.widget_dot_err
        else -> R.drawable.widget_dot_off
    }

    // mode 0 — полный с таймером, 1 — компактный, 2 — широкая раскладка.
    private val CONFIG_SIZES = listOf(
        Variant(300f, 56f, R.layout.widget_config, 0),
        Variant(200f, 56f, R.layout.widget_config_compact, 1),
        Variant(200f, 125f, R.layout.widget_wide, 2),
    )

    /**
     * Mode 2 hands the whole layout to fillWide with shortened names. Modes 0 and 1 differ only in
     * layout and in whether the stopwatch may appear.
     */
    fun config(context: Context, mgr: AppWidgetManager, appWidgetId: Int): RemoteViews =
        sized(mgr, appWidgetId, CONFIG_SIZES) { w ->
            val v = RemoteViews(context.packageName, w.layout)
            if (w.mode == 2) return@sized fillWide(context, v, compact = true)

            val s = VpnState.status
            val shown = shown(context)

            // Флага нет, но включён автовыбор — показываем ⚡.
            val marker = shown.flag.ifBlank { if (shown.auto) "⚡" else "" }
            // A blank marker hides the flag view, so the title is not pushed over by an empty
            // slot.
            v.setTextViewText(R.id.w_flag, marker)
            v.setViewVisibility(R.id.w_flag, if (marker.isBlank()) View.GONE else View.VISIBLE)

            val auto = shown.auto
            val name = when {
                // Only the part before " | " is kept. For example "A | B" becomes "A", or "⚡ A"
                // under auto-selection.
                shown.name.isNotBlank() -> (if (auto) "⚡ " else "") + shown.name.substringBefore(" | ")
                auto -> "Автовыбор"
                else -> "MAGIC VPN"
            }
            v.setTextViewText(R.id.w_title, name)
            // Only the full variant (mode 0) gets the live stopwatch; the compact one shows plain
            // status text.
            statusRow(v, s, timer = w.mode == 0)
            v.setImageViewResource(R.id.w_dot, dot())
            button(v, context, full = false)

            // A tap anywhere on the root outside the action button opens the app.
            v.setOnClickPendingIntent(R.id.w_root, openApp(context))
            v
        }

    /** Широкая раскладка: флаг, название узла, статус и кнопка. */
    private fun fillWide(context: Context, views: RemoteViews, compact: Boolean): RemoteViews {
        val s = VpnState.status
        val shown = shown(context)

        val marker = shown.flag.ifBlank { if (shown.auto) "⚡" else "" }
        views.setTextViewText(R.id.w_flag, marker)
        views.setViewVisibility(R.id.w_flag, if (marker.isBlank()) View.GONE else View.VISIBLE)

        var name = shown.name
        // compact is true only when called from config's wide variant; wide() passes false and
        // keeps the full node name.
        if (compact) name = name.substringBefore(" | ")
        name = when {
            // The same fallback chain as in config: node name, then "Автовыбор" under
            // auto-selection, then the app title.
            name.isNotBlank() -> if (shown.auto) "⚡ $name" else name
            shown.auto -> "Автовыбор"
            else -> "MAGIC VPN"
        }
        views.setTextViewText(R.id.w_title, name)
        // No timer argument is passed, so the wide layout shows the stopwatch whenever it is
        // connected with a known start time.
        statusRow(views, s, compact)
        views.setImageViewResource(R.id.w_dot, dot())
        // The wide layout uses the long button labels.
        button(views, context, full = true)
        views.setOnClickPendingIntent(R.id.w_root, openApp(context))
        return views
    }

    /**
     * This picks the Russian plural form by the last digits. 1 and 21 give "день", 2–4 and 22 give
     * "дня", and 11–14, 5–20 and 0 give "дней". For example 112 has n%10 = 2 but n%100 = 12, so it
     * gets "дней".
     */
    private fun daysWord(n: Int): String = when {
        n % 10 == 1 && n % 100 != 11 -> "день"
        n % 10 in 2..4 && (n % 100 !in 12..14) -> "дня"
        else -> "дней"
    }

    /**
     * Both sizes share one layout; mode 1 allows at most two chips, mode 2 allows the second row.
     */
    private val RECENT_SIZES = listOf(
        Variant(250f, 110f, R.layout.widget_recent, 1),
        Variant(250f, 170f, R.layout.widget_recent, 2),
    )

    // Слоты строк: 0,1 — первый ряд; 2,3 — второй.
    private val CHIPS = intArrayOf(R.id.w_r1, R.id.w_r2, R.id.w_r3, R.id.w_r4)
    private val CHIP_FLAGS = intArrayOf(R.id.w_f1, R.id.w_f2, R.id.w_f3, R.id.w_f4)
    private val CHIP_TITLES = intArrayOf(R.id.w_t1, R.id.w_t2, R.id.w_t3, R.id.w_t4)

    /**
     * Раскладка слотов строк: в компактном режиме ([mode]=1) — не больше двух слотов подряд;
     * иначе две строки идут в первый ряд и во второй (0 и 2), три и больше — подряд.
     */
    private fun slots(n: Int, mode: Int): IntArray = if (mode == 1) {
        // copyOf truncates to min(n, 2): n=0 gives an empty array, n=1 gives [0], and n≥2 gives
        // [0, 1].
        intArrayOf(0, 1).copyOf(minOf(n, 2))
    } else when (n) {
        1 -> intArrayOf(0)
        // With two rows, one chip goes in each row, using slots 0 and 2.
        2 -> intArrayOf(0, 2)
        3 -> intArrayOf(0, 1, 2)
        else -> intArrayOf(0, 1, 2, 3)
    }

    /** Какой узел показать: выбранный, а при автовыборе — активный, если подключено. */
    private fun shown(context: Context): Shown {
        val s = VpnState.status
        // Returns "auto" when nothing is saved, so auto is true for both a blank tag and the
        // literal "auto".
        var tag = selectedTag(context)
        val auto = tag.isBlank() || tag == "auto"
        if (auto) {
            // Under auto-selection the real node is known only while connected; at any other time,
            // or if active is still "auto", the tag becomes empty.
            tag = VpnState.active.takeIf { s == "connected" && it != "auto" } ?: ""
        }
        // Service tags listed by special, like an empty tag, yield an empty flag and name, and
        // callers fall back to "Автовыбор" or "MAGIC VPN".
        if (tag.isNotBlank() && !special(tag)) {
            return Shown(auto, NodeNames.flag(NodeNames.code(tag)), NodeNames.title(tag))
        }
        return Shown(auto, "", "")
    }

    /**
     * С Android 12 отдаём все варианты по размерам; раньше — самый большой, что помещается
     * в текущие размеры, иначе самый маленький.
     */
    private fun sized(
        mgr: AppWidgetManager,
        appWidgetId: Int,
        variants: List<Variant>,
        build: (Variant) -> RemoteViews,
    ): RemoteViews {
        // The API 31 size-map constructor lets the launcher switch layouts on resize without a
        // rebuild, but build runs for every variant on each refresh.
        if (Build.VERSION.SDK_INT >= 31) {
            return RemoteViews(variants.associate { SizeF(it.w, it.h) to build(it) })
        }
        // A failed options read is treated the same as having no size information.
        val opts = runCatching { mgr.getAppWidgetOptions(appWidgetId) }.getOrNull()
        // Sizes are in dp, the same unit as Variant.w and Variant.h.
        val minW = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
        val maxH = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) ?: 0
        if (minW > 0 && maxH > 0) {
            // Picks the largest area that fits. Example for CONFIG_SIZES with minW 250 and maxH
            // 130: 300×56 is too wide, while 200×56 (area 11 200) and 200×125 (area 25 000) fit,
            // so the wide layout (mode 2) wins. If nothing fits, the smallest area is used.
            val fit = variants.filter { it.w <= minW && it.h <= maxH }.maxByOrNull { it.w * it.h }
                ?: variants.minByOrNull { it.w * it.h }
                ?: variants[0]
            return build(fit)
        }
        // With no size information the first variant is used, so each list puts its default first.
        return build(variants[0])
    }

    /** Обновить все экземпляры провайдера; ошибки только логируются. */
    private fun push(mgr: AppWidgetManager, context: Context, cls: Class<*>, build: (Int) -> RemoteViews) {
        // The outer catch covers getAppWidgetIds. The inner catch per id lets the other instances
        // still update when one fails.
        runCatching {
            for (id in mgr.getAppWidgetIds(ComponentName(context, cls))) {
                runCatching { mgr.updateAppWidget(id, build(id)) }.exceptionOrNull()?.let {
                    MagicLog.e("widget", "${cls.simpleName} #$id: не обновился: ${it.message}")
                }
            }
        }.exceptionOrNull()?.let {
            MagicLog.e("widget", "${cls.simpleName}: не обновился: ${it.message}")
        }
    }

    /**
     * Выбрать узел: запомнить выбор и переключиться на него, если VPN работает,
     * иначе запустить подключение.
     */
    internal fun pick(context: Context, tag: String) {
        // There is nothing to do for a blank tag, or when the VPN is already live with this same
        // node selected.
        if (tag.isBlank() || (VpnState.live() && selectedTag(context) == tag)) return
        // Сохраняем выбор в оба места, откуда его читает selectedTag.
        runCatching {
            // The saved settings are only updated, never created: if app_settings or the vpn_last
            // settings object is missing, that place is left alone.
            val app = Store.uiJson(context, "app_settings")
            if (app != null) Store.uiSet(context, "app_settings", app.put("selectedNodeTag", tag).toString())
        }
        runCatching {
            val last = Store.getJson(context, "vpn_last")
            val settings = last?.optJSONObject("settings")
            if (settings != null) {
                settings.put("selectedNodeTag", tag)
                Store.putJson(context, "vpn_last", last)
            }
        }
        // Switching needs a running service in this process. Otherwise a fresh start is made,
        // which reads the tag just saved.
        if (VpnState.live() && MvVpnService.instance != null) {
            context.startService(
                Intent(context, MvVpnService::class.java).setAction(MvVpnService.ACTION_SWITCH)
                    .putExtra("tag", tag),
            )
        } else {
            VpnStarter.start(context)
        }
    }

    /** До трёх последних узлов и «auto» в конце; пусто, если недавних нет. */
    internal fun recentTags(context: Context): List<String> {
        // "auto" is dropped and then added once at the end. For example [a, auto, b, c, d] becomes
        // [a, b, c, auto].
        val tags = WidgetRecents.list(context).filter { it != "auto" }
        if (tags.isEmpty()) return emptyList()
        return tags.take(3) + "auto"
    }

    /** Виджет недавних узлов: статус, кнопка и строки для быстрого выбора. */
    fun recent(context: Context, mgr: AppWidgetManager, appWidgetId: Int): RemoteViews =
        sized(mgr, appWidgetId, RECENT_SIZES) { w ->
            val v = RemoteViews(context.packageName, w.layout)
            val mode = w.mode
            val s = VpnState.status
            var rows = recentTags(context)
            // With two or more recent nodes, the compact variant drops the trailing "auto" chip.
            if (mode == 1) rows = rows.take(2)

            v.setTextViewText(R.id.w_status, statusText(s))
            v.setImageViewResource(R.id.w_dot, dot())
            button(v, context, full = false)

            // Шапка ведёт на вкладку локаций, остальное — в приложение.
            v.setOnClickPendingIntent(R.id.w_head, NotifyPending.INSTANCE.pending(context, "locations"))
            // Taps outside the header and the chips open the app.
            v.setOnClickPendingIntent(R.id.w_root, openApp(context))

            // The empty-state view replaces the row container when there are no recent nodes.
            v.setViewVisibility(R.id.w_rows, if (rows.isEmpty()) View.GONE else View.VISIBLE)
            v.setViewVisibility(R.id.w_empty, if (rows.isEmpty()) View.VISIBLE else View.GONE)

            // A chip is highlighted only while the VPN is live. selectedTag then returns
            // VpnState.selected, so the "auto" chip is highlighted under auto-selection.
            val active = if (VpnState.live()) selectedTag(context) else ""
            val slot = slots(rows.size, mode)

            // All four chips are hidden first, and only the slots that get a row are shown again
            // below.
            for (r in CHIPS) v.setViewVisibility(r, View.GONE)
            // The second row appears only in the tall mode with at least two rows; slots then put
            // the second item in slot 2.
            v.setViewVisibility(R.id.w_row2, if (mode == 2 && rows.size > 1) View.VISIBLE else View.GONE)
            for ((i, tag) in rows.withIndex()) {
                // Rows beyond the available slots are not drawn.
                val r = slot.getOrNull(i) ?: break
                val isAuto = tag == "auto"
                val title = if (isAuto) "Автовыбор"
                else NodeNames.title(tag).substringBefore(" | ")
                v.setViewVisibility(CHIPS[r], View.VISIBLE)
                v.setTextViewText(CHIP_FLAGS[r],
                    if (isAuto) "⚡"
                    else NodeNames.flag(NodeNames.code(tag)).ifBlank { "🌐" })
                v.setTextViewText(CHIP_TITLES[r], title)
                v.setInt(CHIPS[r], "setBackgroundResource",
                    if (tag == active) R.drawable.widget_chip_on else R.drawable.widget_chip)
                v.setContentDescription(CHIPS[r], "Подключиться: $title")
                // The request codes 100 + index (100–103) differ per chip and from the 41 and 42
                // used by toggle and openApp, so no chip's PendingIntent overwrites another's.
                v.setOnClickPendingIntent(CHIPS[r], actionIntent(context, "pick", 100 + i, tag))
            }
            v
        }

    /** Виджет подписки: сколько дней осталось и статус подключения. */
    fun info(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.widget_info)
        val s = VpnState.status
        // Expiry is kept as a string of epoch milliseconds; a value that fails to parse becomes 0
        // and counts as unknown.
        val expiry = Store.getString(context, "expiry_at", "0").toLongOrNull() ?: 0L
        val now = System.currentTimeMillis()
        val amber = 0xFFE5A14B.toInt()
        val red = 0xFFE5534B.toInt()

        // The expired branch leaves this at "0", so an ended subscription shows 0 days in red.
        var days = "0"
        val label: String
        val warn: Int
        when {
            expiry <= 0L -> {
                days = "—"
                label = "срок неизвестен"
                warn = 0
            }
            expiry <= now -> {
                label = "подписка закончилась"
                warn = red
            }
            else -> {
                val left = ExpiryPlan.INSTANCE.daysLeft(expiry, now)
                days = left.toString()
                label = if (left == 0) "меньше суток" else daysWord(left) + " осталось"
                // Three days or fewer, including the "less than a day" case of 0, turns amber.
                warn = if (left <= 3) amber else 0
            }
        }
        v.setTextViewText(R.id.w_days, days)
        v.setTextViewText(R.id.w_days_warn, days)
        // When warn is 0 this view is hidden, so the amber fallback only keeps the call
        // unconditional.
        v.setTextColor(R.id.w_days_warn, if (warn != 0) warn else amber)
        // Exactly one of the two day views is visible: the plain one without a warning, the
        // coloured one with it.
        v.setViewVisibility(R.id.w_days, if (warn != 0) View.GONE else View.VISIBLE)
        v.setViewVisibility(R.id.w_days_warn, if (warn != 0) View.VISIBLE else View.GONE)
        v.setTextViewText(R.id.w_days_label, label)

        val probeMs = VpnState.probeMs
        v.setTextViewText(
            R.id.w_status,
            if (s == "connected" && probeMs > 0) "Подключено · $probeMs мс" else statusText(s),
        )
        v.setImageViewResource(R.id.w_dot, dot())
        // A tap opens the app's subscription tab through NotifyPending.
        v.setOnClickPendingIntent(R.id.w_root, NotifyPending.INSTANCE.pending(context, "subscription"))
        return v
    }

    /** Перерисовать все виджеты. */
    fun refresh(context: Context) {
        // Without an AppWidgetManager nothing can be updated, so the call just returns.
        val mgr = AppWidgetManager.getInstance(context) ?: return
        // The current node is noted before recent() is built, so it can already appear in the
        // list; a failure here does not stop the redraw.
        runCatching { WidgetRecents.noteCurrent(context) }
        // small, wide and info ignore the widget id, so every instance of these providers gets
        // identical views.
        push(mgr, context, MvWidget::class.java) { small(context) }
        push(mgr, context, MvWideWidget::class.java) { wide(context) }
        push(mgr, context, MvConfigWidget::class.java) { config(context, mgr, it) }
        push(mgr, context, MvRecentWidget::class.java) { recent(context, mgr, it) }
        push(mgr, context, MvInfoWidget::class.java) { info(context) }
    }

    /** Выбранный узел: из состояния сервиса, пока он работает, иначе из сохранённых настроек. */
    internal fun selectedTag(context: Context): String {
        // While the service is live or stopping, its selection wins. Otherwise the same two places
        // pick writes are read, app_settings first and then vpn_last, with "auto" as the default.
        if (VpnState.live() || VpnState.status == "stopping") return VpnState.selected
        var tag = Store.uiJson(context, "app_settings")?.optString("selectedNodeTag") ?: ""
        if (tag.isBlank()) {
            tag = Store.getJson(context, "vpn_last")?.optJSONObject("settings")?.optString("selectedNodeTag") ?: ""
        }
        return tag.ifBlank { "auto" }
    }

    /** Маленький виджет: тап переключает VPN. */
    fun small(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.widget_small)
        // The whole small widget is one toggle button, unlike the others, whose root opens the
        // app.
        v.setOnClickPendingIntent(R.id.w_root, toggleIntent(context))
        v.setImageViewResource(R.id.w_dot, dot())

        // Гасим логотип, когда не подключено.
        v.setFloat(R.id.w_logo, "setAlpha", if (VpnState.status == "connected") 1f else 0.45f)
        return v
    }

    /** Служебные теги, для которых флаг и название не показываются. */
    internal fun special(tag: String): Boolean = tag == "bypass" || tag.startsWith("awg:")

    /**
     * Called from refresh for the wide provider, with full node names.
     */
    fun wide(context: Context): RemoteViews =
        fillWide(context, RemoteViews(context.packageName, R.layout.widget_wide), false)

    /**
     * flag and name are empty when no concrete node can be shown; auto records whether
     * auto-selection is on.
     */
    class Shown(val auto: Boolean, val flag: String, val name: String)

    /**
     * w and h are in dp and serve both as keys for the API 31 size map and as limits checked
     * against the widget options; mode tells the builder which variant it is filling.
     */
    class Variant(val w: Float, val h: Float, val layout: Int, val mode: Int = 0)
}
