/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): what the app gives the core. */
package io.nekohasekai.libbox;

public interface PlatformInterface {
    /** Opens the TUN described by the config's tun inbound; returns its descriptor. */
    int openTun(TunOptions options) throws Exception;

    /** Resolver of the config's "local" DNS servers, or null for the default one. */
    LocalDNSTransport localDNSTransport();

    void writeLog(String message);
}
