/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): global setup and new cores. */
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    private static volatile String locale = "";
    private static volatile SetupOptions options;

    /** Command of a client that asks for the outbound groups. */
    public static final int CommandGroup = 4;

    private Libbox() {}

    /** A core for the JSON config; it runs after start(). */
    public static BoxService newService(String config, PlatformInterface platform) throws Exception {
        return new BoxService(config, platform);
    }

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
