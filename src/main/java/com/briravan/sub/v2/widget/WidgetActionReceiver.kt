package com.briravan.sub.v2.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.briravan.sub.v2.vpn.VpnStarter

/** Кнопки виджетов: «toggle» — вкл/выкл VPN, «pick» + tag — переключиться на узел. */
class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "toggle" -> VpnStarter.toggle(context)
            "pick" -> Widgets.pick(context, intent.getStringExtra("tag") ?: return)
        }
    }
}
