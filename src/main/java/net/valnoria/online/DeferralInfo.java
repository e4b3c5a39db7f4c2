package net.valnoria.online;

import org.json.JSONObject;

/**
 * Deferred payment terms from the cabinet profile: whether it can be taken now and for how many
 * days at most, or how long a running deferral still lasts.
 */
public class DeferralInfo {

    private final boolean mAvailable;
    private final int mMaxDays;
    private final long mSecondsLeft;

    public DeferralInfo(JSONObject json) {
        mAvailable = json != null && json.optBoolean("available");
        mMaxDays = json != null ? json.optInt("max_days") : 0;
        mSecondsLeft = json != null ? json.optLong("seconds_left") : 0;
    }

    public boolean isAvailable() {
        return mAvailable && mMaxDays > 0;
    }

    public int getMaxDays() {
        return mMaxDays;
    }

    public long getSecondsLeft() {
        return mSecondsLeft;
    }
}
