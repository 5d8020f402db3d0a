/*
 * One shared stateless instance; invoke returns null whatever bad and p2 are.
 */
package com.briravan.sub.v2.vpn

/**
 * No-op callback that ignores its arguments.
 */
internal object WarpCoreScanLoop3: (String, Int) -> Pair<String, Long>? {
    override fun invoke(bad: String, p2: Int): Pair<String, Long>? {
        return null
    }
}
