/*
 * Runs one cabinet API call per instance on a background thread. A do* method records the request
 * kind, method and form fields, then execute starts doInBackground, which posts with the bearer
 * token and follows a login or an added number with a profile fetch. Successful profile and logout
 * answers update CabinetState on the background thread, and onPostExecute turns the result into
 * one listener callback on the main thread. An AsyncTask executes once, so each instance accepts
 * only one do* call.
 */
package net.valnoria.online.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import net.valnoria.online.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cabinet's API requests. Each instance runs one request; login and adding a number then fetch
 * the profile. Answers come to the listener on the main thread.
 */
public class CabinetRequest extends AsyncTask<Void, Void, RequestResponse> {

    public interface OnCabinetBaseListener {
        void onCabinetRequestCancelled();

        void onCabinetFreeWifiPing(boolean ok);

        void onCabinetInvalidToken();

        void onCabinetError(String error);
    }

    /**
     * doPreferenceSync needs a listener of this type; onPostExecute casts to it.
     */
    public interface OnCabinetPreferenceSyncListener extends OnCabinetBaseListener {
        void onCabinetPreferenceSync(boolean enabled, int money);
    }

    /**
     * Every request except ping and preference sync needs a listener of this type; onPostExecute
     * casts to it on success.
     */
    public interface OnCabinetListener extends OnCabinetBaseListener {
        void onCabinetLoggedIn(CabinetState state);

        void onCabinetLoggedOut();

        void onCabinetProfile(CabinetState state);

        void onCabinetDeferral(long seconds);
    }

    /**
     * Request kinds that select the follow-up work in doInBackground and the callback in
     * onPostExecute.
     */
    private static final int REQ_LOGIN = 0;
    private static final int REQ_LOGOUT = 1;
    private static final int REQ_PROFILE = 2;
    private static final int REQ_ADD_NUMBER = 3;
    private static final int REQ_DEFERRAL = 4;
    private static final int REQ_PING = 5;
    private static final int REQ_PREFERENCES = 6;

    private final OnCabinetBaseListener mListener;
    private final Context mContext;
    private String mToken;
    private int mRequest;
    private String mMethod;
    private String mFields = "";
    /**
     * Each send sets this from the response's code field, so after a login the profile answer
     * decides it.
     */
    private boolean mInvalidToken;

    public CabinetRequest(OnCabinetBaseListener l) {
        this(l, null);
    }

    public CabinetRequest(OnCabinetBaseListener l, String token) {
        mListener = l;
        mToken = token;
        // The session is stored through the listener's context: the activity.
        mContext = l instanceof Context ? ((Context) l).getApplicationContext() : null;
    }

    public void doLogin(String login, String password) {
        // Login and password are URL-encoded so that characters such as & or = cannot break the
        // form body.
        start(REQ_LOGIN, "cabinet/login", "login=" + encode(login) + "&password=" + encode(password));
    }

    public void doLogout() {
        start(REQ_LOGOUT, "cabinet/logout", "");
    }

    public void doProfile() {
        start(REQ_PROFILE, "cabinet/profile", "");
    }

    public void doAddFreeWifiNumber(String password) {
        start(REQ_ADD_NUMBER, "cabinet/free-wifi/add", "password=" + encode(password));
    }

    public void doDeferralActivation(int days, String password) {
        start(REQ_DEFERRAL, "cabinet/deferral", "days=" + days + "&password=" + encode(password));
    }

    public void doFreeWifiPing() {
        start(REQ_PING, "free-wifi/ping", "");
    }

    /**
     * Sends no fields; the answer is read for enabled and money, as with the other overload.
     */
    public void doPreferenceSync() {
        start(REQ_PREFERENCES, "cabinet/preferences", "");
    }

    /**
     * Stores the notification settings changed at changeTime (seconds); the server keeps
     * the newer of its own and these, and answers with what it kept.
     */
    public void doPreferenceSync(long changeTime, boolean enabled, int money) {
        start(REQ_PREFERENCES, "cabinet/preferences", "time=" + changeTime
                + "&enabled=" + (enabled ? 1 : 0) + "&money=" + money);
    }

    /**
     * The fields are stored before execute so that doInBackground sees them; a second do* call on
     * the same instance makes execute throw IllegalStateException.
     */
    private void start(int request, String method, String fields) {
        mRequest = request;
        mMethod = method;
        mFields = fields;
        execute();
    }

    /**
     * URLEncoder.encode fails only with UnsupportedEncodingException, an IOException; in that case
     * an empty string is sent.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Posts one request and notes whether the server flagged the token as invalid; a body that is
     * not JSON leaves mInvalidToken unchanged.
     */
    private RequestResponse send(String method, String fields) throws IOException {
        APIRequest request = new APIRequest(method);
        if (mToken != null && !mToken.isEmpty()) {
            request.setBearerAuthorization(mToken);
        }
        // Even an empty body makes the request a POST.
        request.addField(fields);
        request.finish();
        String text = request.getResponseText();
        if (text != null) {
            try {
                mInvalidToken = "invalid_token".equals(new JSONObject(text).optString("code"));
            } catch (JSONException ignored) {
            }
        }
        return new RequestResponse(request);
    }

    @Override
    protected RequestResponse doInBackground(Void... voids) {
        try {
            RequestResponse r = send(mMethod, mFields);
            if (!r.isSuccess()) {
                return r;
            }
            switch (mRequest) {
                case REQ_LOGIN:
                    // getString throws JSONException when token is missing, which lands in the
                    // catch below as an error response.
                    mToken = r.getJsonObject().getString("token");
                    // fall through: the profile follows the login
                case REQ_ADD_NUMBER:
                    // A cancel between the two calls skips the profile fetch; AsyncTask then
                    // delivers onCancelled rather than onPostExecute.
                    if (isCancelled()) {
                        return r;
                    }
                    r = send("cabinet/profile", "");
                    // fall through
                case REQ_PROFILE:
                    // Saves with mToken, which after a login is the new token; save keeps the
                    // stored token when mToken is null.
                    if (r.isSuccess() && mContext != null) {
                        CabinetState.save(mContext, mToken, r.getJsonObject());
                    }
                    break;
                case REQ_LOGOUT:
                    // Reached only after the server accepted the logout, so a failed logout keeps
                    // the local session.
                    if (mContext != null) {
                        CabinetState.clear(mContext);
                    }
                    break;
            }
            return r;
        } catch (IOException | JSONException e) {
            Log.e("MOB_CAB", "Exception", e);
            return new RequestResponse(e.getMessage());
        }
    }

    @Override
    protected void onCancelled(RequestResponse r) {
        mListener.onCabinetRequestCancelled();
    }

    @Override
    protected void onPostExecute(RequestResponse r) {
        // A ping reports plain success before the invalid-token check, so its callback runs even
        // when the token was refused.
        if (mRequest == REQ_PING) {
            mListener.onCabinetFreeWifiPing(r.isSuccess());
            return;
        }
        // An invalid token takes precedence over both the error path and success handling.
        if (mInvalidToken) {
            mListener.onCabinetInvalidToken();
            return;
        }
        if (!r.isSuccess()) {
            String error = r.getErrorMessage();
            // Falls back to a localized message when the response carries none and a context is
            // known.
            if (error == null && mContext != null) {
                error = mContext.getString(R.string.error_bad_response);
            }
            mListener.onCabinetError(error);
            return;
        }

        try {
            // Profile and add-number both reach default: each ended with a profile fetch, which
            // onCabinetProfile reports.
            switch (mRequest) {
                case REQ_PREFERENCES: {
                    JSONObject data = r.getJsonObject();
                    ((OnCabinetPreferenceSyncListener) mListener).onCabinetPreferenceSync(
                            data.getBoolean("enabled"), data.getInt("money"));
                    break;
                }
                case REQ_DEFERRAL:
                    ((OnCabinetListener) mListener).onCabinetDeferral(r.getJsonObject().getLong("seconds"));
                    break;
                case REQ_LOGIN:
                    ((OnCabinetListener) mListener).onCabinetLoggedIn(new CabinetState(mContext));
                    break;
                case REQ_LOGOUT:
                    ((OnCabinetListener) mListener).onCabinetLoggedOut();
                    break;
                default:
                    ((OnCabinetListener) mListener).onCabinetProfile(new CabinetState(mContext));
                    break;
            }
        } catch (JSONException e) {
            mListener.onCabinetError(mContext != null ? mContext.getString(R.string.error_bad_response) : e.getMessage());
        }
    }
}
