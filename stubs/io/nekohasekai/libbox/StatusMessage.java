/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): traffic status. */
package io.nekohasekai.libbox;

public final class StatusMessage {
    private final long uplink;
    private final long downlink;

    public StatusMessage(long uplink, long downlink) {
        this.uplink = uplink;
        this.downlink = downlink;
    }

    /** Bytes per second up. */
    public long getUplink() { return uplink; }

    /** Bytes per second down. */
    public long getDownlink() { return downlink; }
}
