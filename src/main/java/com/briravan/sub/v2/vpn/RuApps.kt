/*
 * Builds the list of installed apps for a picker and marks which ones came from RU stores.
 * fromRuStore finds non-system packages whose installer package is in STORES and keeps the result
 * in a volatile timestamp/list pair for 10 minutes. list calls fromRuStore, then builds one map
 * per eligible app with its label and flags. It sorts the maps with user apps first, then by name.
 */
package com.briravan.sub.v2.vpn

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * Список установленных приложений для пикера. Приложения из RU-магазинов
 * определяем по installer-пакету.
 */
object RuApps {

    // Installer-пакеты RU-магазинов.
    private val STORES = setOf(
        "ru.vk.store", "ru.vk.store.tv",      // VK Store
        "com.huawei.appmarket",                // Huawei AppGallery
        "ru.mts.appstore",                     // Appstore (МТС)
    )

    // Кеш пакетов из RU-магазинов — не дёргаем getInstall*() на каждом открытии.
    @Volatile private var cache: Pair<Long, List<String>>? = null

    /**
     * Пакеты, установленные из RU-магазинов. Результат кешируется на 10 минут;
     * при ошибке — пустой список.
     */
    fun fromRuStore(context: Context): List<String> {
        val cached = cache
        // A cached list is reused for 600000 ms: a list stored at t=0 is returned until t=599999.
        // Two threads can both miss the cache and both query, and the later write wins.
        if (cached != null && System.currentTimeMillis() - cached.first < 10 * 60 * 1000L) return cached.second
        val pm = context.packageManager
        val installed = runCatching {
            pm.getInstalledApplications(0)
                .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
                .mapNotNull { ai ->
                    runCatching {
                        // API 30+ reads the installer from getInstallSourceInfo, and older
                        // versions use getInstallerPackageName. If the lookup for one package
                        // throws, only that package is dropped, through getOrNull.
                        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            pm.getInstallSourceInfo(ai.packageName).installingPackageName
                        else pm.getInstallerPackageName(ai.packageName)
                        if (installer != null && installer in STORES) ai.packageName else null
                    }.getOrNull()
                }
        }.getOrElse { emptyList() }
        // An empty list from a failed query is cached as well, so the query is not retried for 10
        // minutes.
        cache = System.currentTimeMillis() to installed
        return installed
    }

    fun list(context: Context): List<Map<String, Any>> {
        val pm = context.packageManager
        val storeList = fromRuStore(context).toSet()
        // The app's own package is excluded. A system app is kept only if it has a launch intent.
        return pm.getInstalledApplications(0).asSequence()
            .filter { it.packageName != context.packageName }
            .filter { pm.getLaunchIntentForPackage(it.packageName) != null || (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
            .map { ai ->
                val name = runCatching { pm.getApplicationLabel(ai).toString() }.getOrDefault(ai.packageName)
                // If getting the label fails, the package name is used as the name. "ru" is true
                // for store-installed packages and for packages in MvVpnService.RU_APPS. compareBy
                // orders false before true, so non-system apps come first, then apps are sorted by
                // lowercase name.
                mapOf(
                    "pkg" to ai.packageName,
                    "name" to name,
                    "system" to ((ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0),
                    "ru" to (ai.packageName in storeList || ai.packageName in MvVpnService.RU_APPS),
                    // ApplicationInfo.CATEGORY_GAME == 0 (SDK 26+).
                    "game" to (ai.category == ApplicationInfo.CATEGORY_GAME),
                )
            }
            .sortedWith(compareBy({ it["system"] as Boolean }, { (it["name"] as String).lowercase() }))
            .toList()
    }
}
