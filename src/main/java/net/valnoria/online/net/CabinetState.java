/*
 * Reads and writes the cabinet session in the default SharedPreferences: CabinetRequest saves the
 * token and the profile JSON, and other code reads them. An instance is a snapshot taken at
 * construction, so a later save is seen only by a new instance.
 */
package net.valnoria.online.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import net.valnoria.online.DeferralInfo;
import net.valnoria.online.FreeWifiNumber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cabinet session: the token and the last profile, both kept in the default preferences so
 * that the workers and a new start find them.
 */
public class CabinetState {

    private static final String KEY_TOKEN = "cabinet.token";
    private static final String KEY_PROFILE = "cabinet.profile";

    private final String mToken;
    private final JSONObject mProfile;

    public CabinetState(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing token stays null, which getLoginState treats as logged out.
        mToken = preferences.getString(KEY_TOKEN, null);
        JSONObject profile;
        try {
            profile = new JSONObject(preferences.getString(KEY_PROFILE, "{}"));
        } catch (JSONException e) {
            Log.e("MOB_CAB", "Exception", e);
            profile = new JSONObject();
        }
        mProfile = profile;
    }

    static void save(Context ctx, String token, JSONObject profile) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // A null token leaves the stored one in place, so a profile refresh without a token keeps
        // the session.
        if (token != null) {
            editor.putString(KEY_TOKEN, token);
        }
        if (profile != null) {
            editor.putString(KEY_PROFILE, profile.toString());
        }
        // commit writes synchronously; CabinetRequest calls this from its background thread.
        editor.commit();
    }

    public static void clear(Context ctx) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .remove(KEY_TOKEN).remove(KEY_PROFILE).commit();
    }

    public static String getToken(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_TOKEN, null);
    }

    public boolean getLoginState() {
        return mToken != null && !mToken.isEmpty();
    }

    public String getAccount() {
        // optString yields an empty string when the key is absent.
        return mProfile.optString("account");
    }

    public String getName() {
        return mProfile.optString("name");
    }

    public String getBalance() {
        return mProfile.optString("balance");
    }

    public String getTariff() {
        return mProfile.optString("tariff");
    }

    public ArrayList<FreeWifiNumber> getFreeWifiNumbers() {
        ArrayList<FreeWifiNumber> numbers = new ArrayList<>();
        JSONArray array = mProfile.optJSONArray("freewifi");
        // A missing freewifi array gives an empty list; entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject number = array.optJSONObject(i);
            if (number != null) {
                numbers.add(new FreeWifiNumber(number.optString("number"), number.optString("password")));
            }
        }
        return numbers;
    }

    public DeferralInfo getDeferralInfo() {
        // optJSONObject returns null for a deferral that is missing or not an object, and that
        // null is passed on.
        return new DeferralInfo(mProfile.optJSONObject("deferral"));
    }
}
