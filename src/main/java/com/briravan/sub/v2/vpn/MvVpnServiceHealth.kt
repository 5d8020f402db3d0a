package com.briravan.sub.v2.vpn

import android.os.SystemClock
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.Diag
import com.briravan.sub.v2.Reporter
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.SubFetch
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

// Проверки службы: пробы через туннель, здоровье, восстановление, сторож и выбор ключа.
// Пробы идут через локальный прокси проверки на 127.0.0.1 ([VpnState.checkPort]) к [SubFetch.TEST_URL].

/** Состояние проверок сверх полей службы: кеш проверок данными, учёт трафика, задачи. */
internal class HealthBox {
    /** Проверки данными: тег → (время, итог). */
    val data = ConcurrentHashMap<String, Pair<Long, MvVpnService.DataCheck>>()
    val flow = ProxyFlow({ SystemClock.elapsedRealtime() }, ConfigBuilder.CHECK_IN)
    @Volatile var trafficJob: Job? = null
    /** Прошлый замер счётчиков трафика: время, отдано, получено; время прошлого ConnStats.tick. */
    @Volatile var sampleAt = 0L
    @Volatile var sampleTx = 0L
    @Volatile var sampleRx = 0L
    @Volatile var tickAt = 0L
    @Volatile var quickJob: Job? = null
    @Volatile var capJob: Job? = null
    @Volatile var startedAt = 0L
    /** Ключ в работе и с какого момента (для NetStats.survival). */
    @Volatile var keyTag = ""
    @Volatile var keySince = 0L
}

/** Запуск дольше этого — повод для отчёта «slow_connect». */
private const val SLOW_CONNECT_MS = 30_000L
/** Сколько даётся запуску до giveUp. */
internal var START_CAP_MS = 120_000L
/** Пауза перед новой попыткой после giveUp. */
private const val FAIL_RETRY_MS = 60_000L
/** Как часто проверять, вернулся ли интернет. */
internal var UPLINK_POLL_MS = 5_000L
/** Сколько даётся замене ключа, заподозренного проверкой. */
private const val REPLACE_MS = 60_000L

// ---- Ключи ----

/** Адрес для ProbeGate: у цепочки — хоп. */
fun MvVpnService.addressOf(o: Outbound): String =
    ProbeGate.knownAddress(o.hop?.optString("server")?.ifBlank { null } ?: o.server)

fun MvVpnService.portOf(o: Outbound): Int = Diag.portOf(o)

/** Вид ключа для NetStats/KeyRank: HY2, TUIC, WireGuard, WS, httpupgrade, grpc, xhttp, CDN или тип. */
internal fun kindOf(o: Outbound): String = when (o.type) {
    "hysteria2", "hysteria" -> "HY2"
    "tuic" -> "TUIC"
    "wireguard" -> "WireGuard"
    else -> when (val tr = o.json.optJSONObject("transport")?.optString("type").orEmpty()) {
        "ws" -> "WS"
        "" -> if (o.isCdn()) "CDN" else o.type
        else -> tr
    }
}

internal fun metaOf(o: Outbound?): KeyRank.KeyMeta =
    if (o == null) KeyRank.KeyMeta() else KeyRank.KeyMeta(kindOf(o), o.isMoscow(), o.isChain)

/** Теги по рангу для этой сети: сначала ключи, что здесь работали. */
internal fun MvVpnService.ranked(tags: List<String>): List<String> {
    val byTag = keys.associateBy { it.tag }
    return NetStats.history(this, physicalNetwork()).order(tags) { metaOf(byTag[it]) }
}

/** Исход ключа в статистику сети. */
internal fun MvVpnService.recordKey(o: Outbound, ok: Boolean, ms: Long = 0L, cut: Boolean = false) {
    runCatching {
        NetStats.record(this, physicalNetwork(), o.tag, kindOf(o), ok, cut = cut, host = addressOf(o),
            moscow = o.isMoscow(), chain = o.isChain, latencyMs = ms)
    }
}

/** Ключ [tag] стал рабочим: прежний получает исход по времени жизни. */
internal fun MvVpnService.keyInUse(tag: String) {
    val prev = keys.firstOrNull { it.tag == health.keyTag }
    val now = System.currentTimeMillis()
    if (prev != null && prev.tag != tag && health.keySince > 0) runCatching {
        NetStats.survival(this, physicalNetwork(), prev.tag, kindOf(prev), prev.isMoscow(), prev.isChain, now - health.keySince)
    }
    if (prev?.tag != tag) { health.keyTag = tag; health.keySince = now }
}

// ---- Пробы ----

/** Пробный запрос через прокси проверки от имени [user]; время ответа в мс или -1. */
internal suspend fun MvVpnService.probeVia(user: String, timeoutMs: Long): Long = withContext(Dispatchers.IO) {
    if (VpnState.checkPort <= 0) return@withContext -1L
    val t0 = SystemClock.elapsedRealtime()
    runCatching {
        dataHttp(user, timeoutMs).newCall(Request.Builder().url(SubFetch.TEST_URL).build()).execute().use {
            if (it.code in 200..399) maxOf(1L, SystemClock.elapsedRealtime() - t0) else -1L
        }
    }.getOrDefault(-1L)
}

/** Проба текущего ключа с бюджетом [timeoutMs]. */
suspend fun MvVpnService.probeNow(timeoutMs: Long): Boolean {
    val ms = probeVia(VpnState.checkUser, timeoutMs)
    if (ms > 0) {
        VpnState.probeMs = ms
        VpnState.greenAt = System.currentTimeMillis()
        currentKeyObj()?.let { VpnState.greenTransport = it.type }
    }
    return ms > 0
}

/** Проба текущего ключа с таймаутом, выученным для него в этой сети. */
suspend fun MvVpnService.probe(): Boolean {
    val t = currentKey()?.let { NetStats.timeoutFor(this, physicalNetwork(), it).toLong() } ?: 5_000L
    return probeNow(t)
}

/** Доказывает связь через туннель: пробы, пока не пройдёт одна или не выйдет [timeoutMs]. */
suspend fun MvVpnService.prove(timeoutMs: Long): Boolean {
    val until = SystemClock.elapsedRealtime() + timeoutMs
    while (true) {
        val left = until - SystemClock.elapsedRealtime()
        if (left <= 0L) return false
        if (probeNow(minOf(left, 5_000L))) return true
        delay(minOf(500L, left))
    }
}

/** Работает ли интернет мимо VPN: TCP до хоста проверки через физическую сеть. */
suspend fun MvVpnService.uplinkOk(): Boolean {
    val net = physicalNetwork() ?: return false
    val url = runCatching { URL(SubFetch.TEST_URL) }.getOrNull() ?: return false
    val port = if (url.port > 0) url.port else url.defaultPort
    return withContext(Dispatchers.IO) {
        runCatching {
            val ip = runCatching { net.getAllByName(url.host).first() }.getOrNull() ?: InetAddress.getByName(url.host)
            Socket().use { s ->
                runCatching { net.bindSocket(s) }
                s.connect(InetSocketAddress(ip, port), 4_000)
            }
            true
        }.getOrDefault(false)
    }
}

/** Ждёт интернет (или смену поколения); на это время сторож не вмешивается. */
suspend fun MvVpnService.awaitUplink(my: Int) {
    waitingUplink = true
    MagicLog.i("vpn", "нет интернета — ждём, VPN не перезапускаем")
    try {
        while (my == gen && !userStop && !uplinkOk()) delay(UPLINK_POLL_MS)
    } finally {
        waitingUplink = false
    }
}

/** Выполняет [block] в очереди проверок адреса текущего ключа; null — очередь не дала места. */
internal suspend fun <T> MvVpnService.pacedOnCurrent(block: suspend () -> T): T? {
    val o = currentKeyObj() ?: return block()
    return ProbeGate.pacedSoon(addressOf(o), portOf(o), 15_000L, block)
}

// ---- Здоровье и восстановление ----

fun MvVpnService.scheduleHealth() {
    healthJob?.cancel()
    healthJob = scope.launch { ScheduleHealthJob(gen, this@scheduleHealth)() }
}

/** Статус «подключено»; [msg] — предупреждение (например, о блокировке всех проверок). */
fun MvVpnService.setConnected(msg: String = "") {
    val was = VpnState.status
    health.capJob?.cancel()
    waitingNet = false
    warned = msg.isNotBlank()
    retries = 0
    failures = 0
    VpnState.greenAt = System.currentTimeMillis()
    VpnState.set("connected", msg)
    currentKey()?.let { keyInUse(it) }
    note()
    val took = SystemClock.elapsedRealtime() - health.startedAt
    if (was != "connected" && health.startedAt > 0 && took > SLOW_CONNECT_MS) {
        MagicLog.i("vpn", "подключение заняло ${took / 1000} с")
        Reporter.trigger(this, "slow_connect", "подключение заняло ${took / 1000} с")
    }
    health.startedAt = 0L
    warpConnected()
}

/** Восстановление через [recoverAfterDelay]; [restart] — начать заново, даже если оно уже идёт. */
fun MvVpnService.recover(why: String, restart: Boolean) {
    if (userStop) return
    if (!restart && recoverJob?.isActive == true) return
    recoverJob?.cancel()
    val my = gen
    recoverJob = scope.launch { recoverAfterDelay(my, why) }
}

/** Быстрая проверка после события сети; новая отменяет прежнюю. */
internal fun MvVpnService.quickCheck(why: String) {
    health.quickJob?.cancel()
    val my = gen
    health.quickJob = scope.launch { quickCheckAfterDelay(my, why) }
}

/** Нет сети: ждём её, перезапуск — в [netChanged]. */
fun MvVpnService.waitNet(msg: String) {
    if (userStop) return
    waitingNet = true
    VpnState.set("connecting", msg)
    note()
}

/** После подтверждения связи: следит, идут ли через TUN соединения приложений. */
fun MvVpnService.watchTun(why: String) {
    val my = gen
    val tcp0 = VpnState.tunTcp
    val dns0 = VpnState.tunDns
    scope.launch { watchTun(my, this@watchTun, tcp0, dns0, why) }
}

/** DNS через TUN идёт, TCP — нет: стек переводится на gVisor для этой сети и туннель перезапускается. */
fun MvVpnService.tunBroken(dns: Int) {
    if (userStop) return
    if (VpnState.stack == "gvisor") {
        MagicLog.e("vpn", "через TUN только DNS ($dns), TCP нет — стек уже gVisor")
        Reporter.trigger(this, "core_failed", "через TUN только DNS ($dns), TCP нет — уже на gVisor")
        return
    }
    Store.putString(this, "tun_gvisor_for", NetStats.sig(this, physicalNetwork()))
    MagicLog.e("vpn", "через TUN только DNS ($dns), TCP нет — переводим стек на gVisor")
    retries = 0
    launch(req, "Переключаем туннель на gVisor")
}

/** Найдена новая точка входа WARP: перезапуск с ней, если запуск тот же. */
fun MvVpnService.warpAgain(my: Int) {
    main.post {
        if (my == gen && !userStop) {
            retries = 0
            launch(req, "WARP: переподключаемся через новую точку входа")
        }
    }
}

/**
 * Мягкая мера после предупреждения: в автовыборе — ещё один проход по другим ключам,
 * иначе свежая проверка данными текущего ключа.
 */
fun MvVpnService.nudge(why: String) {
    if (userStop || searching) return
    val cur = currentKey()
    val my = gen
    val ch = picks
    scope.launch {
        if (VpnState.selected != "auto" || cur == null || ReplaceAttempt(this@nudge, cur, my, ch)() == null) dataNow(why)
    }
}

/** Новая попытка через [wait] мс (или ожидание сети). */
internal fun MvVpnService.retryLater(wait: Long) {
    val my = gen
    scope.launch { RetryLaterJob(wait, my, this@retryLater)() }
}

/** Срок запуска: по его истечении — [giveUp]. Снимается в [setConnected]. */
internal fun MvVpnService.startCap() {
    health.capJob?.cancel()
    health.startedAt = SystemClock.elapsedRealtime()
    health.capJob = scope.launch { StartCapJob(health.startedAt + START_CAP_MS, this@startCap)() }
}

/** Запуск не уложился в срок: ошибка, отчёт и новая попытка позже. */
fun MvVpnService.giveUp() {
    main.post {
        if (!userStop && VpnState.status != "connected") {
            startJob?.cancel()
            searching = false
            VpnState.set("error", "Не удалось подключиться — попробуем снова через минуту")
            note()
            Reporter.trigger(this, "connect_failed", "подключение не удалось за ${START_CAP_MS / 1000} с")
            val my = gen
            scope.launch { failDelayed(FAIL_RETRY_MS, my) }
        }
    }
}

/** Сторож запуска; запускается один раз при создании службы. */
internal fun MvVpnService.startWatchdog(): Job = scope.launch { watchdogLoop(this@startWatchdog) }

// ---- Выбор ключа ----

/** Проба ключа [o] через прокси проверки (его пользователь), исход — в статистику. */
internal suspend fun MvVpnService.tryKey(o: Outbound, force: Boolean): Boolean {
    val addr = addressOf(o)
    val port = portOf(o)
    if (!force && ProbeGate.waitLeft(addr, port) > 0L) return false
    val ms = probeVia(checkUserFor(o.tag), NetStats.timeoutFor(this, physicalNetwork(), o.tag).toLong())
    if (ms > 0) ProbeGate.answered(addr, port) else ProbeGate.failed(addr, port)
    recordKey(o, ms > 0, maxOf(ms, 0L))
    return ms > 0
}

/** Перебирает [order] до первого рабочего ключа и переходит на него; null — не нашли или выбор сменился. */
internal suspend fun MvVpnService.pickFrom(order: List<String>, my: Int, ch: Int, until: Long, force: Boolean, apply: Boolean, why: String): String? {
    searching = true
    try {
        for ((i, tag) in order.withIndex()) {
            if (my != gen || ch != picks || userStop || SystemClock.elapsedRealtime() > until) return null
            val o = keys.firstOrNull { it.tag == tag } ?: continue
            if (!tryKey(o, force)) continue
            if (my != gen || ch != picks || userStop) return null
            if (!apply) return tag
            val auto = VpnState.selected == "auto"
            if (!switchNow(tag)) continue
            // Замена в автовыборе оставляет автовыбор.
            if (auto) VpnState.selected = "auto"
            NetStats.evalNote(this, i + 1, keys.indexOfFirst { it.tag == tag } + 1)
            MagicLog.i("vpn", "$why: переходим на «${NodeNames.title(tag)}»")
            setConnected()
            return tag
        }
        return null
    } finally {
        searching = false
    }
}

/** Ключ [tag] не отвечает при живом интернете: в автовыборе — замена, иначе предупреждение. */
fun MvVpnService.suspect(tag: String, origin: MvVpnService.Origin) {
    if (userStop || searching) return
    val o = keys.firstOrNull { it.tag == tag }
    MagicLog.e("vpn", "ключ «${NodeNames.title(tag)}» не отвечает (${origin.name.lowercase()})")
    if (o != null) recordKey(o, false)
    if (VpnState.selected != "auto") {
        Reporter.trigger(this, "health_failed", "выбранный ключ не отвечает")
        return
    }
    val my = gen
    val ch = picks
    scope.launch {
        // Проба не прошла — замена в срок; данные не идут при живой пробе — запасной по рангу без срока.
        val got = if (origin == MvVpnService.Origin.PROBE) {
            replaceCurrent(this@suspect, my, ch, SystemClock.elapsedRealtime() + REPLACE_MS)
        } else {
            reserveConfirmed(tag, ranked(keys.map { it.tag }.filter { it != tag }), my, ch)
        }
        if (got == null && my == gen && ch == picks && !userStop) {
            VpnState.health(false, "ни один ключ не отвечает")
            Reporter.trigger(this@suspect, "health_failed", "ни один ключ не отвечает")
        }
    }
}

/** Замена текущего ключа [from] лучшим по рангу до [deadline] (elapsedRealtime). */
suspend fun MvVpnService.replaceNow(from: String?, my: Int, ch: Int, deadline: Long): String? =
    pickFrom(ranked(keys.map { it.tag }.filter { it != from }), my, ch, deadline, false, true, "замена ключа")

/** Переход на запасной ключ после [tag] в порядке [queue]. */
suspend fun MvVpnService.reserveSwitch(tag: String, queue: List<String>, my: Int, ch: Int, until: Long): String? {
    val rest = if (tag in queue) queue.dropWhile { it != tag }.drop(1) else queue.filter { it != tag }
    return pickFrom(rest, my, ch, until, false, true, "запасной ключ")
}

/**
 * Поиск рабочего ключа по рангу, кроме [skip]; [force] — пробовать и остывающие после отказа.
 */
suspend fun MvVpnService.findWorking(skip: String?, force: Boolean, my: Int, ch: Int, why: String): String? =
    pickFrom(ranked(keys.map { it.tag }.filter { it != skip }), my, ch, Long.MAX_VALUE, force, true, why)

/**
 * Проверка только что поднятого туннеля: ключ конфига, затем запасные по рангу до [deadline],
 * затем повторный поиск по всем. false — рабочего ключа нет.
 */
internal suspend fun MvVpnService.confirmStart(my: Int, cfg: ConfigBuilder.Result, deadline: Long): Boolean {
    val first = currentKeyObj()
    if (probeWithDeadline(this, deadline)) {
        first?.let { recordKey(it, true, VpnState.probeMs) }
        if (my == gen) setConnected()
        return my == gen
    }
    first?.let { recordKey(it, false) }
    if (my != gen || userStop || VpnState.selected != "auto") return false
    val ch = picks
    if (switchToReserve(this, my, ch, deadline, cfg, ranked(keys.map { it.tag })) != null) return true
    if (my != gen || ch != picks || userStop) return false
    val found = Ref.ObjectRef<String?>()
    StartSeriesAttempt(found, this, my, ch)()
    return found.element != null
}

/** Сколько даётся пробе ключа из конфига после запуска ядра. */
private const val START_PROBE_MS = 20_000L

/** Ядро и TUN поднялись: подтверждение связи, затем здоровье, трафик и TUN; иначе giveUp или ожидание интернета. */
internal suspend fun MvVpnService.afterStart(my: Int, cfg: ConfigBuilder.Result) {
    if (confirmStart(my, cfg, SystemClock.elapsedRealtime() + START_PROBE_MS)) {
        if (my != gen) return
        scheduleHealth()
        watchTraffic()
        watchTun("запуск")
    } else if (my == gen && !userStop) {
        if (uplinkOk()) giveUp() else recover("нет интернета", true)
    }
}

/** Запуск сорвался с ошибкой [msg]: отчёт и новая попытка позже; без сети — ждём её. */
internal fun MvVpnService.connectFailed(msg: String) {
    if (userStop) return
    Reporter.trigger(this, "connect_failed", Reporter.scrub(this, msg))
    if (physicalNetwork() == null) retryLater(3_000L)
    else {
        val my = gen
        scope.launch { failDelayed(FAIL_RETRY_MS, my) }
    }
}
