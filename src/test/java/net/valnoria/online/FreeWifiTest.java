/*
 * Robolectric tests of the FreeWiFi page, page 1 of MainActivity, against PortalStub; the cabinet
 * on page 0 is used only to log in first. Each test starts with a connected FreeWiFi network and
 * waits for the connect state to report status 4, which logout also returns to. A completed login
 * shows status 5 with the login on FreeWifiStatusFragment. find, type, click and text look up
 * views on page 1 anew each time, because each step may replace the fragment there. The number
 * typed on the enter screen decides the next screen: one number here leads to a password and
 * another to a call.
 */
package net.valnoria.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import java.time.Duration;

import net.valnoria.online.fragments.BaseFragment;
import net.valnoria.online.fragments.CabinetInfoFragment;
import net.valnoria.online.fragments.FreeWifiAddNumberFragment;
import net.valnoria.online.fragments.FreeWifiCallFragment;
import net.valnoria.online.fragments.FreeWifiEnterFragment;
import net.valnoria.online.fragments.FreeWifiMainFragment;
import net.valnoria.online.fragments.FreeWifiPasswordFragment;
import net.valnoria.online.fragments.FreeWifiStatusFragment;
import net.valnoria.online.net.HotspotRequest;
import net.valnoria.online.services.WorkerJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PortalStub;

/** FreeWiFi login by password, call, saved or added number, the trial, status, logout. */
@RunWith(RobolectricTestRunner.class)
public class FreeWifiTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        TestSupport.stub();
        PortalStub.start().clear();
        TestSupport.connectWifi("FreeWiFi", -50);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Tests begin only once the connect state has reached status 4.
        TestSupport.waitFor(() -> mActivity.getConnectState().getStatus() == 4);
    }

    @After
    public void stop() {
        if (mActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            mController.pause();
        }
        mController.stop().destroy();
    }

    private BaseFragment page(int i) {
        return MainActivityTest.adapter(mActivity).getFragment(i);
    }

    private View find(int id) {
        return page(1).getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    private void click(int id) {
        find(id).performClick();
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /**
     * Opens the enter screen, submits the number and waits for the screen that number leads to.
     */
    private void enterNumber(String number, Class<?> screen) {
        click(R.id.button_enter);
        type(R.id.number, number);
        click(R.id.button_next);
        TestSupport.waitFor(() -> screen.isInstance(page(1)));
    }

    /**
     * Shared end of every login path: the status screen, status 5 and the login shown.
     */
    private void waitForStatus(String login) {
        TestSupport.waitFor(() -> page(1) instanceof FreeWifiStatusFragment);
        assertEquals(5, mActivity.getConnectState().getStatus());
        assertEquals(login, text(R.id.login));
    }

    @Test
    public void passwordScreenLogsInAndStatusShowsTimeAndTrafficUntilLogout() {
        enterNumber("79004445566", FreeWifiPasswordFragment.class);
        // A number that leads to the password screen offers no restore button.
        assertEquals(View.GONE, find(R.id.button_restore).getVisibility());
        type(R.id.password, "wrong");
        click(R.id.button_enter);
        // The portal refuses the wrong password with its own message.
        TestSupport.waitFor(() -> text(R.id.message).equals("Wrong FreeWiFi password."));

        type(R.id.password, "rain31");
        click(R.id.button_enter);
        waitForStatus("79004445566");
        // Session time shows as two-digit pairs, such as 00:03.
        assertTrue(text(R.id.session_time).matches("\\d\\d:\\d\\d"));
        HotspotRequest.Statistics first = mActivity.getConnectState().getStatistics();
        // The first statistics already count traffic in both directions.
        assertTrue(first.bytesIn > 0 && first.bytesOut > 0);

        click(R.id.button_refresh);
        // A refresh replaces the statistics object, so the wait compares references, not values.
        TestSupport.waitFor(() -> mActivity.getConnectState().getStatistics() != first);
        HotspotRequest.Statistics stats = mActivity.getConnectState().getStatistics();
        assertTrue(stats.bytesIn > first.bytesIn);
        assertEquals(Utils.formatBytes(mActivity.getResources(), stats.bytesIn), text(R.id.bytes_in));
        assertEquals(Utils.formatBytes(mActivity.getResources(), stats.bytesOut), text(R.id.bytes_out));
        // A regular login shows no time left, unlike the trial.
        assertEquals(View.GONE, find(R.id.session_time_left).getVisibility());

        click(R.id.button_logout);
        TestSupport.waitFor(() -> page(1) instanceof FreeWifiMainFragment);
        // Logout returns to the main screen and to status 4.
        assertEquals(4, mActivity.getConnectState().getStatus());
    }

    @Test
    public void restorableNumberLogsInOnceItsCallEnds() {
        // Granted before the tap, so the call starts with no permission prompt.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        enterNumber("79003334455", FreeWifiCallFragment.class);
        // A number confirmed by a call offers no password entry.
        assertEquals(View.GONE, find(R.id.button_enter_by_password).getVisibility());
        click(R.id.button_call);
        Intent call = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:78005550102", call.getDataString());

        // The dialer is in front while the call goes on and ends.
        mController.pause();
        // The two broadcasts mark the call going off-hook and then idle; idle after each lets its
        // receiver run before the next.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            TestSupport.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state));
            TestSupport.idle();
        }
        mController.resume();
        waitForStatus("79003334455");
    }

    /**
     * Logs in on page 0 so that page 1 can use the cabinet's numbers, and waits for the account
     * screen before returning.
     */
    private void cabinetLogin(String login, String password) {
        page(0).getView().findViewById(R.id.button_login).performClick();
        TestSupport.idle();
        ((EditText) page(0).getView().findViewById(R.id.login)).setText(login);
        ((EditText) page(0).getView().findViewById(R.id.password)).setText(password);
        page(0).getView().findViewById(R.id.button_login).performClick();
        TestSupport.waitFor(() -> page(0) instanceof CabinetInfoFragment);
    }

    @Test
    public void numberAddedToTheCabinetByItsPasswordLogsInFromTheList() {
        cabinetLogin("ivanov", "qwerty12");
        click(R.id.button_enter);
        // This cabinet starts with one number in the list.
        assertEquals(1, ((Spinner) find(R.id.numberList)).getCount());
        click(R.id.button_add);
        assertTrue(page(1) instanceof FreeWifiAddNumberFragment);
        type(R.id.password, "nothing");
        click(R.id.button_add);
        // A password that matches no number is refused, and the add screen stays.
        TestSupport.waitFor(() -> text(R.id.message).equals("No FreeWiFi number has this password."));
        type(R.id.password, "snow48");
        click(R.id.button_add);
        // A matching password adds the number and returns to the enter screen.
        TestSupport.waitFor(() -> page(1) instanceof FreeWifiEnterFragment);

        Spinner list = (Spinner) find(R.id.numberList);
        assertEquals(2, list.getCount());
        // The added number follows the existing one at index 1, and choosing it logs in with it.
        assertEquals("79005556677", list.getItemAtPosition(1));
        list.setSelection(1);
        click(R.id.button_next);
        waitForStatus("79005556677");
    }

    @Test
    public void cabinetWithoutANumberAddsOneByItsPasswordAndLogsIn() {
        cabinetLogin("petrova", "marina77");
        click(R.id.button_enter);
        // With no number in the cabinet, enter goes straight to the add screen with its prompt.
        assertTrue(page(1) instanceof FreeWifiAddNumberFragment);
        assertEquals(mActivity.getString(R.string.prompt_add_number), text(R.id.help));
        type(R.id.password, "nothing");
        click(R.id.button_add);
        TestSupport.waitFor(() -> text(R.id.message).equals("No FreeWiFi number has this password."));
        type(R.id.password, "moon55");
        click(R.id.button_add);
        // Here the added number logs in at once, with no return to a list.
        waitForStatus("79002223344");
    }

    @Test
    public void trialEndsAtItsLimitAndIsNotGivenTwice() throws Exception {
        // Static on PortalStub and set before the tap, so this trial lasts 2 s.
        PortalStub.trialSeconds = 2;
        click(R.id.button_trial);
        waitForStatus(mActivity.getString(R.string.freewifi_trial));
        // Only the trial shows the time left.
        assertEquals(View.VISIBLE, find(R.id.session_time_left).getVisibility());

        // Real time first passes the 2 s limit, then the looper's clock moves 4 s so delayed work
        // posted on it runs.
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestSupport.waitFor(() -> page(1) instanceof FreeWifiMainFragment);
        // The end of the trial is announced in an alert dialog.
        assertEquals(mActivity.getString(R.string.freewifi_trial_end),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(R.id.button_trial);
        // A second trial is refused for the device, and the status stays at 4.
        TestSupport.waitFor(() -> text(R.id.message).equals("The trial time of this device is over."));
        assertEquals(4, mActivity.getConnectState().getStatus());
    }

    @Test
    public void hotspotJobNotifiesOfThePortalWhileTheAppIsClosed() {
        mController.pause();
        WorkerJobService.scheduleHotspotJob(mActivity, true);
        WorkerJobService.scheduleStatsSendJob(mActivity, true);
        // The stats job runs beside it and starts later; the hotspot job is the one scheduled again.
        assertTrue(TestSupport.runJob(0, 1));
        JobScheduler js = (JobScheduler) mActivity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job 0 is pending again after running, so it has scheduled itself anew.
        assertNotNull(js.getPendingJob(0));
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted with id 0 carries the connect title.
        android.app.Notification n = shadowOf(nm).getNotification(0);
        assertNotNull(n);
        assertEquals(mActivity.getString(R.string.notif_connect_title), shadowOf(n).getContentTitle().toString());
        mController.resume();
    }
}
