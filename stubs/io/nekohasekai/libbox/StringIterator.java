/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): an iterator the core hands to a command client (only its type is used). */
package io.nekohasekai.libbox;

public interface StringIterator {
}
