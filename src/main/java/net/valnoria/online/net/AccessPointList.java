/*
 * Holds one Wi-Fi scan's access points, the scan time and an optional location fix. Callers fill
 * it with updateAPInfo and updateLocation and pass it between components as a Parcelable, and
 * AccessPointQueue stores toJSONObject's output for upload. The parcel constructor must read
 * fields in exactly the order writeToParcel writes them: the count, six fields per access point,
 * then time, location flag, latitude, longitude and accuracy.
 */
package net.valnoria.online.net;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The access points one Wi-Fi scan found, the one the device is connected to marked, and where
 * the scan took place when known.
 */
public class AccessPointList implements Parcelable {

    /**
     * One scan entry, copied out of a ScanResult so the list can be parcelled and turned into JSON
     * on its own.
     */
    private static class AccessPoint {
        String ssid;
        String bssid;
        String capabilities;
        int frequency;
        int level;
        boolean connected;
    }

    private final ArrayList<AccessPoint> mAccessPoints = new ArrayList<>();
    private long mTime;
    /**
     * Latitude, longitude and accuracy mean something only when this is true; they stay 0 until
     * updateLocation runs.
     */
    private boolean mHasLocation;
    private double mLatitude;
    private double mLongitude;
    private float mAccuracy;

    public static final Creator<AccessPointList> CREATOR = new Creator<AccessPointList>() {
        @Override
        public AccessPointList createFromParcel(Parcel in) {
            return new AccessPointList(in);
        }

        @Override
        public AccessPointList[] newArray(int size) {
            return new AccessPointList[size];
        }
    };

    public AccessPointList() {
        // The time defaults to the moment of creation; updateAPInfo resets it when a scan is
        // stored.
        mTime = System.currentTimeMillis();
    }

    private AccessPointList(Parcel in) {
        // Reads the count written first, then each entry's fields in write order; any change of
        // order on one side would shift every later value.
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            AccessPoint ap = new AccessPoint();
            ap.ssid = in.readString();
            ap.bssid = in.readString();
            ap.capabilities = in.readString();
            ap.frequency = in.readInt();
            ap.level = in.readInt();
            // Booleans travel as ints: 1 for true, 0 for false.
            ap.connected = 0 != in.readInt();
            mAccessPoints.add(ap);
        }
        mTime = in.readLong();
        mHasLocation = 0 != in.readInt();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAccuracy = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAccessPoints.size());
        for (AccessPoint ap : mAccessPoints) {
            dest.writeString(ap.ssid);
            dest.writeString(ap.bssid);
            dest.writeString(ap.capabilities);
            dest.writeInt(ap.frequency);
            dest.writeInt(ap.level);
            dest.writeInt(ap.connected ? 1 : 0);
        }
        dest.writeLong(mTime);
        dest.writeInt(mHasLocation ? 1 : 0);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeFloat(mAccuracy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void updateAPInfo(List<ScanResult> scanResults, String connectedBssid) {
        // Replaces the previous scan rather than appending, so the list holds a single scan.
        mAccessPoints.clear();
        mTime = System.currentTimeMillis();
        // A null result list leaves the list empty, which AccessPointQueue.updateQueue then
        // declines to queue.
        if (null == scanResults) {
            return;
        }
        for (ScanResult r : scanResults) {
            AccessPoint ap = new AccessPoint();
            ap.ssid = r.SSID;
            ap.bssid = r.BSSID;
            ap.capabilities = r.capabilities;
            ap.frequency = r.frequency;
            ap.level = r.level;
            // Matching ignores case, so a BSSID reported in upper case still matches a lower-case
            // one; a null connectedBssid marks no entry connected.
            ap.connected = null != r.BSSID && r.BSSID.equalsIgnoreCase(connectedBssid);
            mAccessPoints.add(ap);
        }
    }

    /**
     * Sets the location flag and overwrites any earlier fix; location must not be null.
     */
    public void updateLocation(Location location) {
        mHasLocation = true;
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mAccuracy = location.getAccuracy();
    }

    public int size() {
        return mAccessPoints.size();
    }

    /**
     * Builds {time, access_points:[...]} and adds latitude, longitude and accuracy only when a fix
     * was set.
     */
    JSONObject toJSONObject() {
        try {
            JSONArray aps = new JSONArray();
            for (AccessPoint ap : mAccessPoints) {
                aps.put(new JSONObject().put("ssid", ap.ssid).put("bssid", ap.bssid)
                        .put("capabilities", ap.capabilities).put("frequency", ap.frequency)
                        .put("level", ap.level).put("connected", ap.connected));
            }
            JSONObject json = new JSONObject().put("time", mTime).put("access_points", aps);
            if (mHasLocation) {
                json.put("latitude", mLatitude).put("longitude", mLongitude).put("accuracy", (double)mAccuracy);
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
