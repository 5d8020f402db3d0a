/*
 * Records per-host timestamps of new connections, split into the app's own checks and connections
 * seen by the core. core() drops duplicates by id, or throttles per tag when there is no id. It
 * counts a connection as own only if markCheck registered that id first. tick() trims each host to
 * the 60 s window, counts connections and the one-second peak, and keeps the last 12 lines for
 * report().
 */
package com.briravan.sub.v2.vpn

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Считает новые соединения по узлам в скользящем окне 60с. */
object ConnStats {
    private const val WINDOW_MS = 60_000L
    class Node { val own = ArrayList<Long>(); val core = ArrayList<Long>() }

    private val nodes = HashMap<String, Node>()
    private val recentIds = LinkedHashSet<String>()
    private val checkIds = LinkedHashSet<String>()
    private val lastByTag = HashMap<String, Long>()
    private val lines = ArrayList<String>()
    private var tickNo = 0

    private fun now() = SystemClock.elapsedRealtime()

    /**
     * Two pointers over sorted stamps find the most stamps within any span under 1000 ms. For
     * [0,300,900,1200], j moves to 1 at 1200, so the peak is 3.
     */
    private fun peak(stamps: List<Long>): Int {
        var best = 0
        var j = 0
        for (i in stamps.indices) {
            while (stamps[i] - stamps[j] >= 1000L) j++
            best = maxOf(best, i - j + 1)
        }
        return best
    }

    private fun trim(n: Node, now: Long) {
        while (n.own.isNotEmpty() && now - n.own[0] > WINDOW_MS) n.own.removeAt(0)
        while (n.core.isNotEmpty() && now - n.core[0] > WINDOW_MS) n.core.removeAt(0)
    }

    /** Соединение, замеченное ядром: с id — дедуп по id, без id — не чаще раза в 250мс на тег. */
    @Synchronized fun core(host: String, tag: String, id: String?) {
        val now = now()
        val own: Boolean
        if (id != null) {
            if (!recentIds.add(id)) return
            // Evicting the oldest insertion keeps each id set at no more than 600 entries.
            if (recentIds.size > 600) recentIds.remove(recentIds.first())
            own = checkIds.contains(id)
        } else {
            val prev = lastByTag[tag]
            lastByTag[tag] = now
            // lastByTag is updated before this check, so a stream arriving every 200 ms records
            // only its first connection.
            if (prev != null && now - prev < 250L) return
            own = false
        }
        val n = nodes.getOrPut(host) { Node() }
        (if (own) n.own else n.core).add(now)
        trim(n, now)
    }

    /** Отмечает id как свою проверку, чтобы core отнёс это соединение к своим. */
    @Synchronized fun markCheck(id: String) {
        checkIds.add(id)
        if (checkIds.size > 600) checkIds.remove(checkIds.first())
    }

    @Synchronized fun own(host: String) {
        val now = now()
        val n = nodes.getOrPut(host) { Node() }
        n.own.add(now)
        trim(n, now)
    }

    @Synchronized fun report(): String = if (lines.isEmpty()) "" else lines.joinToString("\n") + "\n"

    @Synchronized fun reset() {
        nodes.clear(); recentIds.clear(); checkIds.clear(); lastByTag.clear(); lines.clear(); tickNo = 0
    }

    /** Пишет строку по узлам за окно (хранятся последние 12) и возвращает её при пачке
     *  (пик 5+/с или 20+ за окно) или на каждом пятом тике. */
    @Synchronized fun tick(): String? {
        val now = now()
        tickNo++
        val body = ArrayList<String>()
        var bursty = false
        for (host in nodes.keys.sorted()) {
            val n = nodes[host] ?: continue
            trim(n, now)
            // Own and core lists interleave in time, so they are merged and sorted before the peak
            // is computed.
            val all = (n.own + n.core).sorted()
            if (all.isEmpty()) continue
            val pk = peak(all)
            if (pk >= 5 || all.size >= 20) bursty = true
            body.add("$host ${all.size} (свои проверки ${n.own.size}, пик $pk/с)")
        }
        // Hosts whose stamps have all expired stay in the map but add nothing, so nothing is
        // stored when all are empty.
        if (body.isEmpty()) return null
        val line = (if (bursty) "пачка новых соединений за минуту: " else "новых соединений за минуту: ") + body.joinToString("; ")
        // The stamp is wall-clock HH:mm, while the counts use elapsedRealtime.
        lines.add(SimpleDateFormat("HH:mm", Locale.US).format(Date()) + " " + line)
        while (lines.size > 12) lines.removeAt(0)
        return if (bursty || tickNo % 5 == 0) line else null
    }
}
