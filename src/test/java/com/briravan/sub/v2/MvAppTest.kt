/*
 * Checks what MvApp.onCreate does at start. Rule-set files are laid into filesDir and their paths
 * reach ConfigBuilder.ruleSets. A stored tunStack of mixed is rewritten to auto once, guarded by
 * the mig_stack_auto_v1 flag. stacks() joins the UI setting and the last VPN config's value into
 * one string, so a single assertion covers both places.
 */
package com.briravan.sub.v2

import com.briravan.sub.v2.vpn.ConfigBuilder
import com.briravan.sub.v2.vpn.RuleSets
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Запуск приложения: наборы правил из assets в filesDir и сборщику конфига; перенос «mixed» — один раз. */
@RunWith(RobolectricTestRunner::class)
class MvAppTest {
    /**
     * The cast requires the manifest's application class to be MvApp; Robolectric has already run
     * its onCreate before the test body.
     */
    private val app = RuntimeEnvironment.getApplication() as MvApp

    private fun stacks() = Store.uiJson(app, "app_settings")!!.optString("tunStack") + " " +
        Store.getJson(app, "vpn_last")!!.getJSONObject("settings").optString("tunStack")

    @Test fun startLaysRuleSetsAndMigratesMixedOnce() {
        // Same key set in both maps: every file listed in RuleSets has a config entry.
        assertEquals(RuleSets.FILES.keys, ConfigBuilder.ruleSets.keys)
        for ((name, path) in ConfigBuilder.ruleSets) {
            assertEquals(File(app.filesDir, RuleSets.FILES.getValue(name)).path, path)
            // intact() checks the copied bytes; the path serves as the failure message.
            assertTrue(path, RuleSets.intact(File(path).readBytes()))
        }
        // Перенос ещё не сделан: «mixed» становится «auto», другой стек остаётся.
        Store.setBool(app, "mig_stack_auto_v1", false)
        Store.uiSet(app, "app_settings", """{"tunStack":"mixed"}""")
        Store.putJson(app, "vpn_last", JSONObject().put("settings", JSONObject().put("tunStack", "mixed")))
        app.onCreate()
        assertEquals("auto auto", stacks())
        Store.setBool(app, "mig_stack_auto_v1", false)
        Store.uiSet(app, "app_settings", """{"tunStack":"system"}""")
        app.onCreate()
        // The UI value system is kept, while vpn_last still holds auto from the previous run.
        assertEquals("system auto", stacks())
        // Второй раз перенос не повторяется: возвращённый вручную «mixed» остаётся.
        Store.uiSet(app, "app_settings", """{"tunStack":"mixed"}""")
        app.onCreate()
        assertEquals("mixed auto", stacks())
    }
}
