/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): global setup and new cores. */
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    /** Command of a client that asks for the outbound groups. */
    public static final int CommandGroup = 4;
    /** Command of a client that asks for the connection events. */
    public static final int CommandConnections = 5;

    /** Kinds of a connection event. */
    public static final int ConnectionEventNew = 0;
    public static final int ConnectionEventUpdate = 1;
    public static final int ConnectionEventClosed = 2;

    private Libbox() {}

    /** A core for the JSON config; it runs after start(). */
    public static BoxService newService(String config, PlatformInterface platform) throws Exception {
        return new BoxService(config, platform);
    }

    /** The stand-in's own messages have one language, so the locale changes nothing. */
    public static void setLocale(String value) {}

    /** The working and temp directories must exist; the stand-in keeps no files there. */
    public static void setup(SetupOptions opts) throws Exception {
        if (!new File(opts.getWorkingPath()).isDirectory() || !new File(opts.getTempPath()).isDirectory()) {
            throw new Exception("setup: directory missing");
        }
    }
}
