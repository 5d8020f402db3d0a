package com.briravan.sub.v2.vpn

import org.json.JSONObject

// Одна реализация на несколько лямбд: ветку выбирает classId.
class WarpExternalSyntheticLambda3(
    val classId: Int,
    val captured: Any?,
) : (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // classId 0 scans, and any other value ranks with captured cast to Map. Both pass p1 and
        // p2 as Strings after a checked cast.
        return when (classId) {
            0 -> Warp.`runScanBlocking$lambda$34`(captured as String, p1 as String, p2 as JSONObject)
            else -> KeyRank.`rankApplicable$lambda$2`(captured as Map<*, *>, p1 as String, p2 as String)
        }
    }
}
