/*
 * Runs an in-process tg-ws-proxy core and keeps its on flag, port and secret in Store. set() only
 * saves the wish and asks MvVpnService to start or stop. It then polls running() until the core
 * comes up or goes down. startCore() and stopCore() are synchronized, so they never overlap. The
 * volatile core and lastError fields are the shared state that state() reads for the UI.
 */
package com.briravan.sub.v2.tgws

import android.content.Context
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.vpn.MvVpnService
import java.net.BindException
import java.security.SecureRandom
import java.util.regex.Pattern
import kotlinx.coroutines.delay
import org.json.JSONObject

// TgProxy — управляет встроенным ядром tg-ws-proxy (Kotlin) внутри приложения.
object TgProxy {

    private const val K_ON = "tg_on"
    private const val K_PORT = "tg_port"
    private const val K_SECRET = "tg_secret"
    private const val TAG = "tgws"
    const val VERSION = "1.12.0"

    private val rnd = SecureRandom()

    @Volatile private var core: TgWsCore? = null
    @Volatile private var lastError: String = ""
    @Volatile private var lastHeal = 0L

    /** Настройки ядра (пути к DC); тесты направляют их на 127.0.0.1. */
    internal var opts = TgWsCore.Opts()

    // --- настройки ---

    private fun port(ctx: Context): Int {
        val p = Store.getString(ctx, K_PORT).toIntOrNull()
        // An unparsable or out-of-range stored port is replaced by a fresh random one, which
        // newPort also saves.
        if (p != null && p in 1024..65535) return p
        return newPort(ctx)
    }

    private fun newPort(ctx: Context): Int {
        // nextInt(40000) gives 0..39999, so ports fall in 20000..59999, always inside the range
        // port() accepts.
        val p = 20000 + rnd.nextInt(40000)
        Store.putString(ctx, K_PORT, p.toString())
        return p
    }

    private fun secret(ctx: Context): String {
        val s = Store.getString(ctx, K_SECRET)
        // Only exactly 32 lowercase hex digits are kept; any other stored value is replaced by a
        // new 16-byte secret.
        if (Pattern.compile("[0-9a-f]{32}").matcher(s).matches()) return s
        val b = ByteArray(16)
        rnd.nextBytes(b)
        // Masking turns a negative byte such as -1 into 255, written "ff", so each byte gives two
        // digits and the result is 32 characters.
        val hex = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        Store.putString(ctx, K_SECRET, hex)
        return hex
    }

    /** Ссылка для Telegram на локальный прокси. */
    fun link(ctx: Context): String = TgProto.link("127.0.0.1", port(ctx), secret(ctx))

    fun wanted(ctx: Context): Boolean = Store.getBool(ctx, K_ON, false)

    // --- включение/выключение ---

    /** Включить/выключить и подождать поднятия/остановки ядра. */
    suspend fun set(ctx: Context, on: Boolean): JSONObject {
        Store.setBool(ctx, K_ON, on)
        if (!on) {
            MvVpnService.stopTg(ctx)
            var i = 0
            // Waits at most 20 × 100 ms = 2 s for the core to stop; state is returned whether or
            // not it did.
            while (i < 20 && running()) { delay(100); i++ }
            return state(ctx)
        }
        try {
            MvVpnService.startTg(ctx)
        } catch (e: Throwable) {
            // The failure is recorded rather than thrown, so callers see it in state's error
            // field.
            lastError = "Android не дал запустить службу: ${e.message}"
        }
        var j = 0
        // Waits up to 40 × 100 ms = 4 s for the core to report running.
        while (j < 40 && !running()) { delay(100); j++ }
        return state(ctx)
    }

    @Synchronized
    fun startCore(ctx: Context): Boolean {
        // A live core is reused as is; a stopped one is discarded before a new one is built.
        if (core?.running == true) return true
        core?.stop(); core = null
        val sec = secret(ctx)
        var p = port(ctx)
        var attempt = 0
        // Only BindException retries, each time on a new saved port, up to 6 tries; any other
        // exception returns false at once.
        while (attempt < 6) {
            try {
                val c = TgWsCore(p, sec, opts) { line ->
                    MagicLog.i(TAG, line)
                }
                c.start()
                core = c
                lastError = ""
                MagicLog.i(TAG, "включено: ядро tg-ws-proxy $VERSION (Kotlin), порт $p")
                return true
            } catch (e: BindException) {
                MagicLog.i(TAG, "порт $p занят — выбираю другой")
                // newPort stores the port, so the port that finally binds is the one link() and
                // state() report.
                p = newPort(ctx)
            } catch (e: Exception) {
                lastError = e.message ?: e.javaClass.simpleName
                MagicLog.e(TAG, "не запустилось: $lastError")
                return false
            }
            attempt++
        }
        lastError = "не нашёлся свободный порт"
        return false
    }

    @Synchronized
    fun stopCore() {
        core?.let {
            it.stop()
            MagicLog.i(TAG, "выключено")
        }
        core = null
    }

    fun running(): Boolean = core?.running == true

    /** Сеть сменилась — сбросить пул соединений ядра. */
    fun networkChanged() {
        // Does nothing when no core exists.
        core?.dropPool()
    }

    /** Выключить и сразу остановить ядро. */
    fun off(ctx: Context) {
        Store.setBool(ctx, K_ON, false)
        stopCore()
    }

    // --- состояние для UI ---

    fun state(ctx: Context, selfHeal: Boolean = false): JSONObject {
        val want = wanted(ctx)
        // Включено, но ядро не работает — перезапускать службу не чаще раза в 30 с.
        if (selfHeal && want && !running() && System.currentTimeMillis() - lastHeal > 30_000L) {
            // The time is set before the start attempt, so a start that throws also waits 30 s
            // before the next try.
            lastHeal = System.currentTimeMillis()
            try { MvVpnService.startTg(ctx) } catch (e: Throwable) {}
        }
        // May create and store a new port when none valid is saved.
        val p = port(ctx)
        return JSONObject()
            .put("on", want)
            .put("running", running())
            .put("port", p)
            .put("error", lastError)
            .put("link", TgProto.link("127.0.0.1", p, secret(ctx)))
            .put("path", core?.stats?.lastPath ?: "")
            .put("warn", core?.stats?.lastError ?: "")
            .put("version", VERSION)
    }
}
