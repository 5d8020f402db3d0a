/*
 * Widget provider with a single hook: each update request calls Widgets.INSTANCE.refresh, ignoring
 * mgr and the ids.
 */
package com.briravan.sub.v2.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public final class MvWideWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        Widgets.INSTANCE.refresh(ctx);
    }
}
