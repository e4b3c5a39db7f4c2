/*
 * Runs as a sticky bound service that turns connectivity, Wi-Fi and local broadcast events into
 * jobs started through one WorkerManager. Stats sending is driven by a Handler message. A connect
 * event posts one unless one is already queued, and a forced request replaces any queued one. Each
 * finished stats job posts the next after a delay. Disconnecting clears the manager's connection
 * flag and the queued message, so the manager refuses new jobs until a connect event sets the flag
 * again. Bound clients get the service through LocalBinder and call its public send methods
 * directly.
 */
package net.valnoria.online.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.valnoria.online.net.AccessPointList;
import net.valnoria.online.net.AccessPointQueue;
import net.valnoria.online.net.ConnectivityReceiver;
import net.valnoria.online.net.WifiReceiver;

public class SupportService extends Service
        implements Handler.Callback, WorkerCallback, ConnectivityReceiver.Listener, WifiReceiver.Listener {

    /**
     * The only Handler message this service posts; handleMessage acts on no other value.
     */
    private static final int MSG_SEND_STATS = 0;

    /**
     * Handles the three local-broadcast actions registered in onCreate and maps each to a job
     * request; an intent with no action is ignored.
     */
    private final BroadcastReceiver mMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case ServiceMessages.MSG_NEW_FCM_TOKEN:
                    sendFCMToken();
                    break;
                case ServiceMessages.MSG_FORCE_SEND_STATS:
                    // Forced sends drop any queued or delayed stats message first, so the send
                    // happens now instead of waiting for the pending one.
                    sendMsgSendStats(true);
                    break;
                case ServiceMessages.MSG_SEND_NETWORK_TEST_INFO:
                    sendNetworkTestInfo();
                    break;
            }
        }
    };

    private final IBinder mBinder = new LocalBinder();

    private ConnectivityReceiver mConnectivityReceiver;
    private WifiReceiver mWifiReceiver;

    /**
     * Built in onCreate with this service as its callback, so every message runs handleMessage on
     * the thread that created the service.
     */
    private Handler mHandler;

    /**
     * Tracks running workers and the connection flag; every job request from this service goes
     * through it.
     */
    private WorkerManager mWorkerManager;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so onCreate
        // registers the listeners again.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler and manager are created before any receiver is registered, because receiver
        // callbacks use both.
        mHandler = new Handler(this);

        mWorkerManager = new WorkerManager();

        mConnectivityReceiver = new ConnectivityReceiver(this);
        mConnectivityReceiver.registerReceiver(this);
        mWifiReceiver = new WifiReceiver(this);
        mWifiReceiver.registerReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceMessages.MSG_NEW_FCM_TOKEN);
        filter.addAction(ServiceMessages.MSG_FORCE_SEND_STATS);
        filter.addAction(ServiceMessages.MSG_SEND_NETWORK_TEST_INFO);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessagesReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessagesReceiver);

        mConnectivityReceiver.unregisterReceiver(this);
        mConnectivityReceiver = null;
        mWifiReceiver.unregisterReceiver(this);

        // Cancels every tracked worker and empties the list.
        mWorkerManager.stopAllWorkers();
        mWorkerManager = null;

        mHandler = null;
    }

    /**
     * Returning true marks the message handled, so Handler does not also run its own
     * handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_SEND_STATS) {
            mWorkerManager.startWorker(this, WorkerManager.JOB_STATS_SEND);
        }
        return true;
    }

    private void removeMsgSendStats() {
        mHandler.removeMessages(MSG_SEND_STATS);
    }

    /**
     * With removeExisting false, any message already waiting, including the delayed one posted
     * when a stats job finishes, makes this a no-op, so at most one stats send is pending.
     * Example: a second connect event arriving before the first message runs returns early.
     */
    private void sendMsgSendStats(boolean removeExisting) {
        if (removeExisting) {
            removeMsgSendStats();
        }
        else if (mHandler.hasMessages(MSG_SEND_STATS)) {
            return;
        }

        // Sent without delay, but the handler still runs it on a later loop pass, not inside this
        // call.
        mHandler.sendEmptyMessage(MSG_SEND_STATS);
    }

    public void syncPreferences() {
        mWorkerManager.startWorker(this, WorkerManager.JOB_PREFERENCE_SYNC);
    }

    private void sendFCMToken() {
        mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_FCM_TOKEN);
    }

    public void sendDesiredLocation() {
        mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_DESIRED_LOCATION);
    }

    private void sendAccessPoints() {
        mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_ACCESS_POINTS);
    }

    public void sendFeedback() {
        mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_FEEDBACK);
    }

    public void sendNetworkDiagnosticInfo() {
        mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_NETWORK_DIAG_INFO);
    }

    private void sendNetworkTestInfo() {
        mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_NETWORK_TEST_INFO);
    }

    //
    // WorkerCallback
    //

    @Override
    public void onWorkerJobFinished(int jobId, boolean fail) {
        // The worker is removed first so that a later startWorker for the same id is not rejected
        // as a duplicate.
        mWorkerManager.removeWorker(jobId);
        if (WorkerManager.JOB_STATS_SEND == jobId) {
            // The next stats send is queued one period (15 minutes) after the previous one
            // finished, so sends never overlap.
            mHandler.sendEmptyMessageDelayed(MSG_SEND_STATS, StatsSendWorker.STATS_SEND_PERIOD_MILLIS);
        }
    }

    @Override
    public void reschedule(int jobId) {
    }

    //
    // ConnectivityReceiver.Listener
    //

    @Override
    public void onDisconnect() {
        // Clearing the flag makes every later startWorker return false, and the pending stats
        // message is removed so no send is tried while offline.
        mWorkerManager.setHaveInternetConnection(false);
        removeMsgSendStats();
    }

    @Override
    public void onReconnect(String linkSpeedName, int linkSpeed, String communicationStrength, int wifiStrength) {
    }

    @Override
    public void onConnectNetwork(NetworkInfo activeNetwork, boolean wifiLinked) {
        // The flag is set before queueing so that the stats job can start.
        mWorkerManager.setHaveInternetConnection(true);

        // Send statistics to the server
        sendMsgSendStats(false);
    }

    //
    // WifiReceiver.Listener
    //

    @Override
    public void onConnectWiFi(WifiInfo wifiInfo) {
        // A Wi-Fi connect starts the hotspot job and queues every upload job; WorkerManager
        // refuses any of them whose id already has a running worker.
        mWorkerManager.setHaveInternetConnection(true);

        // Sign into HotSpot
        mWorkerManager.startWorker(this, WorkerManager.JOB_HOTSPOT);

        // Send statistics to the server
        sendMsgSendStats(false);

        sendDesiredLocation();
        sendAccessPoints();
        sendFeedback();
        sendNetworkDiagnosticInfo();
    }

    @Override
    public void onScanResults(AccessPointList accessPointList) {
        // updateQueue decides whether the scan results call for an upload, and the send job starts
        // only when it returns true.
        boolean performSync = AccessPointQueue.updateQueue(this, accessPointList);
        if (performSync) {
            sendAccessPoints();
        }
    }

    //
    // Internal classes
    //

    public class LocalBinder extends Binder {
        public SupportService getService() {
            return SupportService.this;
        }
    }

    @Override
    public Context getContext() {
        return this;
    }
}
