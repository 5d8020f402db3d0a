package com.briravan.sub.v2.vpn

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

// Одна реализация на несколько лямбд: ветку выбирает classId.
class WarpExternalSyntheticLambda6(
    val classId: Int,
    val first: String,
    val second: String,
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // Whatever the branch returns goes straight to OkHttp. A null tells it not to retry the
        // challenged request.
        return when (classId) {
            0 -> Warp.`probeIfaceVerbose$lambda$48`(first, second, route, response)
            else -> MvVpnService.`buildConfigForHost$lambda$10`(first, second, route, response)
        }
    }
}
