/*
 * One shared stateless instance; invoke returns null whatever the address and step are.
 */
package com.briravan.sub.v2.vpn

/**
 * No-op callback that ignores its arguments.
 */
internal object NoStepProbe: (String, Int) -> Pair<String, Long>? {
    override fun invoke(ep: String, step: Int): Pair<String, Long>? {
        return null
    }
}
