/*
 * Sets a notification builder's short critical text by looking up and invoking
 * setShortCriticalText through reflection.
 */
package com.briravan.sub.v2.vpn

import android.app.Notification

object NotificationApi36 {
    // Notification.Builder.setShortCriticalText exists from API 36 on.
    @JvmStatic
    fun setShortCriticalText(builder: Notification.Builder, text: String) {
        // Throws NoSuchMethodException where the platform lacks the method.
        Notification.Builder::class.java.getMethod("setShortCriticalText", String::class.java).invoke(builder, text)
    }
}
