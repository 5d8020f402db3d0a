/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): one core log line. */
package io.nekohasekai.libbox;

public final class LogEntry {
    private final int level;
    private final String message;

    public LogEntry(int level, String message) {
        this.level = level;
        this.message = message;
    }

    public int getLevel() { return level; }

    public String getMessage() { return message; }
}
