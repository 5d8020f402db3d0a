/*
 * Shared counters for the Telegram proxy. Callers get the atomic objects through the getters and
 * update them directly, and summary() reads each one separately into a single Russian status line.
 * The last path and the last error are plain strings that are overwritten on each set.
 */
package com.briravan.sub.v2.tgws;

/**
 * Счётчики TG-прокси и последние путь и ошибка соединения для сводки.
 * Счётчики атомарные, так как обновляются из нескольких потоков.
 */
public final class TgStats {
    private final java.util.concurrent.atomic.AtomicLong total = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Unlike the other counters this one is an int; summary prints it in parentheses after total
     * as the current count.
     */
    private final java.util.concurrent.atomic.AtomicInteger active = new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.concurrent.atomic.AtomicLong ws = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong cf = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong tcp = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong bad = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong wsErrors = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong up = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong down = new java.util.concurrent.atomic.AtomicLong();
    /**
     * volatile gives readers the latest string without locking, but path and error are set
     * separately, so a reader may see a path and an error from different connections.
     */
    private volatile String lastPath = "";
    private volatile String lastError = "";

    /**
     * Returns the live counter, not a copy, so any change made through it shows up in the next
     * summary.
     */
    public final java.util.concurrent.atomic.AtomicInteger getActive() {
        return active;
    }

    public final java.util.concurrent.atomic.AtomicLong getBad() {
        return bad;
    }

    public final java.util.concurrent.atomic.AtomicLong getCf() {
        return cf;
    }

    public final java.util.concurrent.atomic.AtomicLong getDown() {
        return down;
    }

    public final String getLastError() {
        return lastError;
    }

    public final String getLastPath() {
        return lastPath;
    }

    public final java.util.concurrent.atomic.AtomicLong getTcp() {
        return tcp;
    }

    public final java.util.concurrent.atomic.AtomicLong getTotal() {
        return total;
    }

    public final java.util.concurrent.atomic.AtomicLong getUp() {
        return up;
    }

    public final java.util.concurrent.atomic.AtomicLong getWs() {
        return ws;
    }

    public final java.util.concurrent.atomic.AtomicLong getWsErrors() {
        return wsErrors;
    }

    public final void setLastError(String error) {
        lastError = error;
    }

    public final void setLastPath(String path) {
        lastPath = path;
    }

    /**
     * Each counter is read with its own get(), so the line is not a snapshot taken at one moment;
     * up and down are printed as raw numbers with no unit.
     */
    public final String summary() {
        return "соединений " + total.get() + " (сейчас " + active.get() + "), WS " + ws.get()
                + ", Cloudflare " + cf.get() + ", TCP " + tcp.get()
                + ", ошибок WS " + wsErrors.get() + ", неверных " + bad.get()
                + ", ↑" + up.get() + " ↓" + down.get();
    }
}
