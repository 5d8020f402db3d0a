package com.briravan.sub.v2

import com.briravan.sub.v2.tgws.TgWsCore
import java.io.Serializable

// Runnable: kind 0 — задача Bridge, остальные — задачи TgWsCore.
internal class BridgeTask(
    private val receiver: Any?,
    private val payload: Serializable?,
    private val extra: Any?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        // A receiver, payload or extra that does not suit kind throws ClassCastException on the
        // running thread; every kind above 1 closes connections.
        when (kind) {
            0 -> Bridge.pushToPage(receiver as Bridge, payload as String, extra as String)
            1 -> TgWsCore.refillPool(receiver as TgWsCore, payload as String, extra as TgWsCore.Key)
            else -> TgWsCore.closeAll(
                receiver as List<*>,
                payload as ArrayList<*>,
                extra as TgWsCore,
            )
        }
    }
}
