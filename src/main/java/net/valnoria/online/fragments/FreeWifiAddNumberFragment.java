/*
 * Lets a user who is in the personal cabinet add a free Wi-Fi number by typing its password, and
 * can then log straight into free Wi-Fi. onButtonAdd checks the field and passes the password to
 * the listener's cabinetAddFreeWifiNumber. When the listener reports the refreshed profile through
 * onFreeWifiCabinetProfile, the fragment does one of two things. It either returns to the free
 * Wi-Fi page, or, in login-after-add mode, takes the first stored number and sends a
 * check_password request through CommunicationTask. mLoginAfterAddition, set by onReplace and kept
 * across recreation, picks between these endings, and mButtonAddPressed is handed back when this
 * fragment is replaced.
 */
package net.valnoria.online.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;

import net.valnoria.online.FreeWifiNumber;
import net.valnoria.online.R;
import net.valnoria.online.Utils;
import net.valnoria.online.ViewPagerAdapter;
import net.valnoria.online.net.APIRequest;
import net.valnoria.online.net.CommunicationTask;
import net.valnoria.online.net.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeWifiAddNumberFragment extends BaseFreeWifiLoginFragment
        implements CommunicationTask.Listener {
    private TextView mTitleText;
    private TextView mHelpText;
    private EditText mPasswordView;
    private Button mButtonAdd;

    private CommunicationTask mSendTask;
    private FreeWifiNumber mChosenNumber;
    /**
     * Becomes true once the profile update arrives after an addition, and is returned from
     * onReplace so the fragment shown next can tell whether the number list changed.
     */
    private boolean mButtonAddPressed;
    /**
     * Chooses the login-after-add mode with its own title, help and button texts; it is saved in
     * the instance state so the mode survives recreation.
     */
    private boolean mLoginAfterAddition;

    private final static String KEY_LOGIN_AFTER_ADD = "login-after-add";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_freewifi_addnumber, container, false);
        initBaseView(v, savedInstanceState);

        mTitleText = v.findViewById(R.id.title);
        mHelpText = v.findViewById(R.id.help);
        mPasswordView = v.findViewById(R.id.password);
        mPasswordView.requestFocus();
        mButtonAdd = v.findViewById(R.id.button_add);
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onButtonAdd();
            }
        });

        if (savedInstanceState != null) {
            mLoginAfterAddition = savedInstanceState.getBoolean(KEY_LOGIN_AFTER_ADD);
            // The layout's texts belong to the plain add mode, so the alternative texts have to be
            // applied again after recreation.
            if (mLoginAfterAddition) {
                updateUI();
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_LOGIN_AFTER_ADD, mLoginAfterAddition);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any password left from an earlier visit so it is not shown again on return.
        mPasswordView.getText().clear();
    }

    @Override
    public void onCabinetError(String message) {
        showProgress(false);
        mErrorMessage.show(message);
    }

    @Override
    public void onCommunicationTaskCancelled(int task, RequestResponse r) {
        mSendTask = null;
        showProgress(false);
    }

    @Override
    public APIRequest onCommunicationTaskPrepare(int task) throws IOException {
        // Only a hash of the stored password goes to the server; if no hash can be computed, no
        // request is built.
        String hash = Utils.calculateHash(mChosenNumber.getPassword().getBytes());
        if (hash == null) {
            return null;
        }

        APIRequest request = new APIRequest("free-wifi/check_password");
        // The fields form one string such as number=<URL-encoded number>&password=<hash>, with the
        // hash appended without encoding.
        request.addField("number=")
            .addField(URLEncoder.encode(mChosenNumber.getNumber(), "utf-8"));
        request.addField("&password=").addField(hash);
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
                // If the server returns a number it replaces mNumber; otherwise the chosen number
                // is kept.
                mNumber = root.getString("number");
            }
            // The plain stored password, not the hash, is handed to onLoginComplete together with
            // the number, which the server may have replaced.
            onLoginComplete(mNumber, mChosenNumber.getPassword());
        } catch (JSONException e) {
            showProgress(false);
            mErrorMessage.show(R.string.error_bad_response);
        }
    }

    @Override
    public void onFreeWifiCabinetProfile() {
        mButtonAddPressed = true;

        // Reached after cabinetAddFreeWifiNumber from onButtonAdd has led to a profile update; the
        // progress indicator stays on when a login follows.
        if (mLoginAfterAddition) {
            loginAttempt();
        } else {
            showProgress(false);
            onBackPressed(ViewPagerAdapter.ITEM_FREEWIFI);
        }
    }

    @Override
    public Object onReplace(boolean newFragment, Object param) {
        if (newFragment) {
            // Any parameter other than a NumberStruct, null included, switches the screen into
            // login-after-add mode.
            if (!(param instanceof NumberStruct)) {
                mLoginAfterAddition = true;
                updateUI();
            }
            return null;
        } else {
            return mButtonAddPressed;
        }
    }

    @Override
    public void onUpdateState() {
        // Leaves for the main free Wi-Fi page as soon as the cabinet is no longer logged in, since
        // adding a number goes through the cabinet.
        if (mListener != null && !mListener.getCabinetState().getLoginState()) {
            onBackPressed(ViewPagerAdapter.ITEM_FREEWIFI);
        }
        super.onUpdateState();
    }

    private void onButtonAdd() {
        resetErrors();
        mErrorMessage.hide();

        // Progress is shown only after both checks pass, so an empty field or a missing connection
        // leaves the screen usable.
        if (mPasswordView.getText().length() == 0) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
            return;
        }

        if (!mListener.getConnectState().hasConnection()) {
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
            return;
        }

        resetErrors();
        mErrorMessage.hide();
        hideSoftKeyboard();
        showProgress(true);
        mListener.cabinetAddFreeWifiNumber(mPasswordView.getText().toString());
    }

    private void loginAttempt() {
        // A non-null task means a check is already in flight; the field is cleared again in both
        // the response and the cancel callbacks.
        if (mSendTask != null) {
            return;
        }

        // Always logs in with the first number in the list. An empty list only ends the progress.
        final int position = 0;
        try {
            mChosenNumber = mListener.getFreeWifiNumbers().get(position);
        } catch (IndexOutOfBoundsException e) {
            showProgress(false);
            return;
        }
        mNumber = mChosenNumber.getNumber();

        resetErrors();
        mErrorMessage.hide();

        // Проверим, что есть связь
        if (!mListener.getConnectState().hasConnection()) {
            showProgress(false);
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
        } else {
            // Вход в личный кабинет
            mSendTask = new CommunicationTask(this);
            mSendTask.execute();
        }
     }

    private void updateUI() {
        mTitleText.setText(R.string.freewifi_button_enter);
        mHelpText.setText(R.string.prompt_add_number);
        mButtonAdd.setText(R.string.freewifi_button_register);
    }
}
