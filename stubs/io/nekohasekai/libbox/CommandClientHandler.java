/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): callbacks of a command client. */
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();
    void disconnected(String message);
    void setDefaultLogLevel(int level);
    void clearLogs();
    void writeLogs(LogIterator messageList);
    void writeStatus(StatusMessage message);
    void writeGroups(OutboundGroupIterator groups);
    void writeOutbounds(OutboundGroupItemIterator groups);
    void initializeClashMode(StringIterator modeList, String currentMode);
    void updateClashMode(String newMode);
    void writeConnectionEvents(ConnectionEvents events);
}
