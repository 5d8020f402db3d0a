package com.briravan.sub.v2.vpn

import kotlin.jvm.internal.Ref

/** Stores the outcome of the search in [result] and always reports true. */
internal class StartSeriesAttempt(
    private val result: Ref.ObjectRef<String?>,
    private val service: MvVpnService,
    private val my: Int,
    private val ch: Int,
) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean {
        result.element = service.findWorking(null, true, my, ch, "повтор")
        // The true return only signals that the search finished. Callers read the outcome from
        // result.
        return true
    }
}
