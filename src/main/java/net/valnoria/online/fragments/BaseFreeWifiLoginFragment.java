package net.valnoria.online.fragments;

import net.valnoria.online.R;

/**
 * Base of the FreeWiFi entry screens: the number being entered, handed from screen to screen as a
 * NumberStruct, and the hotspot login that ends them.
 */
public class BaseFreeWifiLoginFragment extends BaseFreeWifiFragment {

    String mNumber;
    String mCallNumber;
    boolean mPasswordCanBeRestored;
    boolean mShowEnterByPasswordButton;
    private String[] mPendingLogin;

    static class NumberStruct {
        final String number;
        final String callNumber;
        final boolean passwordCanBeRestored;
        final boolean showEnterByPasswordButton;

        NumberStruct(String number, String callNumber, boolean passwordCanBeRestored,
                boolean showEnterByPasswordButton) {
            this.number = number;
            this.callNumber = callNumber;
            this.passwordCanBeRestored = passwordCanBeRestored;
            this.showEnterByPasswordButton = showEnterByPasswordButton;
        }
    }

    /**
     * The number and its password are known: log in to the hotspot. The status page follows once
     * the connection state says logged in (onUpdateState). While another hotspot request runs,
     * the login waits for its answer.
     */
    void onLoginComplete(String number, String password) {
        showProgress(true);
        mPendingLogin = null;
        if (mListener != null && !mListener.hotspotLogin(number, password)) {
            mPendingLogin = new String[] {number, password};
        }
    }

    @Override
    public void onUpdateState() {
        if (getView() != null) {
            super.onUpdateState();
        }
        if (mListener == null) {
            return;
        }
        if (mListener.getConnectState().getStatus() == 5) {
            mPendingLogin = null;
            setFreeWifiStatusFragment();
        } else if (mPendingLogin != null) {
            onLoginComplete(mPendingLogin[0], mPendingLogin[1]);
        }
    }

    @Override
    public void onFreeWifiError(String error) {
        showProgress(false);
        if (mErrorMessage != null) {
            if (error != null) {
                mErrorMessage.show(error);
            } else {
                mErrorMessage.show(R.string.error_bad_response);
            }
        }
    }
}
