/*
 * Queues call diagnostics as binary records and, when the base queue asks, converts each stored
 * record back to JSON through NetworkDiagnosticInfo. updateQueue returns false, and queues
 * nothing, if the binary encoding fails.
 */
package net.valnoria.online.net;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Call diagnostics, kept in their binary form (NetworkDiagnosticInfo.toStream).
 */
public class NetworkDiagnosticInfoQueue extends BaseQueue {
    private static final String NAME = "network_diagnostic";

    public NetworkDiagnosticInfoQueue() {
        super(NAME, "device/network_diagnostic");
    }

    public static boolean updateQueue(Context context, NetworkDiagnosticInfo info) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            info.toStream(out);
        } catch (IOException e) {
            Log.e("MOB_CAB", "Exception", e);
            return false;
        }
        return add(context, NAME, out.toByteArray());
    }

    @Override
    JSONObject toJSONObject(byte[] record) throws JSONException {
        // Each stored record holds one diagnostic starting at its first byte, hence offset 0.
        return NetworkDiagnosticInfo.from(record, 0).toJSONObject();
    }
}
