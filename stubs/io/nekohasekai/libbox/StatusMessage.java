/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): traffic status for a command client (only its type is used). */
package io.nekohasekai.libbox;

public final class StatusMessage {
}
