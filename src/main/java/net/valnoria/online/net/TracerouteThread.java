/*
 * Gathers a network diagnostic record for a call and then queues it and triggers its upload. The
 * record holds the Wi-Fi signal, the last known location, the time, the IP address, a four-echo
 * ping run on a second thread, and a native traceroute run on this thread. The traceroute outcome
 * arrives through the two private setters and the ping output through the listener callbacks.
 * setCallId should come before setStarIndex, because only setStarIndex wakes the waiting loop.
 */
package net.valnoria.online.net;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;

import net.valnoria.online.MACKeeper;
import net.valnoria.online.services.SupportService;
import net.valnoria.online.services.WorkerJobService;
import net.valnoria.online.sip.CallEvaluationFragment;

public class TracerouteThread extends Thread implements PingThread.OnPingResultListener {

    private final Context mContext;
    private final SupportService mService;
    private String mCallId;
    private final String mDestHost;
    private int mStarIndex;
    private ArrayList<String> mPingInfo;
    private String mTracerouteErrorMessage;
    private TracerouteInfo mTracerouteInfo;
    private long mTime;
    private String mIpAddress;
    private int mRssi;
    private double mLatitude;
    private double mLongitude;
    private final String mApName;
    private final String mApMac;

    static {
        // Loading runs when the class is initialised, before any native call can be made.
        System.loadLibrary("traceroute");
    }
    private native boolean callTraceroute(String dest_host);

    public TracerouteThread(Context context, SupportService service,
                            String destHost, String apName, String apMac) {
        mContext = context;
        mService = service;
        mDestHost = destHost;
        mApName = apName;
        mApMac = apMac;
        // No star index yet. run drops the result when the index is STAR_NOT_CHOSEN.
        mStarIndex = CallEvaluationFragment.STAR_INDEX_PENDING;
    }

    public void setCallId(String callId) {
        mCallId = callId;
    }

    public boolean hasCallId() {
        return null != mCallId;
    }

    public void setStarIndex(int index) {
        synchronized (this) {
            mStarIndex = index;
            notify();
        }
    }

    /**
     * Runs on the ping thread. run reads the list only after joining that thread.
     */
    @Override
    public void onPingInfoReady(ArrayList<String> info) {
        mPingInfo = info;

    }

    /**
     * Leaves mPingInfo null, so the record is built without ping output.
     */
    @Override
    public void onPingFailure(String message) {

    }

    /**
     * The RSSI falls back to 0 when there is no Wi-Fi service, and latitude and longitude stay 0.0
     * when no location is known.
     */
    private void collectInfo() {
        WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mRssi = wm != null ? wm.getConnectionInfo().getRssi() : 0;

        Location lastLocation = WifiReceiver.getLastLocation(mContext);
        if (null != lastLocation) {
            mLatitude = lastLocation.getLatitude();
            mLongitude = lastLocation.getLongitude();
        }

        mTime = System.currentTimeMillis();
        mIpAddress = MACKeeper.getIpAddress();
    }

    // Called from native code.
    private void setTracerouteError(String errorMessage) {
        mTracerouteErrorMessage = errorMessage;
    }

    // Called from native code.
    private void setTracerouteInfo(TracerouteInfo info) {
        mTracerouteInfo = info;
    }

    @Override
    public void run() {
        collectInfo();
        Thread t = new PingThread(this, mDestHost, 4);
        t.start();
        callTraceroute(mDestHost);
        // join makes the ping lines visible here before they are used. An interrupted join moves
        // on, possibly without them.
        try {
            t.join();
        } catch (InterruptedException e) {
        }
        // Exits on an abort (STAR_NOT_CHOSEN), or when a call id, a star index and either a
        // traceroute error or a result are all present. Interrupts are ignored and the wait
        // resumes. The check and the wait hold the lock that setStarIndex takes, so its notify
        // cannot come in between.
        synchronized (this) {
            while (true) {
                if (CallEvaluationFragment.STAR_NOT_CHOSEN == mStarIndex)
                    break;
                if (hasCallId() &&
                        CallEvaluationFragment.STAR_INDEX_PENDING != mStarIndex &&
                        (null != mTracerouteErrorMessage || null != mTracerouteInfo))
                    break;
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // Checked again because the loop also exits on an abort.
        if(CallEvaluationFragment.STAR_NOT_CHOSEN==mStarIndex)
            return;

        NetworkDiagnosticInfo diag = new NetworkDiagnosticInfo(mRssi, mLatitude, mLongitude, mTime, mIpAddress,
                mApName, mApMac,
                mCallId, mStarIndex, mPingInfo, mTracerouteErrorMessage, mTracerouteInfo);
        // Sending is triggered only when updateQueue returns true. Below Lollipop the service
        // sends directly if one was given; otherwise a job is scheduled.
        if (NetworkDiagnosticInfoQueue.updateQueue(mContext, diag)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (null != mService)
                    mService.sendNetworkDiagnosticInfo();
            } else {
                WorkerJobService.scheduleNetworkDiagnosticInfoSendJob(mContext);
            }
        }
    }
}
