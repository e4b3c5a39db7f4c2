/*
 * Queues a device location as a JSON record under the queue name, for upload to the
 * device/desired_location endpoint that the base class is given.
 */
package net.valnoria.online.net;

import android.content.Context;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Places where the user asks for a FreeWiFi hotspot.
 */
public class DesiredLocationQueue extends BaseQueue {
    private static final String NAME = "desired_location";

    public DesiredLocationQueue() {
        super(NAME, "device/desired_location");
    }

    public static boolean updateQueue(Context context, Location location) {
        try {
            return add(context, NAME, new JSONObject().put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude()).put("accuracy", (double)location.getAccuracy())
                    .put("time", location.getTime()));
        } catch (JSONException e) {
            // JSONObject rejects non-finite doubles, so a NaN or infinite value ends here and
            // nothing is queued.
            return false;
        }
    }
}
