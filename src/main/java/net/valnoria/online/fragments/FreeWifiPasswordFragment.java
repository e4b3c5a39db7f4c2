/*
 * Asks for the password of a FreeWiFi number, which arrives through onReplace as a NumberStruct,
 * and checks it with the server before the hotspot login. Pressing Enter starts one
 * CommunicationTask. The task calls onCommunicationTaskPrepare to build a free-wifi/check_password
 * request carrying the number and a hash of the password, then calls onCommunicationTaskResponse
 * or onCommunicationTaskCancelled. A good answer passes the number, possibly replaced by the
 * server's, and the plain password to onLoginComplete. The number, call number and restore flag
 * survive recreation through the saved-instance Bundle.
 */
package net.valnoria.online.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;

import net.valnoria.online.R;
import net.valnoria.online.Utils;
import net.valnoria.online.ViewPagerAdapter;
import net.valnoria.online.net.APIRequest;
import net.valnoria.online.net.CommunicationTask;
import net.valnoria.online.net.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The password of the number handed on by the entry or call screen. The server checks its hash,
 * then the hotspot login runs. A number whose password can be restored offers the call screen.
 */
public class FreeWifiPasswordFragment extends BaseFreeWifiLoginFragment
        implements CommunicationTask.Listener {
    private TextView mHelpText;
    private EditText mPasswordView;
    private View mButtonRestore;

    /**
     * Non-null while a check is running, which blocks a second Enter; both task callbacks set it
     * back to null.
     */
    private CommunicationTask mSendTask;
    /**
     * Holds the plain password from Enter until the response, so the request can be built from its
     * hash and the login can use it.
     */
    private String mPassword;

    private final static String KEY_NUMBER = "number";
    private final static String KEY_CALL_NUMBER = "call-number";
    private final static String KEY_RESTORE = "restore";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_freewifi_password, container, false);
        initBaseView(v, savedInstanceState);

        // A recreated fragment takes back its number, call number and restore flag from the Bundle
        // saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            mNumber = savedInstanceState.getString(KEY_NUMBER);
            mCallNumber = savedInstanceState.getString(KEY_CALL_NUMBER);
            mPasswordCanBeRestored = savedInstanceState.getBoolean(KEY_RESTORE);
        }

        mHelpText = v.findViewById(R.id.help);
        mPasswordView = v.findViewById(R.id.password);
        v.findViewById(R.id.button_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonEnter();
            }
        });
        mButtonRestore = v.findViewById(R.id.button_restore);
        mButtonRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiCallFragment.class,
                        FreeWifiPasswordFragment.class);
                }
            }
        });

        updateUI();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_NUMBER, mNumber);
        outState.putString(KEY_CALL_NUMBER, mCallNumber);
        outState.putBoolean(KEY_RESTORE, mPasswordCanBeRestored);
    }

    private void updateUI() {
        // With no number yet, the help text shows an empty string in its place.
        mHelpText.setText(getString(R.string.freewifi_password_help, mNumber != null ? mNumber : ""));
        mButtonRestore.setVisibility(mPasswordCanBeRestored ? View.VISIBLE : View.GONE);
    }

    @Override
    public Object onReplace(boolean newFragment, Object param) {
        // When true, this fragment is being shown and takes its data from param; anything that is
        // not a NumberStruct leaves the fields as they were. When false, it returns its four
        // values in a new NumberStruct for the screen that follows.
        if (newFragment) {
            if (param instanceof NumberStruct) {
                NumberStruct struct = (NumberStruct)param;
                mNumber = struct.number;
                mCallNumber = struct.callNumber;
                mPasswordCanBeRestored = struct.passwordCanBeRestored;
                mShowEnterByPasswordButton = struct.showEnterByPasswordButton;
                // onReplace can come before onCreateView; in that case the views are filled by
                // onCreateView instead.
                if (mHelpText != null) {
                    updateUI();
                }
            }
            return null;
        }
        return new NumberStruct(mNumber, mCallNumber, mPasswordCanBeRestored,
            mShowEnterByPasswordButton);
    }

    @Override
    protected void resetErrors() {
        if (mPasswordView != null) {
            mPasswordView.setError(null);
        }
    }

    private void onButtonEnter() {
        // While a check is running, repeated taps are ignored.
        if (mSendTask != null) {
            return;
        }

        resetErrors();
        mErrorMessage.hide();

        if (mPasswordView.getText().length() == 0) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
            return;
        }

        // With no connection the user is alerted and no task starts.
        if (!mListener.getConnectState().hasConnection()) {
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
            return;
        }

        mPassword = mPasswordView.getText().toString();
        hideSoftKeyboard();
        showProgress(true);
        mSendTask = new CommunicationTask(this);
        mSendTask.execute();
    }

    @Override
    public APIRequest onCommunicationTaskPrepare(int task) throws IOException {
        // The hash comes from the password Enter stored; only the hash is added to the request,
        // and a null hash makes this return null instead of a request.
        String hash = Utils.calculateHash(mPassword.getBytes());
        if (hash == null) {
            return null;
        }

        APIRequest request = new APIRequest("free-wifi/check_password");
        // The number is URL-encoded as UTF-8, so a leading "+" is sent as "%2B", while the hash is
        // appended as it is.
        request.addField("number=").addField(URLEncoder.encode(mNumber, "utf-8"));
        request.addField("&password=").addField(hash);
        return request;
    }

    @Override
    public void onCommunicationTaskCancelled(int task, RequestResponse r) {
        mSendTask = null;
        showProgress(false);
    }

    @Override
    public void onCommunicationTaskResponse(int task, RequestResponse r) {
        mSendTask = null;

        // A failed request shows the server's message, or the generic text when that message is
        // null.
        if (!r.isSuccess()) {
            onFreeWifiError(r.getErrorMessage());
            return;
        }

        try {
            JSONObject root = r.getJsonObject();
            // When the server returns a number, it replaces the typed one for the login.
            if (root.has("number")) {
                mNumber = root.getString("number");
            }
            // The field is cleared before login, while mPassword still holds the value to log in
            // with.
            mPasswordView.getText().clear();
            onLoginComplete(mNumber, mPassword);
        } catch (JSONException e) {
            onFreeWifiError(null);
        }
    }
}
