/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): a client of the running core's commands. */
package io.nekohasekai.libbox;

import java.util.Iterator;

public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private BoxService watched;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    /** Connects to the running core and hands the asked data to the handler (connection events until disconnect). */
    public void connect() throws Exception {
        BoxService box = BoxService.running();
        if (box == null) throw new Exception("core is not running");
        handler.connected();
        if (options.getCommand() == Libbox.CommandGroup) {
            Iterator<OutboundGroup> it = box.groups().iterator();
            handler.writeGroups(new OutboundGroupIterator() {
                public boolean hasNext() { return it.hasNext(); }
                public OutboundGroup next() { return it.next(); }
            });
        } else if (options.getCommand() == Libbox.CommandConnections) {
            watched = box;
            box.watch(handler);
        }
    }

    public void disconnect() {
        if (watched != null) watched.unwatch(handler);
        watched = null;
        handler.disconnected("");
    }
}
