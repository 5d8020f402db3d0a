/*
 * Runs once per process start and brings the app up in a fixed order. It registers itself with
 * VpnState, starts logging and the crash handler, and points the libbox core at filesDir for its
 * working files and cacheDir for temporary files. It then prepares bundled rule sets from assets
 * for ConfigBuilder, runs one-time setting migrations and sends pending reports. Each setup step
 * sits in its own runCatching, so a failure is logged and the later steps still run. Migrations
 * change settings through Store and keep a flag for each one in its system zone.
 */
package com.briravan.sub.v2

import android.app.Application
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.vpn.ConfigBuilder
import com.briravan.sub.v2.vpn.RuleSets
import com.briravan.sub.v2.vpn.VpnState
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import java.util.Locale

/**
 * Класс приложения: инициализация ядра (libbox), наборов правил
 * и однократные переносы настроек.
 */
class MvApp : Application() {

    override fun onCreate() {
        super.onCreate()
        VpnState.app = this
        MagicLog.init(this)
        MagicLog.installCrashHandler()
        MagicLog.i("app", "запуск 2.0.38 (420038)")
        // Язык для строк ядра в логах/ошибках.
        runCatching {
            // The core expects an underscore separator, so a tag such as "ru-RU" is passed as
            // "ru_RU"; if the call throws, the failure is silently ignored.
            Libbox.setLocale(Locale.getDefault().toLanguageTag().replace("-", "_"))
        }
        runCatching {
            val base = filesDir
            listOf(base, base, cacheDir).forEach { it.mkdirs() }
            val opts = SetupOptions().apply {
                basePath = base.path
                workingPath = base.path
                tempPath = cacheDir.path
                fixAndroidStack = true
                logMaxLines = 2000
                debug = false
            }
            // If setup throws, the error is logged and startup continues without a configured
            // core.
            Libbox.setup(opts)
        }.onFailure { MagicLog.e("app", "ядро не настроилось: ${it.message}", it) }
        // Встроенные наборы правил из assets готовятся в filesDir
        // и передаются сборщику конфигурации.
        runCatching {
            // prepare reads each asset by name through the supplied lambda and reports progress
            // through the logging callback. Only the first element of the returned pair reaches
            // ConfigBuilder; if prepare throws, ruleSets is not assigned.
            val prep = RuleSets.prepare(filesDir, { name ->
                assets.open(name).use { it.readBytes() }
            }) { MagicLog.i("app", it) }
            ConfigBuilder.ruleSets = prep.first
        }.onFailure { MagicLog.e("app", "наборы правил: ${it.message}") }
        // Удаление устаревшего файла набора правил.
        runCatching { File(filesDir, "geosite-category-ads-all.srs").delete() }
        // Runs after the core and rule sets are set up; the migrations themselves touch only
        // Store.
        migrate()
        // Отправка отложенных отчётов.
        Reporter.flushPending(this)
    }

    /**
     * Однократные переносы настроек: правятся и настройки интерфейса,
     * и последняя сохранённая конфигурация. Каждая миграция отмечена флагом
     * и выполняется один раз, поэтому ручное возвращение настройки сохраняется.
     */
    private fun migrate() {
        once("mig_tlsfrag_off_v1", "фрагментация TLS выключена") {
            setting("tlsFragment", false)
        }
        once("mig_notespeed_off_v1", "скорость в уведомлении выключена") {
            setting("noteSpeed", false)
        }
        // Стек mixed один раз переводится на «авто».
        once("mig_stack_auto_v1", "стек туннеля mixed → «Авто» (gVisor)") {
            // The value changes only when it is exactly "mixed". A missing key, another value or
            // unparsable JSON, for which uiJson gives null, leaves it untouched.
            Store.uiJson(this, "app_settings")?.let { s ->
                if (s.optString("tunStack") == "mixed") {
                    Store.uiSet(this, "app_settings",
                        s.put("tunStack", "auto").toString())
                }
            }
            Store.getJson(this, "vpn_last")?.let { o ->
                val st = o.optJSONObject("settings")
                if (st != null && st.optString("tunStack") == "mixed") {
                    st.put("tunStack", "auto")
                    Store.putJson(this, "vpn_last", o)
                }
            }
        }
    }

    /**
     * The flag is written only after block returns. If block throws, runCatching swallows the
     * error, the flag stays false and the migration runs again on the next launch; the log line
     * appears only on success.
     */
    private fun once(key: String, note: String, block: () -> Unit) = runCatching {
        if (!Store.getBool(this, key, false)) {
            block()
            Store.setBool(this, key, true)
            MagicLog.i("app", "перенос настроек: $note")
        }
    }

    /**
     * Writes the same value to the interface settings and to the saved vpn_last configuration. If
     * vpn_last has no "settings" object, the object is still stored again unchanged.
     */
    private fun setting(key: String, value: Boolean) {
        Store.uiJson(this, "app_settings")?.let { s ->
            Store.uiSet(this, "app_settings", s.put(key, value).toString())
        }
        Store.getJson(this, "vpn_last")?.let { o ->
            o.optJSONObject("settings")?.put(key, value)
            Store.putJson(this, "vpn_last", o)
        }
    }
}
