package com.briravan.sub.v2.vpn;

import android.content.pm.PackageManager;

import kotlin.text.Regex;

public final class Helpers {
    /** A leading run of characters that are neither letters nor digits (emoji, punctuation). */
    private static final Regex LEAD = new Regex("^[^\\p{L}\\p{N}]+");

    /**
     * Shared pattern instance, compiled once.
     */
    public static final Regex getLEAD() {
        return LEAD;
    }

    /** Whether a package with this name is installed. */
    public static final boolean isInstalled(PackageManager manager, String pkg) {
        try {
            // Throws for an unknown package; any failure, including that, reports not installed.
            manager.getApplicationInfo(pkg, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
