/*
 * Tests check that feedback, desired locations, scanned access points, diagnostics and network
 * test results are stored on the device first and sent to the API later, as JSON arrays in a form
 * field named items, by scheduled jobs or by SupportService. The setup grants fine location,
 * starts MainActivity and idles so its pages exist. page() finds a shown fragment, pending() asks
 * JobScheduler whether a job id is scheduled, and items() flattens what the stub received. Input
 * given offline stays in its queue until a later run sends it, and the queue is empty after that.
 */
package net.valnoria.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valnoria.online.fragments.CabinetFeedbackFragment;
import net.valnoria.online.fragments.CabinetMainFragment;
import net.valnoria.online.fragments.FreeWifiFeedbackFragment;
import net.valnoria.online.fragments.FreeWifiMainFragment;
import net.valnoria.online.net.Feedback;
import net.valnoria.online.net.FeedbackQueue;
import net.valnoria.online.net.NetworkDiagnosticInfo;
import net.valnoria.online.net.NetworkDiagnosticInfoQueue;
import net.valnoria.online.net.NetworkTestInfo;
import net.valnoria.online.net.NetworkTestInfoQueue;
import net.valnoria.online.services.SupportService;

import stubs.ApiStub;

/** Feedback, desired location and access points: queued on the device, then sent by their jobs. */
@RunWith(RobolectricTestRunner.class)
public class QueuesTest {

    private ApiStub mStub;
    /**
     * The running MainActivity: page() searches its fragment manager, and the queues use it as
     * their Context.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mStub = TestSupport.stub();
        mStub.clearReceived();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
    }

    /**
     * Each request holds a JSON array in its items field; the objects from all requests to the
     * path are joined in arrival order, so a second send lands after the first.
     */
    static List<JSONObject> items(ApiStub stub, String path) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (ApiStub.Request r : stub.received(path)) {
            JSONArray a = new JSONArray(r.form.get("items"));
            for (int i = 0; i < a.length(); i++) items.add(a.getJSONObject(i));
        }
        return items;
    }

    /**
     * Idles so that fragment transactions are committed, then returns the first fragment of the
     * class, cast to it; throws AssertionError when none is shown.
     */
    private <T extends Fragment> T page(Class<T> c) {
        TestSupport.idle();
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return c.cast(f);
        }
        throw new AssertionError(c.getSimpleName() + " not shown");
    }

    /** Opens a feedback screen from its menu, types text and sends it; returns the screen. */
    private Fragment sendFeedback(Fragment menu, Class<? extends Fragment> screen, String text) {
        // The button on the given menu fragment replaces it with the feedback screen, which page
        // then finds.
        menu.getView().findViewById(R.id.button_feedback).performClick();
        Fragment f = page(screen);
        ((EditText) f.getView().findViewById(R.id.feedback_text)).setText(text);
        f.getView().findViewById(R.id.send_button).performClick();
        // Idles so the send and its screen updates finish before the caller checks them.
        TestSupport.idle();
        return f;
    }

    private boolean pending(int jobId) {
        JobScheduler js = (JobScheduler) TestSupport.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getPendingJob returns null when no job with that id is scheduled.
        return js.getPendingJob(jobId) != null;
    }

    @Test
    public void feedbackFromBothScreensReachesStub() throws Exception {
        TestSupport.connectWifi("HomeNet", -55);
        sendFeedback(page(CabinetMainFragment.class), CabinetFeedbackFragment.class, "Slow in the evening");
        // Runs job 6 after each send, so each feedback item goes out on its own.
        assertTrue(TestSupport.runJob(6));
        sendFeedback(page(FreeWifiMainFragment.class), FreeWifiFeedbackFragment.class, "Hotspot drops");
        assertTrue(TestSupport.runJob(6));

        List<JSONObject> items = items(mStub, "device/feedback");
        assertEquals(2, items.size());
        String[] texts = {"Slow in the evening", "Hotspot drops"};
        for (int i = 0; i < 2; i++) {
            JSONObject f = items.get(i);
            // The topic follows the screen: 0 for the cabinet one and 1 for the free Wi-Fi one, in
            // send order here.
            assertEquals(i, f.getInt("topic"));
            assertEquals(texts[i], f.getString("message"));
            assertEquals("127.0.0.1", f.getString("ip"));
            assertTrue(f.getString("ssid").contains("HomeNet"));
            assertEquals(TestSupport.BSSID, f.getString("bssid"));
            assertEquals(-55, f.getInt("rssi"));
            // No location is set in this test, so latitude and longitude both come out as 0.
            assertEquals(0, f.getDouble("latitude"), 0);
            assertEquals(0, f.getDouble("longitude"), 0);
        }
        assertTrue(new FeedbackQueue().isEmpty(mActivity));
    }

    @Test
    public void emptyMessageRefusedAndOfflineFeedbackKeptUntilJob() throws Exception {
        // Empty text gets an error on the field, and nothing is queued or scheduled.
        Fragment f = sendFeedback(page(CabinetMainFragment.class), CabinetFeedbackFragment.class, "");
        assertNotNull(((EditText) f.getView().findViewById(R.id.feedback_text)).getError());
        assertTrue(new FeedbackQueue().isEmpty(mActivity));
        assertFalse(pending(6));

        // Offline, a send stores the letter and shows feedback_stored, and nothing reaches the API
        // until job 6 runs after the reconnect.
        TestSupport.disconnect();
        ((EditText) f.getView().findViewById(R.id.feedback_text)).setText("Written offline");
        f.getView().findViewById(R.id.send_button).performClick();
        TestSupport.idle();
        assertEquals(mActivity.getString(R.string.feedback_stored),
                ((TextView) f.getView().findViewById(R.id.message)).getText().toString());
        assertFalse(new FeedbackQueue().isEmpty(mActivity));
        assertTrue(mStub.received("device/feedback").isEmpty());

        TestSupport.connectWifi("HomeNet", -60);
        assertTrue(TestSupport.runJob(6));
        assertEquals("Written offline", items(mStub, "device/feedback").get(0).getString("message"));
        assertTrue(new FeedbackQueue().isEmpty(mActivity));
    }

    @Test
    public void desiredLocationAndScannedAccessPointsReachStub() throws Exception {
        TestSupport.connectWifi("HomeNet", -50);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(56.84);
        here.setLongitude(60.61);
        // Stamped with the current time, so the fix is fresh when the button reads it.
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        page(FreeWifiMainFragment.class).getView().findViewById(R.id.button_desired).performClick();
        // Scheduling happens after the click returns, so the test polls until job 4 is pending.
        TestSupport.waitFor(() -> pending(4));
        assertTrue(TestSupport.runJob(4));
        JSONObject place = items(mStub, "device/desired_location").get(0);
        assertEquals(56.84, place.getDouble("latitude"), 1e-9);
        assertEquals(60.61, place.getDouble("longitude"), 1e-9);

        JSONObject scan = scanSent();
        JSONArray aps = scan.getJSONArray("access_points");
        assertEquals(2, aps.length());
        // The first entry is the connected network, matched by BSSID; the second keeps its -71
        // level from scanResults.
        assertEquals(TestSupport.BSSID, aps.getJSONObject(0).getString("bssid"));
        assertTrue(aps.getJSONObject(0).getBoolean("connected"));
        assertFalse(aps.getJSONObject(1).getBoolean("connected"));
        assertEquals(-71, aps.getJSONObject(1).getInt("level"));
        assertEquals(56.84, scan.getDouble("latitude"), 1e-9);
    }

    /** A system scan's results reach the app; job 5 sends them. Returns what the stand-in got. */
    private JSONObject scanSent() throws Exception {
        WifiManager wm = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(scanResults());
        // This broadcast tells the app that scan results are ready; the app then schedules job 5.
        mActivity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        TestSupport.waitFor(() -> pending(5));
        assertTrue(TestSupport.runJob(5));
        return items(mStub, "device/access_points").get(0);
    }

    @Test
    public void scanWithoutALocationFixStillSendsItsAccessPoints() throws Exception {
        TestSupport.connectWifi("HomeNet", -50);
        JSONObject scan = scanSent();
        assertEquals(2, scan.getJSONArray("access_points").length());
        // Without a location fix, the scan item has no latitude key at all rather than a value of
        // 0.
        assertFalse(scan.has("latitude"));
    }

    /**
     * Two results: the first carries TestSupport.BSSID, so it matches the connected network, at
     * -50 dBm on 2412 MHz; the second is at -71 dBm on 5180 MHz.
     */
    static List<ScanResult> scanResults() {
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        home.BSSID = TestSupport.BSSID;
        home.level = -50;
        home.frequency = 2412;
        ScanResult other = new ScanResult();
        other.SSID = "FreeWiFi";
        other.BSSID = "02:00:00:00:00:02";
        other.level = -71;
        other.frequency = 5180;
        return Arrays.asList(home, other);
    }

    @Test
    public void supportServiceSendsQueuesOnConnectionAndBroadcast() throws Exception {
        long now = System.currentTimeMillis();
        FeedbackQueue.updateQueue(mActivity, new Feedback((byte) 1, "From the service", "127.0.0.1",
                "HomeNet", TestSupport.BSSID, -60, now, 1.5, 2.5));
        NetworkDiagnosticInfoQueue.updateQueue(mActivity, new NetworkDiagnosticInfo(-60, 1.5, 2.5, now,
                "127.0.0.1", "HomeNet", TestSupport.BSSID, "call-7", 3,
                new ArrayList<>(Arrays.asList("PING 127.0.0.1", "4 packets transmitted, 4 received")),
                "traceroute: no route", null));
        // Creating SupportService is enough: once Wi-Fi connects, it sends both queues without any
        // job being run.
        Robolectric.buildService(SupportService.class).create();

        TestSupport.connectWifi("HomeNet", -60);
        // The two sends may finish in either order, so the test waits until both paths have
        // received a request.
        TestSupport.waitFor(() -> !mStub.received("device/feedback").isEmpty()
                && !mStub.received("device/network_diagnostic").isEmpty());
        assertEquals("From the service", items(mStub, "device/feedback").get(0).getString("message"));
        JSONObject diag = items(mStub, "device/network_diagnostic").get(0);
        assertEquals("call-7", diag.getString("call_id"));
        assertEquals(3, diag.getInt("rating"));
        // The ping lines arrive as a JSON array in their original order; with a null traceroute,
        // only its error string is set.
        assertEquals("4 packets transmitted, 4 received", diag.getJSONArray("ping").getString(1));
        assertEquals("traceroute: no route", diag.getString("traceroute_error"));
        assertTrue(diag.isNull("traceroute"));

        NetworkTestInfoQueue.updateQueue(mActivity, new NetworkTestInfo(-60, 0, 0, now, "127.0.0.1",
                "127.0.0.1", null, null, null, null));
        // A local broadcast with this action makes the service send the network test queue too.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("net.valnoria.online.send.net.test.info"));
        TestSupport.waitFor(() -> !mStub.received("device/network_test").isEmpty());
        JSONObject test = items(mStub, "device/network_test").get(0);
        assertEquals("127.0.0.1", test.getString("gateway"));
        // optJSONObject returns null whether speed_test is missing or JSON null.
        assertNull(test.optJSONObject("speed_test"));
    }
}
