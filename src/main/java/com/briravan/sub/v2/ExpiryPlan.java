package com.briravan.sub.v2;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Когда напоминать об окончании подписки: за трое суток и за сутки до конца, с переносом
 * момента в дневное время по местному смещению.
 */
public final class ExpiryPlan {

    public static final ExpiryPlan INSTANCE = new ExpiryPlan();

    /** За сколько до окончания напоминать: трое суток и сутки. */
    private static final long[] BEFORE = {3L * 86_400_000L, 86_400_000L};

    public static final long DAY = 86_400_000;
    public static final long H = 3_600_000;

    private ExpiryPlan() {}

    /**
     * Переносит момент в дневное окно по местному времени: до 10:00 — на 10:00 того же дня,
     * с 21:00 — на 10:00 следующего, между ними оставляет как есть.
     */
    public long daytime(long ts, long offsetMs) {
        // Start of the local day as a UTC instant. floorDiv rounds toward minus infinity, so
        // instants before the epoch still land on the right day. Example: offset +3 h and ts at
        // 22:00 local give hour 22, so the result is 10:00 local on the next day.
        long day = Math.floorDiv(ts + offsetMs, DAY) * DAY - offsetMs;
        long hour = (ts - day) / H;
        long dayShift;
        if (hour < 10) {
            dayShift = 10 * H;
        } else if (hour < 21) {
            return ts;
        } else {
            dayShift = DAY + 10 * H;
        }
        return day + dayShift;
    }

    /** Моменты напоминаний раньше окончания, без повторов, по возрастанию. */
    public List<Long> times(long expire, long offsetMs) {
        List<Long> out = new ArrayList<>();
        for (long before : ExpiryPlan.BEFORE) {
            // Each mark (3 days and 1 day before the end) is moved into the 10:00–21:00 local
            // window. A mark that lands at or after the end is dropped.
            long ts = ExpiryPlan.INSTANCE.daytime(expire - before, offsetMs);
            if (ts < expire) out.add(ts);
        }
        // next() returns the first moment later than now, so the list must be sorted. distinct
        // keeps coinciding moments from being reported twice.
        return CollectionsKt.sorted(CollectionsKt.distinct(out));
    }

    /** Ближайшее напоминание позже now, или null, если подписка уже закончилась или напоминать больше нечего. */
    public Long next(long expire, long now, long offsetMs) {
        if (expire <= now) return null;
        for (long ts : times(expire, offsetMs)) {
            if (ts > now) return Long.valueOf(ts);
        }
        return null;
    }

    /** Текст уведомления по оставшемуся времени. */
    public String text(long expire, long now) {
        // With up to one day left, a fixed phrase is used instead of a day count, so "0 дней"
        // never appears.
        String term = expire - now <= DAY
                ? "заканчивается в ближайшие сутки"
                : "закончится через " + ExpiryPlan.INSTANCE.daysWord(ExpiryPlan.INSTANCE.daysLeft(expire, now));
        return "Подписка " + term + ". Продлите её, чтобы не потерять доступ";
    }

    /**
     * Russian plural rule. 1 and 21 give "день"; 2–4 and 22–24 give "дня"; 11–14 and everything
     * else give "дней".
     */
    private String daysWord(int days) {
        int mod10 = days % 10;
        int mod100 = days % 100;
        String word;
        if (mod10 == 1 && mod100 != 11) {
            word = "день";
        } else if (2 <= mod10 && mod10 < 5) {
            word = 12 <= mod100 && mod100 < 15 ? "дней" : "дня";
        } else {
            word = "дней";
        }
        return days + " " + word;
    }

    /** Сколько суток до конца, с округлением вверх, не меньше нуля. */
    public int daysLeft(long expire, long now) {
        // Rounds up: 1 ms left gives 1, 25 h left gives 2. Zero or negative time left gives 0.
        return (int) Math.max(0L, Math.floorDiv(expire - now + DAY - 1, DAY));
    }
}
