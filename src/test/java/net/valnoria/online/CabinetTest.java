/*
 * Robolectric tests of the cabinet flows on page 0 of MainActivity, checked against the forms and
 * bearer tokens ApiStub recorded. Each test starts with cleared ApiStub and PortalStub records and
 * a connected FreeWiFi network. Some tests rebuild the activity to check what a fresh start does
 * with the token and profile stored earlier. Tokens are read through CabinetState and compared
 * with the bearer of later requests, to show that the same session was used. stop pauses only a
 * resumed activity, because a test may end with it already paused.
 */
package net.valnoria.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import java.util.List;

import net.valnoria.online.fragments.BaseFragment;
import net.valnoria.online.fragments.CabinetInfoFragment;
import net.valnoria.online.fragments.CabinetLoginFragment;
import net.valnoria.online.fragments.CabinetMainFragment;
import net.valnoria.online.net.CabinetState;
import net.valnoria.online.preferences.Keys;
import net.valnoria.online.services.WorkerJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ApiStub;
import stubs.PortalStub;

/** Cabinet login, account page, deferred payment, logout and the settings sync. */
@RunWith(RobolectricTestRunner.class)
public class CabinetTest {

    private ApiStub mStub;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        mStub = TestSupport.stub();
        // Clears requests left by earlier tests, so the index-based reads below start at 0.
        mStub.clearReceived();
        PortalStub.start().clear();
        TestSupport.connectWifi("FreeWiFi", -50);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void stop() {
        if (mActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            mController.pause();
        }
        mController.stop().destroy();
    }

    private BaseFragment page() {
        return MainActivityTest.adapter(mActivity).getFragment(0);
    }

    private void type(int id, String text) {
        ((EditText) page().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        page().getView().findViewById(id).performClick();
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) page().getView().findViewById(id)).getText().toString();
    }

    /**
     * The first click opens the login screen from the menu; the same id on that screen submits, so
     * the second click sends the form.
     */
    private void login(String login, String password) {
        click(R.id.button_login);
        assertTrue(page() instanceof CabinetLoginFragment);
        type(R.id.login, login);
        type(R.id.password, password);
        click(R.id.button_login);
    }

    @Test
    public void loginShowsAccountDeferralActivatesAndLogoutReturnsToMenu() {
        // An empty password gets a required-field error on the password field.
        login("ivanov", "");
        assertEquals(mActivity.getString(R.string.error_field_required),
                ((EditText) page().getView().findViewById(R.id.password)).getError().toString());

        type(R.id.password, "wrong");
        click(R.id.button_login);
        // The server's refusal appears in error_message with its text, and the login screen stays.
        TestSupport.waitFor(() -> page().getView().findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        assertEquals("Wrong login or password.", text(R.id.message));
        assertTrue(page() instanceof CabinetLoginFragment);

        type(R.id.password, "qwerty12");
        click(R.id.button_login);
        // A correct password replaces the page with the account screen, whose fields show the
        // stub's profile.
        TestSupport.waitFor(() -> page() instanceof CabinetInfoFragment);
        assertEquals("100234", text(R.id.account));
        assertEquals("Ivan Ivanov", text(R.id.name));
        assertEquals("-150.00", text(R.id.balance));
        assertEquals("Home 100", text(R.id.tariff));
        String token = CabinetState.getToken(mActivity);
        assertNotNull(token);

        // Deferred payment for 3 days, after a wrong password.
        Spinner days = page().getView().findViewById(R.id.deferral_days);
        // The spinner offers 5 choices, and index 2 is sent below as days 3.
        assertEquals(5, days.getCount());
        days.setSelection(2);
        type(R.id.password, "bad");
        click(R.id.button_deferral);
        // The wrong password is sent too, so it is the first recorded deferral request and the
        // accepted one is at index 1.
        TestSupport.waitFor(() -> text(R.id.message).equals("Wrong password."));
        type(R.id.password, "qwerty12");
        click(R.id.button_deferral);
        // The dialog is found by its tag; idle lets it finish showing before its text is checked.
        TestSupport.waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("deferment") != null);
        TestSupport.idle();
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("deferment");
        assertTrue(dialog.getDialog().isShowing());
        // 3 days are shown as 72 hours, with the unit word chosen by Utils.chooseUnit for 72.
        assertEquals(mActivity.getString(R.string.deferpay_service_activated, 72,
                mActivity.getString(Utils.chooseUnit(72, Utils.UNIT_HOUR))),
                ((TextView) dialog.getDialog().findViewById(R.id.hours_requested)).getText().toString());
        assertEquals("3", mStub.received("cabinet/deferral").get(1).form.get("days"));
        assertEquals(token, mStub.received("cabinet/deferral").get(1).bearer);
        dialog.dismiss();

        // A new start refreshes the stored profile: the running deferral shows, it is not offered again.
        mController.pause().stop().destroy();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        TestSupport.waitFor(() -> text(R.id.deferral_text).startsWith("Deferred payment is on, "));
        // While a deferral runs, the deferral choice is hidden.
        assertEquals(View.GONE, page().getView().findViewById(R.id.deferral_layout).getVisibility());

        click(R.id.button_logout);
        TestSupport.waitFor(() -> page() instanceof CabinetMainFragment);
        assertFalse(mActivity.getCabinetState().getLoginState());
        assertEquals(null, CabinetState.getToken(mActivity));
        // Logout sends the session token and then clears it locally.
        assertEquals(token, mStub.received("cabinet/logout").get(0).bearer);
    }

    @Test
    public void staleTokenIsRefusedAndReturnsToTheLoginPage() {
        // The first activity is destroyed before the preferences are written, so only the rebuilt
        // one reads them.
        mController.pause().stop().destroy();
        // commit writes synchronously, so the values are in place before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putString("cabinet.token", "stale")
                .putString("cabinet.profile", "{\"account\":\"100234\"}")
                .commit();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();

        // The start refreshes the profile; the stand-in refuses the token.
        TestSupport.waitFor(() -> page() instanceof CabinetLoginFragment);
        assertFalse(mActivity.getCabinetState().getLoginState());
        assertEquals(null, CabinetState.getToken(mActivity));
        // The refused token was the one sent on the profile request, and it is cleared afterwards.
        assertEquals("stale", mStub.received("cabinet/profile").get(0).bearer);
    }

    @Test
    public void workersSyncNotificationSettingsWithTheToken() {
        login("petrova", "marina77");
        TestSupport.waitFor(() -> page() instanceof CabinetInfoFragment);
        String token = CabinetState.getToken(mActivity);
        // The jobs below run while the activity is paused.
        mController.pause();

        // The device's newer settings win on the server.
        Keys.updateMoneyNotification(mActivity, true, 75, false);
        WorkerJobService.schedulePreferenceSyncJob(mActivity);
        // runJob(2) runs the queued job by its id.
        assertTrue(TestSupport.runJob(2));
        List<ApiStub.Request> sync = mStub.received("cabinet/preferences");
        assertEquals(token, sync.get(0).bearer);
        // The newer local value 75 and the enabled flag, sent as 1, are posted with the token.
        assertEquals("75", sync.get(0).form.get("money"));
        assertEquals("1", sync.get(0).form.get("enabled"));

        // The stats job reads the server's settings back over a local change.
        Keys.updateMoneyNotification(mActivity, true, 20, false);
        WorkerJobService.scheduleStatsSendJob(mActivity, true);
        assertTrue(TestSupport.runJob(1));
        sync = mStub.received("cabinet/preferences");
        assertEquals(2, sync.size());
        assertEquals(token, sync.get(1).bearer);
        // The second request carries no money field, and the local 20 is replaced by the server's
        // 75.
        assertFalse(sync.get(1).form.containsKey("money"));
        assertEquals(75, Keys.getMoneyNotification(mActivity).money);
        // Resumed again so that stop pauses it before stopping, keeping the lifecycle in order.
        mController.resume();
    }
}
