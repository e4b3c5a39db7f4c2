/*
 * Holds the control answer parsed from the API's JSON and carries it between Android components as
 * a Parcelable. The JSON constructor reads each key with a lenient opt call, so a missing key
 * yields false, an empty string or zero instead of failing. The nested SipInfo and
 * NetworkTestConfig parse their own parts. writeToParcel and the Parcel constructor must write and
 * read the fields in the same order, with the two nested objects passed through writeParcelable
 * and readParcelable.
 */
package net.valnoria.online.net;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The API's control answer: the latest version and whether this one must be upgraded, the SIP
 * server for support calls and the network test's settings.
 */
public class ControlInfo implements Parcelable {

    /**
     * SIP server settings; a missing key leaves available false, host and transport empty and port
     * 0.
     */
    public static class SipInfo implements Parcelable {
        public boolean available;
        public String host;
        public int port;
        public String transport;

        SipInfo(JSONObject json) {
            available = json.optBoolean("available");
            host = json.optString("host");
            port = json.optInt("port");
            transport = json.optString("transport");
        }

        private SipInfo(Parcel in) {
            available = in.readByte() != 0;
            host = in.readString();
            port = in.readInt();
            transport = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (available ? 1 : 0));
            dest.writeString(host);
            dest.writeInt(port);
            dest.writeString(transport);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SipInfo> CREATOR = new Creator<SipInfo>() {
            @Override
            public SipInfo createFromParcel(Parcel in) {
                return new SipInfo(in);
            }

            @Override
            public SipInfo[] newArray(int size) {
                return new SipInfo[size];
            }
        };
    }

    private final boolean mUpgradeRequired;
    private final String mVersionName;
    private final String mComment;
    private final SipInfo mSipInfo;
    private final NetworkTestConfig mNetworkTestConfig;

    ControlInfo(JSONObject json) {
        mUpgradeRequired = json.optBoolean("upgrade");
        mVersionName = json.optString("version_name");
        mComment = json.optString("comment");
        JSONObject sip = json.optJSONObject("sip");
        mSipInfo = sip != null ? new SipInfo(sip) : null;
        // Unlike the SIP part, this is always built, because NetworkTestConfig turns a missing
        // "network_test" object into defaults. getNetworkTestConfig therefore never returns null
        // for an answer parsed from JSON.
        mNetworkTestConfig = new NetworkTestConfig(json.optJSONObject("network_test"));
    }

    private ControlInfo(Parcel in) {
        mUpgradeRequired = in.readByte() != 0;
        mVersionName = in.readString();
        mComment = in.readString();
        // writeParcelable stores a null marker for a missing SipInfo, so this read gives null back
        // in that case.
        mSipInfo = in.readParcelable(SipInfo.class.getClassLoader());
        mNetworkTestConfig = in.readParcelable(NetworkTestConfig.class.getClassLoader());
    }

    public boolean isUpgradeRequired() {
        return mUpgradeRequired;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public String getComment() {
        return mComment;
    }

    /**
     * Null when the answer has no SIP part.
     */
    public SipInfo getSipInfo() {
        return mSipInfo;
    }

    public NetworkTestConfig getNetworkTestConfig() {
        return mNetworkTestConfig;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as one byte, 1 or 0, which the != 0 test turns back into a boolean
        // when read.
        dest.writeByte((byte) (mUpgradeRequired ? 1 : 0));
        dest.writeString(mVersionName);
        dest.writeString(mComment);
        dest.writeParcelable(mSipInfo, flags);
        dest.writeParcelable(mNetworkTestConfig, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's Parcelable contract needs this static CREATOR to rebuild instances; it calls the
     * private Parcel constructor.
     */
    public static final Creator<ControlInfo> CREATOR = new Creator<ControlInfo>() {
        @Override
        public ControlInfo createFromParcel(Parcel in) {
            return new ControlInfo(in);
        }

        @Override
        public ControlInfo[] newArray(int size) {
            return new ControlInfo[size];
        }
    };
}
