package com.briravan.sub.v2

import org.json.JSONObject

// Функтор: передаёт аргумент обработчику Bridge, выбранному по kind.
internal class BridgeCallback(
    private val kind: Int,
    private val bridge: Bridge,
) : (Any?) -> Any? {
    /**
     * Unchecked casts throw ClassCastException if arg does not suit kind; every kind above 3 goes to
     * emitEvent.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> bridge.emitText(arg as String)
        1 -> bridge.emitStep(arg as JSONObject)
        2 -> bridge.emitScan(arg as JSONObject)
        3 -> bridge.emitFound(arg as JSONObject)
        else -> bridge.emitEvent(arg as JSONObject)
    }
}
