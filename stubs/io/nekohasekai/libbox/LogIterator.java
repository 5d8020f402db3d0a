/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): an iterator the core hands out. */
package io.nekohasekai.libbox;

public interface LogIterator {
    boolean hasNext();
    LogEntry next();
}
