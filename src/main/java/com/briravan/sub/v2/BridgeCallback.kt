package com.briravan.sub.v2

import org.json.JSONObject

// Функтор: передаёт аргумент обработчику Bridge, выбранному по kind.
internal class BridgeCallback(
    private val kind: Int,
    private val bridge: Bridge,
) : (Any?) -> Any? {
    /**
     * Unchecked casts throw ClassCastException if p does not suit kind; every kind above 3 goes to
     * handleJsonFourth.
     */
    override fun invoke(p: Any?): Any? = when (kind) {
        0 -> bridge.handleText(p as String)
        1 -> bridge.handleJson(p as JSONObject)
        2 -> bridge.handleJsonSecond(p as JSONObject)
        3 -> bridge.handleJsonThird(p as JSONObject)
        else -> bridge.handleJsonFourth(p as JSONObject)
    }
}
