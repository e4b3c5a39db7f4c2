package net.valnoria.online.sip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valnoria.online.MainActivity;
import net.valnoria.online.R;
import net.valnoria.online.TestSupport;
import net.valnoria.online.net.TracerouteThread;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubs.ApiStub;
import stubs.SipPeer;

/** The support call: from the main menu to the call screen, against sipp as the SIP server. */
@RunWith(RobolectricTestRunner.class)
public class SipCallActivityTest {

    /** WorkerManager.JOB_SEND_NETWORK_DIAG_INFO */
    private static final int JOB_SEND_NETWORK_DIAG_INFO = 7;

    private ApiStub mStub;
    private SipPeer mPeer;
    private ServiceController<SipService> mService;
    private ActivityController<SipCallActivity> mScreen;

    @Before
    public void setUp() throws Exception {
        mStub = TestSupport.stub();
        // ApiStub lives for the whole JVM and keeps every request, so earlier tests' requests are
        // cleared here and again in open.
        mStub.clearReceived();
        TestSupport.connectWifi("HomeNet", -50);
    }

    @After
    public void tearDown() {
        close();
    }

    private void close() {
        // The screen is taken through pause, stop and destroy in lifecycle order before its
        // service is destroyed.
        if (mScreen != null) mScreen.pause().stop().destroy();
        if (mService != null) mService.destroy();
        if (mPeer != null) mPeer.close();
        // Nulling the fields makes a second close, such as tearDown after an in-test close, do
        // nothing.
        mScreen = null;
        mService = null;
        mPeer = null;
    }

    /** Starts sipp with scenario, opens the call screen from the main menu and waits for its SIP info. */
    private SipCallActivity open(String scenario, int calls) throws Exception {
        mPeer = SipPeer.start(scenario, calls);
        // Clearing after sipp starts means the later request counts, such as exactly one
        // callback/number/get, see only this call.
        mStub.clearReceived();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_call);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The call menu item must start SipCallActivity, and its intent is reused both to bind the
        // service and to build the screen.
        assertEquals(SipCallActivity.class.getName(), intent.getComponent().getClassName());
        mService = Robolectric.buildService(SipService.class).create();
        // Robolectric does not bind services by itself; registering the binder from onBind makes
        // the screen's bindService receive this SipService.
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestSupport.app(), SipService.class), mService.get().onBind(intent));
        mScreen = Robolectric.buildActivity(SipCallActivity.class, intent).setup();
        SipCallActivity screen = mScreen.get();
        // The call screen gets the SIP info from the control answer (the call button shows earlier).
        TestSupport.waitFor(() -> TestSupport.field(screen, "mSipHost") != null && screen.getSipService() != null);
        assertEquals("127.0.0.1", TestSupport.field(screen, "mSipHost"));
        // The port read by the screen must be the one sipp listens on, and the transport must be
        // udp.
        assertEquals(mPeer.port, TestSupport.field(screen, "mSipPort"));
        assertEquals("udp", TestSupport.field(screen, "mSipTransport"));
        assertTrue(visible(screen, R.id.button_call));
        return screen;
    }

    private static boolean visible(SipCallActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(SipCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Calls, and waits until the call is established with the chronometer running. */
    private void callEstablished(SipCallActivity screen) {
        // The chronometer appears once the call is established; by then the hangup button replaces
        // the call button.
        screen.findViewById(R.id.button_call).performClick();
        TestSupport.waitFor(() -> visible(screen, R.id.chronometer));
        assertTrue(screen.getSipService().isCallEstablished());
        assertTrue(visible(screen, R.id.button_hangup));
        assertFalse(visible(screen, R.id.button_call));
        assertEquals(1, mStub.received("callback/number/get").size());
    }

    /** The counts the service logs when the call's audio stops: {sent, received}; null before. */
    private static int[] rtpCounts() {
        // Scans every MOB_CAB log line and keeps the last match, so a later call's counts replace
        // earlier ones. For example, "RTP packets sent 150, received 148" gives {150, 148}.
        int[] counts = null;
        Pattern p = Pattern.compile("RTP packets sent (\\d+), received (\\d+)");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MOB_CAB")) {
            Matcher m = p.matcher(item.msg);
            if (m.find()) counts = new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }
        return counts;
    }

    private void assertEnded(SipCallActivity screen) throws Exception {
        // A hangup shows at once; the service sends BYE and stops the audio on its own thread.
        TestSupport.waitFor(() -> !visible(screen, R.id.chronometer)
                && screen.getString(R.string.text_sip_finish_call).equals(text(screen, R.id.status))
                && rtpCounts() != null);
        // Once the screen shows the call ended, the service must no longer report an established
        // call, and a callback/number/free request must follow.
        assertFalse(screen.getSipService().isCallEstablished());
        TestSupport.waitFor(() -> !mStub.received("callback/number/free").isEmpty());
        // sipp exits 0 only when every message of its scenario came as written, BYE included.
        assertEquals(0, mPeer.waitFor(15));
        // More than 20 packets each way means audio flowed in both directions during the call.
        int[] rtp = rtpCounts();
        assertTrue("RTP sent " + rtp[0], rtp[0] > 20);
        assertTrue("RTP echoed back " + rtp[1], rtp[1] > 20);
    }

    @Test
    public void farEndByeEndsTheCallAndTheRatingWithTracerouteIsUploaded() throws Exception {
        // The call_bye scenario ends the call from the sipp side, with no hangup click.
        SipCallActivity screen = open("call_bye", 2);
        callEstablished(screen);
        assertEnded(screen);

        // rate_call: the rating dialog; three stars and OK.
        TestSupport.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("call_eval") != null);
        CallEvaluationFragment rating = (CallEvaluationFragment)
                screen.getSupportFragmentManager().findFragmentByTag("call_eval");
        AlertDialog dialog = (AlertDialog) rating.getDialog();
        // The negative button stays disabled until a star is picked, and this test submits the
        // rating with that button.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        dialog.findViewById(R.id.star3).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();

        JobScheduler js = (JobScheduler) TestSupport.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job 7 may be scheduled after the dialog closes, so the test waits for it before running
        // it.
        TestSupport.waitFor(() -> js.getPendingJob(JOB_SEND_NETWORK_DIAG_INFO) != null);
        assertTrue(TestSupport.runJob(JOB_SEND_NETWORK_DIAG_INFO));
        assertEquals(1, mStub.received("device/network_diagnostic").size());
        // The upload's items form field is a JSON array. Its first entry must give rating 2 for
        // the third star, carry a non-empty call_id and hold a traceroute to 127.0.0.1.
        JSONObject item = new JSONArray(mStub.received("device/network_diagnostic").get(0).form.get("items"))
                .getJSONObject(0);
        assertEquals(2, item.getInt("rating"));
        assertFalse(item.getString("call_id").isEmpty());
        JSONObject trace = item.getJSONObject("traceroute");
        assertEquals("127.0.0.1", trace.getString("address"));
        JSONObject hop = trace.getJSONArray("hops").getJSONObject(0);
        // Since the SIP server is local, the first hop at ttl 1 is answered by 127.0.0.1.
        assertEquals(1, hop.getInt("ttl"));
        assertEquals("127.0.0.1", hop.getJSONArray("probes").getJSONObject(0).getString("address"));
    }

    @Test
    public void hangupEndsTheCall() throws Exception {
        SipCallActivity screen = open("call_hangup", 2);
        callEstablished(screen);
        // The pause lets audio run long enough to pass assertEnded's more-than-20-packets checks
        // before hanging up.
        Thread.sleep(1500);
        screen.findViewById(R.id.button_hangup).performClick();
        assertEnded(screen);
    }

    @Test
    public void busyAndRefusedRegistrationAreShownAndTheMicrophoneIsAskedForUnlessGranted() throws Exception {
        // With RECORD_AUDIO not granted, opening the screen asks for exactly that permission.
        SipCallActivity first = open("call_busy", 2);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(first).getLastRequestedPermission().requestedPermissions);
        // A screen recreated (a rotation) after the control answer still calls the SIP server.
        mScreen.recreate();
        SipCallActivity screen = mScreen.get();
        // The recreated screen binds again, so the test waits for the service before pressing
        // call.
        TestSupport.waitFor(() -> screen.getSipService() != null);
        screen.findViewById(R.id.button_call).performClick();
        // The busy answer is shown in the status line, not in the error panel, and sipp must exit
        // 0.
        TestSupport.waitFor(() -> screen.getString(R.string.text_sip_busy_here).equals(text(screen, R.id.status)));
        assertFalse(visible(screen, R.id.error_message));
        assertEquals(0, mPeer.waitFor(15));
        // Closing here frees the fields so the second open starts a fresh sipp, service and
        // screen.
        close();

        // Once RECORD_AUDIO is granted, the next screen asks for no permission.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SipCallActivity refused = open("register_fail", 1);
        assertNull(shadowOf(refused).getLastRequestedPermission());
        refused.findViewById(R.id.button_call).performClick();
        // A refused registration shows the error panel with the SIP init error text and leaves no
        // call established.
        TestSupport.waitFor(() -> visible(refused, R.id.error_message));
        assertEquals(refused.getString(R.string.text_sip_init_error), text(refused, R.id.message));
        assertFalse(refused.getSipService().isCallEstablished());
        // The traceroute for the rating, dropped before any call id came, ends.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each TracerouteThread still running is joined for up to 20 s and must have ended by
            // then.
            if (t instanceof TracerouteThread) {
                t.join(20_000);
                assertFalse(t.isAlive());
            }
        }
    }
}
