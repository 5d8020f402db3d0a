package com.briravan.sub.v2.vpn

class AddressLimiter(
    private val clock: () -> Long,
    private val max443: Int = 3,
    private val windowMs: Long = 60_000L,
    private val gapMskMs: Long = 10_000L,
) {
    private val wins = HashMap<String, Win>()
    class Win {
        val starts = ArrayList<Long>()
        // Starting at half of Long.MIN_VALUE keeps lastMsk + gapMskMs from overflowing, so the
        // first msk reservation gets no gap wait.
        var lastMsk = Long.MIN_VALUE / 2
        // Только факт запуска (started).
        val ran = ArrayList<Long>()
        var ranMsk = Long.MIN_VALUE / 2
    }

    // Сбросить все окна.
    @Synchronized fun clear() { wins.clear() }

    // Прогноз чистого ожидания без записи в окна: тот же расчёт, что в reserve, но по фактическим
    // стартам (ran/ranMsk).
    fun holdBefore(key: String, port: Int, msk: Boolean): Long = synchronized(this) {
        val w = wins[key] ?: return 0L
        val now = clock()
        var held = now
        if (port == 443) {
            w.ran.removeAll { it <= now - windowMs }
            held = if (w.ran.size >= max443) maxOf(now, w.ran[w.ran.size - max443] + windowMs) else now
        }
        if (msk) held = maxOf(held, w.ranMsk + gapMskMs)
        held - now
    }

    // maxWait: предел ожидания. Если окно заставляет ждать дольше, возвращаем -1 без резервации.
    // Дефолт Long.MAX_VALUE — ждать сколько понадобится.
    // Возвращает ожидание до слота в мс, отказ по maxWait — -1.
    fun reserve(key: String, port: Int, msk: Boolean, maxWait: Long = Long.MAX_VALUE): Long = synchronized(this) {
        if (port != 443 && !msk) return 0L
        val w = wins.getOrPut(key) { Win() }
        val now = clock()
        var slot = now
        if (port == 443) {
            w.starts.removeAll { it <= now - windowMs }
            if (w.starts.size >= max443) {
                // The max443-th most recent start limits the slot. With starts 1000, 5000, 9000
                // and now 10000, the slot is 1000 + 60000 = 61000 and the wait is 51000.
                slot = maxOf(slot, w.starts[w.starts.size - max443] + windowMs)
            }
        }
        if (msk) slot = maxOf(slot, w.lastMsk + gapMskMs)
        val wait = slot - now
        // A refusal leaves both windows unchanged.
        if (wait > maxWait) return -1L
        if (port == 443) {
            w.starts.add(slot)
            // Sorting keeps starts ascending, so index size - max443 stays valid even when a slot
            // lands before later reserved ones.
            if (w.starts.size > 1) w.starts.sort()
        }
        if (msk) w.lastMsk = slot
        wait
    }

    // Фактический старт пробы: записывает в окна только то, что реально запущено.
    @Synchronized fun started(key: String, port: Int, msk: Boolean) {
        if (port != 443 && !msk) return
        val w = wins.getOrPut(key) { Win() }
        val now = clock()
        if (port == 443) w.ran.add(now)
        // lastMsk never moves backward, so a pending future reservation keeps its gap.
        if (msk) { w.ranMsk = now; w.lastMsk = maxOf(w.lastMsk, now) }
    }
}
