/*
 * Keeps application data in two private SharedPreferences files, one for interface data and one
 * for system state, both opened through applicationContext. JSON values are stored as strings; the
 * JSON getters return null for both missing and malformed text. Writes use asynchronous apply,
 * except commitInstall, which writes synchronously.
 */
package com.briravan.sub.v2

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Хранилище на SharedPreferences с двумя отделёнными зонами.
 *
 * mv2_ui — данные интерфейса.
 *
 * mv2_sys — служебное состояние: флаги миграций, флаг установки
 * обновления, последняя конфигурация.
 */
object Store {
    private const val SYS = "mv2_sys"
    private const val UI = "mv2_ui"

    private fun sys(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(SYS, Context.MODE_PRIVATE)

    private fun ui(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(UI, Context.MODE_PRIVATE)

    // ---- UI-зона: чтение ----
    fun uiGet(ctx: Context, key: String): String? = ui(ctx).getString(key, null)

    /**
     * Malformed JSON yields null, just like an absent key, so callers cannot tell the two apart.
     */
    fun uiJson(ctx: Context, key: String): JSONObject? =
        uiGet(ctx, key)?.let { runCatching { JSONObject(it) }.getOrNull() }

    // ---- UI-зона: запись; null или "null" удаляет ключ ----
    fun uiSet(ctx: Context, key: String, value: String?) {
        ui(ctx).edit().apply {
            // The literal string "null", for example a serialized JSON null, removes the key
            // instead of storing the text "null".
            if (value == null || value == "null") remove(key) else putString(key, value)
            apply()
        }
    }

    // ---- Сис-зона ----
    fun getString(ctx: Context, key: String, default: String = ""): String =
        sys(ctx).getString(key, default) ?: default

    fun putString(ctx: Context, key: String, value: String) {
        sys(ctx).edit().putString(key, value).apply()
    }

    fun getJson(ctx: Context, key: String): JSONObject? =
        sys(ctx).getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Passing null removes the key instead of storing an empty value.
     */
    fun putJson(ctx: Context, key: String, value: JSONObject?) {
        sys(ctx).edit().apply {
            if (value == null) remove(key) else putString(key, value.toString())
            apply()
        }
    }

    fun getBool(ctx: Context, key: String, default: Boolean): Boolean =
        sys(ctx).getBoolean(key, default)

    fun setBool(ctx: Context, key: String, value: Boolean) {
        sys(ctx).edit().putBoolean(key, value).apply()
    }

    /** Флаги установки обновления; записываются синхронно. */
    fun commitInstall(ctx: Context, path: String, reopen: Boolean) {
        // commit blocks until the write finishes, so both install flags are saved before the
        // method returns; its boolean result is ignored.
        sys(ctx).edit()
            .putString("upd_installing", path)
            .putBoolean("upd_reopen", reopen)
            .commit()
    }
}
