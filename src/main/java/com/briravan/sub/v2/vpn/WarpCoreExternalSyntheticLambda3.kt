/*
 * Turns a stored JSONObject into a one-string function that passes the string and the object to a
 * WarpCore handler picked by classId.
 */
package com.briravan.sub.v2.vpn

import org.json.JSONObject

class WarpCoreExternalSyntheticLambda3(
    val classId: Int,
    val json: JSONObject,
) : (String) -> Any? {
    override fun invoke(prefMarker: String): Any? {
        // A classId of 0 goes to lambdaForKey0; every other value, including negatives, goes to
        // lambdaForKey1.
        return when (classId) {
            0 -> WarpCore.lambdaForKey0(prefMarker, json)
            else -> WarpCore.lambdaForKey1(prefMarker, json)
        }
    }
}
