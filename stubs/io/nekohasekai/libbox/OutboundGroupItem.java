/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): an outbound of a group. */
package io.nekohasekai.libbox;

public final class OutboundGroupItem {
}
