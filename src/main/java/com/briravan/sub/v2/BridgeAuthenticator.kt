/*
 * OkHttp calls authenticate on an auth challenge, and the result launcher calls onActivityResult
 * with its Boolean outcome.
 */
package com.briravan.sub.v2

import androidx.activity.result.ActivityResultCallback
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

// OkHttp Authenticator (kind 0 — Bridge, иначе — DiagRunTask) и
// ActivityResultCallback, передающий результат в MainActivity.
internal class BridgeAuthenticator(private val kind: Int) : Authenticator, ActivityResultCallback<Boolean> {
    /**
     * A null return makes OkHttp stop retrying and return the challenge response as is.
     */
    override fun authenticate(route: Route?, response: Response): Request?
        = if (kind == 0) Bridge.authenticateProxy(route, response)
          else DiagRunTask.authenticateProxy(route, response)

    override fun onActivityResult(granted: Boolean) { MainActivity.onNotifyPermission(granted) }
}
