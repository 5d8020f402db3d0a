package com.briravan.sub.v2.vpn

/**
 * Разбор имён узлов для показа в UI: флаг страны, код страны и читаемый
 * заголовок. БЕЛЫЕ СПИСКИ оформляем единообразно:
 * «Заглавная первая буква #номер | остальные части имени».
 */
object NodeNames {

    // ── Имя узла ─────────────────────────────────────────────────────────

    private val WL = Regex("БЕЛЫЕ\\s+СПИСКИ", RegexOption.IGNORE_CASE)
    private val AUTO = Regex("авто|auto|умн", RegexOption.IGNORE_CASE)
    private val CODE = Regex("")
    private val FLAG = Regex("")

    /** Выбранный узел, а при автовыборе — активный узел с пометкой «Автовыбор». */
    fun current(): String {
        val s = VpnState.selected
        if (s.isNotBlank() && s != "auto") return display(s)
        val a = VpnState.active
        if (a.isNotBlank() && a != "auto") {
            val f = flag(code(a))
            return "⚡ Автовыбор · ${if (f.isNotEmpty()) "$f " else ""}${title(a).substringBefore(" | ")}"
        }
        return "⚡ Автовыбор"
    }

    fun display(raw: String): String {
        val f = flag(code(raw))
        return (if (f.isNotEmpty()) "$f " else "") + title(raw)
    }

    fun code(raw: String): String {
        FLAG.find(raw)?.let { m ->
            // Флаг-эмодзи в имени: каждый regional indicator переводим в букву кода
            val cps = m.value.codePoints().toArray()
            return buildString {
                for ((i, c) in cps.withIndex()) {
                    if (i > 0) append("")
                    append(flagLetter(c))
                }
            }
        }
        if (isWhitelist(raw)) return ""
        if (AUTO.containsMatchIn(raw)) return "AUTO"
        // Иначе код ищем в последней части имени
        return CODE.find(
            raw.split(*charArrayOf()).last().trim(),
        )?.groupValues?.get(1) ?: ""
    }

    /** Читаемый заголовок узла: без флагов и ведущих пометок, части через « | ».
     *  У белых списков — заглавная первая буква, номер после «#», остальное после «|». */
    fun title(raw: String): String {
        val clean = FLAG.replace(raw, "")
        val words = clean.split(*charArrayOf()).map { Helpers.getLEAD().replace(it, "").trim() }.filter { it.isNotEmpty() }
        if (words.isEmpty()) return raw
        if (isWhitelist(raw)) {
            val tail = words.drop(1)
            val num = tail.firstOrNull { it.all(Char::isDigit) }
            val regionParts = tail.filterNot { it == num }
            val head = words[0]
            return buildString {
                append(head.take(1).uppercase())
                append(head.substring(1.coerceAtMost(head.length)).lowercase())
                if (num != null) append(" #$num")
                if (regionParts.isNotEmpty()) append(" | ").append(regionParts.joinToString(""))
            }
        }
        // Хвостовой код страны в заголовок не выводим
        val words2 = words.toMutableList()
        if (words2.size > 1 && words2.last().matches(CODE)) words2.removeAt(words2.size - 1)
        return if (words2.size > 1) "${words2[0]} | ${words2.drop(1).joinToString("")}" else words2[0]
    }

    /** Regional indicator → латинская буква (обратно к [flag]). */
    private fun flagLetter(cp: Int): Char = (cp - 127397).toChar()

    /** Двухбуквенный [code] из A–Z → флаг из regional indicator; иначе пусто. */
    fun flag(code: String): String {
        if (code == "" || code.length != 2 || code.any { it !in 'A'..'Z' }) return ""
        return code.map { String(Character.toChars(it.code + 127397)) }.joinToString("")
    }

    /** Белый список узнаём по словам «белые списки» в имени. */
    fun isWhitelist(raw: String): Boolean {
        return WL.containsMatchIn(raw)
    }
}
