/*
 * Part of the API stand-in (see ApiStub): the uploads of the app's queues (feedback, desired
 * locations, access point scans, call diagnostics, network test results; each request carries
 * device_id and "items", a JSON array), and the speed test server under "speedtest/" (download
 * bytes, upload sink, ping, client IP, telemetry that keeps the results and answers "id <n>").
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class QueueEndpoints {

    /** Speed test results posted to the telemetry endpoint; the test id is the index + 1. */
    static final List<JSONObject> sTelemetry = new ArrayList<>();

    static void register(ApiStub stub) {
        upload(stub, "device/feedback", "topic", "message", "time", "latitude", "longitude");
        upload(stub, "device/desired_location", "latitude", "longitude", "time");
        upload(stub, "device/access_points", "time", "access_points");
        upload(stub, "device/network_diagnostic", "time", "call_id", "rating");
        upload(stub, "device/network_test", "time", "ip", "gateway");

        stub.register("speedtest/garbage", r -> {
            // ckSize is the size in MiB, as the speed test asks for it; at most 16.
            int size = Math.max(1, Math.min(16, Integer.parseInt(r.form.getOrDefault("ckSize", "1")))) << 20;
            char[] chars = new char[size];
            Random random = new Random();
            for (int i = 0; i < size; i++) {
                chars[i] = (char) ('a' + random.nextInt(26));
            }
            return new String(chars);
        });
        stub.register("speedtest/empty", r -> "");
        stub.register("speedtest/getIP", r -> r.remoteIp);
        stub.register("speedtest/telemetry", QueueEndpoints::telemetry);
    }

    /** Accepts an upload whose every item has the required keys; the feedback text must not be empty. */
    private static void upload(ApiStub stub, String path, String... required) {
        stub.register(path, r -> {
            String deviceId = r.form.get("device_id");
            if (deviceId == null || deviceId.isEmpty()) {
                return ApiStub.error("device_id is required");
            }
            JSONArray items;
            try {
                items = new JSONArray(r.form.get("items"));
            } catch (Exception e) {
                return ApiStub.error("items must be a JSON array");
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    return ApiStub.error("item " + i + " is not an object");
                }
                for (String key : required) {
                    if (!item.has(key)) {
                        return ApiStub.error("item " + i + " lacks " + key);
                    }
                }
                if (item.has("message") && item.getString("message").trim().isEmpty()) {
                    return ApiStub.error("item " + i + ": the message is empty");
                }
            }
            return ApiStub.ok(new JSONObject().put("received", items.length()));
        });
    }

    private static String telemetry(ApiStub.Request r) throws Exception {
        JSONObject result = new JSONObject().put("ispinfo", r.form.getOrDefault("ispinfo", ""));
        for (String key : new String[] {"dl", "ul", "ping", "jitter"}) {
            String value = r.form.get(key);
            double number;
            try {
                number = Double.parseDouble(value);
            } catch (NullPointerException | NumberFormatException e) {
                return "error: " + key + " must be a number";
            }
            result.put(key, number);
        }
        synchronized (sTelemetry) {
            sTelemetry.add(result);
            return "id " + sTelemetry.size();
        }
    }
}
