/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): setup options. */
package io.nekohasekai.libbox;

/**
 * Holds the options for Libbox.setup, which in this stub checks only the working and temp paths
 * and ignores the rest.
 */
public final class SetupOptions {
    private String basePath = "";
    private String workingPath = "";
    private String tempPath = "";
    private boolean fixAndroidStack;
    private long logMaxLines;
    private boolean debug;

    public String getBasePath() { return basePath; }
    public void setBasePath(String v) { basePath = v; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String v) { workingPath = v; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String v) { tempPath = v; }
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
    public long getLogMaxLines() { return logMaxLines; }
    public void setLogMaxLines(long v) { logMaxLines = v; }
    public boolean getDebug() { return debug; }
    public void setDebug(boolean v) { debug = v; }
}
