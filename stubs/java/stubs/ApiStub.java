/*
 * Stand-in for the operator's API server (what the app reaches through APIRequest). An in-process
 * HTTP server on 127.0.0.1 that keeps every request it gets and answers from the plain data files in
 * stubs/data/. The endpoints live in the *Endpoints classes beside this file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class ApiStub {

    public interface Endpoint {
        /** Returns the whole answer body (JSON text, or raw text for non-API paths). */
        String handle(Request r) throws Exception;
    }

    public static final class Request {
        public final String path;
        public final String query;
        public final Map<String, String> form;
        public final byte[] raw;
        public final String body;
        public final String bearer;
        public final String remoteIp;

        Request(String path, String query, byte[] raw, String bearer, String remoteIp) {
            this.path = path;
            this.query = query;
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
            this.form = parseForm(query == null ? body : (body.isEmpty() ? query : query + "&" + body));
            this.bearer = bearer;
            this.remoteIp = remoteIp;
        }
    }

    private static ApiStub sInstance;

    private final HttpServer mServer;
    private final Map<String, Endpoint> mEndpoints = new ConcurrentHashMap<>();
    private final Map<String, List<Request>> mReceived = new ConcurrentHashMap<>();

    private ApiStub() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::serve);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** Starts the stand-in once per JVM and points the app's API setting at it. */
    public static synchronized ApiStub start() throws IOException {
        if (sInstance == null) {
            sInstance = new ApiStub();
            ControlEndpoints.register(sInstance);
            CabinetEndpoints.register(sInstance);
            QueueEndpoints.register(sInstance);
            CallbackEndpoints.register(sInstance);
            DeviceEndpoints.register(sInstance);
        }
        System.setProperty("valnoria.api", sInstance.baseUrl());
        return sInstance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void register(String path, Endpoint endpoint) {
        mEndpoints.put(path, endpoint);
    }

    /** Every request that reached path, oldest first. */
    public List<Request> received(String path) {
        List<Request> list = mReceived.get(path);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    public void clearReceived() {
        mReceived.clear();
    }

    /** A file of stubs/data/. */
    public static Path data(String name) {
        return Paths.get(System.getProperty("stubs.data", "stubs/data"), name);
    }

    public static String ok(Object data) {
        try {
            return new JSONObject().put("status", "success").put("data", data).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String error(String... messages) {
        try {
            return new JSONObject().put("status", "error").put("messages", new JSONArray(messages)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String invalidToken() {
        try {
            return new JSONObject(error("The session has expired, log in again."))
                    .put("code", "invalid_token").toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            try {
                form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                form.put(key, value);
            }
        }
        return form;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] raw = readAll(exchange.getRequestBody());
        Request request = new Request(path, exchange.getRequestURI().getRawQuery(), raw,
                auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null,
                exchange.getRemoteAddress().getAddress().getHostAddress());
        mReceived.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(request);

        Endpoint endpoint = mEndpoints.get(path);
        int code = 200;
        String answer;
        if (endpoint == null) {
            code = 404;
            answer = "no such endpoint";
        } else {
            try {
                answer = endpoint.handle(request);
            } catch (Exception e) {
                code = 500;
                answer = String.valueOf(e);
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Lines of a data file, without blanks and # comments. */
    public static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(data(name), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) result.add(line);
        }
        return result;
    }
}
