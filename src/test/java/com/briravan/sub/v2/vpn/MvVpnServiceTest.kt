/*
 * Runs the real MvVpnService under Robolectric against a local MockWebServer. The server serves a
 * two-key subscription at /sub and answers every other path with hello plus the path. A shadow of
 * VpnService.Builder records routes into the file-level routes list and hands out a temp-file
 * descriptor, since Robolectric provides neither. connect saves a last connection, starts through
 * VpnStarter, builds the service from the queued intent and waits for connected. The tests then
 * check the check proxy, the routes, stopping, switching by intent and the consent flow.
 */
package com.briravan.sub.v2.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.briravan.sub.data.api.MagicDns
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.SubFetch
import com.briravan.sub.v2.VpnConsentActivity
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy

/** Маршруты, что служба отдала TUN. */
private val routes = ArrayList<String>()

/** Служба: подключение из vpn_last, прокси проверки, переключение по интенту, группы, отключение. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [MvVpnServiceTest.Tun::class])
class MvVpnServiceTest {
    /** Robolectric не выдаёт дескриптор TUN (даём файл) и не разбирает адреса строкой (нет parseNumericAddress). */
    @Implements(VpnService.Builder::class)
    class Tun {
        @RealObject lateinit var real: VpnService.Builder
        /**
         * Address and DNS calls do nothing and return the builder. addRoute also appends
         * address/length to routes for the containment checks below.
         */
        @Implementation fun addAddress(a: String, n: Int) = real
        @Implementation fun addRoute(a: String, n: Int) = real.also { routes += "$a/$n" }
        @Implementation fun addDnsServer(a: String) = real
        // Номер дескриптора на JVM не достать (FileDescriptor.fd закрыт модулем java.base).
        @Implementation fun establish(): ParcelFileDescriptor = object : ParcelFileDescriptor(
            open(File.createTempFile("tun", null), MODE_READ_WRITE)) { override fun getFd() = 42 }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val web = MockWebServer()
    private lateinit var svc: ServiceController<MvVpnService>

    @Before fun setUp() {
        // routes lives at file level and outlives each test, so it starts empty here.
        routes.clear()
        MagicDns.resolver = "http://127.0.0.1:1/dns-query"
        web.dispatcher = object : Dispatcher() {
            // /sub returns two vless links, Node 1 and Node 2, pointing at this server with no
            // security. Any other path echoes hello plus the path, which viaCheck asserts.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/sub" -> MockResponse().setBody((1..2).joinToString("\n") {
                    "vless://11111111-2222-3333-4444-55555555555$it@127.0.0.1:${web.port}?security=none#Node%20$it" })
                else -> MockResponse().setBody("hello " + request.path)
            }
        }
        web.start()
        SubFetch.TEST_URL = "http://127.0.0.1:${web.port}/probe"
    }

    @After fun tearDown() {
        // Wrapped because the consent test never initialises svc, and touching an unset lateinit
        // throws.
        runCatching { svc.destroy() }
        web.shutdown()
    }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            // Idles the main looper on each pass so work the service posts there can run.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("$what: ${VpnState.status} ${VpnState.message}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun connect(): MvVpnService {
        // Старые настройки в vpn_last заменяются текущими app_settings.
        Store.putJson(app, "vpn_last", JSONObject().put("url", "http://127.0.0.1:${web.port}/sub")
            .put("settings", JSONObject().put("selectedNodeTag", "Node 1")))
        // Node 2 here must win over Node 1 in vpn_last.
        Store.uiSet(app, "app_settings", """{"selectedNodeTag":"Node 2"}""")
        ShadowVpnService.setPrepareResult(null)
        assertTrue(VpnStarter.start(app))
        // The service is built from the intent VpnStarter queued, then handed that command.
        svc = Robolectric.buildService(MvVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        until("connected") { VpnState.status == "connected" }
        return svc.get()
    }

    // Requests go through the check proxy. The authenticator adds Basic credentials on the first
    // challenge and returns null if the request already carried them, which stops retries.
    private fun viaCheck(path: String): String =
        OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", VpnState.checkPort)))
            .proxyAuthenticator { _, r -> if (r.request.header("Proxy-Authorization") != null) null else r.request.newBuilder()
                .header("Proxy-Authorization", Credentials.basic(VpnState.checkUser, VpnState.checkPass)).build() }
            .build().newCall(Request.Builder().url("http://127.0.0.1:${web.port}$path").build()).execute().use { "${it.code} ${it.body?.string()}" }

    @Test fun connectsFromSavedLastAndCheckProxyReachesLocalServer() {
        val s = connect()
        // Node 2 is active because the current app_settings won, and both subscription keys were
        // loaded.
        assertEquals("Node 2 Node 2 2", "${VpnState.active} ${s.currentKey()} ${s.keySnapshot().size}")
        assertEquals(2, SubFetch.lastAllKeys.size)
        assertTrue(s.coreReady && s.ready && VpnState.checkPort > 0)
        until("учёт трафика") { s.health.trafficJob != null }
        assertEquals("200 hello /x", viaCheck("/x"))
        // Проба через прокси проверки приходит событием ядра: своя проверка, а не трафик приложений.
        assertTrue(s.liveSummary(), s.liveSummary().startsWith("за минуту 0 соед., 0 КБ;") && s.liveSummary().endsWith("TCP 0, UDP 0, DNS 0"))
        // After a tick, the report counts the minute's connections and shows the same number as
        // its own checks.
        ConnStats.tick()
        assertTrue(ConnStats.report(), Regex("""за минуту: \S+ (\d+) \(свои проверки \1,""").containsMatchIn(ConnStats.report()))
        // Локальная сеть напрямую (по умолчанию): частные сети IPv4 — мимо туннеля, DNS туннеля — в нём.
        fun routed(ip: String) = routes.any { Cidr.parse(it).contains(Cidr.parse("$ip/32")) }
        assertEquals(listOf(true, true, false, false, false, false, true),
            listOf("8.8.8.8", "172.32.0.1", "10.1.2.3", "172.20.0.1", "192.168.1.1", "169.254.0.1", "172.19.0.2").map(::routed))
        assertTrue(routes.contains("::/0"))
    }

    @Test fun stopGoesOffAndStaysOff() {
        val s = connect()
        // stop marks a user stop at once; the queued stop intent is then delivered to the service.
        MvVpnService.stop(app)
        assertTrue(s.userStop)
        svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        until("off") { VpnState.status == "off" }
        assertFalse(VpnState.live() || s.coreReady)
        // Сеть вернулась — но пользователь выключил: нового запуска нет.
        s.waitingNet = true
        s.netChanged()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("off", VpnState.status)
    }

    @Test fun switchByIntentSelectsTheOutboundAndGroupRefreshSetsActive() {
        val s = connect()
        val events = ArrayList<String>()
        val l = object : VpnState.Listener {
            // Records each event with its tag so the order of switched and active can be checked.
            override fun onEvent(event: String, data: JSONObject) { events += "$event ${data.optString("tag")}" }
            override fun onStatus(status: String, detail: String) {}
        }
        VpnState.add(l)
        // The SWITCH action with a tag extra selects that key and saves it into the request
        // settings.
        svc.withIntent(Intent(app, MvVpnService::class.java).setAction("com.briravan.sub.v2.SWITCH")
            .putExtra("tag", "Node 1")).startCommand(0, 3)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Node 1 Node 1", "${VpnState.selected} ${VpnState.active}")
        assertEquals("Node 1", s.req!!.getJSONObject("settings").getString("selectedNodeTag"))
        // Ядро отдаёт выбранный в селекторе ключ: обновление групп ставит его активным.
        VpnState.active = ""
        runBlocking { s.refreshGroups(true) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Node 1", VpnState.active)
        assertEquals(listOf("switched Node 1", "active Node 1"), events)
        VpnState.remove(l)
        // Тега нет среди ключей: перезапуск на первом ключе, и выбор называет то, что работает, — «авто».
        svc.withIntent(Intent(app, MvVpnService::class.java).setAction("com.briravan.sub.v2.SWITCH")
            .putExtra("tag", "Atlantis")).startCommand(0, 4)
        until("relaunch") { VpnState.status == "connected" && VpnState.selected == "auto" }
        assertEquals("Node 1", VpnState.active)
        // Ядро само сменило ключ: обновление групп перерисовывает уведомление.
        s.server!!.selectOutbound(ConfigBuilder.SELECTOR, "Node 2")
        runBlocking { s.refreshGroups(true) }
        shadowOf(Looper.getMainLooper()).idle()
        // The notification with id 1 must name auto-select and the key the core now uses.
        val text = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
            .extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, text.contains("Автовыбор") && text.contains("Node 2"))
    }

    @Test fun consentScreenFirstThenStart() {
        Store.putJson(app, "vpn_last", JSONObject().put("url", "http://127.0.0.1:${web.port}/sub"))
        // A non-null prepare result stands for the system consent dialog still being needed.
        val consent = Intent("com.android.vpndialogs.ConfirmDialog")
        ShadowVpnService.setPrepareResult(consent)
        // Without consent, start returns false and opens VpnConsentActivity instead of the
        // service.
        assertFalse(VpnStarter.start(app))
        val open = shadowOf(app).nextStartedActivity
        assertEquals(VpnConsentActivity::class.java.name, open.component?.className)
        val act = Robolectric.buildActivity(VpnConsentActivity::class.java, open).create().get()
        // The consent activity asks the system for the consent intent by result, and no service
        // has started yet.
        val asked = shadowOf(act).nextStartedActivityForResult
        assertEquals(consent.action, asked.intent.action)
        assertNull(shadowOf(app).nextStartedService)
        // Согласие дано — подключение стартует, экран закрывается.
        ShadowVpnService.setPrepareResult(null)
        // RESULT_OK with consent now granted starts the service and finishes the activity.
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertTrue(act.isFinishing)
        assertEquals(MvVpnService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }
}
