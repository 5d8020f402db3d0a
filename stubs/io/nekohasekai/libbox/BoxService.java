/*
 * Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): a running core.
 * It reads the JSON config, opens the TUN through the platform, serves the http inbounds on 127.0.0.1 as plain
 * HTTP proxies that forward directly (CONNECT and absolute-URI requests, Basic users from the inbound), keeps the
 * selector groups for the command client and writes log lines. Packets on the TUN are not routed.
 */
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BoxService {
    private static volatile BoxService running;

    private final JSONObject config;
    private final PlatformInterface platform;
    private final Map<String, List<String>> members = new LinkedHashMap<>();
    private final Map<String, String> selected = new LinkedHashMap<>();
    private final List<CheckInbound> inbounds = new ArrayList<>();

    BoxService(String config, PlatformInterface platform) throws Exception {
        this.config = new JSONObject(config);
        this.platform = platform;
    }

    static BoxService running() { return running; }

    public void start() throws Exception {
        try {
            JSONArray outs = config.optJSONArray("outbounds");
            for (int i = 0; outs != null && i < outs.length(); i++) {
                JSONObject o = outs.getJSONObject(i);
                if (!"selector".equals(o.optString("type"))) continue;
                List<String> tags = strings(o.optJSONArray("outbounds"));
                members.put(o.getString("tag"), tags);
                selected.put(o.getString("tag"), o.optString("default", tags.isEmpty() ? "" : tags.get(0)));
            }
            JSONArray ins = config.optJSONArray("inbounds");
            for (int i = 0; ins != null && i < ins.length(); i++) {
                JSONObject in = ins.getJSONObject(i);
                String type = in.optString("type");
                if ("tun".equals(type)) {
                    int fd = platform.openTun(new TunOptions(in.optInt("mtu", 9000), strings(in.optJSONArray("address")),
                            strings(in.optJSONArray("include_package")), strings(in.optJSONArray("exclude_package"))));
                    if (fd < 0) throw new Exception("tun: no descriptor");
                    platform.writeLog("inbound/tun[" + in.optString("tag") + "]: started, stack " + in.optString("stack") + ", mtu " + in.optInt("mtu"));
                } else if ("http".equals(type)) {
                    CheckInbound c = new CheckInbound(in, platform);
                    inbounds.add(c);
                    platform.writeLog("inbound/" + type + "[" + in.optString("tag") + "]: started at 127.0.0.1:" + c.port());
                }
            }
        } catch (Exception e) {
            close();
            throw e;
        }
        running = this;
        platform.writeLog("sing-box started");
    }

    public void close() {
        for (CheckInbound c : inbounds) c.close();
        inbounds.clear();
        if (running == this) {
            running = null;
            platform.writeLog("sing-box closed");
        }
    }

    synchronized List<OutboundGroup> groups() {
        List<OutboundGroup> out = new ArrayList<>();
        for (String tag : members.keySet()) out.add(new OutboundGroup(tag, selected.get(tag)));
        return out;
    }

    /** Makes selector [group] use [tag]; false if it has no such outbound. */
    public synchronized boolean selectOutbound(String group, String tag) {
        List<String> tags = members.get(group);
        if (tags == null || !tags.contains(tag)) return false;
        selected.put(group, tag);
        platform.writeLog("outbound/selector[" + group + "]: selected " + tag);
        return true;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
