package com.briravan.sub

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал приложения: строки «время [тег] текст» в файле filesDir/app.log (он же идёт в отчёты).
 * Когда файл перерастает MAX_BYTES, остаётся его вторая половина.
 */
object MagicLog {
    private const val MAX_BYTES = 2_000_000L
    private var file: File? = null
    private val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "app.log")
    }

    /** Падение приложения записывается в журнал, затем обрабатывается прежним обработчиком. */
    fun installCrashHandler() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            e("crash", "поток ${thread.name}: $error", error)
            prev?.uncaughtException(thread, error)
        }
    }

    fun i(tag: String, msg: String) = write("I", tag, msg, null)

    fun e(tag: String, msg: String, t: Throwable? = null) = write("E", tag, msg, t)

    /** Последние [maxChars] символов журнала ("" без журнала). */
    @Synchronized
    fun readTail(maxChars: Int): String {
        val f = file ?: return ""
        if (!f.exists()) return ""
        val text = f.readText()
        return if (text.length <= maxChars) text else text.substring(text.length - maxChars)
    }

    @Synchronized
    private fun write(level: String, tag: String, msg: String, t: Throwable?) {
        if (t == null) Log.println(if (level == "E") Log.ERROR else Log.INFO, tag, msg)
        else Log.e(tag, msg, t)
        val f = file ?: return
        runCatching {
            val line = buildString {
                append(time.format(Date())).append(' ').append(level).append(" [").append(tag).append("] ").append(msg)
                if (t != null) append('\n').append(Log.getStackTraceString(t).trimEnd())
                append('\n')
            }
            f.appendText(line)
            if (f.length() > MAX_BYTES) shrink(f)
        }
    }

    private fun shrink(f: File) {
        val keep = ByteArray((f.length() / 2).toInt())
        RandomAccessFile(f, "r").use { it.seek(f.length() - keep.size); it.readFully(keep) }
        val text = String(keep, Charsets.UTF_8)
        f.writeText(text.substring(text.indexOf('\n') + 1))
    }
}
