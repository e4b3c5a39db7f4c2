/*
 * Sends the stored money notification setting (change time, enabled flag, amount) to the server
 * through a CabinetRequest and, if the server answers with its own values, writes them into local
 * preferences. Every request callback ends the job through endJob, which reports to the
 * WorkerCallback with the failure flag false.
 */
package net.valnoria.online.services;

import android.content.Context;

import net.valnoria.online.net.CabinetRequest;
import net.valnoria.online.net.CabinetState;
import net.valnoria.online.preferences.Keys;

/**
 * Worker class to synchronize preference with server.
 */
public class PreferenceSyncWorker implements Worker, CabinetRequest.OnCabinetPreferenceSyncListener {

    private final WorkerCallback mListener;
    private final int mWorkerId;
    private CabinetRequest mCabinetRequest;

    PreferenceSyncWorker(final WorkerCallback listener, final int workerId) {
        mListener = listener;
        mWorkerId = workerId;
    }

    @Override
    public boolean start(Context context) {
        Keys.MoneyNotification info = Keys.getMoneyNotification(context);
        // Integer division by 1000 drops the last three digits, e.g. 12345 becomes 12.
        long changeTime = info.time / 1_000;

        String token = CabinetState.getToken(context);

        mCabinetRequest = new CabinetRequest(this, token);
        mCabinetRequest.doPreferenceSync(changeTime, info.enabled, info.money);

        // Always true: the outcome arrives only through the CabinetRequest callbacks.
        return true;
    }

    @Override
    public boolean cancel() {
        if (null != mCabinetRequest) {
            mCabinetRequest.cancel(true);
            mCabinetRequest = null;
        }

        return true;
    }

    @Override
    public int getId() {
        return mWorkerId;
    }

    /**
     * Errors, an invalid token and cancellation are all reported with the failure flag false, the
     * same as success.
     */
    private void endJob() {
        mCabinetRequest = null;

        if (null != mListener) {
            mListener.onWorkerJobFinished(mWorkerId, false);
        }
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
        if (null != mListener) {
            // The server's values are stored only if the callback still supplies a context; the
            // job ends either way.
            Context context = mListener.getContext();

            if (null != context) {
                Keys.updateMoneyNotification(context, enabled, money, false);
            }
        }

        endJob();
    }
}
