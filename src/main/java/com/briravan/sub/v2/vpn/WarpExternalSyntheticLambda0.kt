package com.briravan.sub.v2.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import org.json.JSONObject

// Одна реализация на несколько лямбд: ветку выбирает classId.
class WarpExternalSyntheticLambda0(
    val first: Any?,
    val second: Any?,
    val classId: Int,
) : (Any?) -> Any? {

    /**
     * Any classId other than 0–4 falls to the parseProfile branch. A wrong argument type throws
     * ClassCastException instead of returning null.
     */
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> Warp.`_runScan$lambda$21`(first as String, second as List<*>, p1 as JSONObject)
            1 -> MvVpnService.`start$lambda$2`(first as LinkedHashMap<*, *>, second as MvVpnService, p1 as String)
            2 -> MvVpnService.`buildConfigForHost$lambda$1`(first as Outbound, second as MvVpnService, p1 as Outbound)
            3 -> RuApps.`needsBypass$lambda$1`(first as Set<*>, second as PackageManager, p1 as ApplicationInfo)
            // In the default branch the order differs: p1 goes in as the second String and second
            // is cast to JSONObject as the last argument.
            4 -> Warp.`_runScan$lambda$26`(first as String, second as WarpCore.Profile, p1 as JSONObject)
            else -> WarpCore.`parseProfile$lambda$3`(first as String, p1 as String, second as JSONObject)
        }
    }
}
