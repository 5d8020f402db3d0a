package com.briravan.sub.data

import android.content.Context
import com.briravan.sub.v2.Store
import java.util.UUID

/** Постоянный идентификатор установки: по нему сервер подписки считает устройства. */
object DeviceId {
    private const val KEY = "device_id"

    fun headers(ctx: Context): Map<String, String> = mapOf("x-hwid" to id(ctx))

    @Synchronized
    private fun id(ctx: Context): String =
        Store.getString(ctx, KEY).ifBlank {
            UUID.randomUUID().toString().replace("-", "").also { Store.putString(ctx, KEY, it) }
        }
}
