/*
 * Confirms a free Wi-Fi number by having the user call a service number. onReplace receives the
 * number, the number to call and the button settings in a NumberStruct. The call button asks the
 * listener for phone permission, and onPermissionGranted then registers TelephonyActionReceiver,
 * sets mCallAttempt and starts the call. When the fragment resumes, testPhoneCallEnd checks the
 * flag and the receiver's end-of-call notice, then sends a check_call request whose response
 * carries the password for onLoginComplete. On leaving, the receiver is unregistered and the same
 * values are returned in a NumberStruct.
 */
package net.valnoria.online.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;

import net.valnoria.online.R;
import net.valnoria.online.TelephonyActionReceiver;
import net.valnoria.online.ViewPagerAdapter;
import net.valnoria.online.net.APIRequest;
import net.valnoria.online.net.CommunicationTask;
import net.valnoria.online.net.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeWifiCallFragment extends BaseFreeWifiLoginFragment
        implements CommunicationTask.Listener {
    private TextView mHelpText;
    private View mButtonEnterByPassword;
    private CommunicationTask mSendTask;

    /**
     * Set when a call is started and cleared when its result is checked; it is saved in the
     * instance state so a recreated fragment still checks the call after the user returns from the
     * dialer.
     */
    private boolean mCallAttempt;

    private final static String KEY_CALL_ATTEMPT = "call-attempt";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_freewifi_call, container, false);
        initBaseView(v, savedInstanceState);

        if (savedInstanceState != null) {
            mCallAttempt = savedInstanceState.getBoolean(KEY_CALL_ATTEMPT);
        }

        mHelpText = v.findViewById(R.id.help);
        // mNumber may not be set yet when the view is built, so an empty string is used until
        // onReplace fills in the number.
        mHelpText.setText(getString(R.string.call_help, mNumber != null ? mNumber : ""));

        View button = v.findViewById(R.id.button_call);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonCallPhone();
            }
        });

        mButtonEnterByPassword = v.findViewById(R.id.button_enter_by_password);
        mButtonEnterByPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonEnterByPassword();
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_CALL_ATTEMPT, mCallAttempt);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming is the point where the user comes back from the dialer, so the call outcome is
        // checked here.
        testPhoneCallEnd();
    }

    @Override
    public void onCommunicationTaskCancelled(int task, RequestResponse r) {
        mSendTask = null;
        showProgress(false);
    }

    @Override
    public APIRequest onCommunicationTaskPrepare(int task) throws IOException {
        APIRequest request = new APIRequest("free-wifi/check_call");
        // Sent as number=<number>&call_to=<call number>, with both values URL-encoded as UTF-8.
        request.addField("number=").addField(URLEncoder.encode(mNumber, "utf-8"));
        request.addField("&call_to=").addField(URLEncoder.encode(mCallNumber, "utf-8"));
        return request;
    }

    @Override
    public void onCommunicationTaskResponse(int task, RequestResponse r) {
        mSendTask = null;

        if (!r.isSuccess()) {
            showProgress(false);
            String error = r.getErrorMessage();
            if (error == null) {
                error = getResources().getString(R.string.error_bad_response);
            }
            mErrorMessage.show(error);
            return;
        }

        try {
            JSONObject root = r.getJsonObject();
            if (root.has("number")) {
                mNumber = root.getString("number");
            }
            // A missing password field throws JSONException, which ends in the bad-response
            // message below.
            onLoginComplete(mNumber, root.getString("password"));
        } catch (JSONException e) {
            showProgress(false);
            mErrorMessage.show(R.string.error_bad_response);
        }
    }

    @Override
    public void onPermissionGranted(String permission) {
        Context context = getContext();
        if (context != null) {
            // The receiver is registered before the call starts so that it can observe the call
            // ending.
            TelephonyActionReceiver.registerReceiver(context);
        }
        mErrorMessage.hide();
        mCallAttempt = true;

        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + mCallNumber));
            startActivity(intent);
        } catch (SecurityException e) {
            Log.e("MOB_CAB", "Couldn't make a call: " + e.getMessage());
        }
    }

    @Override
    public Object onReplace(boolean newFragment, Object param) {
        if (newFragment) {
            // Only a NumberStruct carries data; any other parameter leaves the fields unchanged.
            if (param instanceof NumberStruct) {
                NumberStruct struct = (NumberStruct)param;
                mNumber = struct.number;
                mCallNumber = struct.callNumber;
                mPasswordCanBeRestored = struct.passwordCanBeRestored;
                mShowEnterByPasswordButton = struct.showEnterByPasswordButton;

                if (mHelpText != null) {
                    mHelpText.setText(getString(R.string.call_help, mNumber));
                }

                mButtonEnterByPassword.setVisibility(mShowEnterByPasswordButton ?
                    View.VISIBLE : View.GONE);
            }
            return null;
        } else {
            Context context = getContext();
            if (context != null) {
                TelephonyActionReceiver.unregisterReceiver(context);
            }
            // Passes the same values on, so a fragment opened from here, such as the password
            // fragment, gets the number and settings.
            return new NumberStruct(mNumber, mCallNumber, mPasswordCanBeRestored,
                mShowEnterByPasswordButton);
        }
    }

    private void testPhoneCallEnd() {
        if (mCallAttempt && TelephonyActionReceiver.getPhoneCallEndNotification()) {
            // The flag is cleared before sending so a later resume does not send the check a
            // second time.
            mCallAttempt = false;

            // Подтверждение регистрации и получение пароля
            showProgress(true);
            mSendTask = new CommunicationTask(this);
            mSendTask.execute();
        }
    }

    private void onButtonCallPhone() {
        // Without a number to call, the button does nothing.
        if (mCallNumber != null) {
            mListener.getPhoneCallPermission(this);
        }
    }

    private void onButtonEnterByPassword() {
        mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiPasswordFragment.class,
            FreeWifiCallFragment.class);
    }
}
