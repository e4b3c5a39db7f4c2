/*
 * An immutable push letter with a JSON round trip: toJSON writes the five fields under fixed keys,
 * and fromJSON rebuilds a Letter from them.
 */
package net.valnoria.online;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push letter. A user letter belongs to the account it was sent to; time is in seconds.
 */
public class Letter {
    private final boolean mUser;
    private final String mId;
    private final String mTitle;
    private final String mBody;
    private final long mTime;

    public Letter(boolean user, String id, String title, String body, long time) {
        mUser = user;
        mId = id;
        mTitle = title;
        mBody = body;
        mTime = time;
    }

    boolean isUser() {
        return mUser;
    }

    String getId() {
        return mId;
    }

    String getTitle() {
        return mTitle;
    }

    String getBody() {
        return mBody;
    }

    long getTime() {
        return mTime;
    }

    JSONObject toJSON() throws JSONException {
        return new JSONObject().put("user", mUser).put("id", mId).put("title", mTitle)
                .put("body", mBody).put("time", mTime);
    }

    /**
     * user and id are required and throw JSONException when missing, while a missing title or body
     * becomes an empty string and a missing time becomes 0.
     */
    static Letter fromJSON(JSONObject o) throws JSONException {
        return new Letter(o.getBoolean("user"), o.getString("id"), o.optString("title"),
                o.optString("body"), o.optLong("time"));
    }
}
