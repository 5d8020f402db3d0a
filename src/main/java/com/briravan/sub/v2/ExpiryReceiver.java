/*
 * Broadcast receiver that passes each delivered intent straight to ExpiryReminder's fire method,
 * ignoring the intent's contents.
 */
package com.briravan.sub.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ExpiryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ExpiryReminder.INSTANCE.fire$app_tvRelease(context);
    }
}
