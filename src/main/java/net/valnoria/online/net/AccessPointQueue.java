/*
 * Queues Wi-Fi scans as JSON records in the access_points file for posting to
 * device/access_points; a null or empty scan is not queued.
 */
package net.valnoria.online.net;

import android.content.Context;

public class AccessPointQueue extends BaseQueue {
    private static final String NAME = "access_points";

    public AccessPointQueue() {
        super(NAME, "device/access_points");
    }

    /**
     * A scan that found nothing is not kept.
     */
    public static boolean updateQueue(Context context, AccessPointList list) {
        return null != list && list.size() > 0 && add(context, NAME, list.toJSONObject());
    }
}
