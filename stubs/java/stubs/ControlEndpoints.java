/*
 * Part of the API stand-in (see ApiStub): the control endpoints. Replaces the operator's API
 * methods "control" (current version, SIP server, network test settings; from
 * data/control.properties), "request" (connection requests, kept) and "request/street" (street
 * suggestions from data/streets.txt).
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

final class ControlEndpoints {

    private static final String[] REQUEST_FIELDS = {"name", "m_phone", "street", "house", "flat"};

    /** Connection requests that passed, in arrival order. */
    static final List<JSONObject> sRequests = new ArrayList<>();

    static void register(ApiStub stub) {
        stub.register("control", r -> control(stub, r));
        stub.register("request", ControlEndpoints::request);
        stub.register("request/street", ControlEndpoints::street);
    }

    private static String control(ApiStub stub, ApiStub.Request r) throws Exception {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(ApiStub.data("control.properties"), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        String version = r.form.get("version");
        if (version == null || r.form.get("device_id") == null) {
            return ApiStub.error("version and device_id are required");
        }
        JSONObject sip = new JSONObject()
                .put("available", Boolean.parseBoolean(p.getProperty("sip.available")))
                .put("host", p.getProperty("sip.host"))
                .put("port", Integer.parseInt(System.getProperty("stubs.sip.port", p.getProperty("sip.port"))))
                .put("transport", p.getProperty("sip.transport"));
        // Keys "network_test.a.b" become {"a":{"b":...}}; ${base} is this stand-in's address.
        JSONObject test = new JSONObject();
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith("network_test.")) continue;
            String[] parts = key.substring("network_test.".length()).split("\\.");
            JSONObject node = test;
            for (int i = 0; i < parts.length - 1; i++) {
                if (!node.has(parts[i])) node.put(parts[i], new JSONObject());
                node = node.getJSONObject(parts[i]);
            }
            String value = p.getProperty(key).replace("${base}", stub.baseUrl());
            node.put(parts[parts.length - 1], value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
        }
        return ApiStub.ok(new JSONObject()
                .put("upgrade", compareVersions(version, p.getProperty("version.oldest_allowed")) < 0)
                .put("version_name", p.getProperty("version.latest"))
                .put("comment", p.getProperty("comment"))
                .put("sip", sip)
                .put("network_test", test));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static String request(ApiStub.Request r) throws Exception {
        JSONObject kept = new JSONObject();
        for (String field : REQUEST_FIELDS) {
            String value = r.form.get(field);
            if (value == null || value.trim().isEmpty()) {
                return ApiStub.error("The field " + field + " is required.");
            }
            kept.put(field, value);
        }
        synchronized (sRequests) {
            sRequests.add(kept);
            kept.put("id", sRequests.size());
        }
        return ApiStub.ok(new JSONObject().put("id", kept.getInt("id")));
    }

    private static String street(ApiStub.Request r) throws Exception {
        String part = r.form.getOrDefault("street", "").trim().toLowerCase(Locale.ROOT);
        if (part.length() < 3) {
            return ApiStub.error("Type at least 3 letters of the street.");
        }
        JSONArray names = new JSONArray();
        for (String street : ApiStub.lines("streets.txt")) {
            if (street.toLowerCase(Locale.ROOT).contains(part)) names.put(street.trim());
        }
        return ApiStub.ok(names);
    }
}
