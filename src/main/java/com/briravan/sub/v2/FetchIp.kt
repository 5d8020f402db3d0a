/*
 * Gets the public IP text on the IO dispatcher; any failure becomes empty.
 */
package com.briravan.sub.v2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Public IP as reported by ipify, or "" on any failure. */
internal suspend fun fetchIp(client: OkHttpClient): String = withContext(Dispatchers.IO) {
    runCatching {
        // use closes the response; a null body also yields empty.
        client.newCall(Request.Builder().url(Diag.IP_URL).build()).execute().use { it.body?.string()?.trim().orEmpty() }
    }.getOrElse { "" }
}
