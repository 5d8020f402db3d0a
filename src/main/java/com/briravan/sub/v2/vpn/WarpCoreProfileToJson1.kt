/*
 * A single stateless instance is shared; invoke returns null whatever prof holds.
 */
package com.briravan.sub.v2.vpn

/**
 * No-op callback that ignores its argument.
 */
internal object WarpCoreProfileToJson1: (String) -> String? {
    override fun invoke(prof: String): String? {
        return null
    }
}
