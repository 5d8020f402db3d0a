package com.briravan.sub.v2.vpn

import org.json.JSONObject

// Одна реализация на несколько лямбд: ветку выбирает classId.
class WarpExternalSyntheticLambda4(
    val captured: String,
    val classId: Int,
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        // The cast happens before branching, so every classId, including the default, throws on
        // input that is not a JSONObject.
        val json = p1 as JSONObject
        return when (classId) {
            0 -> Warp.`_runScan$lambda$20`(captured, json)
            1 -> WarpMaintain2.`silentReenrollAtEndpoint$lambda$105`(captured, json)
            2 -> WarpMaintain2.`silentReenrollAtEndpoint$lambda$106`(captured, json)
            3 -> WarpRunScan2.`pingEndpoint$lambda$93`(captured, json)
            else -> Warp.`registerWarpAtEndpoint$lambda$9`(captured, json)
        }
    }
}
