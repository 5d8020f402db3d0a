/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): a DNS transport the platform hands to the core. */
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();
    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
    void exchange(ExchangeContext ctx, byte[] message) throws Exception;
}
