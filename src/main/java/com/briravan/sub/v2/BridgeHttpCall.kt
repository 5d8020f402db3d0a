package com.briravan.sub.v2

import okhttp3.Call

// Suspend-обёртка: выполняет call через Bridge.httpRun.
internal object BridgeHttpCall {
    /**
     * The call runs only when the returned lambda is invoked, not when task() is called.
     */
    fun task(call: Call): suspend () -> Any? = { Bridge.httpRun(call) }
}
