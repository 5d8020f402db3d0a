/*
 * Lays out sing-box rule set files in a directory and keeps them usable. prepare walks FILES and
 * skips a file whose length and modification time match its seen record. Otherwise it fetches a
 * fresh copy, writes it only if the copy is intact and differs from the bytes on disk, and falls
 * back to checking the existing file. It returns a name-to-path map of usable files and a list of
 * corrupted relative names. prepare and forget synchronize on the object, so seen is never
 * modified by both at once.
 */
package com.briravan.sub.v2.vpn

import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.InflaterInputStream

/**
 * Наборы правил sing-box (`.srs`), которые раскладываются в каталог до старта ядра.
 *
 * Свежая копия записывается, только если она целая; иначе остаётся файл на устройстве.
 * Целость проверяется не по существованию файла, а по читаемой структуре.
 */
object RuleSets {
    /**
     * Keys name the entries in prepare's returned path map. Values are file names relative to dir
     * and are also the argument passed to fetch.
     */
    val FILES: Map<String, String> = mapOf(
        "geosite-ru" to "geosite-category-ru.srs",
        "geosite-gov-ru" to "geosite-category-gov-ru.srs",
        "geoip-ru" to "geoip-ru.srs",
        "geoip-by" to "geoip-by.srs",
        "geosite-games" to "geosite-category-games.srs",
        "geosite-ads" to "mv-ads.srs",
    )

    /** Что уже проверено: путь файла → размер и время при последнем подтверждении. */
    data class Seen(val length: Long, val modified: Long)
    /**
     * Keyed by target.path. A missing entry forces a full read and check on the next prepare.
     */
    private val seen = HashMap<String, Seen>()

    /** Сбрасывает запомненные проверки файлов. */
    @Synchronized
    fun forget() = seen.clear()

    /** Целый ли набор правил: формат sing-box `.srs` и распаковка проходит до конца. */
    fun intact(bs: ByteArray): Boolean {
        // Rejects input of 8 bytes or fewer, input that does not start with the ASCII letters SRS,
        // and input whose fourth byte is outside 1..9.
        if (bs.size <= 8 || bs[0] != 'S'.code.toByte() || bs[1] != 'R'.code.toByte() || bs[2] != 'S'.code.toByte() || bs[3].toInt() !in 1..9) return false
        return runCatching {
            // The bytes after the 4-byte header must inflate as a zlib stream to its end. The
            // output is thrown away, and any exception makes the result false.
            InflaterInputStream(ByteArrayInputStream(bs, 4, bs.size - 4)).use { inflater ->
                val sink = ByteArray(65536)
                while (inflater.read(sink) >= 0) {}
            }
            true
        }.getOrDefault(false)
    }

    @Synchronized
    fun prepare(
        dir: File,
        fetch: (String) -> ByteArray?,
        report: (String) -> Unit = {},
    ): Pair<Map<String, String>, List<String>> {
        val paths = linkedMapOf<String, String>()
        val corrupted = ArrayList<String>()
        for ((name, rel) in FILES) {
            val target = File(dir, rel)
            val known = seen[target.path]
            // Длина и время изменения не изменились с последней проверки —
            // байтовое сравнение не нужно.
            if (known != null && target.isFile && target.length() == known.length && target.lastModified() == known.modified) {
                paths[name] = target.path
                continue
            }
            // Свежая копия берётся, только если она целая.
            val fresh = runCatching { fetch(rel) }.getOrNull()?.takeIf(this::intact)
            val prior = runCatching { target.readBytes() }.getOrNull()
            // If the bytes on disk already equal an intact fresh copy, nothing is written.
            var matchesFresh = fresh != null && prior != null && prior.contentEquals(fresh)
            if (!matchesFresh && fresh != null) {
                val fault = runCatching {
                    // If the rename fails and the direct write then throws, the .tmp file is left
                    // behind.
                    val incoming = File(dir, "$rel.tmp")
                    incoming.outputStream().use { it.write(fresh) }
                    // Пишем во временный файл и переименовываем; если не вышло — пишем напрямую.
                    if (!incoming.renameTo(target)) { target.outputStream().use { it.write(fresh) }; incoming.delete() }
                }.exceptionOrNull()
                if (fault != null) report("набор правил $rel не записался: ${fault.message}")
                // The target is re-read to confirm it now equals the fresh copy, even when an
                // error was reported.
                matchesFresh = runCatching { target.readBytes().contentEquals(fresh) }.getOrDefault(false)
                if (matchesFresh && prior != null && !intact(prior)) report("набор правил $rel был повреждён — восстановлен из приложения")
            }
            // A file is accepted if it matches the fresh copy or if its own bytes are intact.
            // Example: fetch returns null but the file on disk is intact, so the file is kept and
            // its length and modification time are stored.
            if (matchesFresh || runCatching { intact(target.readBytes()) }.getOrDefault(false)) { paths[name] = target.path; seen[target.path] = Seen(target.length(), target.lastModified()); continue }
            // The file is left out of the path map, and dropping its seen entry makes the next
            // call check it again.
            corrupted += rel
            seen.remove(target.path)
            report("набор правил $rel повреждён — подключаемся без него")
        }
        return paths to corrupted
    }
}
