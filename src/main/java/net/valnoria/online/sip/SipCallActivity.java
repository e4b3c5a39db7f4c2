/*
 * Runs the screen for one outgoing SIP audio call. A fresh start sends a control request for the
 * SIP host, port and transport, and the call button (the first of TwoButtons) is shown only once
 * SIP is reported available. Pressing it switches audio to communication mode and asks
 * "callback/number/get" for credentials, which are handed with the stored endpoint to the bound
 * SIP service's startAudioCall. Call progress comes back as local broadcasts that drive onCalling,
 * onCallStarted and endCall, and endCall resets the UI and audio, frees the number and may open a
 * rating dialog that feeds the traceroute thread. Connectivity and Wi-Fi signal callbacks adjust
 * buttons, messages and a low-signal tone, and the bundle carries state across recreation so the
 * control request is not repeated.
 */
package net.valnoria.online.sip;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.valnoria.online.Installation;
import net.valnoria.online.R;
import net.valnoria.online.ServiceActivity;
import net.valnoria.online.fragments.BaseNoticeDialogFragment;
import net.valnoria.online.net.APIRequest;
import net.valnoria.online.net.CommunicationTask;
import net.valnoria.online.net.ConnectivityReceiver;
import net.valnoria.online.net.ControlInfo;
import net.valnoria.online.net.ControlRequest;
import net.valnoria.online.net.RequestResponse;
import net.valnoria.online.net.TracerouteThread;

import org.json.JSONException;
import org.json.JSONObject;

public class SipCallActivity extends ServiceActivity
        implements
        BaseNoticeDialogFragment.NoticeDialogListener,
        ConnectivityReceiver.Listener,
        CommunicationTask.Listener,
        ControlRequest.Listener {

    /**
     * Modes chosen by endCall: HANGUP is the user's hang-up button, HANGUP_BACK is back navigation
     * and sets no status text, BYE is a remote close with an unmapped code, BUSY is SIP 486, and
     * ERROR shows a message resource in the error panel.
     */
    private static final int CALL_END_HANGUP = 0;
    private static final int CALL_END_HANGUP_BACK = 1;
    private static final int CALL_END_BYE = 2;
    private static final int CALL_END_BUSY = 3;
    private static final int CALL_END_ERROR = 4;

    /**
     * Keys shared by the launch extras and the saved bundle; a fresh start reads only these four
     * from the intent.
     */
    public static final String KEY_CABINET_TOKEN = "cabinet.token";
    public static final String KEY_CABINET_ACCOUNT = "cabinet.account";
    public static final String KEY_ACCESS_POINT_NAME = "ap.name";
    public static final String KEY_ACCESS_POINT_MAC = "ap.mac";

    /**
     * Keys used only in the saved bundle, so a recreated activity keeps the endpoint and the call
     * display without a new control request.
     */
    private static final String KEY_STATUS = "status";
    private static final String KEY_CHRONOMETER_VISIBILITY = "chronometer";
    private static final String KEY_CHRONOMETER_BASE = "chrono.base";
    private static final String KEY_WAS_CALL_ESTABLISHED = "call.estab";
    private static final String KEY_SIP_HOST = "sip.host";
    private static final String KEY_SIP_PORT = "sip.port";
    private static final String KEY_SIP_TRANSPORT = "sip.transport";

    /**
     * Task ids passed to CommunicationTask and returned in its callbacks; START selects
     * "callback/number/get" and CANCEL selects "callback/number/free".
     */
    private static final int TASK_CALL_START = 0;
    private static final int TASK_CALL_CANCEL = 1;

    /**
     * Signal level in dBm below which the low-signal tone plays: -70 is below it and starts the
     * tone, while -67 or -60 stop it.
     */
    private static final int RSSI_LOW_VALUE = -67;

    private String mCabinetToken;
    private String mCabinetAccount;
    private String mApName;
    private String mApMac;
    /**
     * SIP endpoint filled by onControlRequestSuccess or restored from the bundle; it stays null,
     * with port 0, until one of those happens.
     */
    private String mSipHost;
    private int mSipPort;
    private String mSipTransport;

    /**
     * Non-null only while the low-signal tone is playing, so the null check also serves as the
     * "tone on" flag.
     */
    private TonePlayer mTonePlayer;

    private TextView mViewStatus;
    private Chronometer mViewChronometer;
    /**
     * elapsedRealtime taken when the call was established; it is saved so the chronometer keeps
     * counting from the same point after recreation.
     */
    private long mChronometerBase;

    private TwoButtons mTwoButtons;
    private ErrorMessageSip mErrorMessage;

    /**
     * Set by onCallStarted and cleared only when the rating dialog is shown; together with
     * mRateCall it decides whether endCall offers a rating.
     */
    private boolean mWasCallEstablished;
    private boolean mRateCall;
    /**
     * Created per call only when the credentials response asks for rating; setting a star index on
     * it, chosen or STAR_NOT_CHOSEN, is how it is ended.
     */
    private TracerouteThread mTracerouteThread;

    private ControlRequest mControlRequest;
    private WakeLockHandler mWakeLockHandler;
    private ConnectivityReceiver mConnectivityReceiver;
    /**
     * Holds the most recent task only; a new start overwrites it, and the response and cancel
     * callbacks clear it.
     */
    private CommunicationTask mSendTask;

    /**
     * One receiver serves two sources: the system Wi-Fi RSSI broadcast and the local
     * "net.valnoria.online.event" broadcast. onPause must unregister it from both.
     */
    private final BroadcastReceiver mMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // A missing extra gives 0, which is not below RSSI_LOW_VALUE, so the tone is
                // stopped.
                int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                if (rssi < RSSI_LOW_VALUE) startLowRssiNotification();
                else stopLowRssiNotification();
            } else if ("net.valnoria.online.event".equals(action)) {
                int eventId = intent.getIntExtra("event-id", SipEvent.SIP_EVENT_NONE);

                switch (eventId) {
                    // Thread start and register failure share one check: only an "init-status"
                    // that is false or missing ends the call with the init error, and a true value
                    // is ignored.
                    case SipEvent.SIP_EVENT_THREAD_STARTED:
                    case SipEvent.UA_EVENT_REGISTER_FAIL:
                        if (!intent.getBooleanExtra("init-status", false)) {
                            endCall(CALL_END_ERROR, R.string.text_sip_init_error);
                        }
                        break;
                    case SipEvent.UA_EVENT_CALL_RINGING:
                        onCalling();
                        // The thread exists only when rating was requested; the call id stored
                        // here is what hasCallId checks later in endCall.
                        if (mTracerouteThread != null) {
                            mTracerouteThread.setCallId(intent.getStringExtra("call-id"));
                        }
                        break;
                    case SipEvent.UA_EVENT_CALL_ESTABLISHED:
                        onCallStarted();
                        break;
                    case SipEvent.UA_EVENT_CALL_CLOSED:
                        // SIP status codes from the closed call pick the end mode: 486 ends as
                        // busy with no message, the listed error codes show their own text, and
                        // any other code, including the default 0, ends as a normal BYE.
                        int code = intent.getIntExtra("call-scode", 0);
                        switch (code) {
                            case 400:
                                endCall(CALL_END_ERROR, R.string.text_sip_bad_request);
                                break;
                            case 403:
                                endCall(CALL_END_ERROR, R.string.text_sip_forbidden);
                                break;
                            case 486:
                                endCall(CALL_END_BUSY, 0);
                                break;
                            case 487:
                                endCall(CALL_END_ERROR, R.string.text_sip_request_terminated);
                                break;
                            case 503:
                                endCall(CALL_END_ERROR, R.string.text_sip_service_unavailable);
                                break;
                            case 603:
                                endCall(CALL_END_ERROR, R.string.text_sip_declined);
                                break;
                            default:
                                endCall(CALL_END_BYE, 0);
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle ss) {
        super.onCreate(ss);

        Intent intent = new Intent(this, SipService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        setContentView(R.layout.activity_sip_call);

        mWakeLockHandler = new WakeLockHandler();

        LinearLayout layoutErrorMessage = findViewById(R.id.error_message);
        mErrorMessage = new ErrorMessageSip(layoutErrorMessage);

        mViewStatus = findViewById(R.id.status);
        mViewStatus.setVisibility(View.INVISIBLE);
        mViewChronometer = findViewById(R.id.chronometer);
        mViewChronometer.setVisibility(View.INVISIBLE);

        // The call click hides any old error and disables its button so a second tap cannot start
        // another request while prepareCall runs; the hang-up click ends the call as a user
        // hang-up.
        mTwoButtons = new TwoButtons(
                findViewById(R.id.main),
                R.id.button_call,
                R.id.button_hangup,
                v -> {
                    mErrorMessage.hide();
                    v.setEnabled(false);
                    prepareCall();
                },
                v -> endCall(CALL_END_HANGUP, 0));

        // Recreated: restore state, the SIP endpoint included, from the bundle and skip the control
        // request. Fresh: read the launch extras.
        if (ss != null) {
            mCabinetToken = ss.getString(KEY_CABINET_TOKEN);
            mCabinetAccount = ss.getString(KEY_CABINET_ACCOUNT);
            mApName = ss.getString(KEY_ACCESS_POINT_NAME);
            mApMac = ss.getString(KEY_ACCESS_POINT_MAC);
            mSipHost = ss.getString(KEY_SIP_HOST);
            mSipPort = ss.getInt(KEY_SIP_PORT);
            mSipTransport = ss.getString(KEY_SIP_TRANSPORT);

            // Status text and chronometer come back only if the bound service reports a call in
            // progress; if the service is not bound yet or no call is up, both stay invisible as
            // set above.
            if (getSipService() != null && getSipService().isCallEstablished()) {
                String status = ss.getString(KEY_STATUS);
                if (status == null) {
                    mViewStatus.setVisibility(View.INVISIBLE);
                } else {
                    mViewStatus.setVisibility(View.VISIBLE);
                    mViewStatus.setText(status);
                }

                int visible = ss.getInt(KEY_CHRONOMETER_VISIBILITY);
                mViewChronometer.setVisibility(visible);
                if (visible == View.VISIBLE) {
                    mChronometerBase = ss.getLong(KEY_CHRONOMETER_BASE);
                    mViewChronometer.setBase(mChronometerBase);
                    mViewChronometer.start();
                }
            }

            // Restored whatever the call state, so a later endCall can still decide on the rating
            // dialog.
            mWasCallEstablished = ss.getBoolean(KEY_WAS_CALL_ESTABLISHED);

            mErrorMessage.restoreState(ss);
            mTwoButtons.restoreState(ss);
        } else {
            intent = getIntent();
            if (intent != null) {
                mCabinetToken = intent.getStringExtra(KEY_CABINET_TOKEN);
                mCabinetAccount = intent.getStringExtra(KEY_CABINET_ACCOUNT);
                mApName = intent.getStringExtra(KEY_ACCESS_POINT_NAME);
                mApMac = intent.getStringExtra(KEY_ACCESS_POINT_MAC);
            }

            // Without the microphone RtpAudio sends silence, so the call goes on whatever the answer.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 0);
            }

            // The call button stays hidden until the control request reports SIP as available.
            mTwoButtons.showButton1(false);
            sendControlRequest();
        }
    }

    @Override
    protected boolean shouldBindToSipService() {
        // Makes the base class bind to the SIP service; getSipService is checked for null
        // throughout because the binding may not exist yet.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mWakeLockHandler.enableProximityScreenOff(this);

        // The null check stops a second registration; onPause unregisters the receiver and clears
        // this field, so each resume registers exactly once.
        if (mConnectivityReceiver == null) {
            mConnectivityReceiver = new ConnectivityReceiver(this);
            mConnectivityReceiver.registerReceiver(this);
        }

        // The same receiver is registered twice, with the system for the signal broadcast and
        // locally for SIP events, matching the two unregister calls in onPause.
        IntentFilter ifw = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        registerReceiver(mMessagesReceiver, ifw);

        IntentFilter ifs = new IntentFilter("net.valnoria.online.event");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessagesReceiver, ifs);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mWakeLockHandler.disableProximityScreenOff(false);

        if (mConnectivityReceiver != null) {
            mConnectivityReceiver.unregisterReceiver(this);
            mConnectivityReceiver = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessagesReceiver);
        unregisterReceiver(mMessagesReceiver);
        // Leaving the screen silences the tone and drops the traceroute thread, so a call that
        // ends while paused offers no rating.
        stopLowRssiNotification();
        abortTracerouteThread();
    }

    @Override
    public void onSaveInstanceState(Bundle ss) {
        super.onSaveInstanceState(ss);
        ss.putString(KEY_CABINET_TOKEN, mCabinetToken);
        ss.putString(KEY_CABINET_ACCOUNT, mCabinetAccount);
        ss.putString(KEY_ACCESS_POINT_NAME, mApName);
        ss.putString(KEY_ACCESS_POINT_MAC, mApMac);
        ss.putString(KEY_SIP_HOST, mSipHost);
        ss.putInt(KEY_SIP_PORT, mSipPort);
        ss.putString(KEY_SIP_TRANSPORT, mSipTransport);
        // Status text is saved only while it is visible; a null value makes onCreate leave the
        // status invisible.
        ss.putString(KEY_STATUS, mViewStatus.getVisibility() == View.VISIBLE
                ? mViewStatus.getText().toString() : null);
        ss.putInt(KEY_CHRONOMETER_VISIBILITY, mViewChronometer.getVisibility());
        // The base is saved even while the chronometer is hidden, but onCreate uses it only when
        // the saved visibility is VISIBLE.
        ss.putLong(KEY_CHRONOMETER_BASE, mChronometerBase);
        ss.putBoolean(KEY_WAS_CALL_ESTABLISHED, mWasCallEstablished);
        mErrorMessage.saveState(ss);
        mTwoButtons.saveState(ss);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed, so it also hangs up and stops the
        // service.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back hangs up without status text, then asks the service to stop via the
        // "net.valnoria.online.stop" extra.
        endCall(CALL_END_HANGUP_BACK, 0);
        startService(new Intent(this, SipService.class)
                .putExtra("net.valnoria.online.stop", 0));
        super.onBackPressed();
    }

    private void prepareCall() {
        mViewStatus.setVisibility(View.VISIBLE);
        mViewStatus.setText(R.string.text_sip_calling);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set before requesting a number; endCall, or a start that brings
        // no call, puts it back to MODE_NORMAL.
        if (audioManager != null) audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Only the number request starts here; the call itself starts in
        // onCommunicationTaskResponse once the credentials arrive.
        startCommunicationTask(TASK_CALL_START);
    }

    private void onCalling() {
        // Ringing switches proximity screen-off on again, since onPause or onCallFinished may have
        // switched it off.
        mWakeLockHandler.enableProximityScreenOff(this);
    }

    private void hangup() {
        if (getSipService() != null) getSipService().hangup();
    }

    /**
     * The mode only decides whether the service hangs up locally and what status is shown; every
     * mode then resets the call UI, restores normal audio, requests "callback/number/free" and
     * stops the tone, even when no call was started, as when back is pressed before dialing.
     */
    private void endCall(int mode, int resMessage) {
        switch (mode) {
            case CALL_END_HANGUP_BACK:
                hangup();
                break;
            case CALL_END_HANGUP:
                hangup();
                mViewStatus.setVisibility(View.VISIBLE);
                mViewStatus.setText(R.string.text_sip_finish_call);
                break;
            case CALL_END_BYE:
                mViewStatus.setVisibility(View.VISIBLE);
                mViewStatus.setText(R.string.text_sip_finish_call);
                break;
            case CALL_END_BUSY:
                mViewStatus.setVisibility(View.VISIBLE);
                mViewStatus.setText(R.string.text_sip_busy_here);
                break;
            case CALL_END_ERROR:
                mErrorMessage.show(resMessage);
                break;
        }
        onCallFinished();

        restoreAudioMode();

        startCommunicationTask(TASK_CALL_CANCEL);

        stopLowRssiNotification();

        // The rating dialog appears only when rating was requested, a call id arrived while
        // ringing, the call was established, and the user hung up or the remote side sent BYE;
        // busy, error and back abort the trace. The flags are cleared so a second endCall for the
        // same call aborts instead of showing the dialog again.
        if (mTracerouteThread != null) {
            if (mRateCall && mTracerouteThread.hasCallId() && mWasCallEstablished
                    && (mode == CALL_END_HANGUP || CALL_END_BYE == mode)) {
                mRateCall = false;
                mWasCallEstablished = false;
                new CallEvaluationFragment().show(getSupportFragmentManager(), "call_eval");
            } else {
                abortTracerouteThread();
            }
        }
    }

    private void onCallStarted() {
        mWasCallEstablished = true;
        mViewStatus.setVisibility(View.INVISIBLE);
        // The base uses elapsedRealtime because that is the clock Chronometer measures against.
        mChronometerBase = SystemClock.elapsedRealtime();
        mViewChronometer.setVisibility(View.VISIBLE);
        mViewChronometer.setBase(mChronometerBase);
        mViewChronometer.start();
        // Shows the hang-up button once the call is established.
        mTwoButtons.showButton2(true);
    }

    private void onCallFinished() {
        mWakeLockHandler.disableProximityScreenOff(true);

        mViewChronometer.stop();
        mViewChronometer.setVisibility(View.INVISIBLE);

        mTwoButtons.showButton2(false);

        // Two seconds after the call ends the status is hidden and the call button comes back; the
        // task runs on the timer's own thread, so the view changes are posted to the UI thread.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer's thread ends after this, its only task.
                timer.cancel();
                runOnUiThread(() -> {
                    mViewStatus.setVisibility(View.INVISIBLE);
                    mTwoButtons.showButton1(true);
                });
            }
        };
        timer.schedule(timerTask, 2_000L);
    }

    private void abortTracerouteThread() {
        if (mTracerouteThread != null) {
            // STAR_NOT_CHOSEN tells the thread to abort.
            mTracerouteThread.setStarIndex(CallEvaluationFragment.STAR_NOT_CHOSEN);
            // Cleared so a later endCall or onPause does not signal the same thread again.
            mTracerouteThread = null;
        }
    }

    private void startLowRssiNotification() {
        if (mTonePlayer == null) {
            // Only one player is created while the signal stays low; repeated low readings leave
            // it playing.
            mTonePlayer = new TonePlayer(1);
            mTonePlayer.start();
        }
    }

    private void stopLowRssiNotification() {
        if (mTonePlayer != null) {
            mTonePlayer.stopTone();
            mTonePlayer = null;
        }
    }

    @Override
    public void onDisconnect() {
        // Losing the network hides the call button and stops the chronometer but does not hang up
        // or change the audio mode.
        mTwoButtons.showButton1(false);

        mViewChronometer.stop();
        mViewChronometer.setVisibility(View.INVISIBLE);

        mErrorMessage.show(R.string.status_no_connection);
    }

    @Override
    public void onConnectNetwork(NetworkInfo network, boolean isSlow) {
        // Ignored while the service is unbound or a call is up; otherwise a slow network hides the
        // call button and shows a warning, and a normal one shows the button and clears the
        // message.
        if (getSipService() == null || getSipService().isCallEstablished()) return;

        if (isSlow) {
            mTwoButtons.showButton1(false);
            mErrorMessage.show(R.string.text_sip_slow_connection);
        } else {
            mTwoButtons.showButton1(true);
            mErrorMessage.hide();
        }
    }

    @Override
    public void onConnectWiFi(WifiInfo wifi) {
        // During a call only the status text is hidden; otherwise the idle screen is reset with
        // the call button shown.
        if (getSipService() != null && getSipService().isCallEstablished()) {
            mViewStatus.setVisibility(View.INVISIBLE);
        } else {
            mViewChronometer.setVisibility(View.INVISIBLE);
            mTwoButtons.showButton1(true);
            mErrorMessage.hide();
        }
    }

    private void sendControlRequest() {
        // The field keeps the request referenced until one of the three callbacks clears it.
        mControlRequest = new ControlRequest(this);
        mControlRequest.startRequest(null);
    }

    @Override
    public void onControlRequestSuccess(ControlInfo info) {
        mControlRequest = null;

        ControlInfo.SipInfo sip = info.getSipInfo();
        // A missing or unavailable SIP section keeps the call button hidden, so no call can start
        // without an endpoint.
        if (sip == null || !sip.available) {
            mErrorMessage.show(R.string.text_sip_error);
            mTwoButtons.showButton1(false);
            return;
        }

        mSipHost = sip.host;
        mSipPort = sip.port;
        mSipTransport = sip.transport;

        mTwoButtons.showButton1(true);
    }

    @Override
    public void onControlRequestError(String errorMessage) {
        mControlRequest = null;
        mTwoButtons.showButton1(false);
        // The server's message is shown when there is one, otherwise the generic no-connection
        // text.
        if (errorMessage != null) {
            mErrorMessage.show(errorMessage);
        } else {
            mErrorMessage.show(R.string.status_no_connection);
        }
    }

    @Override
    public void onControlRequestCancelled() {
        mControlRequest = null;
        mTwoButtons.showButton1(false);
        mErrorMessage.show(R.string.text_sip_error);
    }

    private void startCommunicationTask(int taskId) {
        mSendTask = new CommunicationTask(this, taskId);
        mSendTask.execute();
    }

    @Override
    public void onCommunicationTaskCancelled(int taskId, RequestResponse result) {
        mSendTask = null;
        // A cancelled number request undoes the communication mode that prepareCall set; a
        // cancelled free request only shows the general error.
        if (taskId == TASK_CALL_START) {
            restoreAudioMode();
            mErrorMessage.show(R.string.text_sip_init_error);
        } else {
            mErrorMessage.show(R.string.text_sip_error);
        }
    }

    @Override
    public APIRequest onCommunicationTaskPrepare(int taskId) throws IOException {
        // TASK_CALL_START builds "callback/number/get" and any other id builds
        // "callback/number/free"; the bearer token is added only to the get request and only when
        // it is non-empty, and the fields form "device_id=<android id>&install_id=<install id>".
        APIRequest request = new APIRequest("callback/number/".concat(taskId == TASK_CALL_START ? "get" : "free"));
        if (taskId == TASK_CALL_START && mCabinetToken != null && !mCabinetToken.isEmpty()) {
            request.setBearerAuthorization(mCabinetToken);
        }
        request.addField("device_id=").addField(Installation.androidId(this));
        request.addField("&install_id=").addField(Installation.id(this));
        return request;
    }

    @Override
    public void onCommunicationTaskResponse(int taskId, RequestResponse result) {
        mSendTask = null;

        // A failed free request is ignored; a failed number request restores audio, hides the
        // "calling" status and shows the server's message.
        if (!result.isSuccess()) {
            if (taskId == TASK_CALL_START) {
                restoreAudioMode();
                mViewStatus.setVisibility(View.INVISIBLE);
                mErrorMessage.show(result.getErrorMessage());
            }
            return;
        }

        // A successful free request needs no further work.
        if (taskId != TASK_CALL_START) return;

        try {
            JSONObject json = result.getJsonObject();
            // getString throws JSONException when a key is missing, so a response lacking any of
            // the three credentials ends in the catch block without a call.
            String login = json.getString("login");
            String password = json.getString("password");
            String operator = json.getString("operator");

            // optBoolean gives false when "rate_call" is absent, and optString gives "" when
            // "traceroute" is absent, which turns rating off.
            mRateCall = json.optBoolean("rate_call");
            if (mRateCall) {
                String traceroute = json.optString("traceroute");
                if (traceroute.isEmpty()) {
                    mRateCall = false;
                } else {
                    // Started before the call is placed so it runs while the call is ringing and
                    // in progress, and receives the call id at ringing.
                    mTracerouteThread = new TracerouteThread(this, getSupportService(),
                            traceroute, mApName, mApMac);
                    mTracerouteThread.start();
                }
            }

            // The call uses the endpoint stored from the control request or the bundle, together
            // with the credentials just received.
            if (getSipService() != null) {
                getSipService().startAudioCall(mSipHost, mSipPort, mSipTransport,
                        mCabinetAccount, login, password, operator);
            }
        } catch (JSONException e) {
            restoreAudioMode();
            mErrorMessage.show(e.getMessage());
        }
    }

    /** Puts back the audio mode that prepareCall set, when a call ends or a start brings none. */
    private void restoreAudioMode() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    @Override
    public void onDialogPositiveClick(String tag, Object rating) {
        if (mTracerouteThread != null) {
            // The rating arrives as an Integer star index; passing it to the thread is what ends
            // the trace that endCall left running.
            mTracerouteThread.setStarIndex((Integer) rating);
        }
    }
}
