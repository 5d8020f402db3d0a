/*
 * Stand-in for the proxy core library io.nekohasekai.libbox (a prebuilt core, not on Maven Central): an http
 * inbound on 127.0.0.1 served as a plain HTTP proxy (CONNECT and absolute-URI requests) that connects directly; each
 * connection it serves is reported to the core as opened (with the outbound of its user) and closed (with its bytes).
 */
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class CheckInbound {
    private final ServerSocket server;
    private final String tag;
    private final PlatformInterface platform;
    private final BoxService box;
    /** Basic credentials (base64 of user:password) → user name. */
    private final Map<String, String> users = new HashMap<>();
    private final Thread acceptor;

    CheckInbound(JSONObject in, PlatformInterface platform, BoxService box) throws IOException {
        this.tag = in.optString("tag");
        this.platform = platform;
        this.box = box;
        JSONArray us = in.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject u = us.optJSONObject(i);
            String pair = u.optString("username") + ":" + u.optString("password");
            users.put(Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)), u.optString("username"));
        }
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), in.optInt("listen_port", 0)));
        acceptor = new Thread(this::accept, "box-" + tag);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() { return server.getLocalPort(); }

    /** Returns once the port no longer takes connections (the blocked accept has ended). */
    void close() {
        try {
            server.close();
            acceptor.join(2000);
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "box-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            String[] first = lines[0].split(" ");
            if (first.length < 3) return;
            String auth = null;
            StringBuilder rest = new StringBuilder();
            for (int i = 1; i < lines.length; i++) {
                String l = lines[i];
                String name = l.contains(":") ? l.substring(0, l.indexOf(':')).trim().toLowerCase() : "";
                if (name.equals("proxy-authorization")) auth = l.substring(l.indexOf(':') + 1).trim();
                else if (!name.equals("proxy-connection") && !name.equals("connection")) rest.append(l).append("\r\n");
            }
            String user = auth != null && auth.startsWith("Basic ") ? users.get(auth.substring(6).trim()) : null;
            if (!users.isEmpty() && user == null) {
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"" + tag
                        + "\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            boolean connect = first[0].equalsIgnoreCase("CONNECT");
            String host;
            int port;
            String req = null;
            if (connect) {
                int colon = first[1].lastIndexOf(':');
                host = first[1].substring(0, colon);
                port = Integer.parseInt(first[1].substring(colon + 1));
            } else {
                URI uri = new URI(first[1]);
                host = uri.getHost();
                port = uri.getPort() > 0 ? uri.getPort() : 80;
                String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
                req = first[0] + " " + path + " " + first[2] + "\r\n" + rest + "Connection: close\r\n\r\n";
            }
            String id = box.nextId();
            String outbound = box.outboundFor(user);
            long bytes = 0;
            boolean failed = true;
            // Connects to the destination directly from this process, whatever outbound the user
            // maps to; that outbound only labels the events. sing-box's http inbound routes each
            // connection through that outbound.
            try (Socket up = new Socket(resolve(host), port)) {
                failed = false;
                box.connection(new ConnectionEvent(Libbox.ConnectionEventNew, id, tag, outbound, "tcp", port, 0, false));
                platform.writeLog("inbound/http[" + tag + "]: " + (connect ? "CONNECT " : first[0] + " ") + host + ":" + port);
                if (connect) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } else {
                    up.getOutputStream().write(req.getBytes(StandardCharsets.ISO_8859_1));
                    up.getOutputStream().flush();
                }
                bytes = relay(c, up);
            } finally {
                // A destination that could not be reached is reported as a failed connection, opened and closed.
                if (failed) box.connection(new ConnectionEvent(Libbox.ConnectionEventNew, id, tag, outbound, "tcp", port, 0, true));
                box.connection(new ConnectionEvent(Libbox.ConnectionEventClosed, id, tag, outbound, "tcp", port, bytes, failed));
            }
        } catch (Exception e) {
            platform.writeLog("inbound/http[" + tag + "]: " + e);
        }
    }

    /** Names go through the platform's local DNS transport when it gives one; address literals stay as they are. */
    private InetAddress resolve(String host) throws Exception {
        String h = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
        LocalDNSTransport dns = platform.localDNSTransport();
        if (dns == null || h.matches("[0-9.]+") || h.contains(":")) return InetAddress.getByName(h);
        ExchangeContext ctx = new ExchangeContext();
        dns.lookup(ctx, "ip", h);
        if (ctx.getResult() == null) throw new java.net.UnknownHostException(h + ": rcode " + ctx.getErrorCode());
        return InetAddress.getByName(ctx.getResult().split("\n")[0]);
    }

    /** Reads up to the blank line that ends the request head. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int state = 0;
        while (state < 4 && b.size() < 65536) {
            int ch = in.read();
            if (ch < 0) return null;
            b.write(ch);
            state = (ch == '\r' && state % 2 == 0) || (ch == '\n' && state % 2 == 1) ? state + 1 : (ch == '\r' ? 1 : 0);
        }
        return b.toString("ISO-8859-1");
    }

    /** Copies both ways until either side ends; gives the bytes copied. */
    private static long relay(Socket a, Socket b) {
        AtomicLong n = new AtomicLong();
        Thread t = new Thread(() -> copy(a, b, n), "box-relay");
        t.setDaemon(true);
        t.start();
        copy(b, a, n);
        return n.get();
    }

    private static void copy(Socket from, Socket to, AtomicLong n) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int k;
            while ((k = in.read(buf)) > 0) {
                out.write(buf, 0, k);
                out.flush();
                n.addAndGet(k);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
