/*
 * Adds basic Proxy-Authorization built from VpnState.checkUser and checkPass to plain-HTTP
 * requests when a check user is set. HTTPS requests and requests that already carry that header
 * pass through unchanged.
 */
package com.briravan.sub.v2.vpn

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

/** Добавляет Proxy-Authorization к HTTP-запросам, если задан пользователь проверки. */
object CheckAuth : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        if (!req.url.isHttps && req.headers["Proxy-Authorization"] == null && VpnState.checkUser.isNotEmpty()) {
            val newReq = req.newBuilder().header("Proxy-Authorization", Credentials.basic(VpnState.checkUser, VpnState.checkPass)).build()
            return chain.proceed(newReq)
        }
        return chain.proceed(req)
    }
}
