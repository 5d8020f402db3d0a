/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): the TUN the core asks the platform for. */
package io.nekohasekai.libbox;

import java.util.List;

public final class TunOptions {
    private final int mtu;
    private final List<String> address;
    private final List<String> includePackage;
    private final List<String> excludePackage;

    TunOptions(int mtu, List<String> address, List<String> includePackage, List<String> excludePackage) {
        this.mtu = mtu;
        this.address = address;
        this.includePackage = includePackage;
        this.excludePackage = excludePackage;
    }

    public int getMTU() { return mtu; }

    /** Prefixes such as "172.19.0.1/30". */
    public List<String> getAddress() { return address; }

    public List<String> getIncludePackage() { return includePackage; }

    public List<String> getExcludePackage() { return excludePackage; }
}
