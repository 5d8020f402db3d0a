/*
 * Checks that the quick settings tile mirrors VpnState while listening, and that a click stops or
 * starts the VPN. The same Tile object is read right after each state change or event, so updates
 * must happen when VpnState changes. After onStopListening, changes no longer reach the tile.
 */
package com.briravan.sub.v2.vpn

import android.app.Application
import android.service.quicksettings.Tile
import com.briravan.sub.v2.Store
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MvTileServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun tileFollowsStateAndClickTogglesVpn() {
        val service = Robolectric.setupService(MvTileService::class.java)
        // With auto selection, the subtitle is Авто plus the active tag without its flag and
        // without the part after the dot.
        VpnState.selected = "auto"; VpnState.active = "🇩🇪 Berlin · fast"
        VpnState.set("connecting", "")
        service.onStartListening()
        val tile = service.qsTile
        assertEquals(listOf(Tile.STATE_ACTIVE, "Подключение…"), listOf(tile.state, tile.subtitle))
        VpnState.set("connected", "")
        assertEquals(listOf(Tile.STATE_ACTIVE, "Авто · Berlin"), listOf(tile.state, tile.subtitle))
        // A switched event refreshes the subtitle to the new selection.
        VpnState.selected = "Riga 2"
        VpnState.event("switched", JSONObject())
        assertEquals("Riga 2", tile.subtitle)

        // A click while connected sends the stop action.
        service.onClick()
        assertEquals(MvVpnService.ACTION_STOP, shadowOf(ctx).nextStartedService.action)
        VpnState.set("error", "x")
        assertEquals(listOf(Tile.STATE_INACTIVE, "Ошибка"), listOf(tile.state, tile.subtitle))

        // A start from the tile needs a saved last connection and granted consent, which here is a
        // null prepare result.
        Store.putJson(ctx, "vpn_last", JSONObject().put("url", "http://127.0.0.1:9/sub"))
        ShadowVpnService.setPrepareResult(null)
        service.onClick()
        assertEquals(MvVpnService.ACTION_START, shadowOf(ctx).nextStartedService.action)
        service.onStopListening()
        VpnState.set("off", "")
        // The subtitle is still Ошибка because onStopListening detached the tile from state
        // updates.
        assertEquals("Ошибка", tile.subtitle)
    }
}
