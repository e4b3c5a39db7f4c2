/*
 * Pairs the queue name with "device/network_test" in BaseQueue, and queues each NetworkTestInfo as
 * its JSON object, returning the result that add reports.
 */
package net.valnoria.online.net;

import android.content.Context;

public class NetworkTestInfoQueue extends BaseQueue {
    private static final String NAME = "network_test";

    public NetworkTestInfoQueue() {
        super(NAME, "device/network_test");
    }

    public static boolean updateQueue(Context context, NetworkTestInfo info) {
        return add(context, NAME, info.toJSONObject());
    }
}
