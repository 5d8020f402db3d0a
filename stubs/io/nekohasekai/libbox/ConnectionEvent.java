/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): one connection event. */
package io.nekohasekai.libbox;

public final class ConnectionEvent {
    private final int type;
    private final String id;
    private final String inbound;
    private final String outbound;
    private final String network;
    private final int port;
    private final long bytes;
    private final boolean failed;

    ConnectionEvent(int type, String id, String inbound, String outbound, String network, int port, long bytes, boolean failed) {
        this.type = type;
        this.id = id;
        this.inbound = inbound;
        this.outbound = outbound;
        this.network = network;
        this.port = port;
        this.bytes = bytes;
        this.failed = failed;
    }

    /** Libbox.ConnectionEventNew, ConnectionEventUpdate or ConnectionEventClosed. */
    public int getType() { return type; }
    public String getId() { return id; }
    /** Tag of the inbound that took the connection. */
    public String getInbound() { return inbound; }
    /** Tag of the outbound that carries it. */
    public String getOutbound() { return outbound; }
    /** "tcp" or "udp". */
    public String getNetwork() { return network; }
    /** Destination port. */
    public int getPort() { return port; }
    /** Bytes both ways: so far for new and closed, since the last event for update. */
    public long getBytes() { return bytes; }
    /** The outbound could not reach the destination. */
    public boolean getFailed() { return failed; }
}
