/*
 * Part of the API stand-in (see ApiStub): the device endpoints. Replaces the operator's
 * device/token (FCM token registration) and device/stats (device statistics) methods. What the
 * devices post is kept per device_id; answers are counted from it.
 */
package stubs;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class DeviceEndpoints {
    /** device_id -> last FCM token it registered. */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** device_id -> the fields of its last stats report. */
    static final Map<String, Map<String, String>> STATS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> REPORTS = new ConcurrentHashMap<>();

    static void register(ApiStub stub) {
        stub.register("device/token", r -> {
            String missing = missing(r.form, "device_id", "fcm_token");
            // A device without a token sends the text "null".
            if (missing == null && "null".equals(r.form.get("fcm_token")))
                missing = "fcm_token";
            if (missing != null)
                return ApiStub.error("Field " + missing + " is required.");
            TOKENS.put(r.form.get("device_id"), r.form.get("fcm_token"));
            return ApiStub.ok(new JSONObject().put("devices", TOKENS.size()));
        });
        stub.register("device/stats", r -> {
            String missing = missing(r.form, "device_id", "install_id", "version", "sdk");
            if (missing != null)
                return ApiStub.error("Field " + missing + " is required.");
            String device = r.form.get("device_id");
            STATS.put(device, r.form);
            if (r.form.containsKey("fcm_token"))
                TOKENS.put(device, r.form.get("fcm_token"));
            int reports = REPORTS.merge(device, 1, Integer::sum);
            return ApiStub.ok(new JSONObject().put("devices", STATS.size()).put("reports", reports));
        });
    }

    /** The first field that is absent or empty. */
    private static String missing(Map<String, String> form, String... names) {
        for (String name : names) {
            String v = form.get(name);
            if (v == null || v.isEmpty())
                return name;
        }
        return null;
    }
}
