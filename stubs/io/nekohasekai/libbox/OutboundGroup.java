/* Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): a selector group. */
package io.nekohasekai.libbox;

public final class OutboundGroup {
    private final String tag;
    private final String type;
    private final String selected;

    OutboundGroup(String tag, String type, String selected) {
        this.tag = tag;
        this.type = type;
        this.selected = selected;
    }

    public String getTag() { return tag; }

    public String getType() { return type; }

    /** Tag of the outbound the group uses now. */
    public String getSelected() { return selected; }
}
