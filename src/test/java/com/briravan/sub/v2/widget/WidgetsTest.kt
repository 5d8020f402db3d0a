/*
 * Robolectric tests that build each home-screen widget's RemoteViews from Widgets, inflate them
 * into real views at a chosen size, and check the texts, visibility, status-dot drawable and logo
 * alpha against the VPN status in VpnState and the data kept in Store. VpnState is global, so
 * off() puts it back to an automatic choice, no active node, a zero probe time and "off" before
 * every test. Other tests place widgets through the shadow AppWidgetManager to see that status and
 * expiry changes redraw them. Others click widget views and idle the main looper, then read the
 * service intents those clicks start.
 */
package com.briravan.sub.v2.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.webkit.WebView
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.briravan.sub.R
import com.briravan.sub.v2.Bridge
import com.briravan.sub.v2.Store
import com.briravan.sub.v2.vpn.MvVpnService
import com.briravan.sub.v2.vpn.VpnState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetsTest {
    /**
     * Robolectric's application. The AppWidgetManager taken from it is backed by a shadow, so
     * tests can place widgets with createWidget and read their current views with getViewFor.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    private val mgr = AppWidgetManager.getInstance(ctx)

    /**
     * VpnState keeps its values from one test to the next, so without this reset one test's status
     * or node would carry into the next test's renders.
     */
    @Before fun off() {
        VpnState.selected = "auto"; VpnState.active = ""; VpnState.probeMs = 0
        VpnState.set("off", "")
    }

    /**
     * Inflates the views into a throwaway FrameLayout parent. The size lets a RemoteViews that
     * holds layouts for several sizes pick the one that fits, which is why the 300- and 200-wide
     * config renders below differ.
     */
    private fun RemoteViews.show(w: Float = 300f, h: Float = 170f) = apply(ctx, FrameLayout(ctx), null, SizeF(w, h))
    /**
     * The !! turns a view missing from the chosen layout into a test failure instead of a silent
     * null.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    /**
     * Gives the status dot as an index: 0 on, 1 waiting, 2 off. Drawables are compared by
     * constantState because drawables loaded from one resource share it. Gives -1 if the dot shows
     * none of the three.
     */
    private fun View.dot() = listOf(R.drawable.widget_dot_on, R.drawable.widget_dot_wait, R.drawable.widget_dot_off)
        .indexOfFirst { findViewById<ImageView>(R.id.w_dot)!!.drawable.constantState == ctx.getDrawable(it)!!.constantState }
    /** Видимая подпись кнопки. */
    private fun View.button() = if (shown(R.id.w_action_on)) "+" + text(R.id.w_action_on) else "-" + text(R.id.w_action_off)

    /**
     * Each row holds the status, the expected dot index and whether the button should offer to
     * disconnect. Connecting counts as on, so it shows the waiting dot 1 and "-Отключить".
     */
    @Test fun widgetsDrawStatusDotAndButton() {
        for ((status, dot, on) in listOf(Triple("connected", 0, true), Triple("connecting", 1, true), Triple("off", 2, false))) {
            VpnState.selected = "Berlin 1"
            // The 42 ms probe appears only in the info widget, and only when connected, as
            // "Подключено · 42 мс".
            VpnState.probeMs = 42
            VpnState.set(status, "")
            val small = Widgets.small(ctx).show()
            assertEquals(dot, small.dot())
            // Only a full connection draws the logo opaque; connecting and off both dim it to
            // 0.45.
            assertEquals(if (status == "connected") 1f else 0.45f, small.findViewById<View>(R.id.w_logo)!!.alpha)

            val wide = Widgets.wide(ctx).show()
            assertEquals(dot, wide.dot())
            assertEquals(if (on) "-Отключить" else "+Подключить", wide.button())
            // Switched off, the saved choice (none: auto) is shown instead of the service's.
            assertEquals(if (on) "Berlin 1" else "Автовыбор", wide.text(R.id.w_title))

            // Renders the same widget id at 300 and 200 wide, both 56 high. The wide one shows the
            // running timer when connected. The narrow one never shows it and falls back to the
            // status word.
            val config = Widgets.config(ctx, mgr, 1).show(300f, 56f)
            val compact = Widgets.config(ctx, mgr, 1).show(200f, 56f)
            assertEquals(if (on) "-Выкл" else "+Вкл", config.button())
            assertEquals(status == "connected", config.shown(R.id.w_timer))
            assertTrue(!compact.shown(R.id.w_timer) && compact.shown(R.id.w_status))
            val word = mapOf("connected" to "Подключено", "connecting" to "Подключение…", "off" to "Отключено")[status]
            assertEquals(word, compact.text(R.id.w_status))
            if (status == "connected") {
                // Chronometer puts the elapsed time where %s stands, so when connected the status
                // word is carried in the format rather than in w_status.
                assertEquals("Подключено · %s", config.findViewById<Chronometer>(R.id.w_timer)!!.format)
            } else {
                assertEquals(word, config.text(R.id.w_status))
            }

            // Nothing has been noted as recent in this test, so the recent widget is expected to
            // show its empty view under every status.
            val recent = Widgets.recent(ctx, mgr, 1).show()
            assertEquals(word, recent.text(R.id.w_status))
            assertEquals(dot, recent.dot())
            assertTrue(recent.shown(R.id.w_empty))

            val info = Widgets.info(ctx).show()
            assertEquals(if (status == "connected") "Подключено · 42 мс" else word, info.text(R.id.w_status))
            assertEquals(dot, info.dot())
        }
    }

    @Test fun infoWidgetShowsDaysLeft() {
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        // Stores the expiry only when one is given, so the null case holds only while no expiry
        // has been written yet and must run first. Returns the day number (read from the warning
        // view when that view is visible), the label, and the warning colour, or 0 when there is
        // no warning.
        fun days(expiry: Long?): List<Any> {
            if (expiry != null) Store.putString(ctx, "expiry_at", expiry.toString())
            val v = Widgets.info(ctx).show()
            val warn = v.shown(R.id.w_days_warn)
            val colour = v.findViewById<TextView>(R.id.w_days_warn)!!.currentTextColor
            return listOf(v.text(if (warn) R.id.w_days_warn else R.id.w_days), v.text(R.id.w_days_label),
                if (warn) colour else 0)
        }
        assertEquals(listOf("—", "срок неизвестен", 0), days(null))
        // Expired by one second gives 0 and the red colour.
        assertEquals(listOf("0", "подписка закончилась", 0xFFE5534B.toInt()), days(now - 1000))
        // With 2 days and 1 hour left the count is 3, so a part day rounds up, and it is still few
        // enough for the amber warning.
        assertEquals(listOf("3", "дня осталось", 0xFFE5A14B.toInt()), days(now + 2 * day + 3_600_000))
        // 9 days 23 hours also rounds up, to 10, and shows no warning colour.
        assertEquals(listOf("10", "дней осталось", 0), days(now + 10 * day - 3_600_000))
    }

    @Test fun expiryFromThePageRedrawsInfoWidgetThatUpdatesDaily() {
        val id = shadowOf(mgr).createWidget(MvInfoWidget::class.java, R.layout.widget_info)
        // The page's expiry call through Bridge is expected to redraw the widget placed just
        // above, with no other update asked for.
        Bridge(ctx, WebView(ctx)).expiry(System.currentTimeMillis() + 10 * 86_400_000L - 3_600_000)
        assertEquals("10", shadowOf(mgr).getViewFor(id).text(R.id.w_days))
        // Skips to the first start tag, the provider element. Its updatePeriodMillis must be one
        // day, so the day count keeps changing with nothing else asking for a redraw.
        val xml = ctx.resources.getXml(R.xml.widget_info_info).apply { while (next() != XmlPullParser.START_TAG) continue }
        assertEquals(86_400_000, xml.getAttributeIntValue("http://schemas.android.com/apk/res/android", "updatePeriodMillis", 0))
    }

    @Test fun statusChangeRedrawsPlacedWidgets() {
        val id = shadowOf(mgr).createWidget(MvInfoWidget::class.java, R.layout.widget_info)
        // With app set, set() is expected to redraw widgets already placed. The finally clears it
        // so later tests do not redraw through this context.
        VpnState.app = ctx
        try {
            VpnState.set("connecting", "")
            assertEquals("Подключение…", shadowOf(mgr).getViewFor(id).text(R.id.w_status))
        } finally {
            VpnState.app = null
        }
    }

    @Test fun toggleStartsAndStops() {
        // Saves the last connection that the toggle is expected to start from.
        Store.putJson(ctx, "vpn_last", JSONObject().put("url", "http://127.0.0.1:9/sub"))
        val app = shadowOf(ctx)
        // prepare() returning null means VPN consent is already given, so the click can start the
        // service without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        Widgets.small(ctx).show().performClick()
        // Idling runs the click's queued work on the main looper before the started service is
        // read. nextStartedService then takes the oldest started intent off the list.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MvVpnService.ACTION_START, app.nextStartedService.action)
        // Once connected, the same toggle stops the VPN. On the wide widget the click target is
        // w_action rather than the root view.
        VpnState.set("connected", "")
        Widgets.wide(ctx).show().findViewById<View>(R.id.w_action)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MvVpnService.ACTION_STOP, app.nextStartedService.action)
    }

    @Test fun recentChipsListNodesAndPickSwitches() {
        // Recents are noted while connected. Bb 2, noted twice, ends up once at the front. With
        // the choice on auto, the active node Dd 4 is noted. Ee 5, noted while off, is expected to
        // be left out. This gives Dd 4, Bb 2, Cc 3, Aa 1.
        VpnState.set("connected", "")
        for (tag in listOf("Aa 1", "Bb 2", "Cc 3", "Bb 2")) {
            VpnState.selected = tag
            WidgetRecents.noteCurrent(ctx)
        }
        VpnState.selected = "auto"; VpnState.active = "Dd 4"
        WidgetRecents.noteCurrent(ctx)
        VpnState.set("off", ""); VpnState.active = "Ee 5"
        WidgetRecents.noteCurrent(ctx)
        assertEquals(listOf("Dd 4", "Bb 2", "Cc 3", "Aa 1"), WidgetRecents.list(ctx))

        VpnState.selected = "Bb 2"
        VpnState.set("connected", "")
        val v = Widgets.recent(ctx, mgr, 1).show()
        val chips = listOf(R.id.w_t1, R.id.w_t2, R.id.w_t3, R.id.w_t4).map { v.text(it) }
        // Only three recent chips show, and the automatic choice takes the fourth slot, so Aa 1
        // drops out.
        assertEquals(listOf("Dd 4", "Bb 2", "Cc 3", "Автовыбор"), chips)
        // Icons of the first chip (Dd 4) and the last chip (automatic choice).
        assertEquals(listOf("🌐", "⚡"), listOf(v.text(R.id.w_f1), v.text(R.id.w_f4)))

        // Empty UI settings and a vpn_last that has settings give the pick somewhere to write
        // selectedNodeTag; both are checked below.
        Store.uiSet(ctx, "app_settings", "{}")
        Store.putJson(ctx, "vpn_last", JSONObject().put("url", "u").put("settings", JSONObject()))
        // An MvVpnService instance exists while the chip is clicked. The finally destroys it so it
        // does not outlive the test.
        val service = Robolectric.buildService(MvVpnService::class.java).create().get()
        try {
            // Clicks the third chip (Cc 3). The click should send a SWITCH intent with that tag
            // and save the tag as the choice in both stores.
            v.findViewById<View>(R.id.w_r3)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val sent = shadowOf(ctx).nextStartedService
            assertEquals(listOf("com.briravan.sub.v2.SWITCH", "Cc 3"), listOf(sent.action, sent.getStringExtra("tag")))
            assertEquals("Cc 3", Store.uiJson(ctx, "app_settings")!!.getString("selectedNodeTag"))
            assertEquals("Cc 3", Store.getJson(ctx, "vpn_last")!!.getJSONObject("settings").getString("selectedNodeTag"))
            // The node already running is not picked again.
            WidgetActionReceiver().onReceive(ctx, Intent("pick").putExtra("tag", "Bb 2"))
            // The switch intent above was already taken off the list, so null means this pick
            // started nothing.
            assertNull(shadowOf(ctx).nextStartedService)
        } finally {
            service.onDestroy()
        }
    }
}
