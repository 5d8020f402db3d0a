package com.briravan.sub.v2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.briravan.sub.data.api.MagicDns
import com.briravan.sub.v2.tgws.TgProxy
import com.briravan.sub.v2.vpn.CheckAuth
import com.briravan.sub.v2.vpn.DeviceLimitException
import com.briravan.sub.v2.vpn.MvVpnService
import com.briravan.sub.v2.vpn.NodeNames
import com.briravan.sub.v2.vpn.Outbound
import com.briravan.sub.v2.vpn.RuApps
import com.briravan.sub.v2.vpn.SubParser
import com.briravan.sub.v2.vpn.Subs
import com.briravan.sub.v2.vpn.VpnStarter
import com.briravan.sub.v2.vpn.VpnState
import com.briravan.sub.v2.vpn.Warp
import com.briravan.sub.v2.vpn.isMoscow
import com.briravan.sub.v2.vpn.isUdp
import com.briravan.sub.v2.vpn.node
import com.briravan.sub.v2.widget.Widgets
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import org.json.JSONArray
import org.json.JSONObject

/**
 * Мост между страницей (WebView, интерфейс «Bridge») и приложением.
 *
 * Один метод с @JavascriptInterface на одно действие страницы. Быстрые ответы возвращаются
 * сразу строкой; долгие идут в фоне, а результат приходит на страницу вызовом
 * `onBridge(cb, data)` на главном потоке (BridgeTask). Так же приходят события:
 * `status` (смена статуса VPN), `event`, `sub`, `ping`, `open` и тексты/JSON из BridgeCallback.
 */
class Bridge(private val ctx: Context, internal val web: WebView) : VpnState.Listener {

    class PingItem(val tag: String, val server: String, val port: Int, val proto: String, val transport: String)

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var closed = false
    // Новый пинг отменяет прежний: воркеры старого видят, что поколение сменилось.
    private val pingGen = AtomicInteger()

    private val direct: OkHttpClient = OkHttpClient.Builder().dns(MagicDns)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

    // ---- доставка на страницу ----

    /** Отправляет на страницу `onBridge(name, data)`; data — JSON, строка, число или null. */
    internal fun emit(name: String, data: Any?) {
        val json = when (data) {
            null -> "null"
            is String -> JSONObject.quote(data)
            is Map<*, *> -> JSONObject(data).toString()
            else -> data.toString()
        }
        main.post(BridgeTask(this, name, json, 0))
    }

    /** Запускает долгое действие; его результат (или {error}) уходит на страницу под именем [cb]. */
    private fun run(cb: String, block: suspend () -> Any?) {
        scope.launch {
            val r = runCatching { block() }
            emit(cb, r.getOrElse { JSONObject().put("error", it.message ?: it.javaClass.simpleName) })
        }
    }

    fun close() {
        closed = true
        scope.cancel()
    }

    // ---- обработчики BridgeCallback: kind 0 — текст, 1–4 — JSON ----
    fun emitText(s: String): Any? = emit("text", s)
    fun emitStep(o: JSONObject): Any? = emit("step", o)
    fun emitScan(o: JSONObject): Any? = emit("scan", o)
    fun emitFound(o: JSONObject): Any? = emit("found", o)
    fun emitEvent(o: JSONObject): Any? = emit("event", o)

    // ---- VpnState.Listener: статус и события службы ----
    override fun onStatus(status: String, detail: String) = emit("status", statusJson())

    override fun onEvent(event: String, data: JSONObject) =
        emit("event", JSONObject().put("name", event).put("data", data))

    private fun statusJson(): JSONObject {
        val url = Store.getJson(ctx, "vpn_last")?.optString("url").orEmpty()
        return JSONObject().put("status", VpnState.status).put("message", VpnState.message)
            .put("selected", VpnState.selected).put("active", VpnState.active)
            .put("node", NodeNames.current()).put("url", url)
            .put("sub", if (url.isBlank()) "" else Subs.line(ctx, url))
    }

    // ---- действия страницы ----

    @JavascriptInterface
    fun status(): String = statusJson().toString()

    /** Цель из уведомления (экран), один раз; "" — нет. */
    @JavascriptInterface
    fun target(): String = MainActivity.target.take(System.currentTimeMillis()) ?: ""

    @JavascriptInterface
    fun uiGet(key: String): String? = Store.uiGet(ctx, key)

    /** "null" удаляет значение. */
    @JavascriptInterface
    fun uiSet(key: String, value: String?) {
        val was = Store.uiGet(ctx, key)
        Store.uiSet(ctx, key, value)
        // Новый вход: отчёт, отложенный после 401, уходит снова.
        if (key == "auth_token" && was != Store.uiGet(ctx, key)) Reporter.loginChanged(ctx)
    }

    /** Подключение по ссылке подписки: она и настройки запоминаются в vpn_last, старт — как у плитки. */
    @JavascriptInterface
    fun connect(url: String) {
        val last = Store.getJson(ctx, "vpn_last") ?: JSONObject()
        last.put("url", url.trim()).put("settings", Store.uiJson(ctx, "app_settings") ?: JSONObject())
        Store.putJson(ctx, "vpn_last", last)
        VpnStarter.start(ctx)
    }

    @JavascriptInterface
    fun disconnect() = MvVpnService.stop(ctx)

    /** «Подключаться после включения телефона»: [on] "true"/"false" записывает, null — только читает. */
    @JavascriptInterface
    fun connectOnBoot(on: String?): Boolean {
        if (on != null) Store.setBool(ctx, "connect_on_boot", on.toBoolean())
        return Store.getBool(ctx, "connect_on_boot", false)
    }

    /** Обновить подписку; результаты попыток приходят событием `sub`. */
    @JavascriptInterface
    fun refresh(url: String) {
        scope.launch { refreshSub(url.trim(), 0) }
    }

    /** Ключи подписки: [{tag, name, type, server, port}]. */
    @JavascriptInterface
    fun nodes(cb: String, url: String) = run(cb) {
        JSONArray(keys(url).map {
            JSONObject().put("tag", it.tag).put("name", NodeNames.display(it.tag))
                .put("type", it.type).put("server", it.server).put("port", it.port)
        })
    }

    /** Пинг ключей подписки: {tag: мс или -1}; по ходу — события `ping`. */
    @JavascriptInterface
    fun ping(cb: String, url: String, force: Boolean) = run(cb) { pingKeys(keys(url), force) }

    /** Выбрать узел ("auto" — автовыбор): запомнить и переключиться, как чип виджета. */
    @JavascriptInterface
    fun select(tag: String) {
        if (Store.uiJson(ctx, "app_settings") == null) Store.uiSet(ctx, "app_settings", "{}")
        Widgets.pick(ctx, tag)
    }

    @JavascriptInterface
    fun groups(cb: String, force: Boolean) = run(cb) {
        val done = scope.async(block = BridgeRefreshGroups.task(force)).await()
        JSONObject().put("ok", done != null).put("active", VpnState.active)
    }

    /** HTTP-запрос страницы {url, method, headers, body, timeoutMs}: ядро и напрямую наперегонки. */
    @JavascriptInterface
    fun http(cb: String, json: String) = run(cb) {
        val o = JSONObject(json)
        val b = Request.Builder().url(o.getString("url"))
        o.optJSONObject("headers")?.let { h -> h.keys().forEach { b.header(it, h.getString(it)) } }
        val body = if (o.has("body")) o.getString("body").toRequestBody(o.optString("type", "application/json").toMediaTypeOrNull()) else null
        race(b.method(o.optString("method", "GET"), body).build(), o.optLong("timeoutMs", 15_000L))
    }

    /** Внешний IP (через ядро, если оно поднято) и провайдер. */
    @JavascriptInterface
    fun ip(cb: String) = run(cb) {
        val c = VpnState.checkPort.takeIf { it > 0 }?.let { core(it) } ?: direct
        JSONObject().put("ip", fetchIp(c)).put("isp", Diag.isp())
    }

    /** Установленные приложения для выбора: [{pkg, name, system, ru, game}]. */
    @JavascriptInterface
    fun apps(cb: String) = run(cb) { JSONArray(RuApps.list(ctx).map { JSONObject(it) }) }

    /** Диагностика по шагам (события `step`); итог {verdicts, nodes, report, summary, …} — под [cb]. */
    @JavascriptInterface
    fun diag(cb: String, full: Boolean) = run(cb) {
        val last = Store.getJson(ctx, "vpn_last")
        DiagRunTask(ctx, this).run(JSONObject().put("url", last?.optString("url").orEmpty()).put("full", full)
            .put("settings", diagSettings()))
    }

    /** Текстовый отчёт диагностики; по ходу — события `text` со всем текстом. */
    @JavascriptInterface
    fun diagText(cb: String) = run(cb) { DiagRunTask(ctx, this).text(diagSettings()) }

    @JavascriptInterface
    fun diagCancel() = Diag.cancel()

    private fun diagSettings(): JSONObject = Store.getJson(ctx, "vpn_last")?.optJSONObject("settings")
        ?: Store.uiJson(ctx, "app_settings") ?: JSONObject()

    /** Отчёт в поддержку «вручную» с описанием пользователя. */
    @JavascriptInterface
    fun report(detail: String) = Reporter.trigger(ctx, "manual", detail)

    /** Карточка «Белые списки» для подписки последнего подключения. */
    @JavascriptInterface
    fun usage(cb: String, force: Boolean) = run(cb) {
        WlUsage.get(ctx, force, Store.getJson(ctx, "vpn_last")?.optString("url"))
    }

    /** Прокси для Telegram: {on, running, port, error, link, path, warn, version}; включённый, но упавший — поднимается. */
    @JavascriptInterface
    fun tgState(): String = TgProxy.state(ctx, selfHeal = true).toString()

    /** Включить/выключить прокси для Telegram; состояние после — в [cb]. */
    @JavascriptInterface
    fun tgSet(cb: String, on: Boolean) = run(cb) { TgProxy.set(ctx, on) }

    /** Конец подписки (мс, 0 — неизвестен): напоминания за трое суток и за сутки, дни в виджете. */
    @JavascriptInterface
    fun expiry(at: Long) {
        ExpiryReminder.set(ctx, at)
        Widgets.refresh(ctx)
    }

    /** Ссылка tg://proxy на локальный прокси. */
    @JavascriptInterface
    fun tgLink(): String = TgProxy.link(ctx)

    // ---- WARP ----

    /** Профиль WARP и точка ({has, endpoint, maskMode, pool, …}) и показ в локациях (shown). */
    @JavascriptInterface
    fun warpState(): String = Warp.state(ctx).put("shown", Warp.shown(ctx)).toString()

    /** Создать профиль (условия Cloudflare приняты); [replace] — взамен негодного. */
    @JavascriptInterface
    fun warpRegister(cb: String, acceptTerms: Boolean, replace: Boolean) = run(cb) {
        Warp.register(ctx, JSONObject().put("acceptTerms", acceptTerms).put("replace", replace))
    }

    @JavascriptInterface
    fun warpImport(text: String): String = Warp.importText(ctx, text).toString()

    @JavascriptInterface
    fun warpRemove(): String = Warp.remove(ctx).toString()

    /** Точка вручную «IP:порт»; пусто — из профиля. */
    @JavascriptInterface
    fun warpEndpoint(raw: String?): String = Warp.setEndpoint(ctx, raw).toString()

    /** Маскировка: "auto" или ступень "0"…"3". */
    @JavascriptInterface
    fun warpMask(raw: String?): String = Warp.setMask(ctx, raw).toString()

    @JavascriptInterface
    fun warpShow(shown: Boolean): String {
        Warp.setShown(ctx, shown)
        return warpState()
    }

    /** Поиск точки ([more] — следующая пачка); находки по ходу — событием `found`. */
    @JavascriptInterface
    fun warpScan(cb: String, more: Boolean) = run(cb) {
        val found = BridgeCallback(3, this)
        Warp.scan(ctx, JSONObject().put("more", more)) { found(Warp.foundJson(listOf(it)).getJSONObject(0)) }
    }

    /** Подбор точки: ход и итог — событиями `scan`; false — не начат (идёт поиск, нет профиля или режима). */
    @JavascriptInterface
    fun warpAutoPick(): Boolean {
        val scan = BridgeCallback(2, this)
        return Warp.autoPickFlow(ctx) { scan(it) }
    }

    @JavascriptInterface
    fun warpCancel(): String = Warp.cancel().toString()

    // ---- работа ----

    private suspend fun keys(url: String): List<Outbound> =
        withContext(Dispatchers.IO) { SubParser.parse(Subs.body(ctx, url.trim())) }

    /**
     * Обновляет подписку; если она не скачалась, повторяет через [SUB_RETRY_MS] (пока
     * Subs.last не ok). Предел устройств не повторяется.
     */
    suspend fun refreshSub(url: String, retry: Int) {
        val err = withContext(Dispatchers.IO) { runCatching { Subs.body(ctx, url, fresh = true) }.exceptionOrNull() }
        val ok = Subs.last?.ok == true
        emit("sub", JSONObject().put("ok", ok).put("retry", retry).put("line", Subs.line(ctx, url))
            .put("err", err?.message.orEmpty()))
        if (!ok && err !is DeviceLimitException && retry < SUB_RETRY_MS.size) {
            scope.launch { refreshSubAfterDelay(SUB_RETRY_MS[retry], this@Bridge, url, retry) }
        }
    }

    /** Ключи «Москва». */
    fun isMskTag(tag: String): Boolean = Outbound(tag, JSONObject()).isMoscow()

    /** UDP-ключи (hysteria, tuic, wireguard, транспорт quic) TCP-пингом не меряются. */
    fun isUdpKey(proto: String, transport: String): Boolean =
        transport == "quic" || Outbound("", JSONObject().put("type", proto)).isUdp()

    /** Пинг ключей по группам узлов (не больше трёх групп разом); ответ — {tag: мс или -1}. */
    internal suspend fun pingKeys(keys: List<Outbound>, force: Boolean): JSONObject = coroutineScope {
        val my = pingGen.incrementAndGet()
        val current = { pingGen.get() == my && !closed }
        val groups = LinkedHashMap<String, MutableList<PingItem>>()
        for (k in keys) {
            val transport = k.json.optJSONObject("transport")?.optString("type").orEmpty()
            groups.getOrPut(k.node) { mutableListOf() } += PingItem(k.tag, k.server, k.port, k.type, transport)
        }
        // Адреса узлов разрешаются заранее (до четырёх разом), пинг их берёт из кэша ProbeGate.
        resolveServers(this, keys.map { it.server }.distinct(), current, ConcurrentHashMap())
        val out = JSONObject()
        pingNodesWorkers(this, groups, current, force, this@Bridge, out)
        out
    }

    /** Клиент через проверочный прокси ядра на 127.0.0.1:[port]. */
    private fun core(port: Int): OkHttpClient = direct.newBuilder()
        .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
        .proxyAuthenticator(BridgeAuthenticator(0)).addInterceptor(CheckAuth).build()

    /**
     * Запрос через ядро и напрямую: прямой стартует через 1,5 с или когда ядро ответило/упало.
     * Ответ — {status, body, via} первого годного; если годных нет — слабый ответ или {error}.
     */
    internal suspend fun race(req: Request, timeoutMs: Long): Any = coroutineScope {
        val calls = CopyOnWriteArrayList<Call>()
        val win = CompletableDeferred<Any>()
        val lock = Any()
        val lastErr = Ref.ObjectRef<Any>()
        val weak = Ref.ObjectRef<Any>()
        val lost = Ref.IntRef()
        val coreDone = CompletableDeferred<Any>()
        val port = VpnState.checkPort
        if (port > 0) {
            val c = core(port)
            launch(Dispatchers.IO) {
                raceCoreDirectComplete(timeoutMs, req, calls, win, this@Bridge, lock, lastErr, weak, lost, c, coreDone)
            }
        } else {
            // Ядра нет: его попытка считается проигравшей, прямой идёт сразу.
            lost.element = 1
            coreDone.complete(Unit)
        }
        launch(Dispatchers.IO) {
            raceCoreDirectFallback(win, direct, coreDone, timeoutMs, req, calls, this@Bridge, lock, lastErr, weak, lost)
        }
        win.await().also { calls.forEach { it.cancel() } }
    }

    companion object {
        /** Паузы перед повторами обновления подписки; их число — предел повторов. */
        internal var SUB_RETRY_MS = listOf(5_000L, 15_000L, 45_000L)

        /** Логин проверочного прокси; null — он уже был отправлен. */
        fun authenticateProxy(route: Route?, response: Response): Request? =
            if (response.request.header("Proxy-Authorization") != null) null
            else response.request.newBuilder()
                .header("Proxy-Authorization", Credentials.basic(VpnState.checkUser, VpnState.checkPass)).build()

        /** Пинг группы [ms] всем её TCP-ключам в [out], по ходу — событие `ping` на страницу. */
        fun pingNodesGive(current: () -> Boolean, out: JSONObject, bridge: Bridge, items: List<PingItem>, ms: Int) {
            val part = JSONObject()
            for (it in items) {
                if (!current()) return
                if (bridge.isUdpKey(it.proto, it.transport)) continue
                synchronized(out) { out.put(it.tag, ms) }
                part.put(it.tag, ms)
            }
            if (part.length() > 0) bridge.emit("ping", part)
        }

        /** Выполняет запрос: {status, body}. */
        suspend fun httpRun(call: Call): Any? = withContext(Dispatchers.IO) {
            call.execute().use { JSONObject().put("status", it.code).put("body", it.body?.string().orEmpty()) }
        }

        /** Вызов `onBridge(name, json)` на странице (главный поток). */
        fun pushToPage(bridge: Bridge, name: String, json: String) {
            if (!bridge.closed) bridge.web.evaluateJavascript("window.onBridge && onBridge(${JSONObject.quote(name)}, $json)", null)
        }
    }
}
