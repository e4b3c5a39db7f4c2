/*
 * Stand-in for the FreeWiFi hotspot's login portal (what HotspotRequest reaches at valnoria.portal)
 * and for the internet check behind it (valnoria.check). An in-process HTTP server on 127.0.0.1.
 * Clients are told apart by their address, as a hotspot gateway does. Users are the FreeWiFi
 * numbers and passwords of data/freewifi_numbers.txt; the trial goes by the device's MAC
 * (user name "T-<mac>") and lasts trialSeconds in all per MAC. Each login page carries a fresh
 * CHAP id and challenge (octal digits, three per byte); the password must come as
 * MD5(id + password + challenge). Session time and the bytes exchanged with the client are counted.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class PortalStub {

    /** The trial's length per MAC; a test shortens it to see the trial end. */
    public static volatile long trialSeconds = 1800;

    private static final class Session {
        String login;
        String mac;
        boolean trial;
        long start;
        long end;
        long bytesIn;
        long bytesOut;
    }

    private static PortalStub sInstance;

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, byte[][]> mChallenges = new HashMap<>();
    private final Map<String, Long> mTrialStarts = new HashMap<>();
    private final Map<String, Boolean> mTrialEnded = new HashMap<>();

    private PortalStub() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::serve);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** Starts the portal once per JVM and points the app's portal and check settings at it. */
    public static synchronized PortalStub start() throws IOException {
        if (sInstance == null) {
            sInstance = new PortalStub();
        }
        String base = "http://127.0.0.1:" + sInstance.mServer.getAddress().getPort() + "/";
        System.setProperty("valnoria.portal", base);
        System.setProperty("valnoria.check", base + "generate_204");
        return sInstance;
    }

    /** Forgets every session and trial. */
    public synchronized void clear() {
        mSessions.clear();
        mChallenges.clear();
        mTrialStarts.clear();
        mTrialEnded.clear();
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        String path = ex.getRequestURI().getPath();
        byte[] body = ApiStub.readAll(ex.getRequestBody());
        Map<String, String> form = ApiStub.parseForm(new String(body, StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();

        Session session = mSessions.get(client);
        if (session != null && session.trial && now >= session.end) {
            mSessions.remove(client);
            mTrialEnded.put(client, true);
            session = null;
        }

        int code = 200;
        String page;
        String location = null;
        try {
            if (path.equals("/generate_204")) {
                code = session != null ? 204 : 302;
                location = session != null ? null : "login";
                page = "";
            } else if (path.equals("/login") && "POST".equals(ex.getRequestMethod())) {
                String error = login(client, form, now);
                session = mSessions.get(client);
                if (error == null) {
                    code = 302;
                    location = "status";
                    page = "";
                } else {
                    page = loginPage(client, error);
                }
            } else if (path.equals("/login")) {
                code = session != null ? 302 : 200;
                location = session != null ? "status" : null;
                page = session != null ? "" : loginPage(client, null);
            } else if (path.equals("/status")) {
                page = session != null ? statusPage(session, now) : loginPage(client, null);
            } else if (path.equals("/logout")) {
                mSessions.remove(client);
                page = "<html><body>You have logged out.</body></html>";
            } else {
                code = 404;
                page = "not found";
            }
        } catch (Exception e) {
            code = 500;
            page = String.valueOf(e);
        }

        byte[] answer = page.getBytes(StandardCharsets.UTF_8);
        if (location != null) {
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + location);
        }
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        if (session != null) {
            // What the client sent and got in this exchange, headers included.
            session.bytesOut += ex.getRequestURI().toString().length() + headerBytes(ex.getRequestHeaders()) + body.length;
            session.bytesIn += headerBytes(ex.getResponseHeaders()) + answer.length;
        }
        ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    private static long headerBytes(Map<String, List<String>> headers) {
        long n = 0;
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            for (String v : h.getValue()) {
                n += h.getKey().length() + v.length() + 4;
            }
        }
        return n;
    }

    /** Returns null when the client is logged in, else the error the portal shows. */
    private String login(String client, Map<String, String> form, long now) throws Exception {
        String user = form.getOrDefault("username", "");
        if (user.startsWith("T-")) {
            String mac = user.substring(2);
            if (mac.isEmpty()) {
                return "The trial needs the device's MAC address.";
            }
            Long started = mTrialStarts.get(mac);
            if (started == null) {
                started = now;
                mTrialStarts.put(mac, now);
            }
            long end = started + trialSeconds * 1000;
            if (now >= end) {
                return "The trial time of this device is over.";
            }
            startSession(client, user, mac, now, end);
            return null;
        }

        byte[][] chap = mChallenges.remove(client);
        if (chap == null) {
            return "The login page has expired, try again.";
        }
        for (CabinetEndpoints.Number n : CabinetEndpoints.readNumbers()) {
            if (n.number.equals(user)) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(chap[0]);
                md5.update(n.password.getBytes(StandardCharsets.UTF_8));
                md5.update(chap[1]);
                StringBuilder hex = new StringBuilder();
                for (byte b : md5.digest()) {
                    hex.append(String.format("%02x", b));
                }
                if (hex.toString().equals(form.get("password"))) {
                    startSession(client, user, null, now, 0);
                    return null;
                }
            }
        }
        return "Invalid username or password.";
    }

    private void startSession(String client, String login, String mac, long now, long end) {
        Session s = new Session();
        s.login = login;
        s.mac = mac;
        s.trial = mac != null;
        s.start = now;
        s.end = end;
        mSessions.put(client, s);
        mTrialEnded.remove(client);
    }

    private static String octal(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%03o", b & 0xff));
        }
        return sb.toString();
    }

    private static String hidden(String name, Object value) {
        String v = String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + v + "\">\n";
    }

    private String loginPage(String client, String error) {
        byte[] id = new byte[1];
        byte[] challenge = new byte[16];
        mRandom.nextBytes(id);
        mRandom.nextBytes(challenge);
        mChallenges.put(client, new byte[][] {id, challenge});
        StringBuilder page = new StringBuilder("<html><body><form name=\"login\" action=\"login\" method=\"post\">\n");
        page.append(hidden("chap-id", octal(id))).append(hidden("chap-challenge", octal(challenge)));
        if (error != null) {
            page.append(hidden("error", error));
        }
        if (mTrialEnded.containsKey(client)) {
            page.append(hidden("trial-ended", "yes"));
        }
        return page.append("<input name=\"username\"><input type=\"password\" name=\"password\">\n</form></body></html>").toString();
    }

    private static String statusPage(Session s, long now) {
        return "<html><body>\n" + hidden("username", s.login) + hidden("trial", s.trial ? "yes" : "no")
                + hidden("uptime-secs", (now - s.start) / 1000)
                + hidden("session-time-left-secs", s.trial ? Math.max(0, (s.end - now + 999) / 1000) : 0)
                + hidden("bytes-in", s.bytesIn) + hidden("bytes-out", s.bytesOut) + "</body></html>";
    }
}
