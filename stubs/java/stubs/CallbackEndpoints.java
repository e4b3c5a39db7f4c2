/*
 * Part of the API stand-in (see ApiStub): the callback endpoints. Replaces the operator's API
 * methods callback/number/get (hands a device a SIP account of the pool in data/callback.properties,
 * with the number to call and the rating settings) and callback/number/free (takes it back).
 */
package stubs;

import org.json.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

final class CallbackEndpoints {

    /** login -> device_id of the device holding it. */
    private static final Map<String, String> sTaken = new HashMap<>();

    static void register(ApiStub stub) {
        stub.register("callback/number/get", CallbackEndpoints::get);
        stub.register("callback/number/free", CallbackEndpoints::free);
    }

    static Properties data() throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(ApiStub.data("callback.properties"), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    /** The pool: login -> password. */
    static Map<String, String> accounts() throws IOException {
        Properties p = data();
        Map<String, String> pool = new TreeMap<>();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("pool.")) pool.put(key.substring(5), p.getProperty(key));
        }
        return pool;
    }

    private static String get(ApiStub.Request r) throws Exception {
        String device = r.form.get("device_id");
        if (device == null || device.isEmpty()) return ApiStub.error("device_id is required");
        Properties p = data();
        synchronized (sTaken) {
            String login = null;
            for (Map.Entry<String, String> e : accounts().entrySet()) {
                String holder = sTaken.get(e.getKey());
                if (device.equals(holder)) {
                    login = e.getKey();
                    break;
                }
                if (holder == null && login == null) login = e.getKey();
            }
            if (login == null) return ApiStub.error("All support lines are busy, try again later.");
            sTaken.put(login, device);
            return ApiStub.ok(new JSONObject()
                    .put("login", login)
                    .put("password", accounts().get(login))
                    .put("operator", p.getProperty("operator"))
                    .put("rate_call", Boolean.parseBoolean(p.getProperty("rate_call")))
                    .put("traceroute", p.getProperty("traceroute", "")));
        }
    }

    private static String free(ApiStub.Request r) {
        String device = r.form.get("device_id");
        if (device == null || device.isEmpty()) return ApiStub.error("device_id is required");
        synchronized (sTaken) {
            sTaken.values().removeIf(device::equals);
        }
        return ApiStub.ok(new JSONObject());
    }
}
