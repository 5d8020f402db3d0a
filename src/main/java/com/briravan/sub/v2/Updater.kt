package com.briravan.sub.v2

import android.content.Context
import android.content.Intent
import com.briravan.sub.MagicLog
import java.io.File

/** Обновление из приложения: что остаётся сделать после установки (флаги пишет [Store.commitInstall]). */
object Updater {
    private const val TAG = "upd"

    /** Пакет заменён: удалить установленный APK, сбросить флаги и, если просили, открыть приложение. */
    fun afterUpdate(ctx: Context) {
        val path = Store.getString(ctx, "upd_installing")
        val reopen = Store.getBool(ctx, "upd_reopen", false)
        if (path.isBlank() && !reopen) return
        if (path.isNotBlank() && File(path).delete()) MagicLog.i(TAG, "установщик удалён: $path")
        Store.putString(ctx, "upd_installing", "")
        Store.setBool(ctx, "upd_reopen", false)
        MagicLog.i(TAG, "обновление установлено")
        if (!reopen) return
        // Android may refuse an activity start from the background; that is only logged.
        runCatching {
            ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { MagicLog.e(TAG, "приложение не открылось: ${it.message}") }
    }
}
