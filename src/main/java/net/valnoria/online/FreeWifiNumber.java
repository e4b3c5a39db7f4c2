/*
 * Holds one FreeWiFi number and its hotspot password as an immutable pair that Android can pass
 * between components through Parcelable; the pair is written by writeToParcel and read back by the
 * private Parcel constructor that CREATOR calls.
 */
package net.valnoria.online;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A FreeWiFi number kept in the cabinet, with the password the hotspot login takes.
 */
public class FreeWifiNumber implements Parcelable {

    private final String mNumber;
    private final String mPassword;

    public FreeWifiNumber(String number, String password) {
        mNumber = number;
        mPassword = password;
    }

    /**
     * Reads the two strings in the order writeToParcel wrote them, number then password; changing
     * the order on only one side would swap the fields.
     */
    private FreeWifiNumber(Parcel in) {
        mNumber = in.readString();
        mPassword = in.readString();
    }

    public String getNumber() {
        return mNumber;
    }

    public String getPassword() {
        return mPassword;
    }

    public static final Creator<FreeWifiNumber> CREATOR = new Creator<FreeWifiNumber>() {
        @Override
        public FreeWifiNumber createFromParcel(Parcel in) {
            return new FreeWifiNumber(in);
        }

        @Override
        public FreeWifiNumber[] newArray(int size) {
            return new FreeWifiNumber[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNumber);
        dest.writeString(mPassword);
    }
}
