/*
 * Robolectric tests that drive the first page of MainActivity through its menu buttons and check,
 * on the views and on the requests ApiStub recorded, what each screen sends or starts. Each test
 * gets a freshly set-up activity with Wi-Fi connected. page reads fragment 0 again after every
 * step, because opening a screen or going back replaces it. open clicks a button, lets the main
 * looper run, and asserts the class of the screen that replaced the menu, so later lookups go
 * through the view it returns.
 */
package net.valnoria.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.time.Duration;

import net.valnoria.online.fragments.BaseFragment;
import net.valnoria.online.fragments.CabinetFeedbackFragment;
import net.valnoria.online.fragments.CabinetLoginFragment;
import net.valnoria.online.fragments.CabinetMainFragment;
import net.valnoria.online.fragments.CabinetRequestFragment;
import net.valnoria.online.fragments.ContactsFragment;
import net.valnoria.online.fragments.NetworkTestFragment;
import net.valnoria.online.fragments.PayFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiStub;

/** The cabinet menu's screens, the connection request, contacts and pay. */
@RunWith(RobolectricTestRunner.class)
public class CabinetMenuTest {

    private ApiStub mStub;
    private MainActivity mActivity;

    @Before
    public void start() throws Exception {
        mStub = TestSupport.stub();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.connectWifi("HomeNet", -60);
    }

    private BaseFragment page() {
        return MainActivityTest.adapter(mActivity).getFragment(0);
    }

    private View open(int buttonId, Class<?> expected) {
        page().getView().findViewById(buttonId).performClick();
        TestSupport.idle();
        assertEquals(expected, page().getClass());
        return page().getView();
    }

    private void fill(View form, String name, String phone, String street, String house, String flat) {
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.mobile_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.street)).setText(street);
        ((EditText) form.findViewById(R.id.house)).setText(house);
        ((EditText) form.findViewById(R.id.flat)).setText(flat);
    }

    @Test
    public void eachMenuButtonOpensItsScreenAndBackReturns() {
        // buttons and screens are parallel arrays: the button at index i must open the screen at
        // the same index, so both must change together.
        int[] buttons = {R.id.button_login, R.id.button_request, R.id.button_pay, R.id.button_contacts,
                R.id.button_feedback, R.id.button_nettest};
        Class<?>[] screens = {CabinetLoginFragment.class, CabinetRequestFragment.class, PayFragment.class,
                ContactsFragment.class, CabinetFeedbackFragment.class, NetworkTestFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            View v = open(buttons[i], screens[i]);
            // Only the pay screen is also checked for its text.
            if (screens[i] == PayFragment.class) {
                assertTrue(MainActivityTest.showsText(v, mActivity.getString(R.string.pay_text)));
            }
            // Back must land on the menu again before the next button is looked up on it.
            mActivity.onBackPressed();
            TestSupport.idle();
            assertEquals(CabinetMainFragment.class, page().getClass());
        }
    }

    @Test
    public void connectionRequestReachesTheStandInAndClearsTheForm() {
        View form = open(R.id.button_request, CabinetRequestFragment.class);
        // Requests recorded before this test are counted, so the new one is read at index before
        // rather than 0.
        int before = mStub.received("request").size();

        // A missing field, then a street under 3 letters, are refused on that field.
        fill(form, "", "+15550001122", "Lenina", "1", "2");
        form.findViewById(R.id.send_button).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.name)).getError());
        fill(form, "Ivan Petrov", "+15550001122", "Le", "1", "2");
        form.findViewById(R.id.send_button).performClick();
        assertEquals(mActivity.getString(R.string.error_3_letters_min),
                ((EditText) form.findViewById(R.id.street)).getError().toString());
        // The name error from the first try is cleared once the name is valid.
        assertNull(((EditText) form.findViewById(R.id.name)).getError());
        // Neither refused form produced a request.
        assertEquals(before, mStub.received("request").size());

        // An apostrophe, an ampersand and a plus sign reach the stand-in as typed.
        fill(form, "Ivan O'Brien & Co+", "+15550001122", "Lenina", "12", "34");
        form.findViewById(R.id.send_button).performClick();
        EditText name = form.findViewById(R.id.name);
        // Clearing the name field marks the end of the send, so the recorded request is read only
        // after it.
        TestSupport.waitFor(() -> name.getText().length() == 0);
        ApiStub.Request request = mStub.received("request").get(before);
        assertEquals("Ivan O'Brien & Co+", request.form.get("name"));
        // Form field names may differ from view ids: mobile_phone is sent as m_phone.
        assertEquals("+15550001122", request.form.get("m_phone"));
        assertEquals("Lenina", request.form.get("street"));
        assertEquals("34", request.form.get("flat"));
        // The street field is cleared as well, and the sent-request text is shown.
        assertEquals(0, ((EditText) form.findViewById(R.id.street)).getText().length());
        assertTrue(MainActivityTest.showsText(form, mActivity.getString(R.string.req_sent)));
    }

    @Test
    public void typingAStreetOffersTheStandInsMatches() {
        View form = open(R.id.button_request, CabinetRequestFragment.class);
        AutoCompleteTextView street = form.findViewById(R.id.street);
        // The query is typed in upper case, and the recorded lookup below shows it is sent
        // unchanged.
        street.setText("LENI");
        // Advances the main looper's clock by 1.3 s so work posted with a delay after typing runs
        // before the adapter is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        TestSupport.waitFor(() -> street.getAdapter() != null);
        ListAdapter variants = street.getAdapter();
        // Exactly two matches, in the order the stub returns them.
        assertEquals(2, variants.getCount());
        assertEquals("Lenina", variants.getItem(0));
        assertEquals("Lenina Square", variants.getItem(1));
        assertEquals("LENI", mStub.received("request/street").get(0).form.get("street"));
    }

    @Test
    public void contactsCallAMobileNumberAfterThePermissionAndMailThroughAChooser() {
        View contacts = open(R.id.button_contacts, ContactsFragment.class);

        // The first tap only asks for CALL_PHONE, and no call is started yet.
        contacts.findViewById(R.id.phone_mobile1).performClick();
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity, which is consumed here
        // so that the next started activity is the call.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(mActivity).getNextStartedActivity().getAction());
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not answer the request itself, so the grant is set on the application
        // and the result is delivered by hand with the recorded request code.
        mActivity.onRequestPermissionsResult(shadowOf(mActivity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the mobile number as a tel URI.
        assertEquals("tel:+15550100101", call.getDataString());

        contacts.findViewById(R.id.email2).performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        // Mail is offered through a chooser whose EXTRA_INTENT holds the mail intent; its address
        // is the URI's scheme-specific part.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@valnoria.net", mail.getData().getSchemeSpecificPart());
    }
}
