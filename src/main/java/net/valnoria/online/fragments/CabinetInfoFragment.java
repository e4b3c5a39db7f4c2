/*
 * Shows a logged-in cabinet account and lets the user log out or take a payment deferral.
 * onCreateView binds the views, and updateUI fills them from the listener's CabinetState and
 * DeferralInfo; updateUI runs again on each onFreeWifiCabinetProfile. A deferral request sends the
 * chosen day count and the password through the listener. The answer returns in
 * onDeferralResponse, errors in onCabinetError, and an invalid token swaps this page for the login
 * form.
 */
package net.valnoria.online.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.valnoria.online.DeferralInfo;
import net.valnoria.online.R;
import net.valnoria.online.Utils;
import net.valnoria.online.ViewPagerAdapter;
import net.valnoria.online.net.CabinetState;

/**
 * The account page of a logged-in cabinet: the account's data, logout and deferred payment.
 */
public class CabinetInfoFragment extends BaseFragment {

    private TextView mAccountView;
    private TextView mNameView;
    private TextView mBalanceView;
    private TextView mTariffView;
    private View mDeferralLayout;
    private TextView mDeferralText;
    private Spinner mDaysSpinner;
    private EditText mPasswordView;

    /**
     * Holds the day count of the last request so that onDeferralResponse can report it in hours.
     */
    private int mDays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cabinet_info, container, false);
        initBaseView(v, savedInstanceState);
        mAccountView = v.findViewById(R.id.account);
        mNameView = v.findViewById(R.id.name);
        mBalanceView = v.findViewById(R.id.balance);
        mTariffView = v.findViewById(R.id.tariff);
        mDeferralLayout = v.findViewById(R.id.deferral_layout);
        mDeferralText = v.findViewById(R.id.deferral_text);
        mDaysSpinner = v.findViewById(R.id.deferral_days);
        mPasswordView = v.findViewById(R.id.password);

        v.findViewById(R.id.button_deferral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptDeferral();
            }
        });
        v.findViewById(R.id.button_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the click does nothing; otherwise the progress stays on until
                // a listener callback answers.
                if (mListener != null) {
                    mErrorMessage.hide();
                    showProgress(true);
                    mListener.cabinetLogout();
                }
            }
        });

        updateUI();
        return v;
    }

    private void updateUI() {
        // Before attachment there is no state to read, so the views keep their layout text.
        if (mListener == null) {
            return;
        }
        CabinetState state = mListener.getCabinetState();
        mAccountView.setText(state.getAccount());
        mNameView.setText(state.getName());
        mBalanceView.setText(state.getBalance());
        mTariffView.setText(state.getTariff());

        DeferralInfo info = mListener.getDeferralInfo();
        // When a deferral is available, the spinner is rebuilt with one entry per day from 1 to
        // getMaxDays, so a max of 3 gives three entries, each with the unit word Utils.chooseUnit
        // picks for that count.
        if (info.isAvailable()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item);
            for (int days = 1; days <= info.getMaxDays(); days++) {
                adapter.add(days + " " + getString(Utils.chooseUnit(days, Utils.UNIT_DAY)));
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mDaysSpinner.setAdapter(adapter);
            mDeferralLayout.setVisibility(View.VISIBLE);
            mDeferralText.setText(R.string.deferral_available);
        } else {
            // When no deferral is available, the picker is hidden; the text shows the remaining
            // deferral time if getSecondsLeft is positive, and the unavailable message otherwise.
            mDeferralLayout.setVisibility(View.GONE);
            mDeferralText.setText(info.getSecondsLeft() > 0 ? getString(R.string.deferral_active,
                Utils.formatSeconds(getResources(), (int) info.getSecondsLeft()))
                : getString(R.string.deferral_unavailable));
        }
    }

    @Override
    protected void resetErrors() {
        if (mPasswordView != null) {
            mPasswordView.setError(null);
        }
    }

    private void attemptDeferral() {
        // Old field errors and the old message are cleared first, so only this attempt's problems
        // are shown.
        resetErrors();
        mErrorMessage.hide();
        mErrorMessage.setIcon(false);

        // An empty password marks the field and stops before any connection check or request.
        if (mPasswordView.getText().length() == 0) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
            return;
        }

        // With no connection the user is alerted and no progress starts.
        if (!mListener.getConnectState().hasConnection()) {
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
            return;
        }

        // The spinner lists 1 .. max days in order.
        mDays = mDaysSpinner.getSelectedItemPosition() + 1;
        hideSoftKeyboard();
        showProgress(true);
        // Sends the day count worked out from the spinner (position 2 gives 3 days) along with the
        // typed password. The field is emptied right after, so a retry needs the password again.
        mListener.cabinetRequestDeferralActivation(mDays, mPasswordView.getText().toString());
        mPasswordView.getText().clear();
    }

    @Override
    public void onDeferralResponse(long seconds) {
        if (mListener == null) {
            return;
        }
        showProgress(false);
        // On success the picker is hidden, the text switches to the active deferral, and the
        // dialog shows the hours bought: 3 days gives 72.
        mDeferralLayout.setVisibility(View.GONE);
        mDeferralText.setText(getString(R.string.deferral_active,
            Utils.formatSeconds(getResources(), (int) seconds)));
        DefermentActivatedFragment.newInstance(mDays * 24, seconds)
            .show(getParentFragmentManager(), "deferment");
    }

    @Override
    public void onFreeWifiCabinetProfile() {
        updateUI();
    }

    @Override
    public void onCabinetError(String error) {
        // The error ends the progress, and the server's message is shown as it came.
        showProgress(false);
        mErrorMessage.show(error);
    }

    @Override
    public void onInvalidToken() {
        // A rejected token puts CabinetLoginFragment in the cabinet tab in place of this page.
        if (mListener != null) {
            mListener.replaceFragment(ViewPagerAdapter.ITEM_CABINET, CabinetLoginFragment.class, CabinetMainFragment.class);
        }
    }
}
