/*
 * A stateless singleton, so one instance serves every caller; invoke always returns null.
 */
package com.briravan.sub.v2.vpn

/**
 * No-op callback that ignores its argument.
 */
internal object OpenNothing: (String) -> String? {
    override fun invoke(raw: String): String? {
        return null
    }
}
