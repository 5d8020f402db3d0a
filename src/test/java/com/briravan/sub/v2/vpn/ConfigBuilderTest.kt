/*
 * Checks the core config that ConfigBuilder.build makes from a key list and a settings JSON. It
 * covers the TUN stack and MTU, which apps use the VPN, the outbound and chain layout, the
 * loopback check inbound with one user per key, DNS and rule sets. Assertions read both the Result
 * fields and the generated JSON, so the two must agree. ConfigBuilder.ruleSets is static state
 * shared across tests, so it is reset after each one; the tun_gvisor_for store value is cleared
 * inside the test that sets it.
 */
package com.briravan.sub.v2.vpn

import com.briravan.sub.v2.Store
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Конфиг ядра: стек и MTU, приложения в VPN, хопы цепочек, наборы правил, вход проверки. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConfigBuilderTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val a = Outbound("A", JSONObject().put("type", "vless").put("tag", "A"))
    /**
     * Key c detours through a chain outbound tagged ⛓ C, which is passed as its hop.
     */
    private val c = Outbound("C", JSONObject().put("type", "vless").put("tag", "C").put("detour", "⛓ C"),
        JSONObject().put("type", "vless").put("tag", "⛓ C"))

    /**
     * Without this reset, rule sets set in one test would leak into the next.
     */
    @After fun reset() { ConfigBuilder.ruleSets = emptyMap() }

    private fun build(s: String, keys: List<Outbound> = listOf(a, c)) = ConfigBuilder.build(ctx, keys, JSONObject(s))
    private fun tun(r: ConfigBuilder.Result) = r.json.getJSONArray("inbounds").getJSONObject(0)
    /**
     * A missing array gives an empty list; each element is turned into its string form.
     */
    private fun list(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.get(it).toString() }

    @Test fun stackAndMtu() {
        // Defaults are gvisor with MTU 4064. System with 8000 gives 4064, compat forces gvisor
        // with 1360, and mixed keeps 1500.
        assertEquals("gvisor 4064", build("{}").let { "${it.stack} ${it.mtu}" })
        assertEquals("system 4064", build("""{"tunStack":"system","tunMtu":8000}""").let { "${it.stack} ${it.mtu}" })
        assertEquals("gvisor 1360", build("""{"tunStack":"system","compat":true,"tunMtu":1500}""").let { "${it.stack} ${it.mtu}" })
        assertEquals("mixed 1500", build("""{"tunStack":"mixed","tunMtu":1500}""").let { "${it.stack} ${it.mtu}" })
        // The TUN inbound JSON carries the stack and MTU as numbers and strings.
        val t = tun(build("""{"tunStack":"system","tunMtu":9000}"""))
        assertEquals("system 9000", "${t.getString("stack")} ${t.getInt("mtu")}")
        // A non-empty tun_gvisor_for value overrides a requested system stack. It is cleared
        // afterwards so other tests are not affected.
        Store.putString(ctx, "tun_gvisor_for", "wifi")
        assertEquals("gvisor", build("""{"tunStack":"system"}""").stack)
        Store.putString(ctx, "tun_gvisor_for", "")
    }

    @Test fun appModes() {
        val ex = tun(build("""{"excludedApps":["x.y"]}"""))
        // Exclude mode appends MvVpnService.RU_APPS after the user's exclusions unless ruApps is
        // false. Include mode lists only the included apps and drops the exclusion list.
        assertEquals(listOf("x.y") + MvVpnService.RU_APPS, list(ex.optJSONArray("exclude_package")))
        assertFalse(ex.has("include_package"))
        assertEquals(listOf("x.y"), list(tun(build("""{"excludedApps":["x.y"],"ruApps":false}""")).optJSONArray("exclude_package")))
        val inc = tun(build("""{"appMode":"include","includedApps":["a.b"],"excludedApps":["x.y"]}"""))
        assertEquals(listOf("a.b"), list(inc.optJSONArray("include_package")))
        assertFalse(inc.has("exclude_package"))
    }

    @Test fun selectorChainsAndCheckInbound() {
        val r = build("""{"selectedNodeTag":"C"}""")
        val outs = r.json.getJSONArray("outbounds")
        val tags = (0 until outs.length()).map { outs.getJSONObject(it).getString("tag") }
        // The order is selector, each key, the chain hop, then direct. The selector default
        // follows selectedNodeTag, and an unknown tag falls back to the first key, A.
        assertEquals(listOf(ConfigBuilder.SELECTOR, "A", "C", "⛓ C", "direct"), tags)
        assertEquals("C", outs.getJSONObject(0).getString("default"))
        assertEquals("C", r.selected)
        assertEquals("A", build("""{"selectedNodeTag":"gone"}""").selected)
        // Одна цепочка на хоп, даже если хоп у двух ключей.
        val c2 = Outbound("C2", JSONObject().put("tag", "C2").put("detour", "⛓ C"), c.hop)
        // c and c2 share one hop, so the total is 5: selector, two keys, one chain and direct.
        assertEquals(5, build("{}", listOf(c, c2)).json.getJSONArray("outbounds").length())
        // The second inbound is the check proxy on loopback. Its users are the shared login plus
        // one login per key with suffix -index, and the password is at least 16 characters long.
        val check = r.json.getJSONArray("inbounds").getJSONObject(1)
        assertEquals("127.0.0.1 ${r.checkPort}", "${check.getString("listen")} ${check.getInt("listen_port")}")
        val users = check.getJSONArray("users")
        assertEquals(listOf(r.checkUser, "${r.checkUser}-0", "${r.checkUser}-1"),
            (0 until users.length()).map { users.getJSONObject(it).getString("username") })
        assertTrue(r.checkPass.length >= 16)
        // DNS: удалённый через селектор, прямой — локальный резолвер платформы.
        val dns = r.json.getJSONObject("dns")
        assertEquals("dns-remote select dns-direct local", dns.getJSONArray("servers").let { sv ->
            "${dns.getString("final")} ${sv.getJSONObject(0).getString("detour")} ${sv.getJSONObject(1).getString("tag")} ${sv.getJSONObject(1).getString("type")}" })
        // Пользователь ключа i идёт через ключ i.
        val rules = r.json.getJSONObject("route").getJSONArray("rules").toString()
        assertTrue(rules.contains("""{"auth_user":["${r.checkUser}-1"],"outbound":"C"}"""))
    }

    @Test fun ruleSetsOnlyWhenPreparedAndWanted() {
        // Only sets listed in ruleSets can be used. Default settings use geosite-ru as a local
        // binary file with a direct rule, and leave geosite-ads out.
        ConfigBuilder.ruleSets = mapOf("geosite-ru" to "/f/ru.srs", "geosite-ads" to "/f/ads.srs")
        val route = build("{}").json.getJSONObject("route")
        val sets = route.getJSONArray("rule_set")
        assertEquals("1 local geosite-ru binary /f/ru.srs", sets.getJSONObject(0).let {
            "${sets.length()} ${it.getString("type")} ${it.getString("tag")} ${it.getString("format")} ${it.getString("path")}" })
        assertTrue(route.getJSONArray("rules").toString().contains("""{"rule_set":["geosite-ru"],"outbound":"direct"}"""))
        // adBlock with russianBypass off keeps only the ads set, with a reject action.
        val ads = build("""{"adBlock":true,"russianBypass":false}""").json.getJSONObject("route")
        assertEquals(listOf("geosite-ads"), list(ads.getJSONArray("rule_set")).map { JSONObject(it).getString("tag") })
        assertTrue(ads.getJSONArray("rules").toString().contains("""{"rule_set":["geosite-ads"],"action":"reject"}"""))
        ConfigBuilder.ruleSets = emptyMap()
        // With no prepared sets, adBlock gives an empty rule_set array.
        assertEquals(0, build("""{"adBlock":true}""").json.getJSONObject("route").getJSONArray("rule_set").length())
    }
}
