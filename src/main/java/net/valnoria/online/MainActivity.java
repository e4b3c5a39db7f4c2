/*
 * Hosts two pager pages, cabinet and FreeWiFi, and links their fragments to the network layer.
 * Connectivity and Wi-Fi receivers, live only between onResume and onPause, set mNetworkStatus,
 * mRssi and mConnectState, and a FreeWiFi SSID starts a hotspot test. Each hotspot answer frees
 * the single request slot, usually sets a new status, and pushes the state to every laid-out page
 * through forEachPage. Cabinet answers replace mCabinetState with the state they carry. A
 * permission answer goes either to the fragment that asked or, when no fragment asked, on to the
 * desired-location upload.
 */
package net.valnoria.online;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;

import java.util.ArrayList;

import net.valnoria.online.fragments.AboutFragment;
import net.valnoria.online.fragments.BaseFragment;
import net.valnoria.online.fragments.CabinetMainFragment;
import net.valnoria.online.fragments.FreeWifiEnterFragment;
import net.valnoria.online.fragments.FreeWifiMainFragment;
import net.valnoria.online.net.AccessPointList;
import net.valnoria.online.net.AccessPointQueue;
import net.valnoria.online.net.CabinetRequest;
import net.valnoria.online.net.CabinetState;
import net.valnoria.online.net.ConnectState;
import net.valnoria.online.net.ConnectivityReceiver;
import net.valnoria.online.net.ControlInfo;
import net.valnoria.online.net.ControlRequest;
import net.valnoria.online.net.DesiredLocationQueue;
import net.valnoria.online.net.HotspotRequest;
import net.valnoria.online.net.NetworkTestConfig;
import net.valnoria.online.net.WifiReceiver;
import net.valnoria.online.preferences.SettingsActivity;
import net.valnoria.online.services.ServiceMessages;
import net.valnoria.online.services.WorkerJobService;
import net.valnoria.online.sip.SipCallActivity;

/**
 * The app's start: two pages (cabinet and FreeWiFi) whose fragments it serves, the connection
 * state, the cabinet and hotspot requests, permissions, location and the options menu.
 */
public class MainActivity extends ServiceActivity implements
        BaseFragment.OnFragmentInteractionListener,
        CabinetRequest.OnCabinetListener,
        HotspotRequest.Listener,
        ControlRequest.Listener,
        ConnectivityReceiver.Listener,
        WifiReceiver.Listener {

    /**
     * Bundle key that lets mControlInfo survive recreation, so onCreate does not repeat the
     * control request.
     */
    private static final String KEY_CONTROL_INFO = "control.info";
    /**
     * Only the presence of this intent extra counts, not its value; it sends the user to the
     * FreeWiFi enter page.
     */
    private static final String KEY_CREDENTIAL_REQUIRED = "credential_required";
    /**
     * Request code used when a fragment asked; onRequestPermissionsResult checks it against
     * whether mPermissionCallback is set.
     */
    private static final int REQUEST_PERMISSION = 1;
    /** The activity's own request, for the desired location. */
    private static final int REQUEST_LOCATION = 2;

    /**
     * True while a MainActivity is in the foreground; the background hotspot job leaves the
     * check to it then.
     */
    private static volatile boolean sForeground;

    private LockableViewPager mViewPager;
    private ViewPagerAdapter mAdapter;

    /**
     * Shared with the pages through getConnectState; this activity sets its status to values from
     * 0 to 5, along with the access point and the hotspot statistics.
     */
    private final ConnectState mConnectState = new ConnectState();
    /** The status the current network gives before the hotspot answers: 0, 1, 2 or 3. */
    private int mNetworkStatus;
    /**
     * Signal level of the current Wi-Fi; it is 0 after a disconnect or on a non-Wi-Fi network, and
     * updatePages pushes it to the pages.
     */
    private int mRssi;
    /**
     * Replaced with a new object on login, logout, profile and invalid-token answers, so a page
     * that keeps an older reference sees stale data.
     */
    private CabinetState mCabinetState;
    /**
     * Null until the control request answers, or when it fails.
     */
    private ControlInfo mControlInfo;
    /**
     * Non-null while a hotspot request runs, so it works as a one-slot lock; onHotspotAnswer
     * clears it and onDestroy cancels it.
     */
    private HotspotRequest mHotspotRequest;

    /**
     * Created in onResume and set to null in onPause, so both receivers are null while the
     * activity is paused.
     */
    private ConnectivityReceiver mConnectivityReceiver;
    private WifiReceiver mWifiReceiver;
    /**
     * Created lazily by getLastLocation when no fragment has already asked for it.
     */
    private FusedLocationProviderClient mLocationClient;
    /** The fragment waiting for a permission; null for the activity's own desired location. */
    private BaseFragment mPermissionCallback;

    private interface PageCall {
        void run(BaseFragment page);
    }

    /**
     * The call to make on a fresh HotspotRequest, wrapped so that startHotspotRequest can refuse
     * it while another request runs.
     */
    private interface HotspotCall {
        void run(HotspotRequest request);
    }

    private final BroadcastReceiver mMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A user letter is announced only to its own logged-in account, as MessagesActivity lists it.
            String user = intent.getStringExtra(ServiceMessages.KEY_MESSAGE_USER);
            // A null or empty user means a letter for everyone.
            boolean forUs = user == null || user.isEmpty()
                    || (mCabinetState.getLoginState() && user.equals(mCabinetState.getAccount()));
            // Broadcasts without the push flag show nothing here; the count defaults to 1 when its
            // extra is missing.
            if (forUs && intent.getBooleanExtra(ServiceMessages.KEY_PUSH_NOTIFICATION, false)) {
                Notification.notifyNewMessages(MainActivity.this,
                        intent.getIntExtra(ServiceMessages.KEY_MESSAGES_NUMBER, 1),
                        intent.getStringExtra(ServiceMessages.KEY_MESSAGE_TITLE_1),
                        intent.getStringExtra(ServiceMessages.KEY_MESSAGE_BODY_1));
            }
        }
    };

    /**
     * Also true before any MainActivity has resumed, because sForeground starts as false.
     */
    public static boolean isInBackground() {
        return !sForeground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Stores the context MACKeeper needs for its later IP and gateway reads.
        MACKeeper.obtainMacAddress(this);
        Notification.createNotificationChannels(this);
        // Both jobs are scheduled only on API 21 and later; older devices get neither job from
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WorkerJobService.scheduleHotspotJob(this, false);
            WorkerJobService.scheduleStatsSendJob(this, false);
        }

        // Built before the adapter, which receives the stored login state and whether the
        // connection status is already 5.
        mCabinetState = new CabinetState(this);
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager(), getResources(),
                mCabinetState.getLoginState(), mConnectState.getStatus() == 5);
        boolean credentialRequired = getIntent().hasExtra(KEY_CREDENTIAL_REQUIRED);
        // Only on a fresh start: the intent still carries the extra after a recreation, and this
        // check stops the page from being forced again.
        if (savedInstanceState == null && credentialRequired) {
            mAdapter.setFreeWifiEnterFragment();
        }

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Tells each ready page whether it is now the selected one; pages without a view
                // are skipped by getPage.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    BaseFragment page = getPage(i);
                    if (page != null) page.onVisibilityChange(i == position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                BaseFragment page = getPage(mViewPager.getCurrentItem());
                // The page being left hears of it as soon as a drag begins, before any new page is
                // selected.
                if (state == ViewPager.SCROLL_STATE_DRAGGING && page != null) page.onHiding();
            }
        });
        if (savedInstanceState == null && credentialRequired) {
            // Runs after setAdapter, so the pager already has the FreeWiFi item to move to.
            mViewPager.setCurrentItem(ViewPagerAdapter.ITEM_FREEWIFI);
        }

        // Unregistered only in onDestroy, so letters are still handled while the activity is
        // paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessagesReceiver,
                new IntentFilter(ServiceMessages.MSG_NEW_MESSAGES));

        // A saved ControlInfo skips the request; otherwise it is fetched with the stored token,
        // and its answer may start an upgrade and finish this activity.
        mControlInfo = savedInstanceState != null ? savedInstanceState.getParcelable(KEY_CONTROL_INFO) : null;
        if (mControlInfo == null) {
            new ControlRequest(this).startRequest(CabinetState.getToken(this));
        }
        // A new start refreshes the stored profile (balance, deferral) of a logged-in cabinet.
        if (savedInstanceState == null && mCabinetState.getLoginState()) {
            new CabinetRequest(this, CabinetState.getToken(this)).doProfile();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent, which onCreate reads again after a
        // recreation.
        setIntent(intent);
        if (intent.hasExtra(KEY_CREDENTIAL_REQUIRED)) {
            mViewPager.setCurrentItem(ViewPagerAdapter.ITEM_FREEWIFI);
            // The enter page gets the main FreeWiFi page as its back link.
            replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiEnterFragment.class, FreeWifiMainFragment.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sForeground = true;

        // New receivers are made on every resume and released in onPause, so registration and
        // unregistration stay paired.
        mConnectivityReceiver = new ConnectivityReceiver(this);
        mConnectivityReceiver.registerReceiver(this);
        mWifiReceiver = new WifiReceiver(this);
        mWifiReceiver.registerReceiver(this);

        // Runs once the pager has laid out its pages.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                // Refreshes the Up button for the visible page, then gives every ready page the
                // current state and signal level.
                BaseFragment page = getPage(mViewPager.getCurrentItem());
                if (page != null) page.setActionBarDisplayHomeAsUp();
                updatePages();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        sForeground = false;

        // The receivers exist here because onResume made them.
        mConnectivityReceiver.unregisterReceiver(this);
        mConnectivityReceiver = null;
        mWifiReceiver.unregisterReceiver(this);
        mWifiReceiver = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessagesReceiver);
        // A running hotspot request is cancelled and the slot is emptied.
        if (mHotspotRequest != null) {
            mHotspotRequest.cancel(true);
            mHotspotRequest = null;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when the control request has not answered; onCreate then sends it again.
        outState.putParcelable(KEY_CONTROL_INFO, mControlInfo);
    }

    private BaseFragment getPage(int position) {
        BaseFragment page = mAdapter.getFragment(position);
        // A page counts only when it is attached and has a view; callers skip null, so fragments
        // that are being rebuilt get no callbacks.
        return page != null && page.isAdded() && page.getView() != null ? page : null;
    }

    private void forEachPage(PageCall call) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            BaseFragment page = getPage(i);
            if (page != null) call.run(page);
        }
    }

    private void updatePages() {
        forEachPage(page -> {
            page.onUpdateState();
            page.onRssiChange(mRssi);
        });
    }

    //
    // Back, Up and the options menu
    //

    private boolean backOnCurrentPage() {
        // Back goes to the visible page first, along with its position; a false result lets the
        // activity handle it as usual.
        int position = mViewPager.getCurrentItem();
        BaseFragment page = getPage(position);
        return page != null && page.onBackPressed(position);
    }

    @Override
    public void onBackPressed() {
        if (!backOnCurrentPage()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up acts as an in-page back; its result is ignored, so Up never closes the activity.
            backOnCurrentPage();
        } else if (id == R.id.action_messages) {
            startActivity(new Intent(this, MessagesActivity.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class)
                    .putExtra(SettingsActivity.KEY_USER_CABINET_LOGGED, mCabinetState.getLoginState()));
        } else if (id == R.id.action_call) {
            // The call screen gets the stored token, the account, and the SSID and BSSID of the
            // current access point.
            startActivity(new Intent(this, SipCallActivity.class)
                    .putExtra(SipCallActivity.KEY_CABINET_TOKEN, CabinetState.getToken(this))
                    .putExtra(SipCallActivity.KEY_CABINET_ACCOUNT, mCabinetState.getAccount())
                    .putExtra(SipCallActivity.KEY_ACCESS_POINT_NAME, mConnectState.getApSSID())
                    .putExtra(SipCallActivity.KEY_ACCESS_POINT_MAC, mConnectState.getApBSSID()));
        } else if (id == R.id.action_about) {
            new AboutFragment().show(getSupportFragmentManager(), "about");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //
    // BaseFragment.OnFragmentInteractionListener
    //

    @Override
    public void replaceFragment(int pos, Class<?> fragmentClass, Class<?> backFragmentClass) {
        // The new page gets its back link only when replaceItem reports a change, and its Up
        // button is refreshed only when that page is the visible one.
        if (mAdapter.replaceItem(pos, fragmentClass)) {
            BaseFragment page = mAdapter.getFragment(pos);
            page.setBackLink(backFragmentClass);
            if (pos == mViewPager.getCurrentItem()) {
                page.setActionBarDisplayHomeAsUp();
            }
        }
    }

    @Override
    public void setPagingEnabled(boolean enabled) {
        mViewPager.setPagingEnabled(enabled);
    }

    @Override
    public void cabinetLogin(String login, String password) {
        // Login is the only cabinet call made without the stored token.
        new CabinetRequest(this).doLogin(login, password);
    }

    @Override
    public void cabinetLogout() {
        new CabinetRequest(this, CabinetState.getToken(this)).doLogout();
    }

    @Override
    public void cabinetAddFreeWifiNumber(String password) {
        new CabinetRequest(this, CabinetState.getToken(this)).doAddFreeWifiNumber(password);
    }

    @Override
    public void cabinetRequestDeferralActivation(int dayCount, String password) {
        new CabinetRequest(this, CabinetState.getToken(this)).doDeferralActivation(dayCount, password);
    }

    @Override
    public void sendFeedback() {
        // Does nothing while getSupportService returns null.
        if (getSupportService() != null) getSupportService().sendFeedback();
    }

    @Override
    public ConnectState getConnectState() {
        return mConnectState;
    }

    @Override
    public CabinetState getCabinetState() {
        return mCabinetState;
    }

    @Override
    public ArrayList<FreeWifiNumber> getFreeWifiNumbers() {
        return mCabinetState.getFreeWifiNumbers();
    }

    @Override
    public NetworkTestConfig getNetworkTestConfig() {
        // Without control info, a new config built from null is returned on each call.
        return mControlInfo != null ? mControlInfo.getNetworkTestConfig() : new NetworkTestConfig(null);
    }

    @Override
    public DeferralInfo getDeferralInfo() {
        return mCabinetState.getDeferralInfo();
    }

    /**
     * Only one hotspot request runs at a time: false when one is already running.
     */
    private boolean startHotspotRequest(HotspotCall request) {
        if (mHotspotRequest != null) return false;
        mHotspotRequest = new HotspotRequest(this);
        request.run(mHotspotRequest);
        return true;
    }

    @Override
    public boolean hotspotLogin(String login, String password) {
        // Only hotspotLogin reports whether its request started; logout, trial, status and test
        // are dropped without notice while the slot is busy.
        return startHotspotRequest(r -> r.doLogin(login, password));
    }

    @Override
    public void hotspotLogout() {
        startHotspotRequest(HotspotRequest::doLogout);
    }

    @Override
    public void hotspotTrial() {
        startHotspotRequest(HotspotRequest::doTrial);
    }

    @Override
    public void hotspotStatus() {
        startHotspotRequest(HotspotRequest::doStatus);
    }

    /**
     * Called from onConnectWiFi each time the current Wi-Fi is FreeWiFi.
     */
    private void hotspotTest() {
        startHotspotRequest(r -> r.doTest(false));
    }

    @Override
    public int getRssi() {
        return mRssi;
    }

    @Override
    public void getLocationPermission(BaseFragment callback, int stringId) {
        // The fragment supplies its own rationale text.
        requestPermission(callback, Manifest.permission.ACCESS_FINE_LOCATION, stringId);
    }

    @Override
    public boolean isLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void getPhoneCallPermission(BaseFragment callback) {
        requestPermission(callback, Manifest.permission.CALL_PHONE, R.string.permission_rationale_phone);
    }

    /**
     * A granted permission answers at once; otherwise the system asks, after a rationale when the
     * user refused before, and onRequestPermissionsResult answers.
     */
    private void requestPermission(BaseFragment callback, final String permission, int rationaleId) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionResult(callback, permission, true);
            return;
        }
        // Only one waiting caller is kept, so a second request made before the answer replaces the
        // first.
        mPermissionCallback = callback;
        final String[] permissions = {permission};
        // Example: a fragment asks, so code 1 is used; sendDesiredLocation passes no fragment, so
        // code 2 is used.
        final int requestCode = callback != null ? REQUEST_PERMISSION : REQUEST_LOCATION;
        // The dialog's OK button makes the same system request; closing the dialog any other way
        // asks nothing and no answer follows.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setMessage(rationaleId)
                    .setPositiveButton(R.string.text_ok, (dialog, which) ->
                            ActivityCompat.requestPermissions(this, permissions, requestCode))
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A fragment's callback does not survive a recreation: its answer is then dropped.
        if (permissions.length == 0
                || requestCode != (mPermissionCallback != null ? REQUEST_PERMISSION : REQUEST_LOCATION)) return;
        // Cleared before the answer is delivered, so a new request made from the callback can
        // store its own caller.
        BaseFragment callback = mPermissionCallback;
        mPermissionCallback = null;
        // An empty grantResults counts as denied.
        onPermissionResult(callback, permissions[0],
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void onPermissionResult(BaseFragment callback, String permission, boolean granted) {
        // Without a fragment, only a grant leads anywhere: a denied location request ends with no
        // message.
        if (callback != null) {
            if (granted) callback.onPermissionGranted(permission);
            else callback.onPermissionDenied(permission);
        } else if (granted) {
            queueDesiredLocation();
        }
    }

    @Override
    public void sendDesiredLocation() {
        // Passes no fragment, so the activity handles the answer itself and a grant leads on to
        // queueDesiredLocation.
        requestPermission(null, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_rationale_location2);
    }

    /**
     * The fused fix, or else the last one the location manager has, goes to the desired
     * location queue.
     */
    private void queueDesiredLocation() {
        getLastLocation(task -> {
            // A failed task or a null fix falls back to the location WifiReceiver keeps.
            Location location = task.isSuccessful() ? task.getResult() : null;
            if (location == null) location = WifiReceiver.getLastLocation(this);
            // A send is scheduled only when updateQueue returns true, while the toast depends only
            // on whether a location was found.
            if (location != null && DesiredLocationQueue.updateQueue(this, location)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    WorkerJobService.scheduleDesiredLocationSendJob(this);
                } else if (getSupportService() != null) {
                    getSupportService().sendDesiredLocation();
                }
            }
            Toast.makeText(this, location != null ? R.string.desired_location_stored
                    : R.string.desired_location_unknown, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void createFusedLocationProviderClient() {
        mLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public void getLastLocation(OnCompleteListener<Location> onCompleteListener) {
        if (mLocationClient == null) createFusedLocationProviderClient();
        try {
            mLocationClient.getLastLocation().addOnCompleteListener(onCompleteListener);
        } catch (SecurityException e) {
            Log.e("MOB_CAB", "No location permission", e);
        }
    }

    //
    // CabinetRequest.OnCabinetListener
    //

    @Override
    public void onCabinetLoggedIn(CabinetState state) {
        // The new state is in place before any page hears of the login, so pages that read
        // getCabinetState see the new account.
        mCabinetState = state;
        forEachPage(BaseFragment::onLoggedIn);
        forEachPage(BaseFragment::onUpdateState);
    }

    @Override
    public void onCabinetLoggedOut() {
        // Rebuilt from storage, then the cabinet page goes back to its main page with no back
        // link.
        mCabinetState = new CabinetState(this);
        replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetMainFragment.class, null);
        forEachPage(BaseFragment::onUpdateState);
    }

    @Override
    public void onCabinetProfile(CabinetState state) {
        mCabinetState = state;
        // Pages get the profile event first and the general state update second, the same two
        // steps as login.
        forEachPage(BaseFragment::onFreeWifiCabinetProfile);
        forEachPage(BaseFragment::onUpdateState);
    }

    @Override
    public void onCabinetDeferral(long seconds) {
        // mCabinetState is left unchanged; pages receive only the seconds from the answer.
        forEachPage(page -> page.onDeferralResponse(seconds));
    }

    @Override
    public void onCabinetError(String error) {
        forEachPage(page -> page.onCabinetError(error));
    }

    @Override
    public void onCabinetInvalidToken() {
        // The stored credentials are wiped before the state is rebuilt, so the new CabinetState
        // reads the cleared storage.
        CabinetState.clear(this);
        mCabinetState = new CabinetState(this);
        forEachPage(BaseFragment::onInvalidToken);
        forEachPage(BaseFragment::onUpdateState);
    }

    @Override
    public void onCabinetRequestCancelled() {
        forEachPage(BaseFragment::onUpdateState);
    }

    @Override
    public void onCabinetFreeWifiPing(boolean ok) {
    }

    //
    // HotspotRequest.Listener: every answer ends the running request and updates the pages.
    //

    private void onHotspotAnswer(int status, boolean clearStatistics) {
        // The slot is cleared first, so a page callback fired later in the same answer can start a
        // new hotspot request.
        mHotspotRequest = null;
        // A status of -1 keeps the current status; errors and cancellations use it.
        if (status >= 0) mConnectState.setStatus(status);
        if (clearStatistics) mConnectState.setStatistics(null);
    }

    private boolean isOnFreeWifi() {
        return mNetworkStatus == 3;
    }

    @Override
    public void onHotspotStatus(HotspotRequest.Statistics statistics) {
        // The statistics are set after onHotspotAnswer, whose clear flag is false here, so they
        // reach the pages with status 5.
        onHotspotAnswer(5, false);
        mConnectState.setStatistics(statistics);
        Notification.cancelFreeWifiNotification(this);
        updatePages();
    }

    @Override
    public void onHotspotPortal() {
        onHotspotAnswer(4, false);
        updatePages();
    }

    @Override
    public void onHotspotUnready() {
        onHotspotAnswer(3, false);
        updatePages();
    }

    @Override
    public void onHotspotHaveInternet(boolean active) {
        // Example: on FreeWiFi (network status 3) with active true, the status becomes 5; with
        // active false, or on ordinary Wi-Fi, it falls back to the network status, 3 or 2.
        onHotspotAnswer(isOnFreeWifi() && active ? 5 : mNetworkStatus, false);
        updatePages();
    }

    @Override
    public void onHotspotLoggedOut() {
        // Logout and trial end both drop the status to 4 and clear the statistics.
        onHotspotAnswer(4, true);
        updatePages();
    }

    @Override
    public void onHotspotTrialEnd() {
        onHotspotAnswer(4, true);
        forEachPage(BaseFragment::onFreeWifiTrialEnd);
        updatePages();
    }

    @Override
    public void onHotspotError(String error, boolean checkOnly) {
        onHotspotAnswer(-1, false);
        // A check-only error just refreshes the pages without showing an error.
        if (!checkOnly) forEachPage(page -> page.onFreeWifiError(error));
        updatePages();
    }

    @Override
    public void onHotspotUnexpectedResponse() {
        onHotspotAnswer(-1, false);
        forEachPage(page -> page.onFreeWifiError(getString(R.string.error_bad_response)));
        updatePages();
    }

    @Override
    public void onHotspotRequestCancelled() {
        onHotspotAnswer(-1, false);
        updatePages();
    }

    @Override
    public Context getContext() {
        return this;
    }

    //
    // ControlRequest.Listener
    //

    @Override
    public void onControlRequestSuccess(ControlInfo info) {
        // Stored first, so the info is kept even when the activity then finishes for an upgrade.
        mControlInfo = info;
        if (info.isUpgradeRequired()) {
            UpgradeActivity.start(this, info);
            finish();
        }
    }

    @Override
    public void onControlRequestError(String errorMessage) {
        // Only logs the error; mControlInfo stays null, and getNetworkTestConfig keeps returning
        // the config built from null.
        Log.e("MOB_CAB", "Control request failed: " + errorMessage);
    }

    @Override
    public void onControlRequestCancelled() {
    }

    //
    // ConnectivityReceiver.Listener and WifiReceiver.Listener
    //

    @Override
    public void onDisconnect() {
        // Sets status 0 and clears the signal level, the access point and the statistics.
        mNetworkStatus = 0;
        mRssi = 0;
        mConnectState.setStatus(0);
        mConnectState.setAp(null, null);
        mConnectState.setStatistics(null);
        updatePages();
    }

    @Override
    public void onConnectNetwork(NetworkInfo activeNetwork, boolean isSlow) {
        // A non-Wi-Fi network gets status 1, and its extra info, when present, is shown as the
        // access point name, otherwise the type name.
        mNetworkStatus = 1;
        mRssi = 0;
        mConnectState.setStatus(1);
        mConnectState.setAp(activeNetwork.getExtraInfo() != null ? activeNetwork.getExtraInfo()
                : activeNetwork.getTypeName(), null);
        mConnectState.setStatistics(null);
        updatePages();
    }

    /**
     * On FreeWiFi the hotspot is tested; a FreeWiFi status already found for the same access
     * point stays until the test answers.
     */
    @Override
    public void onConnectWiFi(WifiInfo wifiInfo) {
        // Example: at status 5 on SSID X, reconnecting to X keeps status 5 while the test runs;
        // connecting to another FreeWiFi SSID Y resets the status to 3.
        String ssid = wifiInfo.getSSID() != null ? wifiInfo.getSSID() : "";
        boolean sameAp = ssid.equals(mConnectState.getApSSID()) && mConnectState.getStatus() >= 3;
        mNetworkStatus = Utils.isFreeWifiSSID(ssid) ? 3 : 2;
        mRssi = wifiInfo.getRssi();
        mConnectState.setAp(ssid, wifiInfo.getBSSID());
        if (!(isOnFreeWifi() && sameAp)) {
            mConnectState.setStatus(mNetworkStatus);
            mConnectState.setStatistics(null);
        }
        // Each FreeWiFi connect event asks for a test, which does nothing if a hotspot request is
        // already running.
        if (isOnFreeWifi()) hotspotTest();
        updatePages();
    }

    @Override
    public void onReconnect(String ip, int status, String ssid, int rssi) {
        // Ignored unless on Wi-Fi (network status 2 or 3); only the signal level changes, not the
        // status or the access point.
        if (mNetworkStatus < 2) return;
        mRssi = rssi;
        forEachPage(page -> page.onRssiChange(rssi));
    }

    @Override
    public void onScanResults(AccessPointList results) {
        // Scan results are queued only on API 21 and later, and a send job is scheduled only when
        // updateQueue returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && AccessPointQueue.updateQueue(this, results)) {
            WorkerJobService.scheduleAccessPointsSendJob(this);
        }
    }
}
