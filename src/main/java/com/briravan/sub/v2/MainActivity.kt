package com.briravan.sub.v2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.vpn.VpnState

/**
 * Главный экран: страница из assets в WebView с интерфейсом [Bridge]. Цель из уведомления
 * (extra `open`) кладётся в слот [target]; страница забирает её через Bridge.target().
 */
class MainActivity : ComponentActivity() {

    // Registered in a field initializer, before onCreate, as the launcher requires.
    private val notifyAsk = registerForActivityResult(ActivityResultContracts.RequestPermission(), BridgeAuthenticator(0))

    internal lateinit var web: WebView
    internal lateinit var bridge: Bridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeTarget(intent)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        bridge = Bridge(this, web)
        web.addJavascriptInterface(bridge, "Bridge")
        VpnState.add(bridge)
        setContentView(web)
        web.loadUrl(PAGE)
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            runCatching { notifyAsk.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The page is told to take the new target.
        if (takeTarget(intent)) bridge.emit("open", null)
    }

    override fun onDestroy() {
        VpnState.remove(bridge)
        bridge.close()
        web.destroy()
        super.onDestroy()
    }

    private fun takeTarget(intent: Intent?): Boolean {
        val open = intent?.getStringExtra(NotifyTarget.EXTRA) ?: return false
        target.put(open, System.currentTimeMillis())
        return true
    }

    companion object {
        internal const val PAGE = "file:///android_asset/index.html"

        /** Цель из уведомления, ждущая страницу. */
        internal val target = NotifyTarget.Slot()

        /** Ответ на запрос разрешения уведомлений. */
        @JvmStatic
        fun onNotifyPermission(granted: Boolean) {
            MagicLog.i("app", if (granted) "уведомления разрешены" else "уведомления не разрешены")
        }
    }
}
