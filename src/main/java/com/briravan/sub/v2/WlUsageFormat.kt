package com.briravan.sub.v2

import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * Разбор ответа /api/pc2/wl-usage и подготовка данных для карточки — без сети и без контекста Android.
 */
object WlUsageFormat {

    /** 1 ГБ в байтах (1024^3). */
    const val GIB = 1024L * 1024L * 1024L

    /** Расход старше этого — хоть и OK, подсвечиваем «данные устарели». */
    const val OLD_AFTER_S = 20L * 60L

    /** Заголовок карточки. */
    const val TITLE = "Белые списки"

    /** Текст-заглушка, когда данных нет. */
    const val EMPTY = "Нет данных о трафике"

    private val MONTHS = arrayOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )

    /** Час:минута по местному времени, для подсказки про старые данные. */
    private fun hhmm(sec: Long, zone: ZoneId): String {
        val t = Instant.ofEpochSecond(sec).atZone(zone)
        val h = t.hour; val m = t.minute
        return (if (h < 10) "0" else "") + h + ":" + (if (m < 10) "0" else "") + m
    }

    /** Дата «12 июля» — по местному календарю. */
    fun dateText(sec: Long, zone: ZoneId): String {
        val d = Instant.ofEpochSecond(sec).atZone(zone).toLocalDate()
        return "${d.dayOfMonth} ${MONTHS[d.monthValue - 1]}"
    }

    /** Через сколько дней [targetSec] относительно [nowSec], по местным календарным суткам; null, если уже прошло. */
    fun daysTo(targetSec: Long, nowSec: Long, zone: ZoneId): Int? {
        val from = Instant.ofEpochSecond(nowSec).atZone(zone).toLocalDate()
        val to = Instant.ofEpochSecond(targetSec).atZone(zone).toLocalDate()
        // This counts local calendar dates, so 23:00 today to 01:00 tomorrow is 1 day.
        val days = ChronoUnit.DAYS.between(from, to)
        return if (days < 0) null else days.toInt()
    }

    /**
     * Гигабайты строкой. Маленькие суммы — не «0 ГБ», а «<0,1 ГБ» (0 — отдельно). Меньше 10 —
     * с десятыми (2,5), от 10 — целые.
     */
    fun gb(b: Long): String {
        if (b <= 0L) return "0 ГБ"
        val v = b.toDouble() / GIB
        // Values below 0.05 GiB would round to "0 ГБ", so they get their own text.
        if (v < 0.05) return "<0,1 ГБ"
        if (v < 10.0) {
            // Rounds half up to tenths, e.g. 2.46 GiB becomes 25 tenths, "2,5 ГБ", and 9.96 GiB
            // becomes 100 tenths, "10 ГБ".
            val tenths = Math.floor(v * 10 + 0.5).toLong()
            if (tenths >= 100L) return "10 ГБ"
            val whole = tenths / 10; val frac = tenths % 10
            return if (frac == 0L) "$whole ГБ" else "$whole,$frac ГБ"
        }
        return "${Math.floor(v + 0.5).toLong()} ГБ"
    }

    fun inText(days: Int) = when (days) {
        0 -> "сегодня"
        1 -> "завтра"
        else -> "через $days дн."
    }

    /**
     * Итог опроса: Ok — данные (data = null, если их нет), None — данных нет, кеш сбросить,
     * Keep — оставить прежний снимок (сеть, троттлинг, сбой сервера).
     */
    sealed class Reply {
        class Ok(val data: Data?) : Reply()
        object None : Reply()
        object Keep : Reply()
    }

    fun parse(status: Int, body: String?): Reply = when {
        // No response, timeout, throttling and server errors keep the previous snapshot. Any other
        // non-200 status drops it.
        status == 0 || status == 408 || status == 429 || status >= 500 -> Reply.Keep
        status != 200 -> Reply.None
        else -> {
            // An unparsable 200 body keeps the old data instead of clearing it.
            val o = try { JSONObject(body?.trim() ?: "") } catch (_: Throwable) { null }
                ?: return Reply.Keep
            when {
                // явный отказ сайта
                o.has("success") && !o.optBoolean("success", true) -> Reply.None
                // has:false — данных нет
                !o.optBoolean("has", false) -> Reply.Ok(null)
                else -> {
                    val limit = o.optLong("limit", 0L)
                    val used = o.optLong("used", -1L)
                    // некорректные limit/used — как отсутствие данных
                    if (limit <= 0L || used < 0L) Reply.Ok(null)
                    else Reply.Ok(
                        Data(
                            used = used,
                            limit = limit,
                            resetAt = o.optLong("resetAt", 0L),
                            resetIn = o.optInt("resetIn", 0),
                            exhausted = o.optBoolean("exhausted", false) || used >= limit,
                            trial = o.optBoolean("trial", false),
                            updatedAt = o.optLong("updatedAt", 0L),
                        ),
                    )
                }
            }
        }
    }

    class Data(
        val used: Long,
        val limit: Long,
        val resetAt: Long,
        val resetIn: Int,
        val exhausted: Boolean,
        val trial: Boolean,
        val updatedAt: Long,
    )

    /** Подпись к полосе — «Сброс …»: дата или срок, с числом дней в скобках. */
    fun resetText(d: Data, nowSec: Long, zone: ZoneId): String = when {
        /**
         * resetAt wins over resetIn. A past resetAt still shows its date, just without the day
         * count.
         */
        d.resetAt > 0 -> {
            val days = daysTo(d.resetAt, nowSec, zone)
            "Сброс " + dateText(d.resetAt, zone) + if (days != null) " (${inText(days)})" else ""
        }
        d.resetIn > 0 -> "Сброс ${inText(d.resetIn)}"
        else -> ""
    }

    /**
     * Код состояния для оформления: zero — лимит исчерпан, low — осталось меньше 10 %, иначе many.
     */
    fun stateOf(d: Data): String {
        val leftB = d.limit - d.used
        if (d.exhausted || leftB <= 0L) return "zero"
        // Limit 10 GiB with 0.9 GiB left gives 9 < 10, so "low". Exactly 1 GiB left gives "many".
        return if (leftB * 10 < d.limit) "low" else "many"
    }

    /**
     * Id подписки из ссылки вида /sub/<id>; служебные wlmagic_* не считаются.
     */
    fun subId(code: String?): String? {
        // The id is 4–80 characters followed by /, ?, # or the end, e.g. "/sub/abcd?x" yields
        // "abcd". Only the first match counts.
        val m = Regex("/sub/([A-Za-z0-9_-]{4,80})(?:[/?#]|\$)").find(code.orEmpty()) ?: return null
        val id = m.groupValues[1]
        return if (id.startsWith("wlmagic_")) null else id
    }

    /** Готовый объект для карточки. [zone] — часовой пояс клиента. */
    fun view(d: Data?, nowSec: Long, zone: ZoneId, failed: Boolean = false): JSONObject {
        val root = JSONObject()
            .put("title", TITLE)
            .put("emptyText", EMPTY)
        if (d == null) return root.put("state", "nodata")

        val state = stateOf(d)
        // «израсходовано» не показываем сверх лимита.
        val used = if (d.used > d.limit) d.limit else d.used
        val leftB = (d.limit - d.used).coerceAtLeast(0L)
        // used is already capped at the limit, so this stays within 0..100 after rounding half up.
        val pct = Math.floor(100.0 * used / d.limit + 0.5).toInt().coerceIn(0, 100)
        // 100 % показываем только в состоянии zero.
        val pctUsed = if (state == "zero") pct else minOf(pct, 99)
        val resetText = resetText(d, nowSec, zone)
        // данные устарели, если опрос не удался или замер старше OLD_AFTER_S.
        val stale = failed || (d.updatedAt > 0 && nowSec - d.updatedAt > OLD_AFTER_S)

        root.put("state", state)
            .put("trial", d.trial)
            .put("limitText", if (d.trial) "Лимит ${gb(d.limit)}" else "Лимит ${gb(d.limit)} в месяц")
            .put("usedText", gb(used))
            .put("usedPct", "$pctUsed %")
            .put("leftText", gb(leftB))
            .put("leftPct", "${100 - pctUsed} %")
            // заполнение полосы — в процентах с одной десятой.
            .put("barPct", Math.round(1000.0 * used / d.limit) / 10.0)
            .put("resetText", resetText)

        var staleText = ""
        when {
            // The time of the snapshot is shown only when updatedAt is known.
            stale && d.updatedAt > 0 -> staleText = "Не удалось обновить — данные на " + hhmm(d.updatedAt, zone)
            stale -> staleText = "Не удалось обновить — данные могли устареть"
        }

        val resetDay = if (d.resetAt > 0) " " + dateText(d.resetAt, zone) else ""
        val note = when (state) {
            "zero" -> "Лимит исчерпан — белые списки заработают после сброса$resetDay"
            "low" -> "Трафика осталось мало — берегите его для самого нужного"
            else -> ""
        }

        // alert goes with zero, soft with low. It stays empty when there is no note.
        root.put("note", note).put("noteKind", if (note.isEmpty()) "" else if (state == "zero") "alert" else "soft")

        root.put("stale", stale)
        root.put("staleText", staleText)
        return root
    }
}
