package com.briravan.sub.v2.vpn

import org.json.JSONObject

// Одна реализация на несколько лямбд: ветку выбирает classId.
class WarpExternalSyntheticLambda8 : (Any?) -> Any? {
    val classId: Int
    val number: Long
    val captured: Any?

    constructor(text: String, number: Long) {
        // The String constructor always selects branch 0, so captured holds a String only there.
        classId = 0
        captured = text
        this.number = number
    }

    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> Warp.`registerGenericWarpAtEndpoint$lambda$83`(number, p1 as JSONObject, captured as String)
            1 -> AddressLimiter.`expireIpSet$lambda$9`(number, captured as AddressLimiter, p1 as Long)
            else -> AddressLimiter.`expireFamilySet$lambda$4`(number, captured as AddressLimiter, p1 as Long)
        }
    }

    /**
     * classId 1 expires the IP set, and any other value expires the family set. Passing 0 here
     * would cast the limiter to String and throw.
     */
    constructor(number: Long, limiter: AddressLimiter, classId: Int) {
        this.classId = classId
        this.number = number
        captured = limiter
    }
}
