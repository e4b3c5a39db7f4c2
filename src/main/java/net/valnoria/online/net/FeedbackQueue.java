/*
 * Queues Feedback records as JSON for the device/feedback endpoint; a record that cannot be turned
 * into JSON is not queued, and the call returns false.
 */
package net.valnoria.online.net;

import android.content.Context;

import org.json.JSONException;

public class FeedbackQueue extends BaseQueue {
    private static final String NAME = "feedback";

    public FeedbackQueue() {
        super(NAME, "device/feedback");
    }

    public static boolean updateQueue(Context context, Feedback feedback) {
        try {
            return add(context, NAME, feedback.toJSONObject());
        } catch (JSONException e) {
            return false;
        }
    }
}
