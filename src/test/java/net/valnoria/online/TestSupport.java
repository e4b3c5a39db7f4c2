package net.valnoria.online;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.valnoria.online.services.WorkerJobService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.ApiStub;
import stubs.PortalStub;

/** Shared steps of the tests: the stand-ins, the device's network state, jobs and waiting. */
public final class TestSupport {

    public static final String BSSID = "02:00:00:00:00:01";
    public static final String MAC = "02:00:00:aa:bb:cc";

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the API and portal stand-ins (once per JVM) and points the app at them. */
    public static ApiStub stub() throws IOException {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        PortalStub.start();
        return ApiStub.start();
    }

    /** Puts the device on the Wi-Fi network ssid, with address and gateway 127.0.0.1, and tells the app. */
    public static void connectWifi(String ssid, int rssi) throws IOException {
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setBSSID(BSSID);
        shadowInfo.setRssi(rssi);
        shadowInfo.setMacAddress(MAC);
        shadowInfo.setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
        wm.setWifiEnabled(true);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.gateway = 0x0100007f;
        shadowOf(wm).setDhcpInfo(dhcp);
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Takes the device off every network and tells the app. */
    public static void disconnect() {
        setNetwork(null);
    }

    private static void setNetwork(NetworkInfo networkInfo) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(networkInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        if (networkInfo != null) {
            app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until condition holds; fails after 60 s. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the scheduled jobs jobIds (WorkerManager ids) at once in one service, as JobScheduler
     * would, and waits for all to finish. False when one was not pending or its worker did not start.
     */
    public static boolean runJob(int... jobIds) {
        JobScheduler js = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        WorkerJobService service = Robolectric.buildService(WorkerJobService.class).create().get();
        for (int jobId : jobIds) {
            if (js.getPendingJob(jobId) == null) return false;
            js.cancel(jobId);
            JobParameters params = new JobParameters(null, "", jobId, new PersistableBundle(), null, null,
                    0, false, false, false, null, null, null);
            if (!service.onStartJob(params)) return false;
        }
        waitFor(() -> shadowOf(service).getIsJobFinished()
                && ((List<?>) field(field(service, "mWorkerManager"), "mWorkers")).isEmpty());
        return true;
    }

    /** The value of an object's private field. */
    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
