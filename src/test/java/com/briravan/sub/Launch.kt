package com.briravan.sub

import com.briravan.sub.v2.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import kotlin.system.exitProcess

/**
 * Starts the app in its host, Robolectric: the application from the manifest is created and
 * started as Android would, and what the app shows is printed. Run with
 * `mvn -q test-compile exec:exec` (README). Not a test: surefire does not pick this name up.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Приложение: ${app.javaClass.name} (${app.packageName})")
        val web = Shadows.shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get().web)
        println("Главный экран: ${web.lastLoadedUrl}, мост: ${web.getJavascriptInterface("Bridge")?.javaClass?.simpleName}")
        // The host's WebView runs no script, so what the page holds is read from its file.
        val page = app.assets.open(web.lastLoadedUrl.substringAfter("android_asset/")).reader().readText()
        Regex("<h2>(.*?)</h2>|<button[^>]*>(.*?)</button>").findAll(page).forEach {
            println(if (it.groupValues[1].isNotEmpty()) "  ${it.groupValues[1]}" else "    [${it.groupValues[2]}]")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launch::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
