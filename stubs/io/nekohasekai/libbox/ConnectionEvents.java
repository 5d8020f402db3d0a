/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): a batch of connection events. */
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class ConnectionEvents implements Iterable<ConnectionEvent> {
    private final boolean reset;
    private final List<ConnectionEvent> events;

    ConnectionEvents(boolean reset, List<ConnectionEvent> events) {
        this.reset = reset;
        this.events = events;
    }

    /** True for the full list of open connections that a client gets first; they replace what it knew. */
    public boolean getReset() { return reset; }

    public Iterator<ConnectionEvent> iterator() { return events.iterator(); }
}
