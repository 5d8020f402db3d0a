package com.briravan.sub.v2.vpn

import android.content.Context
import android.content.pm.ApplicationInfo
import org.json.JSONObject

// Одна реализация на несколько лямбд: ветку выбирает classId.
class WarpExternalSyntheticLambda5(
    val context: Context,
    val classId: Int,
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        // Branches 0 and the default expect a JSONObject, and branch 1 expects an ApplicationInfo.
        // The expected input type depends on classId.
        return when (classId) {
            0 -> Warp.`registerAmneziaWarpAtEndpoint$lambda$74`(context, p1 as JSONObject)
            1 -> RuApps.`loadLabels$lambda$3`(context, p1 as ApplicationInfo)
            else -> Warp.`registerAwgWarpAtEndpoint$lambda$88`(context, p1 as JSONObject)
        }
    }
}
