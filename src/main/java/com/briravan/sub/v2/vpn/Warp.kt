/*
 * Keeps one stored WARP profile and the state around it: creating it through the client API or a
 * site relay, importing a config text, sending the pending mode switch, and choosing which
 * endpoint address the generated outbound uses. Endpoint choice runs as cancellable searches that
 * send UDP handshake initiations through probe and feed the results into a per-network pool stored
 * as JSON. Each search is tracked by a Scan held in the scan, pass or recovering field. Pool reads
 * and writes go through withPool under poolLock. The mask step of the last built config is kept in
 * cfgStep so worked and failedNow can credit or forget it. Most entry points answer with a
 * JSONObject carrying an ok flag and an error or why field.
 */
package com.briravan.sub.v2.vpn

import android.content.Context
import android.os.SystemClock
import com.briravan.sub.MagicLog
import com.briravan.sub.data.api.MagicDns
import com.briravan.sub.v2.Store
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Warp {
    /**
     * SupervisorJob, а не обычный Job: ошибка в одной фоновой задаче не отменяет
     * весь скоуп вместе с соседними задачами.
     */
    private val bg = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Prefixed to the API version and path in call; it is an internal var, so code in the same
     * module can replace it.
     */
    internal var API_HOST = "https://api.cloudflareclient.com"
    /**
     * Store key of the profile JSON; secrets inside it are sealed and opened with WarpVault, and a
     * stored reg field is carried over by store.
     */
    private const val KEY = "warp_profile"
    private const val KEY_MASK = "warp_mask" // auto | 0 … 3 — ручная ступень
    private const val KEY_POOL = "warp_pool" // пул рабочих адресов по сетям

    const val TAG = "WARP · Cloudflare"

    /** Сколько ждём ответа на рукопожатие. */
    private const val TIMEOUT_MS = 2500

    /**
     * Number of new pool addresses tried once the scan batch number runs past the built-in
     * batches.
     */
    private const val MORE_EXT = 8
    /**
     * Addresses probed per background pass in maintain.
     */
    private const val PASS_SIZE = 3
    /**
     * Minimum gap between background passes, 10 minutes, measured from passedAt.
     */
    private const val PASS_GAP_MS = 10L * 60L * 1000L
    /**
     * Pause between recovery waves in pauseFor, polled in 50 ms steps so a cancel still ends it
     * early.
     */
    private const val PAUSE_MS = 1200L
    /**
     * Upper bound handed to widenList for the widest recovery wave.
     */
    private const val SEARCH_MAX = 30

    /**
     * Scan of the running background pass from maintain; stopPass cancels it, and only the pass
     * that set it clears it.
     */
    @Volatile internal var pass: Scan? = null
    /**
     * Wall-clock start of the last pass; it is set before probing, so a pass that finds nothing
     * still counts toward PASS_GAP_MS.
     */
    @Volatile internal var passedAt = 0L
    /**
     * The one foreground search slot used by scan, recover, autoPick and autoPickFlow; while it is
     * non-null, new searches are refused or report busy.
     */
    @Volatile internal var scan: Scan? = null
    /**
     * Built-in batch index for scan; pickStart and any scan request without more reset it to 0.
     */
    @Volatile private var batch = 0
    /**
     * Scan of a running recover, so cancelRecover can stop it without touching other searches.
     */
    @Volatile private var recovering: Scan? = null
    /**
     * elapsedRealtime of the last recovery that got past the settle wait, fed to recoverGate;
     * register resets it to 0.
     */
    @Volatile private var recoveredAt = 0L
    /**
     * Round passed to recoverList; it advances when a round yields nothing, so the next recovery
     * tries other addresses.
     */
    @Volatile private var recoverBatch = 0
    /**
     * Guards register against a second creation while one is running; it is reset in the finally
     * block.
     */
    @Volatile private var registering = false
    /**
     * Shared mode-sending job from modeJob; while it is active every waiter gets the same
     * Deferred.
     */
    @Volatile private var modeRun: Deferred<Mode>? = null

    /** Данные регистрации последнего сохранённого профиля, пока процесс жив. */
    @Volatile private var memReg: Triple<String, String, String>? = null

    /**
     * Lock for every read-modify-write of the pool in withPool.
     */
    private val poolLock = Any()

    /** Предел тела ответа сайта. */
    private const val SITE_MAX_BYTES = 64 * 1024

    /**
     * Outcome of sending the pending mode: ok with switched when the PATCH succeeded and was
     * stored, or not ok with a user message, plus recreate when only a new profile helps.
     */
    class Mode(
        val ok: Boolean,
        val switched: Boolean = false,
        val recreate: Boolean = false,
        val error: String = "",
    )

    /**
     * Cancel handle for one search: cancelled is polled between probes, and socket is the open
     * probe socket, closed by the cancel methods so a blocked receive ends at once.
     */
    class Scan {
        @Volatile var cancelled = false
        @Volatile var socket: DatagramSocket? = null
    }

    /** Досылает нужный режим профиля; ошибки превращает в ответ. */
    internal fun sendMode(context: Context): Mode {
        // Any throw from sendModeNow, including a failed non-null assertion on the key, becomes a
        // not-ok Mode with the retry message and recreate left false.
        return runCatching { sendModeNow(context) }.getOrElse {
            MagicLog.i("warp", "нужный режим не дослан: ${it.javaClass.simpleName}")
            Mode(
                ok = false,
                error = "Профиль создан, но Cloudflare пока не включил для него нужный режим — подключиться он ещё не может. Дошлём сами при следующем подключении VPN."
            )
        }
    }

    /**
     * Returns ok at once when there is no profile or nothing is pending. Otherwise it PATCHes the
     * mode with the public key derived from the stored private key, choosing the old or new API by
     * regVer. Success is written back only if the stored profile still has the same private key,
     * so a profile replaced meanwhile is not overwritten.
     */
    private fun sendModeNow(context: Context): Mode {
        val profile = profile(context)
        if (profile == null || !WarpCore.isPending(profile)) return Mode(ok = true)
        if (WarpCore.needsNew(profile)) {
            return Mode(
                ok = false,
                recreate = true,
                error = "Профиль WARP не удалось довести до рабочего — нажмите «Создать заново» в настройках WARP."
            )
        }
        // When the VPN is connected and its core is ready the call goes through the local proxy;
        // the tag only marks log lines.
        val viaVpn = viaVpn()
        val tag = if (viaVpn) " (через VPN)" else ""
        try {
            val key = WarpCore.key32(profile.privateKey)!!
            val publicKey = WarpCore.b64(WarpCore.publicOf(key))
            call(
                client(viaVpn),
                if (profile.regVer == "old") WarpCore.API_OLD else WarpCore.API_NEW,
                "PATCH", WarpCore.regPath(profile.regId), WarpCore.modeBody(publicKey), profile.regToken
            )
        } catch (error: Throwable) {
            MagicLog.i("warp", "нужный режим пока не включился$tag: ${error.message}")
            // 401/404: регистрации у Cloudflare больше нет, профиль только пересоздать
            val gone = error is WarpCore.HttpFail && (error.code == 401 || error.code == 404)
            if (gone) {
                // The profile is reread so the broken flag lands only on a profile with the same
                // key and keeps fields changed during the call.
                profile(context)?.takeIf { it.privateKey == profile.privateKey }
                    ?.let { store(context, it.copy(broken = true)) }
            }
            return Mode(
                ok = false,
                recreate = gone,
                error = if (gone)
                    "Профиль WARP не удалось довести до рабочего — нажмите «Создать заново» в настройках WARP."
                else
                    "Профиль создан, но Cloudflare пока не включил для него нужный режим — подключиться он ещё не может. Дошлём сами при следующем подключении VPN."
            )
        }
        val latest = profile(context)
        if (latest != null && latest.privateKey == profile.privateKey) {
            // Records the switch time and clears the broken and noReply flags left by earlier
            // failures.
            store(context, latest.copy(mode = "wg", modeAt = System.currentTimeMillis(), broken = false, noReply = false))
            MagicLog.i("warp", "нужный режим включён$tag")
            return Mode(ok = true, switched = true)
        }
        // Reached when the profile was removed or replaced with another key during the call.
        return Mode(
            ok = false,
            error = "Профиль создан, но Cloudflare пока не включил для него нужный режим — подключиться он ещё не может. Дошлём сами при следующем подключении VPN."
        )
    }

    /** Одна общая досылка режима на всех ждущих. */
    private fun modeJob(context: Context): Deferred<Mode> =
        synchronized(this) {
            // A running job is reused; a completed one is replaced by a new async, so a finished
            // failure is retried by the next caller. Synchronizing on the object keeps two callers
            // from starting two jobs.
            modeRun?.takeIf { it.isActive } ?: bg.async { sendMode(context) }.also { modeRun = it }
        }

    /**
     * Polls every 50 ms instead of just awaiting, so a cancelled scan returns null at once while
     * the shared job keeps running for other waiters.
     */
    private suspend fun awaitMode(context: Context, scan: Scan): Mode? {
        val job = modeJob(context)
        while (!job.isCompleted) {
            if (scan.cancelled) return null
            delay(50L)
        }
        return job.await()
    }

    /**
     * Waits for the shared job with no cancel check.
     */
    suspend fun finishMode(context: Context): Mode = modeJob(context).await()

    /**
     * Sleeps out the remaining settle time in 50 ms slices and stops early on cancel. Example: 120
     * ms left gives waits of 50, 50 and 20 ms; zero or a negative value waits nothing.
     */
    suspend fun settle(context: Context, scan: Scan) {
        var left = settleLeft(context)
        while (left > 0 && !scan.cancelled) {
            delay(minOf(50L, left))
            left -= 50L
        }
    }

    /**
     * The remaining delay is worked out by WarpCore from the stored profile and the current
     * wall-clock time.
     */
    fun settleLeft(context: Context): Long =
        WarpCore.settleLeft(profile(context), System.currentTimeMillis())

    /**
     * Client for the site relay, resolving names through MagicDns and built once on first use;
     * retries are off, so a failed base is reported to the caller instead of repeated.
     */
    private val siteHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(MagicDns)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * A new client per call, with the whole call limited to 17 seconds and retries off.
     */
    private fun client(viaVpn: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(17, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
        if (viaVpn) {
            // через локальный HTTP-прокси работающего VPN
            val user = VpnState.checkUser
            val password = VpnState.checkPass
            builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", VpnState.checkPort)))
            // OkHttp calls this on a 407 reply; returning null when the request already carried
            // credentials ends the retries instead of resending the same password.
            builder.proxyAuthenticator { _, response ->
                val request = response.request
                if (request.header("Proxy-Authorization") != null) null
                else request.newBuilder().header("Proxy-Authorization", Credentials.basic(user, password)).build()
            }
        }
        return builder.build()
    }

    internal fun call(
        client: OkHttpClient,
        api: WarpCore.Api,
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
    ): JSONObject {
        // The URL is API_HOST, then the API version, then the path; each Api supplies its own
        // User-Agent and client version header.
        val builder = Request.Builder()
            .url(API_HOST + api.ver + path)
            .header("User-Agent", api.ua)
            .header("CF-Client-Version", api.cf)
            .header("Accept", "application/json")
        // Calls made before a registration exists pass no token; later calls pass the registration
        // token.
        if (token != null) builder.header("Authorization", "Bearer $token")
        // A null body sends the request without a body.
        builder.method(method, body?.toString()?.toRequestBody("application/json; charset=UTF-8".toMediaType()))
        return client.newCall(builder.build()).execute().use { response ->
            val code = response.code
            // Any status outside 200..299 becomes HttpFail with the code, which callers inspect
            // for 401, 404 and 429.
            if (code < 200 || code >= 300) throw WarpCore.HttpFail(code)
            val text = response.body?.string().orEmpty()
            // Overlong replies are refused before parsing; the limit counts characters of the
            // decoded text.
            if (text.length > 262144) throw IllegalStateException("большой ответ")
            // A blank body becomes an empty object and unparsable text throws, so callers never
            // get null.
            runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrNull()
                ?: throw IllegalStateException("ответ не разобран")
        }
    }

    /**
     * True only when the VPN reports connected, has a check proxy port and its service core is
     * ready.
     */
    private fun viaVpn(): Boolean =
        VpnState.status == "connected" && VpnState.checkPort > 0 &&
            MvVpnService.instance?.coreReady == true

    /**
     * Trims the stored auth token, drops surrounding quotes and treats a blank value or the
     * literal null as no token, so the result is empty or a usable token.
     */
    private fun siteToken(context: Context): String =
        (Store.uiGet(context, "auth_token")?.trim()?.removeSurrounding("\"").orEmpty())
            .takeIf { it.isNotBlank() && it != "null" }.orEmpty()

    /**
     * No token means no site relay: null is returned and register uses only the API.
     */
    private fun siteFor(context: Context): WarpCore.Site? {
        val token = siteToken(context)
        if (token.isEmpty()) return null
        // The closure posts the register body to one base of SITE_BASES; WarpCore.Site decides
        // which bases are tried and in what order.
        return WarpCore.Site(WarpCore.SITE_BASES) { base, body ->
            val request = Request.Builder()
                .url("$base/api/pc2/warp/register")
                .header("X-Site-Token", token)
                .header("Accept", "application/json")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            siteHttp.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty().take(SITE_MAX_BYTES)
                val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrDefault(JSONObject())
                WarpCore.SiteReply(response.code, json)
            }
        }
    }

    /**
     * Checks run in order: terms accepted, no creation running, then either no profile or an
     * explicit replace of one that needs recreating. Example: replace true on a healthy profile
     * still gets the delete-first message.
     */
    suspend fun register(context: Context, request: JSONObject?): JSONObject {
        if (request == null || !request.optBoolean("acceptTerms")) {
            return fail("Сначала нужно принять условия Cloudflare")
        }
        if (registering) return fail("Профиль уже создаётся")
        val current = profile(context)
        if (current != null && !(request.optBoolean("replace") && WarpCore.needsNew(current))) {
            return fail("Профиль уже есть — сначала удалите его")
        }
        // Set only after every early return, so the finally block below always pairs with it.
        registering = true
        val viaVpn = viaVpn()
        val tag = if (viaVpn) " (через VPN)" else ""
        val site = siteFor(context)
        return try {
            val client = client(viaVpn)
            // Network work runs on IO; created.from names the path that worked, with server
            // meaning the site relay.
            val created = withContext(Dispatchers.IO) { WarpCore.register(client, site) }
            val previous = profile(context)
            // Stops any search still probing with the old profile before the new one is stored.
            if (previous != null) cancel()
            // A replaced profile with a hand-set address passes that address on to the new
            // profile.
            val next = if (previous?.byHand == true)
                created.profile.copy(custom = previous.custom, pick = "hand")
            else created.profile
            store(context, next)
            // A new profile starts recovery with no gate time and at round 0.
            recoveredAt = 0L; recoverBatch = 0
            // The profile is kept even when the mode step failed; state then reports it pending so
            // sendMode can finish it later.
            if (created.modeError.isNotEmpty()) {
                MagicLog.i("warp", "профиль создан, но нужный режим не включился$tag: ${created.modeError}")
                // профиль уже сохранён, режим дошлётся позже
                return state(context).put("ok", false).put("pending", true).put("error",
                    "Профиль создан, но Cloudflare пока не включил для него нужный режим — подключиться он ещё не может. Дошлём сами при следующем подключении VPN."
                )
            }
            MagicLog.i("warp", "профиль создан${if (created.from == "server") " через наш сервер" else " напрямую (${created.from})"}$tag")
            okState(context).put("how", created.from)
        } catch (stop: WarpCore.RegStop) {
            MagicLog.i("warp", "регистрация отклонена лимитом (${stop.code})")
            // limited carries the stop code, or rate when the code is empty.
            fail(stop.text).put("limited", stop.code.ifEmpty { "rate" })
        } catch (error: Throwable) {
            MagicLog.i("warp", "регистрация не прошла$tag: ${error.message}")
            // A 429 takes precedence; otherwise the message depends on which paths were tried:
            // through the VPN, with the site relay, or direct only.
            val message = when {
                error is WarpCore.HttpFail && error.code == 429 ->
                    "Cloudflare временно ограничил выдачу профилей. Повторите позже или вставьте готовый профиль."
                viaVpn ->
                    "Профиль не создался и через VPN. Выберите другой сервер VPN и нажмите ещё раз."
                site != null ->
                    "Профиль не создался: наш сервер и Cloudflare напрямую не ответили. Из России напрямую обычно не проходит — подключите VPN и нажмите ещё раз."
                else ->
                    "Профиль не создался: Cloudflare напрямую не отвечает. Из России так бывает — подключите VPN и нажмите ещё раз или войдите в аккаунт: тогда профиль создаст наш сервер."
            }
            fail(message)
        } finally {
            registering = false
        }
    }

    /** Вставка готового .conf. */
    fun importText(context: Context, text: String): JSONObject =
        try {
            // Unlike register, this overwrites an existing profile without a check. ProfileError
            // shows its own message; any other failure gets the generic one.
            store(context, WarpCore.parseConf(text).copy(source = "import", created = System.currentTimeMillis()))
            okState(context)
        } catch (error: WarpCore.ProfileError) {
            fail(error.message ?: "Профиль не подошёл")
        } catch (error: Throwable) {
            fail("Профиль не подошёл")
        }

    /**
     * Searches are cancelled first so no probe keeps using the removed keys; the show flag is set
     * back to true.
     */
    fun remove(context: Context): JSONObject {
        cancel()
        store(context, null)
        setShown(context, true)
        return okState(context)
    }

    /**
     * Builds the page's view of WARP. Profile fields, mask state and the pool summary are added
     * only when a profile exists, and scanning reflects only the foreground search, not a
     * background pass.
     */
    fun state(context: Context): JSONObject {
        val profile = profile(context)
        val json = JSONObject()
            .put("has", profile != null)
            .put("scanning", scan != null)
            .put("login", siteToken(context).isNotEmpty())
        if (profile != null) {
            json.put("source", profile.source)
                .put("created", profile.created)
                .put("endpoint", profile.current)
                .put("base", profile.endpoint.ifBlank { "162.159.192.1:2408" })
                .put("custom", profile.custom)
                .put("byHand", profile.byHand)
                .put("pending", WarpCore.isPending(profile))
                .put("recreate", WarpCore.needsNew(profile))
        }
        if (profile != null) {
            // maskStep is the step the next config would use: the manual step, else the one
            // remembered for this network, else 0.
            val step = stepForConfig(context)
            val junk = WarpCore.LADDER[step]
            json.put("maskMode", maskMode(context)).put("maskStep", step)
                .put("maskJunk", JSONObject().put("jc", junk.jc).put("jmin", junk.jmin).put("jmax", junk.jmax))
        }
        if (profile != null) {
            val netKey = netKey(context)
            val now = System.currentTimeMillis()
            // save is false, so this read leaves the stored pool unchanged.
            json.put("pool", withPool(context, save = false) { pool ->
                JSONObject()
                    .put("count", WarpCore.poolCount(pool, netKey, now))
                    .put("last", WarpCore.poolLast(pool, netKey, now))
            })
        }
        return json
    }

    /** Ручное редактирование адреса; пустая строка возвращает базовый. */
    fun setEndpoint(context: Context, raw: String?): JSONObject {
        // Empty input clears the custom address and the hand pick, which falls back to the base
        // endpoint; any other input must parse as address and port.
        val profile = profile(context) ?: return fail("Сначала создайте или вставьте профиль WARP")
        val value = raw.orEmpty().trim()
        val parsed = if (value.isEmpty()) null else WarpCore.parseEndpoint(value)
        if (value.isNotEmpty() && parsed == null) {
            return fail("Нужен IP-адрес и порт, например 162.159.192.1:2408")
        }
        store(context, profile.copy(custom = parsed?.text.orEmpty(), pick = if (parsed != null) "hand" else ""))
        return okState(context)
    }

    /**
     * Accepts auto or a step from 0 to 3; nothing is rebuilt here, so the value applies from the
     * next config or search.
     */
    fun setMask(context: Context, raw: String?): JSONObject {
        val value = raw ?: ""
        if (value != "auto" && value !in listOf("0", "1", "2", "3")) {
            return fail("Такой маскировки нет")
        }
        Store.putString(context, KEY_MASK, value)
        MagicLog.i("warp", "маскировка: " + when (value) {
            "auto" -> "авто"
            "0" -> "выключена"
            else -> "ступень $value"
        })
        return okState(context)
    }

    fun maskMode(context: Context): String {
        // A missing or unknown stored value reads as auto.
        val value = Store.getString(context, KEY_MASK, "auto")
        if (value != "auto" && value !in listOf("0", "1", "2", "3")) return "auto"
        return value
    }

    /**
     * Example: "2" gives 2, "0" gives 0 with masking off, and auto gives null, which leaves the
     * step to the pool.
     */
    internal fun manualStep(context: Context): Int? = maskMode(context).toIntOrNull()

    /**
     * Step for building the config: the step remembered for this network, or 0 when none is
     * remembered.
     */
    private fun stepForConfig(context: Context): Int =
        manualStep(context) ?: withPool(context, save = false) { pool ->
            WarpCore.maskGet(pool, netKey(context), System.currentTimeMillis())?.first ?: 0
        }

    /**
     * Step for probing, taken from maskStep, which can differ from the remembered step that
     * stepForConfig uses.
     */
    internal fun stepForProbe(context: Context): Int =
        manualStep(context) ?: withPool(context, save = false) { pool ->
            WarpCore.maskStep(pool, netKey(context), System.currentTimeMillis())
        }

    fun setShown(context: Context, shown: Boolean) {
        Store.setBool(context, "warp_show", shown)
    }

    /**
     * Defaults to shown when never set.
     */
    fun shown(context: Context): Boolean = Store.getBool(context, "warp_show", true)

    fun pending(context: Context): Boolean = WarpCore.isPending(profile(context))

    private fun okState(context: Context) = state(context).put("ok", true)
    private fun fail(message: String) = JSONObject().put("ok", false).put("error", message)
    private fun why(reason: String) = JSONObject().put("ok", false).put("why", reason)

    /**
     * Adds recreate true to a reply when the stored profile needs recreating.
     */
    private fun fresh(context: Context, json: JSONObject): JSONObject =
        if (WarpCore.needsNew(profile(context))) json.put("recreate", true) else json

    /** Исходящий WARP для конфига, если WARP показан. */
    fun outbound(context: Context): Outbound? {
        // A hidden WARP or a missing profile yields no outbound.
        if (!shown(context)) return null
        val profile = profile(context) ?: return null
        // Remembers the step this config was built with, so worked and failedNow judge that step
        // rather than the current setting.
        val step = stepForConfig(context).also { cfgStep = it }
        // Any failure while building the endpoint JSON yields null instead of an exception.
        return runCatching {
            Outbound(TAG, WarpCore.endpointJson(TAG, profile, WarpCore.LADDER[step]))
        }.getOrNull()
    }

    fun profile(context: Context): WarpCore.Profile? {
        // Decodes the stored JSON, opening sealed fields with WarpVault; null when nothing is
        // stored or Profile.of yields none.
        val profile = WarpCore.Profile.of(Store.getJson(context, KEY), WarpVault::open) ?: return null
        val remembered = memReg
        // When the stored copy lacks a registration token but this process kept one for the same
        // private key, the remembered id and token are filled in.
        if (profile.regToken.isEmpty() && remembered != null && remembered.first == profile.privateKey) {
            return profile.copy(regId = remembered.second, regToken = remembered.third)
        }
        return profile
    }

    internal fun store(context: Context, profile: WarpCore.Profile?) {
        // memReg follows the last store: a profile with a token is remembered, and anything else
        // clears it.
        memReg = if (profile != null && profile.regToken.isNotEmpty())
            Triple(profile.privateKey, profile.regId, profile.regToken) else null
        val json = profile?.toJson(WarpVault::seal)
        // сохраняем прежние данные регистрации того же ключа
        if (profile != null && json != null && !json.has("reg")) {
            Store.getJson(context, KEY)
                ?.takeIf { it.optString("privateKey") == profile.privateKey }
                ?.optString("reg")
                ?.takeIf { it.isNotEmpty() }
                ?.let { json.put("reg", it) }
        }
        Store.putJson(context, KEY, json)
    }

    // ---- автовыбор адреса ----

    private const val POOL_TRY = 4

    /** Шаг маскировки, с которым собран текущий конфиг. */
    @Volatile private var cfgStep = 0

    /**
     * Probing is allowed unless WARP is the selected outbound and the VPN is live.
     */
    internal fun canProbe(): Boolean = VpnState.selected != TAG || !VpnState.live()

    /**
     * Online means a physical network is present.
     */
    internal fun online(context: Context): Boolean = NetStats.physical(context) != null

    /**
     * Pool key for the current network: its signature cut to 64 characters, or any when that is
     * blank.
     */
    internal fun netKey(context: Context): String =
        NetStats.sig(context, NetStats.physical(context)).take(64).ifBlank { "any" }

    /** Начало автоподбора: есть профиль не в ожидании режима и нет другого поиска; иначе null. */
    private fun pickStart(context: Context): Pair<WarpCore.Profile, Scan>? {
        val profile = profile(context) ?: return null
        if (scan != null || WarpCore.isPending(profile)) return null
        // The background pass is stopped before the slot is taken, so its probes do not run
        // alongside this search.
        stopPass()
        val running = Scan()
        scan = running
        batch = 0
        return profile to running
    }

    /**
     * Returns false when pickStart refuses; otherwise probes the batch 0 candidates around the
     * current address in the background. The first ok reply becomes the auto-picked address unless
     * the profile was replaced or set by hand meanwhile.
     */
    fun autoPick(context: Context, onFound: (WarpCore.Found) -> Unit): Boolean {
        val (profile, running) = pickStart(context) ?: return false
        val candidates = WarpCore.candidates(0, profile.current)
        bg.launch {
            try {
                val result = runScan(context, profile, candidates, running, onFound, true)
                val best = result.found.firstOrNull { it.kind == "ok" } ?: return@launch
                val latest = profile(context)
                if (latest != null && latest.privateKey == profile.privateKey && !latest.byHand) {
                    store(context, latest.copy(custom = best.endpoint, pick = "auto"))
                }
            } finally {
                // Clears the slot only if it still holds this search.
                if (scan === running) scan = null
            }
        }
        return true
    }

    /** Автоподбор с ходом поиска в JSON (страница): две волны [WarpAutoPick], в конце — итог. */
    internal fun autoPickFlow(context: Context, emit: (JSONObject) -> Unit): Boolean {
        val (profile, running) = pickStart(context) ?: return false
        val todo = WarpCore.candidates(0, profile.current)
        // WarpAutoPick runs the search from here, including progress output through emit.
        bg.launch { WarpAutoPick(context, running, todo, profile, emit).invoke() }
        return true
    }

    /**
     * Background pass, skipped when there is no profile, any search or pass is running, the mode
     * is pending, probing is not allowed or the last pass began less than PASS_GAP_MS ago.
     * Example: a pass started 4 minutes earlier blocks it, one started 11 minutes earlier does
     * not.
     */
    suspend fun maintain(context: Context) {
        withContext(Dispatchers.IO) {
            val profile = profile(context) ?: return@withContext
            if (scan != null || pass != null || WarpCore.isPending(profile) || !canProbe()) return@withContext
            if (System.currentTimeMillis() - passedAt < PASS_GAP_MS) return@withContext
            // небольшой фоновый проход по новым адресам
            val running = Scan()
            pass = running
            passedAt = System.currentTimeMillis()
            try {
                val netKey = netKey(context)
                // The current address is added to the candidates given to extCandidates; each
                // probe outcome, reply or silence, is recorded.
                for (endpoint in nextExt(context, netKey, PASS_SIZE, listOf(profile.current))) {
                    if (running.cancelled) break
                    record(context, netKey, endpoint, probe(endpoint, profile, running))
                }
            } finally {
                if (pass === running) pass = null
            }
        }
    }

    /**
     * Manual search: a more request moves to the next batch and any other request starts over at
     * batch 0. Example: with three built-in batches, the third more in a row reaches batch 3 and
     * switches to MORE_EXT fresh pool addresses.
     */
    suspend fun scan(context: Context, request: JSONObject?, onFound: (WarpCore.Found) -> Unit): JSONObject {
        fun stopped() = JSONObject().put("ok", true).put("results", JSONArray()).put("checked", 0)
            .put("total", 0).put("cancelled", true)

        if (profile(context) == null) return fail("Сначала создайте или вставьте профиль WARP")
        if (scan != null) return fail("Поиск уже идёт")
        batch = if (request != null && request.optBoolean("more")) batch + 1 else 0
        stopPass()
        val running = Scan()
        scan = running
        try {
            // A pending profile first waits for the shared mode job and the settle delay; a cancel
            // during either returns the stopped reply.
            if (pending(context)) {
                val mode = awaitMode(context, running) ?: return stopped()
                if (!mode.ok) {
                    return fail(mode.error).put("pending", true).put("recreate", mode.recreate)
                }
                settle(context, running)
                if (running.cancelled) return stopped()
            }
            // Reread after waiting, since the mode job may have stored an updated profile.
            val profile = profile(context) ?: return fail("Сначала создайте или вставьте профиль WARP")
            // сначала встроенные пачки, потом новые адреса из пула
            val list = if (batch < WarpCore.BATCHES.size)
                WarpCore.candidates(batch, profile.current)
            else
                nextExt(context, netKey(context), MORE_EXT, listOf(profile.current))
            // In auto mask mode the MaskCtl lets runScan try masking steps on the head address.
            val mask = newMask(context, list)
            val result = runScan(context, profile, list, running, onFound, false, mask = mask)
            val json = JSONObject().put("ok", true).put("results", foundJson(result.found))
                .put("checked", result.checked).put("total", result.total)
                .put("cancelled", result.cancelled)
            // step is reported only when the whole search ran with a masking step.
            if (result.step > 0) json.put("step", result.step)
            return json
        } finally {
            scan = null
        }
    }

    /**
     * Finds a working address after a failure in up to three waves: addresses that already worked
     * on this network, the current recovery round, then a widened list. skipCurrent leaves the
     * current address out, and force goes to recoverGate, whose non-empty reason ends the call
     * early.
     */
    suspend fun recover(
        context: Context,
        skipCurrent: Boolean,
        force: Boolean,
        onFound: (WarpCore.Found) -> Unit,
    ): JSONObject {
        val profile = profile(context) ?: return why("noprofile")
        val gate = WarpCore.recoverGate(profile, recoveredAt, SystemClock.elapsedRealtime(), force)
        if (gate.isNotEmpty()) return fresh(context, why(gate).put("endpoint", profile.current))
        if (scan != null) return why("busy")
        stopPass()
        val running = Scan()
        scan = running
        // Also published as recovering so cancelRecover can stop just this search.
        recovering = running
        try {
            if (pending(context)) {
                val mode = awaitMode(context, running) ?: return why("cancelled")
                if (!mode.ok) return fresh(context, why("pending"))
            }
            settle(context, running)
            if (running.cancelled) return why("cancelled")
            // The gate time is set only after the settle wait, so an attempt cancelled earlier
            // does not count.
            recoveredAt = SystemClock.elapsedRealtime()
            val netKey = netKey(context)
            // сначала адреса, уже работавшие в этой сети
            val pooled = withPool(context, save = false) { pool ->
                WarpCore.poolRank(
                    pool, netKey, System.currentTimeMillis(),
                    if (skipCurrent) listOf(profile.current) else emptyList()
                )
            }.take(POOL_TRY)
            // best holds the first ok reply; each later wave runs only while it is still null.
            var best: WarpCore.Found? = null
            // These addresses only shape the mask head; the second wave builds its own list with
            // rest.
            val others = WarpCore.recoverList(recoverBatch, profile.current, skipCurrent)
                .filter { (!skipCurrent || it != profile.current) && it !in pooled }
            val mask = newMask(context, pooled + others)
            // Counts replies of any kind across all waves, for the silence check.
            var replies = 0
            if (pooled.isNotEmpty()) {
                // The pooled wave stops at the first ok reply.
                val first = runScan(context, profile, pooled, running, onFound, false, true, mask)
                if (first.cancelled) return why("cancelled")
                replies += first.found.size
                best = first.found.firstOrNull { it.kind == "ok" }
            }
            if (best == null) {
                // Example: if round 2 holds only pooled addresses, the round advances to 3 and
                // that list is used, even if it is empty too.
                fun rest(round: Int): List<String> =
                    WarpCore.recoverList(round, profile.current, skipCurrent).filter { it !in pooled }

                var tail = rest(recoverBatch)
                if (tail.isEmpty()) {
                    recoverBatch++
                    tail = rest(recoverBatch)
                }
                // The pause is taken only when a pooled wave already ran.
                if (pooled.isNotEmpty()) pauseFor(running)
                if (running.cancelled) return why("cancelled")
                val second = runScan(context, profile, tail, running, onFound, false, mask = mask)
                if (second.cancelled) return why("cancelled")
                replies += second.found.size
                best = second.found.firstOrNull { it.kind == "ok" }
                if (best == null) {
                    pauseFor(running)
                    if (running.cancelled) return why("cancelled")
                    // The widest wave excludes everything already tried and runs without a mask
                    // control.
                    val wide = widen(context, netKey, (pooled + tail + profile.current).distinct())
                    if (wide.isNotEmpty()) {
                        val third = runScan(context, profile, wide, running, onFound, false, true)
                        if (third.cancelled) return why("cancelled")
                        replies += third.found.size
                        best = third.found.firstOrNull { it.kind == "ok" }
                        // сеть есть, а не ответил никто
                        if (best == null && replies == 0 && online(context)) markSilent(context)
                    }
                }
            }
            // With no ok reply the round advances, so the next recovery starts from other
            // addresses.
            val chosen = best ?: run {
                recoverBatch++
                return fresh(context, why("none"))
            }
            val latest = profile(context)
            // If the profile was replaced or its custom address changed during the search, the
            // result is dropped so a newer choice is not overwritten.
            if (latest == null || latest.privateKey != profile.privateKey || latest.custom != profile.custom) {
                return why("changed")
            }
            store(context, latest.copy(custom = chosen.endpoint, pick = "auto"))
            MagicLog.i(
                "warp",
                "после отказа выбран адрес ${chosen.endpoint} (${chosen.rttMs} мс" +
                    (if (chosen.step > 0) ", маскировка ${chosen.step}" else "") + ")"
            )
            val json = JSONObject().put("ok", true).put("endpoint", chosen.endpoint).put("rttMs", chosen.rttMs)
            if (chosen.step > 0) json.put("step", chosen.step)
            return json
        } finally {
            if (scan === running) scan = null
            recovering = null
        }
    }

    /**
     * Probes the list in order on IO. Under auto masking with step 0 the work goes to
     * WarpCore.scanLoop; otherwise each address is probed with the fixed step's junk, stopping at
     * the first ok reply when firstOnly is set. Replies reach onFound as they come, and any reply
     * clears noReply on the profile.
     */
    private suspend fun runScan(
        context: Context,
        profile: WarpCore.Profile,
        list: List<String>,
        running: Scan,
        onFound: (WarpCore.Found) -> Unit,
        afterCreate: Boolean,
        firstOnly: Boolean = false,
        mask: WarpCore.MaskCtl? = null,
    ): WarpCore.ScanResult {
        val result = withContext(Dispatchers.IO) {
            val netKey = netKey(context)
            val step = stepForProbe(context)
            val junk = if (step > 0) WarpCore.LADDER[step] else null
            // Plain probes under auto masking: when the head stays silent, scanLoop tries the
            // mask steps on it and remembers the one that answers.
            if (mask != null && step == 0) {
                // Counts findings already passed to onFound, since scanLoop reports the whole list
                // so far; e.g. updates of size 1 then 3 pass one entry, then two.
                var seen = 0
                return@withContext WarpCore.scanLoop(
                    list,
                    { endpoint -> probe(endpoint, profile, running).also { if (!running.cancelled) record(context, netKey, endpoint, it) } },
                    {},
                    { running.cancelled },
                    { _, all -> all.drop(seen).forEach(onFound); seen = all.size },
                    { firstOnly && it.first == "ok" },
                    mask, true,
                    { withPool(context, false) { WarpCore.ladderOrder(it, netKey, System.currentTimeMillis()) } },
                    { endpoint, s -> probe(endpoint, profile, running, WarpCore.LADDER[s]) },
                    { endpoint, s, ms ->
                        withPool(context) {
                            // A step that answered is noted as a success for that address and as
                            // the step to remember for this network.
                            val now = System.currentTimeMillis()
                            WarpCore.poolNote(it, netKey, endpoint, true, ms, now)
                            WarpCore.maskNote(it, netKey, s, now)
                        }
                    },
                    { online(context) },
                    {},
                )
            }
            val found = ArrayList<WarpCore.Found>()
            var checked = 0
            for (endpoint in list) {
                if (running.cancelled) break
                val reply = probe(endpoint, profile, running, junk)
                // Counts probes that ran, so a cancelled search shows how far it got.
                checked++
                // A probe cut short by a cancel tested nothing, so it is not recorded.
                if (!running.cancelled) record(context, netKey, endpoint, reply, step == 0)
                if (reply != null) {
                    val hit = WarpCore.Found(endpoint = endpoint, rttMs = reply.second, kind = reply.first, step = step)
                    found += hit
                    onFound(hit)
                    if (firstOnly && hit.kind == "ok") break
                }
            }
            WarpCore.ScanResult(
                found = found, checked = checked, total = list.size,
                cancelled = running.cancelled, step = step
            )
        }
        // A reply of any kind clears noReply.
        if (result.found.isNotEmpty()) heard(context)
        MagicLog.i(
            "warp",
            "поиск точки${if (afterCreate) " (после создания профиля)" else ""}: проверено ${result.checked} из ${result.total}, отвечают ${result.found.count { it.kind == "ok" }}" +
                (if (result.cancelled) " (остановлен)" else "")
        )
        return result
    }

    /** Одна проба рукопожатием: вид ответа и время в мс, или null. */
    internal fun probe(
        endpoint: String,
        profile: WarpCore.Profile,
        scan: Scan,
        junk: WarpCore.Junk? = null,
    ): Pair<String, Long>? {
        // Unparsable endpoint text or keys that key32 rejects give null before any packet is sent.
        val target = WarpCore.parseEndpoint(endpoint) ?: return null
        val privateKey = WarpCore.key32(profile.privateKey) ?: return null
        val peerKey = WarpCore.key32(profile.peerPublicKey) ?: return null
        val result = runCatching {
            // The socket is published on scan so a cancel can close it; a closed socket makes send
            // or receive throw, which runCatching turns into null, as it does any other failure.
            DatagramSocket().use { socket ->
                scan.socket = socket
                // Random sender index for this handshake; readReply checks replies against it and
                // the own public key.
                val sender = SecureRandom().nextInt()
                val initiation = WarpCore.initiation(privateKey, peerKey, profile.reserved, sender, System.currentTimeMillis())
                val ownPublic = WarpCore.publicOf(privateKey)
                val address = InetAddress.getByName(target.host)
                val random = SecureRandom()
                if (junk != null && junk.jc > 0) {
                    repeat(junk.jc) {
                        // Junk size is uniform from jmin to jmax inclusive; e.g. jmin 10 and jmax
                        // 20 give nextInt(11), so 10 to 20 bytes, all sent to the target port
                        // before the initiation.
                        val size = junk.jmin + random.nextInt(junk.jmax - junk.jmin + 1)
                        val bytes = ByteArray(size)
                        random.nextBytes(bytes)
                        socket.send(DatagramPacket(bytes, size, address, target.port))
                    }
                }
                // Timing starts after the junk, just before the initiation, so the round trip
                // covers only the handshake.
                val start = System.nanoTime()
                socket.send(DatagramPacket(initiation, initiation.size, address, target.port))
                val deadline = start + TIMEOUT_MS * 1_000_000L
                val buffer = ByteArray(256)
                while (!scan.cancelled) {
                    // Each receive waits only the time left, so stray packets cannot extend the
                    // budget. Example: an unusable packet at 900 ms leaves 1600 ms for the next
                    // receive.
                    val left = ((deadline - System.nanoTime()) / 1_000_000L).toInt()
                    if (left <= 0) break
                    socket.soTimeout = left
                    val reply = DatagramPacket(buffer, 256)
                    try {
                        socket.receive(reply)
                    } catch (e: SocketTimeoutException) {
                        break
                    }
                    // Packets from another port are skipped.
                    if (reply.port != target.port) continue
                    val kind = WarpCore.readReply(buffer, reply.length, sender, ownPublic)
                    if (kind.isNotEmpty()) {
                        // The round trip is at least 1 ms, so a reply never reads as zero.
                        return@use kind to max(1L, (System.nanoTime() - start) / 1_000_000L)
                    }
                }
                null
            }
        }.getOrNull()
        // Cleared so the cancel methods no longer see a finished probe's socket.
        scan.socket = null
        return result
    }

    /**
     * Writes one probe outcome to the pool. Only an ok reply counts as success, a null reply
     * counts as failure only for plain probes, and other reply kinds are ignored. An ok plain
     * reply also drops any step remembered for this network.
     */
    internal fun record(
        context: Context,
        netKey: String,
        endpoint: String,
        result: Pair<String, Long>?,
        plain: Boolean = true,
    ) {
        if (result == null && !plain || result != null && result.first != "ok") return
        withPool(context) { pool ->
            val now = System.currentTimeMillis()
            WarpCore.poolNote(pool, netKey, endpoint, result != null, result?.second ?: 0L, now)
            // без маскировки ответил — запомненная ступень не нужна
            if (plain && result != null) {
                if ((WarpCore.maskGet(pool, netKey, now)?.first ?: 0) > 0) {
                    WarpCore.maskNote(pool, netKey, 0, now)
                }
            }
        }
    }

    internal fun newMask(context: Context, list: List<String>): WarpCore.MaskCtl? {
        if (maskMode(context) == "auto") {
            // The head address comes from pickHead, together with whether the probe step is above
            // 0.
            return WarpCore.MaskCtl(WarpCore.pickHead(list), stepForProbe(context) > 0)
        }
        return null
    }

    /**
     * Takes up to count due addresses from all endpoints plus extra, starting at the saved cursor,
     * and saves the advanced cursor so the next call continues from there.
     */
    internal fun nextExt(context: Context, netKey: String, count: Int, extra: List<String>): List<String> =
        withPool(context) { pool ->
            val due = WarpCore.extCandidates(
                pool, netKey, System.currentTimeMillis(), xAt(pool), count,
                WarpCore.ALL_ENDPOINTS + extra
            )
            pool.put("xcursor", due.cursor)
            due.list
        }

    /**
     * Shares the cursor with nextExt, so both walks advance one position; list holds what was
     * already tried.
     */
    internal fun widen(context: Context, netKey: String, list: List<String>): List<String> =
        withPool(context) { pool ->
            val due = WarpCore.widenList(pool, netKey, System.currentTimeMillis(), xAt(pool), list, SEARCH_MAX)
            pool.put("xcursor", due.cursor)
            due.list
        }

    /** Позиция обхода внешних адресов; при первом обращении случайная. */
    private fun xAt(pool: JSONObject): Int {
        if (!pool.has("xcursor")) {
            // The random start is below 3000 and lasts only if the pool is saved afterwards.
            pool.put("xcursor", (0 until 3000).random())
        }
        return pool.optInt("xcursor")
    }

    /**
     * Loads the pool, or an empty one when it is missing or its v is not 1, runs block under
     * poolLock, and saves the pool back unless save is false; if block throws, nothing is saved.
     */
    internal fun <T> withPool(context: Context, save: Boolean = true, block: (JSONObject) -> T): T =
        synchronized(poolLock) {
            val pool = Store.getJson(context, KEY_POOL)?.takeIf { it.optInt("v") == 1 }
                ?: WarpCore.poolEmpty()
            val result = block(pool)
            if (save) Store.putJson(context, KEY_POOL, pool)
            result
        }

    internal fun foundJson(list: List<WarpCore.Found>): JSONArray =
        JSONArray(list.map { found ->
            val json = JSONObject().put("endpoint", found.endpoint).put("rttMs", found.rttMs)
                .put("kind", found.kind)
            if (found.step > 0) json.put("step", found.step)
            json
        })

    /**
     * Blocks the calling thread, not just the coroutine, for up to PAUSE_MS, checking the cancel
     * flag every 50 ms.
     */
    internal fun pauseFor(scan: Scan) {
        val until = System.currentTimeMillis() + PAUSE_MS
        while (!scan.cancelled && System.currentTimeMillis() < until) {
            Thread.sleep(50L)
        }
    }

    /**
     * Writes only when noReply is set.
     */
    internal fun heard(context: Context) {
        val profile = profile(context) ?: return
        if (profile.noReply) store(context, profile.copy(noReply = false))
    }

    /**
     * Flags only registered profiles with no recorded mode; imported or already switched profiles
     * are never marked.
     */
    internal fun markSilent(context: Context) {
        val profile = profile(context) ?: return
        if (profile.source != "register") return
        if (profile.mode.isNotEmpty()) return
        if (!profile.noReply) {
            store(context, profile.copy(noReply = true))
            MagicLog.i("warp", "за полный поиск не ответил ни один адрес — профиль мог быть выдан без нужного режима")
        }
    }

    /**
     * Switches to the newest address that worked on this network unless the profile is set by
     * hand. When that address is the base endpoint the custom address and pick are cleared
     * instead.
     */
    fun prefer(context: Context) {
        val profile = profile(context) ?: return
        if (profile.byHand) return
        val netKey = netKey(context)
        val last = withPool(context, save = false) { pool ->
            WarpCore.poolLast(pool, netKey, System.currentTimeMillis())
        }
        if (last.isEmpty() || last == profile.current) return
        val reverts = last == profile.endpoint.ifBlank { "162.159.192.1:2408" }
        store(context, profile.copy(
                custom = if (reverts) "" else last,
                pick = if (reverts) "" else "auto",
            ))
        MagicLog.i("warp", "берём последний рабочий адрес этой сети: $last")
    }

    /**
     * Called after a connection worked: credits the current address in the pool and, in auto mode,
     * updates the remembered step from cfgStep, so an unmasked config drops any remembered step
     * and a masked one remembers its step.
     */
    fun worked(context: Context) {
        val profile = profile(context) ?: return
        val netKey = netKey(context)
        val step = cfgStep
        val auto = maskMode(context) == "auto"
        withPool(context) { pool ->
            val now = System.currentTimeMillis()
            WarpCore.poolWorked(pool, netKey, profile.current, now)
            if (auto) {
                if (step <= 0) {
                    if ((WarpCore.maskGet(pool, netKey, now)?.first ?: 0) > 0) {
                        WarpCore.maskNote(pool, netKey, 0, now)
                    }
                } else {
                    WarpCore.maskNote(pool, netKey, step, now)
                }
            }
        }
        heard(context)
    }

    /**
     * With an unmasked config the failure counts against the address; with a masked one, auto mode
     * forgets its remembered step and manual mode records nothing.
     */
    fun failedNow(context: Context) {
        val profile = profile(context) ?: return
        val netKey = netKey(context)
        if (cfgStep <= 0) {
            withPool(context) { pool ->
                WarpCore.poolFailed(pool, netKey, profile.current, System.currentTimeMillis())
            }
            return
        }
        if (maskMode(context) == "auto") {
            withPool(context) { pool -> WarpCore.maskForget(pool, netKey) }
            MagicLog.i("warp", "подобранная ступень маскировки не сработала — забываем")
        }
    }

    /**
     * Sets the flag and closes the socket so a probe blocked in receive ends now.
     */
    private fun stopPass() {
        pass?.let { current ->
            current.cancelled = true
            runCatching { current.socket?.close() }
        }
    }

    /**
     * Stops only a running recover; other searches and the background pass go on.
     */
    fun cancelRecover() {
        recovering?.let { current ->
            current.cancelled = true
            runCatching { current.socket?.close() }
        }
    }

    /** Останавливает текущий поиск и фоновый проход. */
    fun cancel(): JSONObject {
        stopPass()
        scan?.let { current ->
            current.cancelled = true
            runCatching { current.socket?.close() }
        }
        // Always ok, even when nothing was running.
        return JSONObject().put("ok", true)
    }
}
