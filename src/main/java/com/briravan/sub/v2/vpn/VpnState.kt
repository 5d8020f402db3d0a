package com.briravan.sub.v2.vpn

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.briravan.sub.v2.widget.Widgets
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Состояние VPN, общее для службы, плитки, виджетов, страницы и отчётов.
 * Меняет его служба; слушатели получают смену статуса и события на главном потоке.
 */
object VpnState {

    interface Listener {
        fun onEvent(event: String, data: JSONObject)
        fun onStatus(status: String, detail: String)
    }

    /** Контекст приложения для плитки и виджетов; ставит MvApp. */
    @Volatile var app: Context? = null

    /** "connected", "connecting", "stopping", "error" или "off". */
    @Volatile var status = "off"
        private set
    @Volatile var message = ""
        private set
    /** Время последней смены статуса (мс). */
    @Volatile var changedAt = 0L
        private set
    /** С какого момента подключено (мс), 0 — не подключено. */
    @Volatile var since = 0L
        private set

    /** Выбор пользователя: "auto", тег ключа или "WARP · Cloudflare". */
    @Volatile var selected = "auto"
    /** Ключ, который работает сейчас. */
    @Volatile var active = ""

    /** Локальный проверочный прокси на 127.0.0.1 (0 — нет) и его логин. */
    @Volatile var checkPort = 0
    @Volatile var checkUser = ""
    @Volatile var checkPass = ""

    @Volatile var cutAll = false
    @Volatile var cutReal = false
    @Volatile var cutInfo = ""

    /** Соединения приложений через TUN с начала сессии. */
    @Volatile var tunTcp = 0
    @Volatile var tunUdp = 0
    @Volatile var tunDns = 0
    @Volatile var tunTcpAt = 0L
    /** Стек и MTU TUN этой сессии ("" / 0 — неизвестно). */
    @Volatile var stack = ""
    @Volatile var mtu = 0

    @Volatile var probeMs = 0L
    @Volatile var greenAt = 0L
    @Volatile var greenTransport = ""

    /** Замирания передачи за сессию. */
    val stall = StallWatch()

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val main = Handler(Looper.getMainLooper())

    /** Последние проверки данными: тег → строка таблицы. */
    private val dataRows = LinkedHashMap<String, String>()
    private val dataLog = ArrayDeque<String>()

    fun live(): Boolean = status == "connected" || status == "connecting"

    fun add(l: Listener) { listeners.add(l) }

    fun remove(l: Listener) { listeners.remove(l) }

    /** Новый статус: слушатели, плитка и виджеты узнают о нём. */
    fun set(status: String, message: String) {
        val now = System.currentTimeMillis()
        if (status == "connected" && this.status != "connected") since = now
        if (status != "connected") since = 0L
        if (status != this.status) changedAt = now
        this.status = status
        this.message = message
        onMain {
            listeners.forEach { it.onStatus(status, message) }
            redraw()
        }
    }

    fun event(name: String, data: JSONObject) {
        onMain {
            listeners.forEach { it.onEvent(name, data) }
            if (name == "active" || name == "switched") redraw()
        }
    }

    /** Смена здоровья туннеля: false — с причиной, true — связь вернулась. */
    fun health(ok: Boolean, why: String = "") {
        if (ok) greenAt = System.currentTimeMillis()
        event("health", JSONObject().put("ok", ok).put("why", why))
    }

    /** Результат проверки данными по ключу [tag] (строка таблицы) и запись в журнал проверок. */
    @Synchronized fun dataResult(tag: String, row: String) {
        dataRows[tag] = row
        dataLog.addLast(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + " " + tag + ": " + row)
        while (dataLog.size > 50) dataLog.removeFirst()
    }

    @Synchronized fun dataTable(): String =
        if (dataRows.isEmpty()) "" else "Проверки данными:\n" + dataRows.entries.joinToString("") { "  ${it.key}: ${it.value}\n" }

    @Synchronized fun dataLogText(): String =
        if (dataLog.isEmpty()) "" else "Журнал проверок данными:\n" + dataLog.joinToString("") { "  $it\n" }

    fun stallSummary(): String = stall.summary(System.currentTimeMillis())

    /** Плитка и виджеты вслед за состоянием. */
    private fun redraw() {
        val ctx = app ?: return
        TileSync.INSTANCE.refresh(ctx)
        Widgets.refresh(ctx)
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
