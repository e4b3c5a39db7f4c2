/*
 * Tests hand MessagingService RemoteMessage bundles shaped like push deliveries, then check the
 * notification shade, the MessagesActivity list and the API requests. Before each test, the setup
 * builds MainActivity, connects Wi-Fi and creates the service. push() delivers a letter and idles
 * the looper, so its notification and its place in the list can be checked at once. Letters are
 * told apart by msg.id, and a msg.user value limits a letter to one account; the tests rest on
 * both rules, and on the newest-first order by send time.
 */
package net.valnoria.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import net.valnoria.online.services.MessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.ApiStub;

/** Push letters, the messages screen, the FCM token and the device statistics. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private ApiStub mStub;
    private MainActivity mMain;
    private MessagingService mService;
    /**
     * A shadow of the system NotificationManager; tests read the count and the extras of posted
     * notifications from it.
     */
    private ShadowNotificationManager mNotifications;

    @Before
    public void start() throws Exception {
        mStub = TestSupport.stub();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.connectWifi("HomeNet", -60);
        mService = Robolectric.buildService(MessagingService.class).create().get();
        mNotifications = shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** What the push server delivers: a notification part plus the letter's data fields. */
    private void push(String id, String user, String title, long sentMillis) {
        Bundle b = new Bundle();
        // The gcm.n.* keys make up the notification part; the msg.* keys are the letter's own
        // data.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", title);
        b.putString("gcm.n.body", title + "!");
        // The send time is a string of epoch milliseconds, and the list orders letters by it,
        // newest first.
        b.putString("google.sent_time", String.valueOf(sentMillis));
        b.putString("msg.id", id);
        // When user is null, msg.user is left out, and such a letter is shown to everyone.
        if (user != null) b.putString("msg.user", user);
        mService.onMessageReceived(new RemoteMessage(b));
        TestSupport.idle();
    }

    private static List<String> titles(MessagesActivity a) {
        ListView list = a.findViewById(R.id.messages_list);
        List<String> res = new ArrayList<>();
        // Builds each row through the adapter's getView with no recycled view, so rows are read in
        // adapter order even if they are not laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            res.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return res;
    }

    /** Opens the messages screen, reads its titles and leaves it. */
    private List<String> shown() {
        ActivityController<MessagesActivity> c = Robolectric.buildActivity(MessagesActivity.class).setup();
        List<String> titles = titles(c.get());
        // Takes the screen through pause, stop and destroy, so each call builds a fresh screen.
        c.pause().stop().destroy();
        return titles;
    }

    private String notifiedTitle() {
        // The count must be exactly 1 after each of two letters, so a newer letter's notification
        // replaces the earlier one rather than adding a second.
        assertEquals(1, mNotifications.size());
        return mNotifications.getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TITLE);
    }

    @Test
    public void pushStoresLetterOnceNotifiesAndListsNewestFirst() {
        push("n1", null, "New tariffs", 1_600_000_000_000L);
        assertEquals("New tariffs", notifiedTitle());
        push("n2", null, "Works tonight", 1_600_000_100_000L);
        assertEquals("Works tonight", notifiedTitle());
        // Clears the shade, so the duplicate push below can show that it posts nothing.
        TestSupport.app().getSystemService(NotificationManager.class).cancelAll();

        // The same id again is neither stored nor notified.
        push("n1", null, "New tariffs", 1_600_000_200_000L);
        assertEquals(0, mNotifications.size());

        // A send time older than both earlier letters, so this letter is listed last even though
        // it arrived last.
        push("n3", null, "Old news", 1_500_000_000_000L);
        ActivityController<MessagesActivity> c = Robolectric.buildActivity(MessagesActivity.class).setup();
        assertEquals(List.of("Works tonight", "New tariffs", "Old news"), titles(c.get()));
        // Opening the screen clears the notification; a letter arriving while it shows is listed at once.
        assertEquals(0, mNotifications.size());
        push("n4", null, "Fresh", 1_700_000_000_000L);
        assertEquals("Fresh", titles(c.get()).get(0));
        assertEquals(0, mNotifications.size());
    }

    @Test
    public void userLetterShowsAndIsNotifiedOnlyForItsAccount() {
        // With no one logged in, letters with a user are neither notified nor listed; only the
        // letter without a user is.
        push("u1", "100871", "Petrova's bill", 1_600_000_050_000L);
        push("u2", "100234", "Ivanov's bill", 1_600_000_000_000L);
        assertEquals(0, mNotifications.size());
        push("p1", null, "For all", 1_600_000_000_000L);
        assertEquals("For all", notifiedTitle());
        assertEquals(List.of("For all"), shown());

        // After login, the account's letters are listed, u1 from before the login included, while
        // u2 and u3, for the other user, stay hidden and unnotified.
        mMain.cabinetLogin("petrova", "marina77");
        TestSupport.waitFor(() -> mMain.getCabinetState().getLoginState());
        push("u3", "100234", "Ivanov's fine", 1_600_000_100_000L);
        assertEquals(0, mNotifications.size());
        push("u4", "100871", "Petrova's receipt", 1_600_000_100_000L);
        assertEquals("Petrova's receipt", notifiedTitle());
        assertEquals(List.of("Petrova's receipt", "Petrova's bill", "For all"), shown());
    }

    @Test
    public void newTokenAndStatsReachTheApi() {
        mService.onNewToken("fcm-token-1");
        // runJob(3) must find and run the job; the token request then carries the device id and
        // the new token.
        assertTrue(TestSupport.runJob(3));
        ApiStub.Request token = mStub.received("device/token").get(0);
        assertEquals("a1b2c3d4e5f60789", token.form.get("device_id"));
        assertEquals("fcm-token-1", token.form.get("fcm_token"));

        // The push server's "stats" command makes the device report at once.
        Bundle b = new Bundle();
        // A bundle without a notification part is enough here; commands is a JSON array of
        // objects, each with a name.
        b.putString("commands", "[{\"name\":\"stats\"}]");
        mService.onMessageReceived(new RemoteMessage(b));
        assertTrue(TestSupport.runJob(1));
        ApiStub.Request stats = mStub.received("device/stats").get(0);
        assertEquals("a1b2c3d4e5f60789", stats.form.get("device_id"));
        // install_id must match Installation.id for the same app.
        assertEquals(Installation.id(mMain), stats.form.get("install_id"));
        assertEquals("fcm-token-1", stats.form.get("fcm_token"));
        assertEquals(TestSupport.MAC, stats.form.get("mac"));
    }
}
