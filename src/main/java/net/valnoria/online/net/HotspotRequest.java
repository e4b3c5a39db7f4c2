/*
 * Runs one hotspot operation (connectivity test, login, trial login, status or logout) on a
 * background thread and reports the outcome to a Listener on the main thread. A do* method stores
 * its inputs and the mode, then starts the task, and doInBackground picks the path by mode. Every
 * HTTP exchange goes through exchange(), which leaves the status code and body in mCode and mPage
 * for field() and status() to read. The resulting RESULT_ code is turned by onPostExecute into
 * exactly one Listener callback, which uses the mError or mStatistics set along the way.
 */
package net.valnoria.online.net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valnoria.online.MACKeeper;
import net.valnoria.online.Utils;

/**
 * Talks to the FreeWiFi hotspot's login portal. The login page carries an octal-encoded CHAP id
 * and challenge; the password goes as MD5(id + password + challenge). The portal knows the client
 * by its address, so status and logout carry no credentials.
 */
public class HotspotRequest extends AsyncTask<Void, Void, Integer> {

    public interface Listener {
        void onHotspotError(String err, boolean checkOnly);

        void onHotspotUnexpectedResponse();

        void onHotspotUnready();

        void onHotspotHaveInternet(boolean connectionActive);

        void onHotspotPortal();

        void onHotspotStatus(Statistics stats);

        void onHotspotTrialEnd();

        void onHotspotLoggedOut();

        void onHotspotRequestCancelled();

        Context getContext();
    }

    public static class Statistics {
        public String login;
        public boolean trial;
        public long sessionTime;
        public long sessionTimeLeft;
        public long bytesIn;
        public long bytesOut;
    }

    /**
     * Selects the path in doInBackground; any value not matched there, including MODE_LOGOUT,
     * takes the logout branch.
     */
    private static final int MODE_TEST = 0;
    private static final int MODE_LOGIN = 1;
    private static final int MODE_TRIAL = 2;
    private static final int MODE_STATUS = 3;
    private static final int MODE_LOGOUT = 4;

    /**
     * Returned by doInBackground and dispatched in onPostExecute; RESULT_UNEXPECTED and any
     * unmatched value end in onHotspotUnexpectedResponse.
     */
    private static final int RESULT_ERROR = 0;
    private static final int RESULT_UNEXPECTED = 1;
    private static final int RESULT_UNREADY = 2;
    private static final int RESULT_INTERNET = 3;
    private static final int RESULT_PORTAL = 4;
    private static final int RESULT_STATUS = 5;
    private static final int RESULT_TRIAL_END = 6;
    private static final int RESULT_LOGGED_OUT = 7;

    /**
     * Applied separately to connecting and to reading, 10 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 10_000;

    private final Listener mListener;
    /**
     * The system property named here, when set, replaces the default portal base. Paths such as
     * "login" and "status" are appended directly, so the value must end with a slash.
     */
    private final String mPortalUrl = System.getProperty("valnoria.portal", "http://login.freewifi.valnoria.net/");
    /**
     * Overridable the same way; the test expects this URL to answer 204 when the network is open.
     */
    private final String mCheckUrl = System.getProperty("valnoria.check", "http://connectivitycheck.valnoria.net/generate_204");
    private int mMode;
    /**
     * Set only by doTest and passed back with onHotspotError. It is false for the other modes,
     * since each instance runs a single operation.
     */
    private boolean mCheckOnly;
    private String mLogin;
    private String mPassword;
    private String mError;
    private Statistics mStatistics;

    // Answer of the last exchange.
    private int mCode;
    private String mPage;

    public HotspotRequest(Listener l) {
        mListener = l;
    }

    public void doTest(boolean checkOnly) {
        mCheckOnly = checkOnly;
        start(MODE_TEST);
    }

    public void doLogin(String login, String password) {
        mLogin = login;
        mPassword = password;
        start(MODE_LOGIN);
    }

    /**
     * The portal's trial goes by the device's MAC, sent as the user name "T-<mac>".
     */
    public void doTrial() {
        mLogin = "T-" + MACKeeper.getMacAddress();
        start(MODE_TRIAL);
    }

    public void doStatus() {
        start(MODE_STATUS);
    }

    public void doLogout() {
        start(MODE_LOGOUT);
    }

    /**
     * AsyncTask allows execute() only once per instance, so a HotspotRequest serves a single do*
     * call; a second call throws IllegalStateException.
     */
    private void start(int mode) {
        mMode = mode;
        execute();
    }

    /**
     * Performs one request: a GET, or a POST when body is given. Redirects are not followed, so
     * callers see a 3xx code and test for it themselves.
     */
    private void exchange(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setUseCaches(false);
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("utf-8"));
                out.close();
            }
            mCode = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so the error
            // stream is read instead. That stream may be null, which leaves the page empty.
            InputStream in = mCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    page.write(buffer, 0, n);
                }
                in.close();
            }
            mPage = page.toString("utf-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A hidden field of the portal's page: name="key" value="...", or null.
     */
    private String field(String name) {
        // Expects the name attribute right before the value attribute, with only whitespace
        // between; other attribute orders are not found. The first match wins, and its value is
        // HTML-unescaped through Html.fromHtml.
        Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"\\s+value=\"([^\"]*)\"").matcher(mPage);
        return m.find() ? Html.fromHtml(m.group(1)).toString() : null;
    }

    /**
     * Interprets the answer to a login POST. A redirect means success and is followed by a status
     * query; otherwise the page's "error" field, if present, becomes the message for
     * onHotspotError.
     */
    private int loginResult() throws IOException {
        if (mCode / 100 == 3) {
            return status();
        }
        mError = field("error");
        return mError != null ? RESULT_ERROR : RESULT_UNEXPECTED;
    }

    /**
     * Fetches the status page. It returns RESULT_STATUS with mStatistics filled, RESULT_TRIAL_END
     * or RESULT_LOGGED_OUT from the login page shown instead, or RESULT_UNEXPECTED when neither
     * page is recognised.
     */
    private int status() throws IOException {
        exchange(mPortalUrl + "status", null);
        if (mCode != HttpURLConnection.HTTP_OK) {
            return RESULT_UNEXPECTED;
        }
        String login = field("username");
        if (login == null) {
            // Not logged in: the portal shows its login page, which tells whether a trial ran out.
            if (field("chap-challenge") == null) {
                return RESULT_UNEXPECTED;
            }
            return "yes".equals(field("trial-ended")) ? RESULT_TRIAL_END : RESULT_LOGGED_OUT;
        }
        try {
            Statistics stats = new Statistics();
            stats.login = login;
            stats.trial = "yes".equals(field("trial"));
            // Long.parseLong also throws NumberFormatException for a null, so a missing counter
            // field ends in RESULT_UNEXPECTED and mStatistics is not replaced by a partial object.
            stats.sessionTime = Long.parseLong(field("uptime-secs"));
            stats.sessionTimeLeft = Long.parseLong(field("session-time-left-secs"));
            stats.bytesIn = Long.parseLong(field("bytes-in"));
            stats.bytesOut = Long.parseLong(field("bytes-out"));
            mStatistics = stats;
            return RESULT_STATUS;
        } catch (NumberFormatException e) {
            return RESULT_UNEXPECTED;
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            switch (mMode) {
                case MODE_TEST:
                    exchange(mCheckUrl, null);
                    if (mCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        return RESULT_INTERNET;
                    }
                    // A captive hotspot redirects the check to its portal or answers with its page.
                    if (mCode == HttpURLConnection.HTTP_OK || mCode / 100 == 3) {
                        return RESULT_PORTAL;
                    }
                    // Example: a 503 from the gateway gives RESULT_UNREADY, while a 404 gives
                    // RESULT_UNEXPECTED.
                    return mCode / 100 == 5 ? RESULT_UNREADY : RESULT_UNEXPECTED;

                case MODE_LOGIN: {
                    exchange(mPortalUrl + "login", null);
                    if (mCode / 100 == 3) {
                        // Already logged in: the portal sends us to the status.
                        return status();
                    }
                    String id = field("chap-id");
                    String challenge = field("chap-challenge");
                    // Both CHAP values are required; a 200 page without them is not treated as the
                    // login page.
                    if (mCode != HttpURLConnection.HTTP_OK || id == null || challenge == null) {
                        return RESULT_UNEXPECTED;
                    }
                    String hash;
                    try {
                        // Exceptions from decoding the octal id and challenge or from hashing are
                        // caught below and reported as RESULT_UNEXPECTED.
                        hash = Utils.calculateHash(Utils.parseOctalString(id), mPassword.getBytes("utf-8"),
                                Utils.parseOctalString(challenge));
                    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                        return RESULT_UNEXPECTED;
                    }
                    // The login name is URL-encoded, while the hash is sent as Utils.calculateHash
                    // returns it.
                    exchange(mPortalUrl + "login", "username=" + URLEncoder.encode(mLogin, "utf-8")
                            + "&password=" + hash);
                    return loginResult();
                }

                case MODE_TRIAL:
                    // A trial login posts only the username built by doTrial, with no password.
                    exchange(mPortalUrl + "login", "username=" + URLEncoder.encode(mLogin, "utf-8"));
                    return loginResult();

                case MODE_STATUS:
                    return status();

                default:
                    exchange(mPortalUrl + "logout", null);
                    return mCode == HttpURLConnection.HTTP_OK ? RESULT_LOGGED_OUT : RESULT_UNEXPECTED;
            }
        } catch (IOException e) {
            // Connected to the access point, but its gateway does not answer yet.
            if (mMode == MODE_TEST && (e instanceof ConnectException
                    || e instanceof SocketTimeoutException || e instanceof UnknownHostException)) {
                // These network errors count as not ready only in the test mode; in the other
                // modes they become RESULT_ERROR with the exception's message.
                return RESULT_UNREADY;
            }
            Log.e("MOB_CAB", "Exception", e);
            mError = e.getMessage();
            return RESULT_ERROR;
        }
    }

    @Override
    protected void onCancelled(Integer result) {
        // Called instead of onPostExecute when the task was cancelled, so no result callback
        // follows.
        mListener.onHotspotRequestCancelled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        switch (result) {
            case RESULT_INTERNET:
                // The test reaches this only on a 204, so the argument is always true here.
                mListener.onHotspotHaveInternet(true);
                break;
            case RESULT_PORTAL:
                mListener.onHotspotPortal();
                break;
            case RESULT_UNREADY:
                mListener.onHotspotUnready();
                break;
            case RESULT_STATUS:
                mListener.onHotspotStatus(mStatistics);
                break;
            case RESULT_TRIAL_END:
                mListener.onHotspotTrialEnd();
                break;
            case RESULT_LOGGED_OUT:
                mListener.onHotspotLoggedOut();
                break;
            case RESULT_ERROR:
                mListener.onHotspotError(mError, mCheckOnly);
                break;
            default:
                mListener.onHotspotUnexpectedResponse();
                break;
        }
    }
}
