/*
 * A single stateless instance is shared; invoke returns null whatever plain holds.
 */
package com.briravan.sub.v2.vpn

/**
 * No-op callback that ignores its argument.
 */
internal object SealNothing: (String) -> String? {
    override fun invoke(plain: String): String? {
        return null
    }
}
