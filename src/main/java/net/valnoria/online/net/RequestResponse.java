/*
 * Interprets a finished request's JSON reply, which has a "status" field, a "data" payload and, on
 * error, a "messages" array. Success is set only when the status is "success"; every other outcome
 * leaves it false.
 */
package net.valnoria.online.net;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestResponse {
    private boolean mSuccess;
    private JSONObject mJsonObject;
    private String mErrorMessage;

    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * Both getters read the "data" key and need a reply that parsed, so they suit successful
     * responses.
     */
    public JSONArray getJsonArray() throws JSONException {
        return mJsonObject.getJSONArray("data");
    }

    public JSONObject getJsonObject() throws JSONException {
        return mJsonObject.getJSONObject("data");
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    RequestResponse() {
    }

    RequestResponse(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /**
     * A null response text, which a non-200 finish leaves, leaves every field unset. Error
     * messages are joined with no separator. An unknown status sets neither the flag nor a
     * message.
     */
    public RequestResponse(POSTRequest req) {
        String responseText = req.getResponseText();
        if (null == responseText) {
            return;
        }
        try {
            mJsonObject = new JSONObject(responseText);
            String status = mJsonObject.getString("status");
            switch (status) {
                case "success":
                    mSuccess = true;
                    break;
                case "error":
                    if (mJsonObject.has("messages")) {
                        StringBuilder sb = new StringBuilder();
                        JSONArray messages = mJsonObject.getJSONArray("messages");
                        for (int i = 0; i < messages.length(); i++)
                            sb.append(messages.getString(i));
                        mErrorMessage = sb.toString();
                    }
                    break;
            }
        } catch (JSONException e) {
            // Bad JSON or a missing status is logged here, and the response stays a failure with
            // no message.
            Log.e("MOB_CAB", "Exception", e);
            mErrorMessage = null;
        }
    }
}
