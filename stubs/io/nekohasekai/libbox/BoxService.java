/*
 * Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): a running core.
 * It reads the JSON config, opens the TUN through the platform, serves the http inbounds on 127.0.0.1 as plain
 * HTTP proxies that forward directly (CONNECT and absolute-URI requests, Basic users from the inbound), keeps the
 * selector groups for the command client, reports the check inbound's connections as events to the clients that
 * watch them, and writes log lines. Packets on the TUN are not routed.
 */
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class BoxService {
    private static volatile BoxService running;

    private final JSONObject config;
    private final PlatformInterface platform;
    private final Map<String, List<String>> members = new LinkedHashMap<>();
    private final Map<String, String> selected = new LinkedHashMap<>();
    private final List<CheckInbound> inbounds = new ArrayList<>();
    private final Map<String, ConnectionEvent> open = new LinkedHashMap<>();
    private final List<CommandClientHandler> watchers = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong();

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
                    CheckInbound c = new CheckInbound(in, platform, this);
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
        synchronized (this) { watchers.clear(); }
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

    /** Outbound of a check user: the route rule that names it, else the route's final (a selector's choice). */
    synchronized String outboundFor(String user) {
        JSONObject route = config.optJSONObject("route");
        JSONArray rules = route == null ? null : route.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject r = rules.optJSONObject(i);
            if (strings(r.optJSONArray("auth_user")).contains(user) && r.has("outbound")) return r.optString("outbound");
        }
        String fin = route == null ? "direct" : route.optString("final", "direct");
        return selected.getOrDefault(fin, fin);
    }

    String nextId() { return Long.toString(ids.incrementAndGet()); }

    /** A connection opened or closed: open ones are kept for the first full list, each event goes to every watcher. */
    synchronized void connection(ConnectionEvent e) {
        if (e.getType() == Libbox.ConnectionEventClosed) open.remove(e.getId());
        else open.put(e.getId(), e);
        for (CommandClientHandler h : watchers) h.writeConnectionEvents(new ConnectionEvents(false, List.of(e)));
    }

    /** The watcher gets the open connections as a full list, then each event. */
    synchronized void watch(CommandClientHandler h) {
        watchers.add(h);
        h.writeConnectionEvents(new ConnectionEvents(true, new ArrayList<>(open.values())));
    }

    synchronized void unwatch(CommandClientHandler h) { watchers.remove(h); }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
