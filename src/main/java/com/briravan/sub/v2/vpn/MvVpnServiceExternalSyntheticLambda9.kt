package com.briravan.sub.v2.vpn

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * classId 0 uses the service's authenticator and any other value uses SubsNetFor1's. A null result
 * makes OkHttp stop retrying.
 */
class MvVpnServiceExternalSyntheticLambda9(private val classId: Int) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        when (classId) {
            0 -> { return MvVpnService.proxyAuthenticate(route, response) }
            else -> { return SubsNetFor1.proxyAuthenticate(route, response) }
        }
    }
}
