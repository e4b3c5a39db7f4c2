/*
 * Holds one feedback message with its network and location details and turns it into the JSON
 * record that FeedbackQueue stores.
 */
package net.valnoria.online.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's message with the network and place it was written in. Topic 0 is the cabinet, 1 free
 * Wi-Fi.
 */
public class Feedback {
    private final byte mTopic;
    private final String mMessage;
    private final String mIp;
    private final String mSsid;
    private final String mBssid;
    private final int mRssi;
    private final long mTime;
    private final double mLatitude;
    private final double mLongitude;

    public Feedback(byte topic, String message, String ip, String ssid, String bssid, int rssi, long time,
                    double latitude, double longitude) {
        mTopic = topic;
        mMessage = message;
        mIp = ip;
        mSsid = ssid;
        mBssid = bssid;
        mRssi = rssi;
        mTime = time;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * Builds the record. org.json drops a key whose value is null, so a missing ip, SSID or BSSID
     * is left out, and a non-finite latitude or longitude throws JSONException.
     */
    JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("topic", mTopic).put("message", mMessage).put("ip", mIp)
                .put("ssid", mSsid).put("bssid", mBssid).put("rssi", mRssi).put("time", mTime)
                .put("latitude", mLatitude).put("longitude", mLongitude);
    }
}
