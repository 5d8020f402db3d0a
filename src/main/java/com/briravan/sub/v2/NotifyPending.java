/*
 * Builds notification launch intents: each one opens MainActivity in a new task and carries the
 * cleaned screen token as an extra, and pending() wraps it with a request code chosen per screen.
 */
package com.briravan.sub.v2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Намерения для уведомлений: открывают главное окно и передают в экстре экран,
 * который нужно показать.
 */
public final class NotifyPending {

    public static final NotifyPending INSTANCE = new NotifyPending();

    private NotifyPending() {}

    public Intent intent(Context context, String target) {
        Intent i = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String clean = NotifyTarget.INSTANCE.clean(target);
        // A token that isn't in NotifyTarget's list cleans to an empty string, so no extra is
        // added and the main window opens without a target.
        if (clean.length() > 0) i.putExtra(NotifyTarget.EXTRA, clean);
        return i;
    }

    public PendingIntent pending(Context context, String target) {
        return PendingIntent.getActivity(context, NotifyTarget.INSTANCE.code(target),
                intent(context, target),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
