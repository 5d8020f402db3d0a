/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): a selector group. */
package io.nekohasekai.libbox;

public final class OutboundGroup {
    private final String tag;
    private final String selected;

    OutboundGroup(String tag, String selected) {
        this.tag = tag;
        this.selected = selected;
    }

    public String getTag() { return tag; }

    /** Tag of the outbound the group uses now. */
    public String getSelected() { return selected; }
}
