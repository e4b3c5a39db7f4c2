/*
 * Collects a cabinet login and password and passes them to the listener's cabinetLogin, once both
 * fields are filled and a connection exists. The outcome arrives as a callback. onLoggedIn puts
 * CabinetInfoFragment in the cabinet tab, while onCabinetError stops the progress, empties the
 * password and shows the message.
 */
package net.valnoria.online.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.valnoria.online.R;
import net.valnoria.online.ViewPagerAdapter;

/**
 * Cabinet login form. On success MainActivity calls onLoggedIn, which shows the account page.
 */
public class CabinetLoginFragment extends BaseFragment {

    private EditText mLoginView;
    private EditText mPasswordView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cabinet_login, container, false);
        initBaseView(v, savedInstanceState);
        mLoginView = v.findViewById(R.id.login);
        mPasswordView = v.findViewById(R.id.password);
        v.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        return v;
    }

    @Override
    protected void resetErrors() {
        // The views exist only after onCreateView, and both are bound there together, so checking
        // one covers the other.
        if (mLoginView != null) {
            mLoginView.setError(null);
            mPasswordView.setError(null);
        }
    }

    private void attemptLogin() {
        resetErrors();
        mErrorMessage.hide();

        // The login is checked before the password, so when both are empty only the login field
        // gets the error.
        EditText empty = mLoginView.getText().length() == 0 ? mLoginView
                : mPasswordView.getText().length() == 0 ? mPasswordView : null;
        if (empty != null) {
            empty.setError(getString(R.string.error_field_required));
            empty.requestFocus();
            return;
        }

        // With no connection the user is alerted and no progress is shown.
        if (!mListener.getConnectState().hasConnection()) {
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
            return;
        }

        hideSoftKeyboard();
        showProgress(true);
        mListener.cabinetLogin(mLoginView.getText().toString(), mPasswordView.getText().toString());
    }

    @Override
    public void onLoggedIn() {
        if (mListener != null) {
            mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetInfoFragment.class, null);
        }
    }

    @Override
    public void onCabinetError(String error) {
        showProgress(false);
        // The login text is kept, so only the password must be typed again.
        mPasswordView.getText().clear();
        mErrorMessage.show(error);
    }
}
