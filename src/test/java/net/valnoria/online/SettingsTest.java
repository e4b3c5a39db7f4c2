/*
 * Drives the settings screen under Robolectric, with MainActivity set up against ApiStub while on
 * Wi-Fi. openSettings builds SettingsActivity from the intent that the main menu's settings item
 * started, and clickRow acts on the preference list by finding a row by its title text. One test
 * checks that the auto-login row toggles pending job 0 and that the money notification row appears
 * only after a cabinet login. The other test saves an emptied amount in the money dialog, then
 * runs job 2 and checks what reaches cabinet/preferences. login must come before openSettings
 * whenever the money row is needed.
 */
package net.valnoria.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import net.valnoria.online.net.CabinetState;
import net.valnoria.online.preferences.Keys;
import net.valnoria.online.preferences.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiStub;

/** The settings screen, its money notification dialog and the auto-login switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ApiStub mStub;
    private MainActivity mMain;

    @Before
    public void start() throws Exception {
        // Kept so the tests can read the requests ApiStub recorded, such as the
        // cabinet/preferences sync.
        mStub = TestSupport.stub();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Comes after MainActivity is set up, so the connectivity broadcasts that connectWifi
        // sends reach the running activity.
        TestSupport.connectWifi("HomeNet", -60);
    }

    private PreferenceFragmentCompat openSettings() {
        // Robolectric only records the intent that the menu item starts, so the next line builds
        // SettingsActivity from that intent by hand.
        shadowOf(mMain).clickMenuItem(R.id.action_settings);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(mMain).getNextStartedActivity()).setup().get();
        // Idling lets the fragment and its list lay out before the fragment is looked up in
        // android.R.id.content.
        TestSupport.idle();
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the settings row showing title. */
    private static void clickRow(PreferenceFragmentCompat f, int title) {
        RecyclerView list = f.getListView();
        // Only rows currently attached to the RecyclerView are searched, so a title scrolled off
        // the list ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (MainActivityTest.showsText(row, f.getString(title))) {
                row.performClick();
                // Runs the click's posted work, such as a preference change or a dialog being
                // shown, before the caller asserts.
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no row " + f.getString(title));
    }

    private void login() {
        mMain.cabinetLogin("petrova", "marina77");
        // Idles the main looper until the cabinet state reports logged in, and fails after 60 s.
        TestSupport.waitFor(() -> mMain.getCabinetState().getLoginState());
    }

    @Test
    public void settingsShowSwitchAndMoneyOnlyWhenLoggedInAndSwitchOffCancelsHotspotJob() {
        JobScheduler js = (JobScheduler) mMain.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PreferenceFragmentCompat f = openSettings();
        SwitchPreferenceCompat autoLogin = f.findPreference("pref_auto_login");
        // Auto-login starts switched on, and the money row is absent while not logged in.
        assertTrue(autoLogin.isChecked());
        assertNull(f.findPreference("pref_money_notif"));

        // The test treats job 0 as the one the switch controls: the first click turns the setting
        // off and removes the job, and the second click brings the job back.
        assertNotNull(js.getPendingJob(0));
        clickRow(f, R.string.pref_auto_login_title);
        assertFalse(Keys.isHotspotAutoLoginEnabled(mMain));
        assertNull(js.getPendingJob(0));
        clickRow(f, R.string.pref_auto_login_title);
        assertNotNull(js.getPendingJob(0));

        login();
        // A new settings screen opened after login lists the money notification row.
        assertNotNull(openSettings().findPreference("pref_money_notif"));
    }

    @Test
    public void moneyDialogSavesEmptyAmountAsZeroAndSyncsWithTheToken() {
        login();
        PreferenceFragmentCompat f = openSettings();
        clickRow(f, R.string.pref_money_notif_title);
        // This is the tag under which PreferenceFragmentCompat adds the dialog fragment for a
        // dialog preference.
        DialogFragment dialog = (DialogFragment) f.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog d = (AlertDialog) dialog.getDialog();
        EditText amount = d.findViewById(R.id.amount);
        // The amount shows 30 by default and is disabled until the dialog's switch is turned on.
        assertEquals("30", amount.getText().toString());
        assertFalse(amount.isEnabled());
        ((SwitchCompat) d.findViewById(R.id.switch_widget)).setChecked(true);
        assertTrue(amount.isEnabled());
        // An emptied amount is saved as money 0 with enabled true.
        amount.setText("");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Keys.MoneyNotification saved = Keys.getMoneyNotification(mMain);
        assertTrue(saved.enabled);
        assertEquals(0, saved.money);

        // runJob(2) is true only if job 2 was pending and its worker started, and it returns once
        // the worker list is empty.
        assertTrue(TestSupport.runJob(2));
        // The first sync request carries the stored cabinet token as its bearer and sends enabled
        // as "1" and money as "0"; afterwards the stored amount is still 0.
        ApiStub.Request sync = mStub.received("cabinet/preferences").get(0);
        assertEquals(CabinetState.getToken(mMain), sync.bearer);
        assertEquals("1", sync.form.get("enabled"));
        assertEquals("0", sync.form.get("money"));
        assertEquals(0, Keys.getMoneyNotification(mMain).money);
    }
}
