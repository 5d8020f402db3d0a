/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): what a command client asks for. */
package io.nekohasekai.libbox;

public final class CommandClientOptions {
    private int command;

    public int getCommand() { return command; }
    public void setCommand(int v) { command = v; }
}
