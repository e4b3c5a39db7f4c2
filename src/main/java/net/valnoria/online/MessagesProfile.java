/*
 * Keeps two letter lists in memory, public and per-account, and moves them to and from one
 * SharedPreferences file as JSON array strings. Public letters sit under one key, and each
 * account's letters sit under "user." plus the account name. The restore methods replace a list's
 * contents, addMessage adds a letter unless its id is already in either list, storeAll writes the
 * lists back, and getLetters merges them for display. Callers must restore before adding, because
 * storeAll overwrites the saved arrays with whatever is in memory.
 */
package net.valnoria.online;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stored letters: the public ones and those of one account, each kept as a JSON array in the
 * "messages" SharedPreferences.
 */
public class MessagesProfile {
    private static final String PREFS_NAME = "messages";
    private static final String KEY_PUBLIC = "public";
    /**
     * An account "42" is stored under the key "user.42".
     */
    private static final String KEY_USER_PREFIX = "user.";

    private final ArrayList<Letter> mPublic = new ArrayList<>();
    private final ArrayList<Letter> mUser = new ArrayList<>();

    public void restorePublicProfile(Context ctx) {
        restore(ctx, KEY_PUBLIC, mPublic);
    }

    /**
     * A null or empty user leaves no user letters.
     */
    public void restoreUserProfile(Context ctx, String user) {
        if (user == null || user.isEmpty())
            mUser.clear();
        else
            restore(ctx, KEY_USER_PREFIX + user, mUser);
    }

    /**
     * The duplicate check runs over both lists through getLetters, so an id already held as a
     * public letter also rejects a user letter; in that case it returns false and adds nothing.
     */
    public boolean addMessage(Letter letter) {
        for (Letter l : getLetters()) {
            if (l.getId().equals(letter.getId()))
                return false;
        }
        (letter.isUser() ? mUser : mPublic).add(letter);
        return true;
    }

    public void storeAll(Context ctx, String user) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        editor.putString(KEY_PUBLIC, toJSON(mPublic));
        // With no user, the account key is left as it was, while the public key is always
        // rewritten.
        if (user != null && !user.isEmpty())
            editor.putString(KEY_USER_PREFIX + user, toJSON(mUser));
        editor.apply();
    }

    /**
     * Public and user letters together, newest first.
     */
    ArrayList<Letter> getLetters() {
        ArrayList<Letter> res = new ArrayList<>(mPublic);
        res.addAll(mUser);
        // Sorts by time in descending order; Collections.sort is stable, so letters with equal
        // times keep public before user.
        Collections.sort(res, (a, b) -> Long.compare(b.getTime(), a.getTime()));
        return res;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void restore(Context ctx, String key, ArrayList<Letter> list) {
        list.clear();
        try {
            // A missing key reads as "[]" and gives an empty list; on a parse error the list keeps
            // only the letters read before the error.
            JSONArray arr = new JSONArray(prefs(ctx).getString(key, "[]"));
            for (int i = 0; i < arr.length(); ++i)
                list.add(Letter.fromJSON(arr.getJSONObject(i)));
        } catch (JSONException e) {
            Log.e("MOB_CAB", "Exception", e);
        }
    }

    private static String toJSON(ArrayList<Letter> list) {
        JSONArray arr = new JSONArray();
        try {
            // If one letter fails to serialize, the loop stops and the array holds only the
            // letters before it, and that shorter array is what gets saved.
            for (Letter l : list)
                arr.put(l.toJSON());
        } catch (JSONException e) {
            Log.e("MOB_CAB", "Exception", e);
        }
        return arr.toString();
    }
}
