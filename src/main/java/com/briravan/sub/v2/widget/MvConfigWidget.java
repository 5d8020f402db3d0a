/*
 * Widget provider that handles system updates and resizes by calling Widgets.INSTANCE.refresh with
 * just the context.
 */
package com.briravan.sub.v2.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public final class MvConfigWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        Widgets.INSTANCE.refresh(ctx);
    }

    /**
     * Called on resize; id and newOptions are unused, so refresh receives no size information.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle newOptions) {
        Widgets.INSTANCE.refresh(ctx);
    }
}
