/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): a batch of connection events. */
package io.nekohasekai.libbox;

public final class ConnectionEvents {
}
