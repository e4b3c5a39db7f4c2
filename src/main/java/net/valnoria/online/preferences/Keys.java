/*
 * Reads and writes the app's settings in the default SharedPreferences: a hotspot auto-login flag
 * and a money-notification setting made of an enabled flag, an amount and the time it was last
 * updated. Each reader falls back to a fixed default when a key is absent. The update method
 * writes all of its keys through one editor.
 */
package net.valnoria.online.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

@SuppressWarnings("WeakerAccess")
public class Keys {
    static final String KEY_NOTIF_MONEY_ENABLE = "pref_money_notif_enable";
    static final String KEY_NOTIF_MONEY = "pref_money_notif";
    private static final String KEY_NOTIF_MONEY_TIME = "pref_money_notif_time";
    static final String KEY_AUTO_LOGIN = "pref_auto_login";

    /**
     * Amount used when none is stored. MoneyNotificationPreference also uses it as its starting
     * and XML fallback value.
     */
    static final int DEFAULT_MONEY_VALUE = 30;
    public static class MoneyNotification {
        public boolean enabled;
        public int money;
        public long time;
    }

    /**
     * Auto-login counts as on until the key has been written.
     */
    public static boolean isHotspotAutoLoginEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_AUTO_LOGIN, true);
    }

    public static MoneyNotification getMoneyNotification(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        MoneyNotification res = new MoneyNotification();
        res.money = sPref.getInt(KEY_NOTIF_MONEY, DEFAULT_MONEY_VALUE);
        res.enabled = sPref.getBoolean(KEY_NOTIF_MONEY_ENABLE, false);
        // A time of 0 means the setting has never been updated.
        res.time = sPref.getLong(KEY_NOTIF_MONEY_TIME, 0);
        return res;
    }

    public static void updateMoneyNotification(Context context, boolean enabled, int money, boolean disableEdit) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_NOTIF_MONEY_ENABLE, enabled);
        // The amount is kept unchanged only when both flags are false: for example, (false, 50,
        // false) disables the notification but leaves the stored amount as it was. The timestamp
        // is refreshed in every case.
        if (enabled || disableEdit)
            editor.putInt(KEY_NOTIF_MONEY, money);
        editor.putLong(KEY_NOTIF_MONEY_TIME, System.currentTimeMillis());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
