/*
 * Reads the network test settings from the control answer, fills every missing value with a
 * default, and carries the settings as a Parcelable. The nine speed test settings live in one
 * array indexed like SPEED_TEST_KEYS. The JSON constructor, the parcel pair and getSpeedTestConfig
 * all depend on that order.
 */
package net.valnoria.online.net;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * What a network test pings and which speed test server it uses, from the control answer's
 * "network_test" object. Missing keys (or no object) take the defaults: the API's own host.
 */
public class NetworkTestConfig implements Parcelable {

    public static class SpeedTestConfig {
        public String telemetry;
        public String server;
        public String path;
        public String url_share;
        public String name;
        public String url_download;
        public String url_upload;
        public String url_ping;
        public String url_getip;
    }

    /**
     * Index i names the JSON key for mSpeedTest[i] and for values[i] in the constructor.
     * getSpeedTestConfig reads the array by the same indices, so a reordering must change all
     * three.
     */
    private static final String[] SPEED_TEST_KEYS = {"telemetry", "server", "path", "url_share", "name",
            "url_download", "url_upload", "url_ping", "url_getip"};

    private final int mPingGatewayNumPackets;
    private final int mPingGatewayPacketSize;
    private final int mPingInternetNumPackets;
    private final String mPingInternetAddress;
    private final String[] mSpeedTest = new String[SPEED_TEST_KEYS.length];

    public static final Creator<NetworkTestConfig> CREATOR = new Creator<NetworkTestConfig>() {
        @Override
        public NetworkTestConfig createFromParcel(Parcel in) {
            return new NetworkTestConfig(in);
        }

        @Override
        public NetworkTestConfig[] newArray(int size) {
            return new NetworkTestConfig[size];
        }
    };

    /**
     * A null object is replaced by an empty one so that every setting takes its default. For
     * example, with no JSON both ping counts are 4 and the internet ping target is the host part
     * of APIRequest.BASE_URL.
     */
    public NetworkTestConfig(JSONObject json) {
        if (null == json) {
            json = new JSONObject();
        }
        mPingGatewayNumPackets = json.optInt("ping_gateway_num_packets", 4);
        mPingGatewayPacketSize = json.optInt("ping_gateway_packet_size", 0);
        mPingInternetNumPackets = json.optInt("ping_internet_num_packets", 4);
        mPingInternetAddress = json.optString("ping_internet_address", Uri.parse(APIRequest.BASE_URL).getHost());

        JSONObject st = json.optJSONObject("speed_test");
        // Defaults per key, in SPEED_TEST_KEYS order; the server default is the API base URL with
        // "speedtest/" appended.
        String[] values = {"basic", APIRequest.BASE_URL + "speedtest/", "telemetry", "results?id=",
                "default", "garbage", "empty", "empty", "getIP"};
        for (int i = 0; i < values.length; i++) {
            // A present "speed_test" object overrides only the keys it has; each missing key keeps
            // its own default.
            mSpeedTest[i] = null != st ? st.optString(SPEED_TEST_KEYS[i], values[i]) : values[i];
        }
    }

    private NetworkTestConfig(Parcel in) {
        mPingGatewayNumPackets = in.readInt();
        mPingGatewayPacketSize = in.readInt();
        mPingInternetNumPackets = in.readInt();
        mPingInternetAddress = in.readString();
        // Reads into the existing fixed-size array, so the count written by writeStringArray must
        // equal SPEED_TEST_KEYS.length. That holds for arrays written by this class.
        in.readStringArray(mSpeedTest);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPingGatewayNumPackets);
        dest.writeInt(mPingGatewayPacketSize);
        dest.writeInt(mPingInternetNumPackets);
        dest.writeString(mPingInternetAddress);
        dest.writeStringArray(mSpeedTest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPingGatewayNumPackets() {
        return mPingGatewayNumPackets;
    }

    public int getPingGatewayPacketSize() {
        return mPingGatewayPacketSize;
    }

    public int getPingInternetNumPackets() {
        return mPingInternetNumPackets;
    }

    public String getPingInternetAddress() {
        return mPingInternetAddress;
    }

    /**
     * Returns a new object on each call, so changing its fields does not alter this config.
     */
    public SpeedTestConfig getSpeedTestConfig() {
        SpeedTestConfig config = new SpeedTestConfig();
        config.telemetry = mSpeedTest[0];
        config.server = mSpeedTest[1];
        config.path = mSpeedTest[2];
        config.url_share = mSpeedTest[3];
        config.name = mSpeedTest[4];
        config.url_download = mSpeedTest[5];
        config.url_upload = mSpeedTest[6];
        config.url_ping = mSpeedTest[7];
        config.url_getip = mSpeedTest[8];
        return config;
    }
}
