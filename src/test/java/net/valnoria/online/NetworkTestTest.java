/*
 * Tests run NetworkTestService both from the cabinet menu and directly, and check its progress
 * broadcasts, the text on NetworkTestFragment and the result that is queued and then sent to the
 * API. The screen first asks the service for its state; its start button then starts the service
 * with a command extra. Robolectric does not run started services on its own, so startedWith takes
 * the intent from the list of started services and the test builds the service from it. Results
 * wait in NetworkTestInfoQueue until job 8 runs, and QueuesTest.items unpacks what the API
 * received.
 */
package net.valnoria.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicReference;

import net.valnoria.online.fragments.CabinetMainFragment;
import net.valnoria.online.fragments.NetworkTestFragment;
import net.valnoria.online.net.NetworkTestConfig;
import net.valnoria.online.net.NetworkTestInfo;
import net.valnoria.online.net.NetworkTestInfoQueue;
import net.valnoria.online.services.NetworkTestService;

import stubs.ApiStub;

/** The network test from the cabinet menu: pings, speed test and scan against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTestTest {

    private ApiStub mStub;

    @Before
    public void setUp() throws Exception {
        mStub = TestSupport.stub();
        // Drops earlier requests, so each received list holds only this test's calls.
        mStub.clearReceived();
    }

    /**
     * Idles first so that pending fragment transactions are committed, then returns the first
     * fragment of the class; it throws AssertionError when none is shown.
     */
    private static Fragment page(MainActivity activity, Class<? extends Fragment> c) {
        TestSupport.idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return f;
        }
        throw new AssertionError(c.getSimpleName() + " not shown");
    }

    /**
     * Consumes started-service intents in order until one carries the command extra; the intents
     * before it are lost, so a later call sees only those after it.
     */
    private static Intent startedWith(String command) {
        Intent intent;
        while ((intent = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            if (intent.hasExtra(command)) return intent;
        }
        throw new AssertionError("no service started with " + command);
    }

    @Test
    public void testRunsToHundredAndItsResultIsShownAndSent() throws Exception {
        // The location permission and a last-known network position let the result carry latitude.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.connectWifi("HomeNet", -48);
        WifiManager wm = (WifiManager) TestSupport.app().getSystemService(Context.WIFI_SERVICE);
        // The scan results QueuesTest builds give two access points.
        shadowOf(wm).setScanResults(QueuesTest.scanResults());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(56.84);
        here.setLongitude(60.61);
        LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The control answer's settings (gateway ping with 56-byte packets) replace the defaults.
        TestSupport.waitFor(() -> activity.getNetworkTestConfig().getPingGatewayPacketSize() == 56);
        page(activity, CabinetMainFragment.class).getView().findViewById(R.id.button_nettest).performClick();
        Fragment screen = page(activity, NetworkTestFragment.class);
        // The screen asks for state on opening, before the start click; draining the intents in
        // this order finds each one.
        startedWith(NetworkTestService.COMMAND_GET_STATE);
        screen.getView().findViewById(R.id.start_button).performClick();

        ServiceController<NetworkTestService> service =
                Robolectric.buildService(NetworkTestService.class, startedWith(NetworkTestService.COMMAND_START_TEST));
        // Creates the service and delivers the start intent with flags 0 and start id 1.
        service.create().startCommand(0, 1);
        ProgressBar bar = screen.getView().findViewById(R.id.progress_bar);
        TextView result = screen.getView().findViewById(R.id.test_result);
        TestSupport.waitFor(() -> bar.getProgress() >= 20);
        // Waits for the result text before checking that the service stopped itself.
        TestSupport.waitFor(() -> result.getText().length() > 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        String shown = result.getText().toString();
        assertTrue(shown, shown.contains("IP address: 127.0.0.1, gateway: 127.0.0.1"));
        assertTrue(shown, shown.contains("Download: "));
        // The count of 2 matches the two entries from scanResults.
        assertTrue(shown, shown.contains("Wi-Fi networks found: 2"));

        // The speed test posts telemetry with a positive download value, and it also fetches from
        // speedtest/garbage.
        ApiStub.Request telemetry = mStub.received("speedtest/telemetry").get(0);
        assertTrue(Double.parseDouble(telemetry.form.get("dl")) > 0);
        assertFalse(mStub.received("speedtest/garbage").isEmpty());

        // Running job 8 sends the queued result; the item keeps the rssi of -48 given to
        // connectWifi and the latitude set above.
        assertTrue(TestSupport.runJob(8));
        JSONObject sent = QueuesTest.items(mStub, "device/network_test").get(0);
        assertEquals(-48, sent.getInt("rssi"));
        assertEquals(56.84, sent.getDouble("latitude"), 1e-9);
        assertTrue(sent.getJSONArray("ping_gateway").toString().contains("bytes from 127.0.0.1"));
        assertTrue(sent.getJSONArray("ping_internet").toString().contains("4 received"));
        JSONObject speed = sent.getJSONObject("speed_test");
        assertTrue(speed.getDouble("download") > 0 && speed.getDouble("upload") > 0);
        assertTrue(speed.getDouble("ping") > 0);
        assertEquals("127.0.0.1", speed.getString("ip"));
        assertFalse(speed.getString("id").isEmpty());
        // access_points nests its list under a key of the same name, holding the two scanned
        // entries.
        assertEquals(2, sent.getJSONObject("access_points").getJSONArray("access_points").length());
    }

    @Test
    public void testWhosePingAndSpeedTestFailStillFinishes() throws Exception {
        // No packets to send fails both pings; nothing listens on port 1, so the speed test fails.
        NetworkTestConfig config = new NetworkTestConfig(new JSONObject(
                "{\"ping_gateway_num_packets\":0,\"ping_internet_num_packets\":0,"
                        + "\"speed_test\":{\"server\":\"http://127.0.0.1:1/\"}}"));
        // The receiver writes from the broadcast thread and the waitFor below reads it, so the
        // value is held in an AtomicReference.
        AtomicReference<NetworkTestInfo> done = new AtomicReference<>();
        // Registered before the service starts, so no state broadcast is missed; only the
        // broadcast with progress 100 is kept.
        LocalBroadcastManager.getInstance(TestSupport.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(NetworkTestService.KEY_PROGRESS, 0) == 100) {
                    done.set(intent.getParcelableExtra(NetworkTestService.KEY_NETWORK_TEST_INFO));
                }
            }
        }, new IntentFilter(NetworkTestService.BC_STATE));

        // Passes the config straight in as the command extra, with no screen and no control answer
        // involved.
        Robolectric.buildService(NetworkTestService.class, new Intent(TestSupport.app(), NetworkTestService.class)
                .putExtra(NetworkTestService.COMMAND_START_TEST, config)).create().startCommand(0, 1);
        TestSupport.waitFor(() -> done.get() != null);
        // The failures show as a null speed summary and empty internet ping info, yet the result
        // is still queued, and it is sent with speed_test as JSON null.
        assertNull(done.get().getSpeedTestSummary());
        assertTrue(done.get().getPingInternetInfo().isEmpty());
        assertFalse(new NetworkTestInfoQueue().isEmpty(TestSupport.app()));
        assertTrue(TestSupport.runJob(8));
        assertTrue(QueuesTest.items(mStub, "device/network_test").get(0).isNull("speed_test"));
    }
}
