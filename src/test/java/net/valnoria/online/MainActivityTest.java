/*
 * Robolectric tests drive MainActivity through its start, the control request, the options menu
 * and recreation, and check the two pages of its ViewPagerAdapter, the intents it starts and its
 * action bar. Each test calls TestSupport.stub() first, so the app's requests go to an ApiStub
 * whose received lists the asserts read back. The static helpers read the pager's adapter, the
 * home-as-up flag and the texts in a view tree. waitForControl blocks until the control answer has
 * been applied, so any assert that depends on that answer must come after it.
 */
package net.valnoria.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerTitleStrip;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import net.valnoria.online.fragments.CabinetMainFragment;
import net.valnoria.online.fragments.FreeWifiMainFragment;
import net.valnoria.online.fragments.PayFragment;
import net.valnoria.online.net.ControlInfo;
import net.valnoria.online.preferences.SettingsActivity;
import net.valnoria.online.sip.SipCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ApiStub;

/** The start, its pages, the control answer, the menu and recreation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Casts the pager's adapter to ViewPagerAdapter so a test can ask which fragment sits at page
     * 0 or 1; if the pager held another adapter type, the cast would throw ClassCastException.
     */
    static ViewPagerAdapter adapter(MainActivity a) {
        return (ViewPagerAdapter) ((LockableViewPager) a.findViewById(R.id.pager)).getAdapter();
    }

    /**
     * Masks the display options with DISPLAY_HOME_AS_UP; a nonzero result means the up arrow
     * shows, which the recreate test uses to tell a nested page from the menu.
     */
    static boolean upShown(MainActivity a) {
        return (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /**
     * Searches the tree depth first: a TextView matches on exact, case-sensitive text, and a
     * ViewGroup recurses into each child, returning on the first hit. A view of any other kind, or
     * a group with no children, yields false.
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Waits for the control answer: its network test settings replace the defaults. */
    static void waitForControl(MainActivity a) {
        // Polls instead of sleeping, so the test goes on as soon as the answer's gateway packet
        // size of 56 has replaced the default.
        TestSupport.waitFor(() -> a.getNetworkTestConfig().getPingGatewayPacketSize() == 56);
    }

    @Test
    public void startShowsBothPagesWithTitlesAndControlKeepsItOpen() throws Exception {
        ApiStub stub = TestSupport.stub();
        // setup() runs the activity through create, start, resume and visible, so its start-up
        // requests, the control request among them, go out here.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForControl(a);

        assertTrue(adapter(a).getFragment(0) instanceof CabinetMainFragment);
        assertTrue(adapter(a).getFragment(1) instanceof FreeWifiMainFragment);
        PagerTitleStrip strip = a.findViewById(R.id.pager_title_strip);
        // Joins the text of every strip child with '|' so that a failing assert prints all titles
        // seen; contains keeps the check free of which child holds which title.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.append(((TextView) strip.getChildAt(i)).getText()).append('|');
        }
        assertTrue(titles.toString(), titles.toString().contains(a.getString(R.string.title_lds_page)));
        assertTrue(titles.toString(), titles.toString().contains(a.getString(R.string.title_freewifi_page)));

        // The first control request must carry the app's version, 1.14, in its form.
        ApiStub.Request control = stub.received("control").get(0);
        assertEquals("1.14", control.form.get("version"));
        // The speed test server is the stub's base URL plus "speedtest/", which shows that the
        // answer's settings, not the defaults, are in force.
        assertEquals(stub.baseUrl() + "speedtest/", a.getNetworkTestConfig().getSpeedTestConfig().server);
        assertFalse(a.isFinishing());
        // With the unchanged answer, nothing else is started and the activity stays open and in
        // the foreground.
        assertEquals(null, shadowOf(a).peekNextStartedActivity());
        assertFalse(MainActivity.isInBackground());
    }

    @Test
    public void controlAnswerRequiringUpgradeOpensUpgradeActivity() throws Exception {
        TestSupport.stub();
        // The stand-in's data, with 1.15 as the oldest version still allowed and a long comment.
        Path dir = Files.createTempDirectory(Paths.get("target"), "control");
        String data = new String(Files.readAllBytes(ApiStub.data("control.properties")), StandardCharsets.UTF_8);
        // Each regex replaces the rest of its matching line: oldest_allowed becomes 1.15, above
        // the app's 1.14, and comment becomes 40 copies of one sentence. The four backslashes in
        // the source are two in the string, and replaceAll's replacement syntax turns those into
        // one, so the file gets a literal backslash-n after each copy.
        Files.write(dir.resolve("control.properties"), data.replaceAll("version.oldest_allowed=.*",
                "version.oldest_allowed=1.15").replaceAll("comment=.*", "comment="
                + String.join(" ", Collections.nCopies(40, "Faster FreeWiFi login.\\\\n"))).getBytes(StandardCharsets.UTF_8));
        // Saves the previous stubs.data value so the finally block can restore or clear it, and
        // later tests then read the normal data again.
        String old = System.getProperty("stubs.data");
        System.setProperty("stubs.data", dir.toString());
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // When the answer demands an upgrade, the activity finishes itself; waiting on
            // isFinishing keeps the next line from reading the started intents too early.
            TestSupport.waitFor(a::isFinishing);
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
            // The ControlInfo travels as a Parcelable extra under the key "net.valnoria.online".
            ControlInfo info = intent.getParcelableExtra("net.valnoria.online");
            assertEquals("1.15", info.getVersionName());
            assertTrue(info.isUpgradeRequired());

            // Builds UpgradeActivity from the very intent that MainActivity started, so it reads
            // the same ControlInfo.
            ActivityController<UpgradeActivity> screen = Robolectric.buildActivity(UpgradeActivity.class, intent).setup();
            UpgradeActivity upgrade = screen.get();
            assertTrue(((TextView) upgrade.findViewById(R.id.version)).getText().toString().contains("1.15"));
            // The long comment scrolls, and Quit stays on the screen once the laid-out window gains focus.
            TestSupport.idle();
            screen.windowFocusChanged(true);
            TestSupport.idle();
            View quit = upgrade.findViewById(R.id.button_quit);
            int[] at = new int[2];
            quit.getLocationOnScreen(at);
            assertTrue(quit.getHeight() > 0);
            // The button's bottom edge, its top y plus its height, must not pass the display
            // height, so the long comment has not pushed Quit off the screen.
            assertTrue(at[1] + quit.getHeight() <= upgrade.getWindowManager().getDefaultDisplay().getHeight());
        } finally {
            if (old == null) System.clearProperty("stubs.data");
            else System.setProperty("stubs.data", old);
        }
    }

    @Test
    public void menuEntriesOpenTheirTargets() throws Exception {
        TestSupport.stub();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.connectWifi("HomeNet", -55);
        assertEquals(2, a.getConnectState().getStatus());

        shadowOf(a).clickMenuItem(R.id.action_messages);
        assertEquals(MessagesActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        shadowOf(a).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.hasExtra(SettingsActivity.KEY_USER_CABINET_LOGGED));

        shadowOf(a).clickMenuItem(R.id.action_call);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(SipCallActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getStringExtra(SipCallActivity.KEY_ACCESS_POINT_NAME).contains("HomeNet"));
        assertEquals(TestSupport.BSSID, call.getStringExtra(SipCallActivity.KEY_ACCESS_POINT_MAC));
        assertTrue(call.hasExtra(SipCallActivity.KEY_CABINET_TOKEN));
        assertTrue(call.hasExtra(SipCallActivity.KEY_CABINET_ACCOUNT));

        shadowOf(a).clickMenuItem(R.id.action_about);
        TestSupport.idle();
        DialogFragment about = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("about");
        assertTrue(about.getDialog().isShowing());
        TextView version = about.getDialog().findViewById(R.id.version);
        assertTrue(version.getText().toString().contains("1.14"));
    }

    @Test
    public void recreatedActivityKeepsItsPages() throws Exception {
        TestSupport.stub();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // Clicking pay on page 0 swaps the cabinet menu for PayFragment on that page and turns the
        // up arrow on.
        adapter(a).getFragment(0).getView().findViewById(R.id.button_pay).performClick();
        TestSupport.idle();
        assertTrue(adapter(a).getFragment(0) instanceof PayFragment);
        assertTrue(upShown(a));

        // recreate() destroys the activity and builds a new instance from its saved state, so the
        // checks below show only what that state restored.
        controller.recreate();
        TestSupport.idle();
        MainActivity b = controller.get();
        // Reference inequality proves that a new instance was built rather than the old one
        // reused.
        assertTrue(b != a);
        assertTrue(adapter(b).getFragment(0) instanceof PayFragment);
        assertTrue(adapter(b).getFragment(1) instanceof FreeWifiMainFragment);
        // Besides the fragment's class, its restored view must show the pay title.
        assertTrue(showsText(adapter(b).getFragment(0).getView(), b.getString(R.string.pay_title)));
        assertTrue(upShown(b));

        // Back goes through the restored back link to the menu.
        b.onBackPressed();
        // Back is consumed by the page: page 0 returns to the menu, the up arrow goes away, and
        // the activity keeps running.
        TestSupport.idle();
        assertTrue(adapter(b).getFragment(0) instanceof CabinetMainFragment);
        assertFalse(upShown(b));
        assertFalse(b.isFinishing());
    }
}
