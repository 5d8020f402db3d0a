/*
 * Calls reserveSwitch with Long.MAX_VALUE as its last argument, passing the other arguments
 * through.
 */
package com.briravan.sub.v2.vpn

internal suspend fun MvVpnService.reserveConfirmed(tag: String, queue: List<String>, my: Int, ch: Int): String? =
    reserveSwitch(tag, queue, my, ch, Long.MAX_VALUE)
