/*
 * Worker that checks, while the app is in the background and auto-login is on, whether a free
 * Wi-Fi login page is waiting. It first pings through CabinetRequest and, if that succeeds, runs a
 * HotspotRequest test. A portal result posts a notification. Every result, error or cancellation
 * ends in endJob, which reports the job as not failed and asks to be rescheduled, so the check
 * repeats whatever the outcome.
 */
package net.valnoria.online.services;

import android.content.Context;

import net.valnoria.online.MainActivity;
import net.valnoria.online.Notification;
import net.valnoria.online.net.CabinetRequest;
import net.valnoria.online.net.HotspotRequest;
import net.valnoria.online.preferences.Keys;

public class HotspotWorker
        implements
        Worker,
        CabinetRequest.OnCabinetBaseListener,
        HotspotRequest.Listener
{
    private final WorkerCallback mListener;
    private final int mWorkerId;
    /**
     * Holds the request currently in flight: at most one of these two fields is set while a check
     * runs.
     */
    private CabinetRequest mCabinetRequest;
    private HotspotRequest mHotspotRequest;

    HotspotWorker(WorkerCallback listener, int workerId) {
        mListener = listener;
        mWorkerId = workerId;
    }

    @Override
    public boolean start(Context ctx) {
        // When the check is skipped, the worker is rescheduled without reporting a finished job,
        // and start returns false.
        if (MainActivity.isInBackground() && Keys.isHotspotAutoLoginEnabled(ctx)) {
            mCabinetRequest = new CabinetRequest(this);
            mCabinetRequest.doFreeWifiPing();
            return true;
        } else {
            if (mListener != null)
                mListener.reschedule(mWorkerId);
        }
        return false;
    }

    @Override
    public boolean cancel() {
        // Only the hotspot step is cancelled here. A cabinet ping still in flight is left running.
        if (mHotspotRequest != null) {
            mHotspotRequest.cancel(true);
            mHotspotRequest = null;
        }
        return false;
    }

    @Override
    public int getId() {
        return mWorkerId;
    }

    /**
     * Clears both requests before calling back, then reports the job as finished without failure
     * and asks to be rescheduled.
     */
    private void endJob() {
        mCabinetRequest = null;
        mHotspotRequest = null;
        if (mListener != null) {
            mListener.onWorkerJobFinished(mWorkerId, false);
            mListener.reschedule(mWorkerId);
        }
    }

    @Override
    public void onCabinetRequestCancelled() {
        endJob();
    }

    @Override
    public void onCabinetFreeWifiPing(boolean ok) {
        // The ping step is over, so its request is dropped before the hotspot test starts.
        mCabinetRequest = null;
        if (ok) {
            mHotspotRequest = new HotspotRequest(this);
            mHotspotRequest.doTest(true);
        } else {
            endJob();
        }
    }

    @Override
    public void onCabinetInvalidToken() {
        endJob();
    }

    @Override
    public void onCabinetError(String err) {
        endJob();
    }

    @Override
    public Context getContext() {
        // The requests get their context from the callback, and get null when there is none.
        return mListener != null ? mListener.getContext() : null;
    }

    @Override
    public void onHotspotError(String err, boolean checkOnly) {
        endJob();
    }

    @Override
    public void onHotspotUnexpectedResponse() {
        endJob();
    }

    @Override
    public void onHotspotUnready() {
        endJob();
    }

    @Override
    public void onHotspotHaveInternet(boolean connectionActive) {
        endJob();
    }

    /**
     * A portal is the only result that notifies the user, and it does so only when a context is
     * available.
     */
    @Override
    public void onHotspotPortal() {
        if (mListener != null) {
            Context ctx = mListener.getContext();
            if (ctx != null)
                Notification.notifyFreeWifi(ctx);
        }
        endJob();
    }

    @Override
    public void onHotspotStatus(HotspotRequest.Statistics stats) {
        endJob();
    }

    @Override
    public void onHotspotTrialEnd() {
        endJob();
    }

    @Override
    public void onHotspotLoggedOut() {
        endJob();
    }

    @Override
    public void onHotspotRequestCancelled() {
        endJob();
    }
}
