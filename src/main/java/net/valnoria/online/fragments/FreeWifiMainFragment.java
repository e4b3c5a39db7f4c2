/*
 * Entry page of the FreeWiFi tab, shown until the connection status reaches 5. Some buttons open
 * the next screen in the tab through the listener's replaceFragment and pass this class along.
 * Others start a listener request: a hotspot trial or a report of the current place. Results come
 * back through onUpdateState, which turns the progress off and moves to the status page once the
 * status is 5, and through onFreeWifiError, which shows the message.
 */
package net.valnoria.online.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valnoria.online.R;
import net.valnoria.online.ViewPagerAdapter;

/**
 * The FreeWiFi page while not logged in: enter with a number, take the trial, leave feedback or
 * ask for FreeWiFi at the current place.
 */
public class FreeWifiMainFragment extends BaseFreeWifiFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_freewifi_main, container, false);
        initBaseView(v, savedInstanceState);

        v.findViewById(R.id.button_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-in cabinet with no FreeWiFi number adds one by its password, then logs in.
                if (mListener != null) {
                    // Logged in with an empty number list opens FreeWifiAddNumberFragment; logged
                    // out, or with any number already stored, opens FreeWifiEnterFragment.
                    boolean addNumber = mListener.getCabinetState().getLoginState()
                            && mListener.getFreeWifiNumbers().isEmpty();
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, addNumber ? FreeWifiAddNumberFragment.class
                            : FreeWifiEnterFragment.class, FreeWifiMainFragment.class);
                }
            }
        });
        v.findViewById(R.id.button_trial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonTrial();
            }
        });
        v.findViewById(R.id.button_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiFeedbackFragment.class, FreeWifiMainFragment.class);
                }
            }
        });
        v.findViewById(R.id.button_desired).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // No progress is shown here; the request is left entirely to the listener.
                    mListener.sendDesiredLocation();
                }
            }
        });

        return v;
    }

    private void onButtonTrial() {
        mErrorMessage.hide();
        // With no connection the user is alerted and the trial is not requested.
        if (!mListener.getConnectState().hasConnection()) {
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
            return;
        }
        showProgress(true);
        mListener.hotspotTrial();
    }

    @Override
    public void onUpdateState() {
        // The views are touched only while they exist, but the status check below runs either way.
        if (getView() != null) {
            super.onUpdateState();
            showProgress(false);
        }
        // Status 5 hands the tab to the status page.
        if (mListener != null && mListener.getConnectState().getStatus() == 5) {
            setFreeWifiStatusFragment();
        }
    }

    @Override
    public void onFreeWifiError(String error) {
        showProgress(false);
        // A null error falls back to the generic bad-response text.
        if (error != null) {
            mErrorMessage.show(error);
        } else {
            mErrorMessage.show(R.string.error_bad_response);
        }
    }
}
