/*
 * Holds the outcome of one network test and moves it between components as a Parcelable and to the
 * API as JSON. The parcel format writes an int flag of 1 or 0 before each nullable ping list and
 * before the speed test summary, whose fields are written one by one. The Parcel constructor must
 * read the same sequence. toJSONObject leaves out any part that is null and returns null if
 * building the JSON fails.
 */
package net.valnoria.online.net;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import net.valnoria.online.speedtest.SpeedTestSummary;

/**
 * The result of a network test. A stage that failed leaves its part null.
 */
public class NetworkTestInfo implements Parcelable {
    private final int mRssi;
    private final double mLatitude;
    private final double mLongitude;
    private final long mTime;
    private final String mIpAddress;
    private final String mGateway;
    private final ArrayList<String> mPingGatewayInfo;
    private final ArrayList<String> mPingInternetInfo;
    private final SpeedTestSummary mSpeedTestSummary;
    private final AccessPointList mAccessPointList;

    public static final Creator<NetworkTestInfo> CREATOR = new Creator<NetworkTestInfo>() {
        @Override
        public NetworkTestInfo createFromParcel(Parcel in) {
            return new NetworkTestInfo(in);
        }

        @Override
        public NetworkTestInfo[] newArray(int size) {
            return new NetworkTestInfo[size];
        }
    };

    public NetworkTestInfo(int rssi, double latitude, double longitude, long time, String ipAddress, String gateway,
                           ArrayList<String> pingGatewayInfo, ArrayList<String> pingInternetInfo,
                           SpeedTestSummary speedTestSummary, AccessPointList accessPointList) {
        mRssi = rssi;
        mLatitude = latitude;
        mLongitude = longitude;
        mTime = time;
        mIpAddress = ipAddress;
        mGateway = gateway;
        mPingGatewayInfo = pingGatewayInfo;
        mPingInternetInfo = pingInternetInfo;
        mSpeedTestSummary = speedTestSummary;
        mAccessPointList = accessPointList;
    }

    private NetworkTestInfo(Parcel in) {
        mRssi = in.readInt();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mTime = in.readLong();
        mIpAddress = in.readString();
        mGateway = in.readString();
        // Each flag comes before its list, so the reads must run in exactly the writing order; a
        // swapped pair would misread every later field.
        mPingGatewayInfo = 0 != in.readInt() ? in.createStringArrayList() : null;
        mPingInternetInfo = 0 != in.readInt() ? in.createStringArrayList() : null;
        // The summary is rebuilt field by field, all seven in the order writeToParcel writes them.
        if (0 != in.readInt()) {
            mSpeedTestSummary = new SpeedTestSummary();
            mSpeedTestSummary.downloadMbps = in.readDouble();
            mSpeedTestSummary.uploadMbps = in.readDouble();
            mSpeedTestSummary.pingMsec = in.readDouble();
            mSpeedTestSummary.jitterMsec = in.readDouble();
            mSpeedTestSummary.ipInfo = in.readString();
            mSpeedTestSummary.id = in.readString();
            mSpeedTestSummary.shareURL = in.readString();
        } else {
            mSpeedTestSummary = null;
        }
        // Written with writeParcelable, so a null list reads back as null.
        mAccessPointList = in.readParcelable(AccessPointList.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRssi);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeLong(mTime);
        dest.writeString(mIpAddress);
        dest.writeString(mGateway);
        // 1 marks a present list. A null list writes only the 0 flag, so it reads back as null
        // rather than as an empty list.
        dest.writeInt(null != mPingGatewayInfo ? 1 : 0);
        if (null != mPingGatewayInfo) dest.writeStringList(mPingGatewayInfo);
        dest.writeInt(null != mPingInternetInfo ? 1 : 0);
        if (null != mPingInternetInfo) dest.writeStringList(mPingInternetInfo);
        dest.writeInt(null != mSpeedTestSummary ? 1 : 0);
        if (null != mSpeedTestSummary) {
            dest.writeDouble(mSpeedTestSummary.downloadMbps);
            dest.writeDouble(mSpeedTestSummary.uploadMbps);
            dest.writeDouble(mSpeedTestSummary.pingMsec);
            dest.writeDouble(mSpeedTestSummary.jitterMsec);
            dest.writeString(mSpeedTestSummary.ipInfo);
            dest.writeString(mSpeedTestSummary.id);
            dest.writeString(mSpeedTestSummary.shareURL);
        }
        dest.writeParcelable(mAccessPointList, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getGateway() {
        return mGateway;
    }

    public ArrayList<String> getPingGatewayInfo() {
        return mPingGatewayInfo;
    }

    public ArrayList<String> getPingInternetInfo() {
        return mPingInternetInfo;
    }

    public SpeedTestSummary getSpeedTestSummary() {
        return mSpeedTestSummary;
    }

    public AccessPointList getAccessPointList() {
        return mAccessPointList;
    }

    /**
     * org.json removes a key whose value is null, so a failed ping or a missing access point list
     * leaves its key out instead of writing a JSON null.
     */
    JSONObject toJSONObject() {
        try {
            JSONObject json = new JSONObject().put("rssi", mRssi).put("latitude", mLatitude)
                    .put("longitude", mLongitude).put("time", mTime).put("ip", mIpAddress).put("gateway", mGateway)
                    .put("ping_gateway", null != mPingGatewayInfo ? new JSONArray(mPingGatewayInfo) : null)
                    .put("ping_internet", null != mPingInternetInfo ? new JSONArray(mPingInternetInfo) : null)
                    .put("access_points", null != mAccessPointList ? mAccessPointList.toJSONObject() : null);
            // The speed test is added only when present; its share URL is carried in the parcel
            // but not put in the JSON.
            if (null != mSpeedTestSummary) {
                json.put("speed_test", new JSONObject().put("download", mSpeedTestSummary.downloadMbps)
                        .put("upload", mSpeedTestSummary.uploadMbps).put("ping", mSpeedTestSummary.pingMsec)
                        .put("jitter", mSpeedTestSummary.jitterMsec).put("ip", mSpeedTestSummary.ipInfo)
                        .put("id", mSpeedTestSummary.id));
            }
            return json;
        } catch (JSONException e) {
            // JSONObject rejects a non-finite double, such as a NaN coordinate or speed; callers
            // then get null instead of a partial object.
            return null;
        }
    }
}
