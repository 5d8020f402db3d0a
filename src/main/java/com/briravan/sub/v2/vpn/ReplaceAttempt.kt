package com.briravan.sub.v2.vpn

/** Replaces [from] without a deadline and returns the outcome of [MvVpnService.replaceNow]. */
internal class ReplaceAttempt(
    private val service: MvVpnService,
    private val from: String,
    private val my: Int,
    private val ch: Int,
) : suspend () -> String? {
    /**
     * Long.MAX_VALUE passes replaceNow a deadline that is never reached in practice.
     */
    override suspend operator fun invoke(): String? =
        service.replaceNow(from, my, ch, Long.MAX_VALUE)
}
