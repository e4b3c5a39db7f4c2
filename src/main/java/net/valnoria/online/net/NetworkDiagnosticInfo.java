/*
 * Holds one call diagnostic and converts it three ways: toStream writes a compact binary record,
 * from rebuilds the object from such a record, and toJSONObject gives the form sent to the API.
 * toStream and from must follow the same field order and sizes. A field added to one but not the
 * other shifts every later offset. The int, double, long and string helpers come from
 * ReadWriteBinary.
 */
package net.valnoria.online.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * What TracerouteThread found for a SIP call, with the user's rating (star index) of it.
 */
public class NetworkDiagnosticInfo extends ReadWriteBinary {
    private final int mRssi;
    private final double mLatitude;
    private final double mLongitude;
    private final long mTime;
    private final String mIpAddress;
    private final String mApName;
    private final String mApMac;
    private final String mCallId;
    private final int mStarIndex;
    private final ArrayList<String> mPingInfo;
    private final String mTracerouteError;
    private final TracerouteInfo mTracerouteInfo;

    public NetworkDiagnosticInfo(int rssi, double latitude, double longitude, long time, String ipAddress,
                                 String apName, String apMac, String callId, int starIndex,
                                 ArrayList<String> pingInfo, String tracerouteError, TracerouteInfo tracerouteInfo) {
        mRssi = rssi;
        mLatitude = latitude;
        mLongitude = longitude;
        mTime = time;
        mIpAddress = ipAddress;
        mApName = apName;
        mApMac = apMac;
        mCallId = callId;
        mStarIndex = starIndex;
        mPingInfo = pingInfo;
        mTracerouteError = tracerouteError;
        mTracerouteInfo = tracerouteInfo;
    }

    /**
     * Layout: rssi, latitude, longitude, time, ip, AP name, AP MAC, call id, star index, ping line
     * count (-1 for none) and lines, traceroute error, then 1 and the traceroute or 0.
     */
    void toStream(OutputStream out) throws IOException {
        // One 8-byte scratch buffer is reused for every number; an int fills only its first 4
        // bytes, so only those are written.
        byte[] b = new byte[8];
        writeInt(b, mRssi);
        out.write(b, 0, 4);
        writeDouble(b, mLatitude);
        out.write(b);
        writeDouble(b, mLongitude);
        out.write(b);
        writeLong(b, mTime);
        out.write(b);
        writeString(out, mIpAddress);
        writeString(out, mApName);
        writeString(out, mApMac);
        writeString(out, mCallId);
        writeInt(b, mStarIndex);
        out.write(b, 0, 4);
        // The count is written even when there are no lines. -1 marks a null list and 0 an empty
        // one, so from can restore the difference.
        writeInt(b, null != mPingInfo ? mPingInfo.size() : -1);
        out.write(b, 0, 4);
        if (null != mPingInfo) {
            for (String line : mPingInfo) {
                writeString(out, line);
            }
        }
        writeString(out, mTracerouteError);
        // OutputStream.write(int) writes only the low byte, so this is a single flag byte before
        // the optional traceroute.
        out.write(null != mTracerouteInfo ? 1 : 0);
        if (null != mTracerouteInfo) {
            mTracerouteInfo.toStream(out);
        }
    }

    /**
     * Reads a record starting at offset ib. The fixed head takes 28 bytes: rssi at ib, latitude at
     * ib+4, longitude at ib+12 and time at ib+20. readString returns the value with the offset
     * just past it, and that offset becomes the next read position.
     */
    static NetworkDiagnosticInfo from(byte[] b, int ib) {
        int rssi = readInt(b, ib);
        double latitude = readDouble(b, ib + 4);
        double longitude = readDouble(b, ib + 12);
        long time = readLong(b, ib + 20);
        ib += 28;
        String[] s = new String[4];
        for (int i = 0; i < s.length; i++) {
            StrResult r = readString(b, ib);
            s[i] = r.value;
            ib = r.offset;
        }
        int starIndex = readInt(b, ib);
        int numLines = readInt(b, ib + 4);
        ib += 8;
        ArrayList<String> ping = numLines < 0 ? null : new ArrayList<String>();
        for (int i = 0; i < numLines; i++) {
            StrResult r = readString(b, ib);
            // A line that reads back as null is kept as an empty string, so the list length
            // matches the written count.
            ping.add(null != r.value ? r.value : "");
            ib = r.offset;
        }
        StrResult error = readString(b, ib);
        ib = error.offset;
        TracerouteInfo traceroute = 1 == b[ib] ? TracerouteInfo.from(b, ib + 1) : null;
        return new NetworkDiagnosticInfo(rssi, latitude, longitude, time, s[0], s[1], s[2], s[3], starIndex,
                ping, error.value, traceroute);
    }

    /**
     * Uses the API's key names (ssid, bssid, rating). org.json removes a key whose value is null,
     * so a missing ping list or traceroute leaves its key out.
     */
    JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("rssi", mRssi).put("latitude", mLatitude).put("longitude", mLongitude)
                .put("time", mTime).put("ip", mIpAddress).put("ssid", mApName).put("bssid", mApMac)
                .put("call_id", mCallId).put("rating", mStarIndex)
                .put("ping", null != mPingInfo ? new JSONArray(mPingInfo) : null)
                .put("traceroute_error", mTracerouteError)
                .put("traceroute", null != mTracerouteInfo ? mTracerouteInfo.toJSONObject() : null);
    }
}
