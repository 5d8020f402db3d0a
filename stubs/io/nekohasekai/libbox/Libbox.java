/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): global setup. */
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    private static volatile String locale = "";
    private static volatile SetupOptions options;

    private Libbox() {}

    public static void setLocale(String value) { locale = value; }

    public static String locale() { return locale; }

    /** Keeps the paths; the working and temp directories must exist. */
    public static void setup(SetupOptions opts) throws Exception {
        if (!new File(opts.getWorkingPath()).isDirectory() || !new File(opts.getTempPath()).isDirectory()) {
            throw new Exception("setup: directory missing");
        }
        options = opts;
    }

    public static SetupOptions options() { return options; }
}
