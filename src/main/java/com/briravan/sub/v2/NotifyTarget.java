package com.briravan.sub.v2;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

/**
 * Цели перехода из уведомлений: допустимые экраны, код запроса для каждого
 * и одноразовый слот для цели.
 */
public final class NotifyTarget {

    public static final NotifyTarget INSTANCE = new NotifyTarget();

    private NotifyTarget() {}

    public static final String EXTRA = "open";

    /** Сколько цель живёт в слоте. */
    public static final long TTL_MS = 120_000L;

    /** Допустимые экраны; прочие токены отбрасываются. */
    private static final List<String> ALL = Arrays.asList(
            "support", "subscription", "update", "remote", "diag", "locations", "settings", "home");

    /** Приводит токен к экрану из списка; неизвестный токен даёт пустую строку. */
    public String clean(String raw) {
        // A null token becomes "". Locale.ROOT keeps lower-casing independent of the device
        // language.
        String s = StringsKt.trim(raw == null ? "" : raw).toString().toLowerCase(Locale.ROOT);
        // "updates" is accepted as a synonym for "update".
        return "updates".equals(s) ? "update" : (ALL.contains(s) ? s : "");
    }

    /** Код запроса для PendingIntent, свой для каждого экрана. */
    public int code(String token) {
        int idx = ALL.indexOf(clean(token));
        // Screens get 5200 plus their index (5200–5207). Unknown tokens get 5290, which stays
        // distinct while the list has fewer than 90 entries.
        return idx < 0 ? 5290 : 5200 + idx;
    }

    public List<String> getALL() {
        return ALL;
    }

    /** Одноразовый слот для цели из уведомления. */
    public static final class Slot {
        private String target = "";
        private long at = 0L;

        public synchronized void put(String raw, long now) {
            // A new put replaces any earlier target. An unknown token stores "", which take()
            // treats as nothing.
            this.target = NotifyTarget.INSTANCE.clean(raw);
            this.at = now;
        }

        /** Забирает цель и очищает слот; устаревшая цель не возвращается. */
        public synchronized String take(long now) {
            String t = this.target;
            // The slot is emptied before the age check, so a stale target is consumed too.
            this.target = "";
            if (t.length() > 0) {
                long age = now - this.at;
                // A negative age (clock moved back) is rejected. Example: put at 1000, take at
                // 121000 returns the target; take at 121001 returns null.
                if (0 <= age && age <= TTL_MS) {
                    return t;
                }
            }
            return null;
        }
    }
}
