/*
 * Runs a fixed chain of network checks in a foreground service and queues the combined result for
 * upload. The chain is: ping the default gateway, ping a configured internet address, run a speed
 * test, scan Wi-Fi access points, then finish. Each stage is started by startNextStage, and the
 * asynchronous callback from the ping thread, speed test handler or scan receiver calls it again
 * with the next stage. mState only moves forward, so a callback naming a stage already reached
 * does nothing. A ProgressPosterThread walks the shown percentage toward each stage's target once
 * per second and posts it as a local BC_STATE broadcast, attaching the full NetworkTestInfo at
 * 100.
 */
package net.valnoria.online.services;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import net.valnoria.online.MACKeeper;
import net.valnoria.online.Notification;
import net.valnoria.online.R;
import net.valnoria.online.net.AccessPointList;
import net.valnoria.online.net.NetworkTestConfig;
import net.valnoria.online.net.NetworkTestInfo;
import net.valnoria.online.net.NetworkTestInfoQueue;
import net.valnoria.online.net.PingThread;
import net.valnoria.online.net.WifiReceiver;
import net.valnoria.online.speedtest.SpeedTest;
import net.valnoria.online.speedtest.SpeedTestConfig;
import net.valnoria.online.speedtest.SpeedTestSummary;
import net.valnoria.online.speedtest.TelemetryConfig;
import net.valnoria.online.speedtest.TestPoint;

/**
 * Service for running tests and send test results to server.
 */
public class NetworkTestService extends Service implements PingThread.OnPingResultListener {
    private static final int STATE_NONE = 0;
    /**
     * STATE_FIRST_TEST has the same value as STATE_PING_DEFAULT_GATEWAY, so starting a test enters
     * the gateway ping stage; startNextStage relies on the numeric order of these codes being the
     * run order.
     */
    private static final int STATE_FIRST_TEST = 1;
    private static final int STATE_PING_DEFAULT_GATEWAY = 1;
    private static final int STATE_PING_INTERNET = 2;
    private static final int STATE_SPEED_TEST = 3;
    private static final int STATE_ACCESS_POINT_SCAN = 4;
    private static final int STATE_FINISH = 5;

    /**
     * Extra keys that onStartCommand checks independently; the value under COMMAND_START_TEST is
     * an optional NetworkTestConfig parcelable.
     */
    public static final String COMMAND_START_TEST = "cmd_start_test";
    public static final String COMMAND_GET_STATE = "cmd_get_state";
    public final static String COMMAND_NOTIFY_NO_GUI = "cmd_notify_no_gui";

    /**
     * Extras of the BC_STATE broadcast: progress as a truncated int percent, and the test info
     * once progress equals 100.
     */
    public static final String KEY_PROGRESS = "key.progress";
    public static final String KEY_NETWORK_TEST_INFO = "key.net.test.info";

    public static final String BC_STATE = "network.test.state";

    private int mState;

    private NetworkTestConfig mNetTestConfig;
    private ProgressPosterThread mProgressPosterThread;

    /**
     * Results gathered during a run and read together by finishTests and the final broadcast; a
     * stage that fails or is skipped leaves its field unassigned.
     */
    private int mRssi;
    private double mLatitude;
    private double mLongitude;
    private long mTime;
    private ArrayList<String> mPingGatewayInfo;
    private ArrayList<String> mPingInternetInfo;
    private AccessPointList mAccessPointList;
    private SpeedTestSummary mSpeedTestSummary;
    private String mIpAddress;
    private WifiScanReceiver mWifiScanReceiver;

    private class ProgressPosterThread extends Thread {

        /**
         * mCurrentProgress is the shown value, mNextProgress the current stage's target, and
         * mProgressQuantum the step added per one-second tick.
         */
        private float mCurrentProgress;
        private float mNextProgress;
        private float mProgressQuantum;
        private boolean mActive;
        private final Context mContext;

        ProgressPosterThread(final Context context) {
            mContext = context;
            mActive = true;
            mCurrentProgress = 0;
            mNextProgress = 0;

            // Posts the starting 0 percent at once, on the thread that builds this object.
            sendStateBroadcast();
        }

        void end() {
            // Only clears the flag; run exits after its current sleep.
            mActive = false;
        }

        /**
         * A target of exactly 100 jumps there, posts the final state and stops the loop; a target
         * not above the shown value is ignored; otherwise the gap is spread over the estimated
         * time in seconds.
         */
        void updateTask(float nextProgress, int estimatedEta) {
            synchronized (this) {
                if (100 == nextProgress) {
                    mCurrentProgress = 100;
                    sendStateBroadcast();

                    mActive = false;
                }
                else if (nextProgress > mCurrentProgress) {
                    mNextProgress = nextProgress;

                    // Example: shown 20, target 40, ETA 4 * 950 = 3800 ms gives 20 / 3.8 ≈ 5.26
                    // per tick, reaching about 41 after four ticks, so the shown value can pass
                    // the target slightly.
                    mProgressQuantum = (nextProgress - mCurrentProgress) / (estimatedEta / 1000.0f);
                }
            }
        }

        /**
         * Synchronized on the thread object, the same lock updateTask and run use, so progress and
         * results are read consistently.
         */
        synchronized void sendStateBroadcast() {
            Intent intent = new Intent(BC_STATE);
            intent.putExtra(KEY_PROGRESS, (int)mCurrentProgress);

            // The result snapshot is built from the service fields at the moment progress equals
            // 100, which updateTask(100, ...) sets directly.
            if (100 == mCurrentProgress) {
                intent.putExtra(KEY_NETWORK_TEST_INFO, new NetworkTestInfo(mRssi,
                        mLatitude, mLongitude, mTime, mIpAddress,
                        MACKeeper.getDefaultGateway(), mPingGatewayInfo, mPingInternetInfo,
                        mSpeedTestSummary, mAccessPointList));
            }

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        public void run() {
            while (mActive) {
                synchronized (this) {
                    // No step is taken once the target is reached; the loop keeps sleeping until a
                    // new target or end() arrives.
                    if (mCurrentProgress < mNextProgress) {
                        mCurrentProgress += mProgressQuantum;

                        sendStateBroadcast();

                        if (mCurrentProgress >= 100) {
                            break;
                        }
                    }
                }

                // Sleeping outside the lock lets updateTask change the target during the wait; an
                // interrupt is swallowed and the loop continues.
                try {
                    Thread.sleep(1000);
                } catch (Throwable t) {
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mState = STATE_NONE;

        // The service goes to the foreground before any test work starts.
        Notification.startForegroundService(this, R.string.title_net_test_service);

        mProgressPosterThread = new ProgressPosterThread(this);
        mProgressPosterThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mProgressPosterThread.end();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no command, so nothing is done.
        if (null == intent) {
            return START_NOT_STICKY;
        }

        // One intent may carry several commands; they are handled in the order start, state
        // request, no-GUI.
        if (intent.hasExtra(COMMAND_START_TEST)) {
            mNetTestConfig = intent.getParcelableExtra(COMMAND_START_TEST);

            if (null == mNetTestConfig) {
                // A start without a config parcelable still runs, using a config built from null.
                mNetTestConfig = new NetworkTestConfig(null);
            }

            // RSSI, location, time and IP are captured once, before the first stage.
            collectInfo();

            // If a run is already under way, mState is at least 1 and this call starts no stage.
            startNextStage(STATE_FIRST_TEST);
        }

        if (intent.hasExtra(COMMAND_GET_STATE)) {
            mProgressPosterThread.sendStateBroadcast();
        }

        // Stops only a service that never started a test; a running test is left to finish.
        if (intent.hasExtra(COMMAND_NOTIFY_NO_GUI) && STATE_NONE == mState) {
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void collectInfo() {
        WifiManager manager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);

        // RSSI stays 0 when the Wi-Fi service is unavailable; latitude and longitude keep their
        // previous values when no last location exists.
        mRssi = 0;
        if (null != manager) {
            WifiInfo connectionInfo = manager.getConnectionInfo();
            mRssi = connectionInfo.getRssi();
        }

        Location location = WifiReceiver.getLastLocation(this);

        if (null != location) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
        }

        mTime = System.currentTimeMillis();

        mIpAddress = MACKeeper.getIpAddress();
    }

    private void startNextStage(int nextState) {
        // Guards the forward-only rule: a callback for a stage at or before the current one
        // returns here without effect.
        if (mState >= nextState) {
            return;
        }

        mState = nextState;

        switch (mState) {
            case STATE_PING_DEFAULT_GATEWAY: {
                // Try to ping default gateway
                mProgressPosterThread.updateTask(20, mNetTestConfig.getPingGatewayNumPackets() * 950);

                new PingThread(this, MACKeeper.getDefaultGateway(), mNetTestConfig.getPingGatewayNumPackets(),
                        mNetTestConfig.getPingGatewayPacketSize()).start();
                break;
            }
            case STATE_PING_INTERNET: {
                // Try to ping the configured internet address
                mProgressPosterThread.updateTask(40, mNetTestConfig.getPingInternetNumPackets() * 950);

                new PingThread(this, mNetTestConfig.getPingInternetAddress(), mNetTestConfig.getPingInternetNumPackets()).start();
                break;
            }
            case STATE_SPEED_TEST: {
                // The speed test is given a fixed 30 s estimate to climb toward 90.
                mProgressPosterThread.updateTask(90, 30000);
                // Do speed test
                startSpeedTest();
                break;
            }
            case STATE_ACCESS_POINT_SCAN: {
                // Scan for access points
                if (startAccessPointsScan()) {
                    mProgressPosterThread.updateTask(99, 6000);
                } else {
                    startNextStage(STATE_FINISH);
                }

                break;
            }
            case STATE_FINISH: {
                // An ETA of 0 is harmless here because the 100 branch of updateTask never divides.
                mProgressPosterThread.updateTask(100, 0);

                finishTests();

                break;
            }
        }
    }

    private void finishTests() {
        // Only when the queue accepts the result is sending triggered: a local broadcast before
        // Lollipop, otherwise a scheduled job; the service stops either way.
        if (NetworkTestInfoQueue.updateQueue(this, new NetworkTestInfo(mRssi,
                    mLatitude, mLongitude, mTime, mIpAddress,
                    MACKeeper.getDefaultGateway(), mPingGatewayInfo, mPingInternetInfo,
                    mSpeedTestSummary, mAccessPointList))) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent(ServiceMessages.MSG_SEND_NETWORK_TEST_INFO);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                WorkerJobService.scheduleNetworkTestInfoSendJob(this);
            }
        }

        stopSelf();
    }

    @Override
    public void onPingInfoReady(ArrayList<String> pingInfo) {
        // The current stage decides which result this is; any stage other than the gateway ping
        // stores it as the internet ping.
        if (STATE_PING_DEFAULT_GATEWAY == mState) {
            mPingGatewayInfo = pingInfo;

            startNextStage(STATE_PING_INTERNET);
        } else {
            mPingInternetInfo = pingInfo;

            startNextStage(STATE_SPEED_TEST);
        }
    }

    @Override
    public void onPingFailure(String message) {
        // A failed ping skips to the following stage, e.g. from the gateway ping to the internet
        // ping, leaving that ping's result unset.
        startNextStage(mState + 1);
    }

    /**
     * Collects each speed test value only when its progress reaches 1 (complete) and hands the
     * summary over in onEnd; after a critical failure no summary is stored, and both paths move on
     * to the access point scan.
     */
    private class SpeedTestHandler implements SpeedTest.SpeedTestHandler {
        private final static String TAG = "@@@";

        private final SpeedTestSummary mSpeedTestSummary = new SpeedTestSummary();

        @Override
        public void onDownloadUpdate(double dl, double progress) {
            if (1 == progress) {
                mSpeedTestSummary.downloadMbps = dl;
            }
        }

        @Override
        public void onUploadUpdate(double ul, double progress) {
            if (1 == progress) {
                mSpeedTestSummary.uploadMbps = ul;
            }
        }

        @Override
        public void onPingJitterUpdate(double ping, double jitter, double progress) {
            if (1 == progress) {
                mSpeedTestSummary.pingMsec = ping;
                mSpeedTestSummary.jitterMsec = jitter;
            }
        }

        @Override
        public void onIPInfoUpdate(String info) {
            mSpeedTestSummary.ipInfo = info;
        }

        @Override
        public void onTestIDReceived(String id, String sharingURL) {
            mSpeedTestSummary.id = id;
            mSpeedTestSummary.shareURL = sharingURL;
        }

        @Override
        public void onEnd() {
            setSpeedTestSummary(mSpeedTestSummary);

            startNextStage(STATE_ACCESS_POINT_SCAN);
        }

        @Override
        public void onCriticalFailure(String error) {
            startNextStage(STATE_ACCESS_POINT_SCAN);
        }
    }

    private void startSpeedTest() {
        SpeedTest speedTest = new SpeedTest();

        // A default SpeedTestConfig is used; server URLs and telemetry settings come from the
        // speed test section of the NetworkTestConfig, and results arrive through the handler.
        speedTest.setSpeedTestConfig(new SpeedTestConfig());

        NetworkTestConfig.SpeedTestConfig config = mNetTestConfig.getSpeedTestConfig();

        speedTest.setTelemetryConfig(new TelemetryConfig(config.telemetry, config.server, config.path, config.url_share));
        speedTest.setSelectedServer(new TestPoint(config.name, config.server, config.url_download,
                config.url_upload, config.url_ping, config.url_getip));

        speedTest.start(new SpeedTestHandler());
    }

    private void setSpeedTestSummary(final SpeedTestSummary speedTestSummary) {
        mSpeedTestSummary = speedTestSummary;
    }

    /**
     * Handles one scan-results broadcast and then moves the run to STATE_FINISH.
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            WifiManager wifiManager = (WifiManager)context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (null != wifiManager) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                // A fresh list replaces any earlier one; with Wi-Fi enabled and connection info
                // present, the connected BSSID is passed and the last location attached, otherwise
                // results are stored with a null BSSID.
                mAccessPointList = new AccessPointList();

                if (WifiManager.WIFI_STATE_ENABLED ==
                        wifiManager.getWifiState() && null != connectionInfo) {
                    String bssid = connectionInfo.getBSSID();

                    mAccessPointList.updateAPInfo(wifiManager.getScanResults(), bssid);

                    Location location = WifiReceiver.getLastLocation(NetworkTestService.this);

                    if (null != location) {
                        mAccessPointList.updateLocation(location);
                    }
                } else {
                    mAccessPointList.updateAPInfo(wifiManager.getScanResults(), null);
                }

                // Unregisters right after the first result so later scan broadcasts do not reach
                // this receiver.
                stopAccessPointsScan();
            }

            startNextStage(STATE_FINISH);
        }
    }

    /**
     * Returns true only when a scan was requested and the receiver is registered; any false return
     * makes the caller finish at once.
     */
    private boolean startAccessPointsScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        WifiManager wifiManager = (WifiManager)getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (null == wifiManager) {
            return false;
        }

        boolean needDisableWifi = false;

        // Wi-Fi is switched on for the scan; needDisableWifi is used only when startScan refuses,
        // to turn it back off.
        if (!wifiManager.isWifiEnabled()) {
            needDisableWifi = true;

            wifiManager.setWifiEnabled(true);
        }

        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mWifiScanReceiver = new WifiScanReceiver();
        // Registered before startScan so that results arriving quickly are not missed.
        registerReceiver(mWifiScanReceiver, intentFilter);

        if (!wifiManager.startScan()) {
            unregisterReceiver(mWifiScanReceiver);
            mWifiScanReceiver = null;

            if (needDisableWifi) {
                wifiManager.setWifiEnabled(false);
            }

            return false;
        }
        return true;
    }

    private void stopAccessPointsScan() {
        // Does nothing when no receiver is registered.
        if (null == mWifiScanReceiver) {
            return;
        }

        unregisterReceiver(mWifiScanReceiver);
        mWifiScanReceiver = null;
    }
}
