package com.briravan.sub.v2.vpn;

import java.util.ArrayDeque;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Rolling in-memory log of core output lines, capped at 5000 entries; oldest lines are dropped first.
 */
public final class CoreLog {
    public static final CoreLog INSTANCE = new CoreLog();

    private CoreLog() {
    }

    private static final int LIMIT = 5000;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();

    public final synchronized void add(String line) {
        // Newest line goes last; trimming from the front keeps at most LIMIT lines.
        lines.addLast(line);
        while (lines.size() > LIMIT) lines.removeFirst();
    }

    public final synchronized List<String> all() {
        // Copies under the lock, so callers never iterate the live deque.
        return CollectionsKt.toList(lines);
    }
}
