package com.briravan.sub.v2.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.TileService;

/** Refreshes the QS tile by asking the system to restart listening, so its label/state is updated. */
public final class TileSync {
    public static final TileSync INSTANCE = new TileSync();

    private TileSync() {
    }

    public final void refresh(Context ctx) {
        // Best effort: any throwable is swallowed, so a refresh never fails in the caller.
        try {
            TileService.requestListeningState(ctx, new ComponentName(ctx, MvTileService.class));
        } catch (Throwable ignored) {
        }
    }
}
