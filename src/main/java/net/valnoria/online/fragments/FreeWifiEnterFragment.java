/*
 * Handles the first step of free Wi-Fi login in one of two modes. When the cabinet holds saved
 * numbers, the user picks one from a spinner and its stored password is checked at once
 * (TASK_CHECK_PASSWORD). Otherwise the user types a number, which is checked on the server
 * (TASK_CHECK_NUMBER), and the answer leads to the call or password fragment. updateUI picks the
 * mode from mFreeWifiNumbers, and onButtonNext reads the mode back from the visibility of the
 * number entry layout. onUpdateState and onFreeWifiCabinetProfile keep the list in step with the
 * cabinet login state, while onReplace hands a NumberStruct onward or reloads the list on a
 * Boolean true.
 */
package net.valnoria.online.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.valnoria.online.FreeWifiNumber;
import net.valnoria.online.R;
import net.valnoria.online.Utils;
import net.valnoria.online.ViewPagerAdapter;
import net.valnoria.online.net.APIRequest;
import net.valnoria.online.net.CommunicationTask;
import net.valnoria.online.net.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeWifiEnterFragment extends BaseFreeWifiLoginFragment
        implements CommunicationTask.Listener {
    private TextView mHelpText;
    private Spinner mNumberSpinner;
    private View mNumberLayout;
    private EditText mNumberView;
    private View mButtonAdd;

    private CommunicationTask mSendTask;
    /**
     * Null or empty means manual entry; the list is restored from the instance state or, on a
     * fresh start, taken from the listener only while logged in.
     */
    private ArrayList<FreeWifiNumber> mFreeWifiNumbers;
    private FreeWifiNumber mChosenNumber;

    /**
     * Task ids are passed to CommunicationTask and come back in the prepare and response
     * callbacks; any id other than TASK_CHECK_NUMBER is handled as a password check.
     */
    private final static int TASK_CHECK_NUMBER = 0;
    private final static int TASK_CHECK_PASSWORD = 1;

    private final static String KEY_NUMBERS_LIST = "numbers-list";
    private final static String KEY_CHOSEN_NUMBER = "chosen-number";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_freewifi_enter, container, false);
        initBaseView(v, savedInstanceState);

        mHelpText = v.findViewById(R.id.help);
        mNumberSpinner = v.findViewById(R.id.numberList);
        mNumberLayout = v.findViewById(R.id.numberLayout);
        mNumberView = v.findViewById(R.id.number);

        View button = v.findViewById(R.id.button_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonNext();
            }
        });

        mButtonAdd = v.findViewById(R.id.button_add);
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonAdd();
            }
        });

        if (savedInstanceState != null) {
            // After recreation the saved list is used instead of asking the listener again.
            mFreeWifiNumbers = savedInstanceState.getParcelableArrayList(KEY_NUMBERS_LIST);
            mChosenNumber = savedInstanceState.getParcelable(KEY_CHOSEN_NUMBER);
        } else {
            if (mListener.getCabinetState().getLoginState()) {
                mFreeWifiNumbers = mListener.getFreeWifiNumbers();
            }
        }

        updateUI();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(KEY_NUMBERS_LIST, mFreeWifiNumbers);
        outState.putParcelable(KEY_CHOSEN_NUMBER, mChosenNumber);
    }

    @Override
    public void onCommunicationTaskCancelled(int task, RequestResponse r) {
        mSendTask = null;
        showProgress(false);
    }

    @Override
    public APIRequest onCommunicationTaskPrepare(int task) throws IOException {
        APIRequest request;

        if (task == TASK_CHECK_NUMBER) {
            request = new APIRequest("free-wifi/check_number");
            request.addField("number=").addField(URLEncoder.encode(mNumber, "utf-8"));
        } else {
            // If no hash of the stored password can be computed, no request is built.
            String hash = Utils.calculateHash(mChosenNumber.getPassword().getBytes());
            if (hash == null) {
                return null;
            }

            request = new APIRequest("free-wifi/check_password");
            request.addField("number=")
                .addField(URLEncoder.encode(mChosenNumber.getNumber(), "utf-8"));
            request.addField("&password=").addField(hash);
        }

        return request;
    }

    @Override
    public void onCommunicationTaskResponse(int task, RequestResponse r) {
        mSendTask = null;

        if (!r.isSuccess()) {
            showProgress(false);
            if (r.getErrorMessage() != null) {
                mErrorMessage.show(r.getErrorMessage());
            } else {
                mErrorMessage.show(R.string.error_bad_response);
            }
            return;
        }

        // The typed number is cleared only after a successful answer, so after an error the user
        // can still correct it.
        mNumberView.getText().clear();

        try {
            JSONObject root = r.getJsonObject();
            if (root.has("number")) {
                mNumber = root.getString("number");
            }

            if (task == TASK_CHECK_NUMBER) {
                // Progress ends here because the next step waits for the user; for a password
                // check it stays on until login finishes.
                showProgress(false);
                // optBoolean and optString fall back to false and an empty string when the server
                // omits these fields.
                mPasswordCanBeRestored = root.optBoolean("restore");
                mCallNumber = root.optString("call_to");

                // For example, registered true with restore true opens the call fragment, and
                // registered true with restore false opens the password fragment. Registered false
                // with restore true opens the call fragment without the enter-by-password button,
                // and both false show the invalid number error.
                if (root.getBoolean("registered")) {
                    if (mListener != null) {
                        mShowEnterByPasswordButton = true;
                        // The values set above are returned from onReplace in a NumberStruct, the
                        // type the call fragment's onReplace reads.
                        mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI,
                            mPasswordCanBeRestored ?
                            FreeWifiCallFragment.class : FreeWifiPasswordFragment.class,
                            FreeWifiEnterFragment.class);
                    }
                } else if (mPasswordCanBeRestored) {
                    if (mListener != null) {
                        mShowEnterByPasswordButton = false;
                        mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI,
                            FreeWifiCallFragment.class, FreeWifiEnterFragment.class);
                    }
                } else {
                    mErrorMessage.show(R.string.error_invalid_number);
                }
            } else {
                onLoginComplete(mNumber, mChosenNumber.getPassword());
            }
        } catch (JSONException e) {
            showProgress(false);
            mErrorMessage.show(R.string.error_bad_response);
        }
    }

    @Override
    public void onFreeWifiCabinetProfile() {
        showProgress(false);
        mFreeWifiNumbers = mListener.getFreeWifiNumbers();
        updateUI();
    }

    @Override
    public Object onReplace(boolean newFragment, Object param) {
        if (newFragment) {
            // A Boolean true, such as the add-number fragment returns from onReplace after an
            // addition, reloads the list from the listener.
            if (param instanceof Boolean) {
                if ((Boolean) param) {
                    onFreeWifiCabinetProfile();
                }
            }
            return null;
        } else {
            return new NumberStruct(mNumber, mCallNumber, mPasswordCanBeRestored,
                mShowEnterByPasswordButton);
        }
    }

    @Override
    public void onUpdateState() {
        setBackLink(FreeWifiMainFragment.class);

        // Drops the list when the cabinet logs out and loads it when the cabinet logs in,
        // redrawing only when the state has changed.
        boolean isRegistered = mListener.getCabinetState().getLoginState();

        if (mFreeWifiNumbers != null) {
            if (!isRegistered) {
                mFreeWifiNumbers = null;
                updateUI();
            }
        } else {
            if (isRegistered) {
                onFreeWifiCabinetProfile();
            }
        }
        super.onUpdateState();
    }

    @Override
    protected void resetErrors() {
        mNumberView.setError(null);
    }

    private void updateUI() {
        Context context = getContext();
        resetErrors();
        mErrorMessage.hide();

        // Without a context no adapter can be built, so manual entry is shown even when numbers
        // exist.
        if (mFreeWifiNumbers == null || mFreeWifiNumbers.isEmpty() || context == null) {
            mNumberSpinner.setVisibility(View.GONE);
            mButtonAdd.setVisibility(View.GONE);
            mHelpText.setText(R.string.enter_number);
            mNumberLayout.setVisibility(View.VISIBLE);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);

            for (FreeWifiNumber number : mFreeWifiNumbers) {
                adapter.add(number.getNumber());
            }

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mNumberSpinner.setAdapter(adapter);
            mNumberSpinner.setVisibility(View.VISIBLE);
            mButtonAdd.setVisibility(View.VISIBLE);
            mHelpText.setText(R.string.choose_number);
            mNumberLayout.setVisibility(View.GONE);
        }
    }

    private void onButtonNext() {
        if (mSendTask != null) {
            return;
        }

        resetErrors();
        mErrorMessage.hide();

        // Проверим, что есть связь
        if (!mListener.getConnectState().hasConnection()) {
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
            return;
        }

        // updateUI hides the number layout only in spinner mode, so its visibility shows which
        // mode is active.
        if (View.GONE == mNumberLayout.getVisibility()) {
            int position = mNumberSpinner.getSelectedItemPosition();
            // -1 is the spinner's invalid position, meaning nothing is selected.
            if (-1 == position || mFreeWifiNumbers == null) {
                return;
            }

            // If the spinner position falls outside the list, the click ends without any message.
            try {
                mChosenNumber = mFreeWifiNumbers.get(position);
            } catch (IndexOutOfBoundsException e) {
                return;
            }
            mNumber = mChosenNumber.getNumber();

            // Вход в личный кабинет
            showProgress(true);
            // Saved numbers skip the number check and go straight to the password check with the
            // stored password.
            mSendTask = new CommunicationTask(this, TASK_CHECK_PASSWORD);
            mSendTask.execute();
            return;
        }

        // Проверим, что номер телефона введен
        if (mNumberView.getText().length() == 0) {
            mNumberView.setError(getString(R.string.error_field_required));
            mNumberView.requestFocus();
            return;
        }

        if (!mListener.getConnectState().hasConnection()) {
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
            return;
        }

        // Получим номер телефона
        mNumber = mNumberView.getText().toString();
        hideSoftKeyboard();

        // Проверка номера на сервере
        showProgress(true);
        mSendTask = new CommunicationTask(this, TASK_CHECK_NUMBER);
        mSendTask.execute();
     }

    private void onButtonAdd() {
        if (mListener != null) {
            // Opens the add-number fragment, whose onReplace returns the Boolean that the
            // onReplace here accepts.
            mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiAddNumberFragment.class,
                FreeWifiEnterFragment.class);
        }
    }
}
