/*
 * Binds a timestamp and a JSONObject into a one-string function that passes both, plus its
 * argument, to one of two lambdaForTimedKey handlers.
 */
package com.briravan.sub.v2.vpn

import org.json.JSONObject

/**
 * The constructor is private, so classId can only be 0 or 1, set by the public overloads below.
 */
class WarpCoreExternalSyntheticLambda4 private constructor(
    val classId: Int,
    val time: Long,
    val json: JSONObject,
) : (String) -> Any? {
    /**
     * Passing time first sets classId 0, which calls WarpCore.lambdaForTimedKey.
     */
    constructor(time: Long, json: JSONObject) : this(0, time, json)

    /**
     * Passing json first sets classId 1, which calls MvVpnService.lambdaForTimedKey.
     */
    constructor(json: JSONObject, time: Long) : this(1, time, json)

    override fun invoke(it: String): Any? {
        // The argument order of the constructor picks the target.
        return when (classId) {
            0 -> WarpCore.lambdaForTimedKey(this.time, this.json, it)
            else -> MvVpnService.lambdaForTimedKey(this.time, this.json, it)
        }
    }
}
