/*
 * Three-argument function that passes a link, a port and a bandwidth straight to
 * WarpCore.lambdaForLink.
 */
package com.briravan.sub.v2.vpn

class WarpCoreExternalSyntheticLambda8 : (String, Int, Long) -> Any? {
    override fun invoke(rawLink: String, socksPort: Int, perAppBandwidth: Long): Any? {
        return WarpCore.lambdaForLink(rawLink, socksPort, perAppBandwidth)
    }
}
