/*
 * Posts device and connection statistics to the device/stats endpoint at most about once per
 * period and, after a successful post with a token, syncs money notification preferences through a
 * CabinetRequest. The last send time in the default SharedPreferences gates start and is saved
 * before sending, so the next window counts from the attempt, not from a success. Work runs on its
 * own thread; the job ends through endJob, either right after a failed post or exception, or from
 * a cabinet callback. cancel shares the worker's lock with the sync setup and clears mThread, so a
 * send still in progress does not start the sync.
 */
package net.valnoria.online.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;

import net.valnoria.online.Installation;
import net.valnoria.online.MACKeeper;
import net.valnoria.online.net.APIRequest;
import net.valnoria.online.net.CabinetRequest;
import net.valnoria.online.net.CabinetState;
import net.valnoria.online.net.RequestResponse;
import net.valnoria.online.preferences.Keys;

/**
 * Worker class which send statistics about device and environment to server. This worker
 * is started every STATS_SEND_PERIOD_MILLIS and checks time of last send in SharedPreferences
 */
public class StatsSendWorker implements Worker, CabinetRequest.OnCabinetPreferenceSyncListener {
    /**
     * The two constants make start accept once 14 minutes have passed: after a send at minute 0, a
     * start at minute 13 returns false and one at minute 14 proceeds.
     */
    static final long STATS_SEND_PERIOD_MILLIS = 15 * 60 * 1_000; // 15 min
    private static final long STATS_SEND_DELTA_MILLIS = 60 * 1_000; // 1 min
    private static final String KEY_LAST_STATS_SEND_TIME = "lastStatsSendTime";

    private final WorkerCallback mListener;
    private final int mWorkerId;
    private Thread mThread;
    private CabinetRequest mCabinetRequest;

    StatsSendWorker(final WorkerCallback listener, final int workerId) {
        mListener = listener;
        mWorkerId = workerId;
    }

    @Override
    public boolean start(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // 0 when no send has been recorded, so the first start always passes the check.
        long lastSendTime = preferences.getLong(KEY_LAST_STATS_SEND_TIME, 0L);

        long currentTime = System.currentTimeMillis();

        // Sent time should match period. Set small (1 min) delta if last send happened too early
        if ((currentTime - lastSendTime) < STATS_SEND_PERIOD_MILLIS - STATS_SEND_DELTA_MILLIS) {
            return false;
        }

        SharedPreferences.Editor editor = preferences.edit();

        // Recorded before the thread runs, so an overlapping start within the window is refused
        // even if this send later fails.
        editor.putLong(KEY_LAST_STATS_SEND_TIME, currentTime);
        editor.apply();

        mThread = new Thread(() -> {
            // lastSendTime is the value read before the overwrite, so last_request measures the
            // time since the previous attempt.
            ArrayList<String> fields = createFields(context, lastSendTime);

            String token = CabinetState.getToken(context);

            try {
                APIRequest request = new APIRequest("device/stats");

                if (null != token && !token.isEmpty()) {
                    request.setBearerAuthorization(token);
                }

                for (String field: fields) {
                    request.addField(field);
                }

                request.finish();

                // Preference sync follows only a successful request with a token. Inside the
                // lambda, `this` is the worker, which receives the sync callbacks and finishes the
                // job. A cancel during the send has cleared mThread: then nothing more happens.
                if (new RequestResponse(request).isSuccess() && null != token) {
                    synchronized (this) {
                        if (null == mThread) return;
                        mCabinetRequest = new CabinetRequest(this, token);

                        mCabinetRequest.doPreferenceSync();
                    }
                } else {
                    endJob();
                }
            } catch (IOException | NullPointerException e) {
                Log.e("MOB_CAB", "Exception", e);

                endJob();
            }
        });

        mThread.start();

        return true;
    }

    @Override
    public synchronized boolean cancel() {
        if (null != mThread) {
            mThread.interrupt();
            mThread = null;
        }

        if (null != mCabinetRequest) {
            mCabinetRequest.cancel(true);
            mCabinetRequest = null;
        }

        return false;
    }

    @Override
    public int getId() {
        return mWorkerId;
    }

    private void endJob() {
        // Clears both references so a later cancel finds nothing to interrupt, then reports the
        // failure flag false.
        mThread = null;
        mCabinetRequest = null;

        if (null != mListener) {
            mListener.onWorkerJobFinished(mWorkerId, false);
        }
    }

    /**
     * Each entry after the first begins with "&", so joined in order they form one query-style
     * string.
     */
    private ArrayList<String> createFields(final Context context, final long lastSendTime) {
        // Called before getMacAddress is read further down.
        MACKeeper.obtainMacAddress(context);

        ArrayList<String> fields = new ArrayList<>(15);

        fields.add("device_id="+ Installation.androidId(context));
        fields.add("&install_id=" + Installation.id(context));
        fields.add("&last_request="+ (0L != lastSendTime ?
                (System.currentTimeMillis() - lastSendTime) / 1_000L : 0L));
        fields.add("&release=" + Build.VERSION.RELEASE);
        fields.add("&sdk=" + Build.VERSION.SDK_INT);
        fields.add("&board=" + Build.BOARD);
        fields.add("&brand=" + Build.BRAND);
        fields.add(String.format("&device=%s %s", Build.MANUFACTURER, Build.MODEL));
        fields.add("&hardware=" + Build.HARDWARE);
        fields.add("&mac=" + MACKeeper.getMacAddress());
        fields.add("&version=1.14");

        String fcmToken = MessagingService.getFcmToken(context);

        // The FCM token field is left out when no token is stored.
        if (null != fcmToken) {
            fields.add("&fcm_token=" + fcmToken);
        }

        // The Wi-Fi frequency is added only from Lollipop up and only while Wi-Fi is connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (null != connManager) {
                NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (null != wifi && wifi.isConnected()) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);

                    if (null != wifiManager) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        if (null != wifiInfo) {
                            fields.add("&freq=" + wifiInfo.getFrequency());
                        }
                    }
                }
            }
        }

        return fields;
    }

    @Override
    public void onCabinetRequestCancelled() {
        endJob();
    }

    @Override
    public void onCabinetFreeWifiPing(boolean success) {
        endJob();
    }

    @Override
    public void onCabinetInvalidToken() {
        endJob();
    }

    @Override
    public void onCabinetError(String error) {
        endJob();
    }

    @Override
    public void onCabinetPreferenceSync(boolean enabled, int money) {
        // Stores the server's values only if the callback still supplies a context, then ends the
        // job.
        if (null != mListener) {
            Context context = mListener.getContext();

            if (null != context) {
                Keys.updateMoneyNotification(context, enabled, money, false);
            }
        }

        endJob();
    }
}
