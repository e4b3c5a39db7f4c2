/*
 * Shows the current hotspot session from the listener's connect-state statistics and keeps it in
 * step with state updates. onUpdateState sends the tab back to FreeWifiMainFragment as soon as the
 * status is no longer 5; otherwise it redraws through showStatistics. If no statistics exist when
 * the view is first created, a status request is sent. For a trial with time left, a delayed
 * refresh is posted on the view so a new status request goes out one second after the time runs
 * out. The refresh and logout buttons send their requests through the listener and show progress
 * until the next update or error.
 */
package net.valnoria.online.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.valnoria.online.R;
import net.valnoria.online.Utils;
import net.valnoria.online.ViewPagerAdapter;
import net.valnoria.online.net.HotspotRequest;

/**
 * The FreeWiFi page while logged in: the session's time and traffic, refresh and logout. A trial
 * asks for the status again when its time is up, which ends it.
 */
public class FreeWifiStatusFragment extends BaseFreeWifiFragment {

    private TextView mLoginView;
    private TextView mTimeView;
    private TextView mTimeLeftView;
    private TextView mTrafficInView;
    private TextView mTrafficOutView;

    /**
     * Posted on the fragment's view, so it is removed in onDestroyView and before every new post.
     */
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            onButtonRefresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_freewifi_status, container, false);
        initBaseView(v, savedInstanceState);

        mLoginView = v.findViewById(R.id.login);
        mTimeView = v.findViewById(R.id.session_time);
        mTimeLeftView = v.findViewById(R.id.session_time_left);
        mTrafficInView = v.findViewById(R.id.bytes_in);
        mTrafficOutView = v.findViewById(R.id.bytes_out);

        v.findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonRefresh();
            }
        });
        v.findViewById(R.id.button_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mErrorMessage.hide();
                    showProgress(true);
                    mListener.hotspotLogout();
                }
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logged in without a status yet (found at start): ask for it.
        if (!showStatistics() && mListener != null) {
            mListener.hotspotStatus();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops a pending trial refresh so it cannot fire after the views are gone.
        getView().removeCallbacks(mRefresh);
        super.onDestroyView();
    }

    private void onButtonRefresh() {
        if (mListener != null) {
            mErrorMessage.hide();
            showProgress(true);
            mListener.hotspotStatus();
        }
    }

    private boolean showStatistics() {
        // Returns false and draws nothing when there is no listener, no statistics or no view;
        // otherwise it returns true.
        HotspotRequest.Statistics stats = mListener != null ? mListener.getConnectState().getStatistics() : null;
        View view = getView();
        if (stats == null || view == null) {
            return false;
        }

        Resources res = getResources();
        // A trial shows the trial label instead of a login name.
        mLoginView.setText(stats.trial ? getString(R.string.freewifi_trial) : stats.login);
        mTimeView.setText(Utils.formatSeconds(res, (int) stats.sessionTime));
        // The remaining time is visible only when it is positive, although its text is set either
        // way.
        mTimeLeftView.setVisibility(stats.sessionTimeLeft > 0 ? View.VISIBLE : View.GONE);
        mTimeLeftView.setText(getString(R.string.freewifi_time_left,
                Utils.formatSeconds(res, (int) stats.sessionTimeLeft)));
        mTrafficInView.setText(Utils.formatBytes(res, stats.bytesIn));
        mTrafficOutView.setText(Utils.formatBytes(res, stats.bytesOut));

        // Any earlier timer is dropped, so at most one refresh is pending.
        view.removeCallbacks(mRefresh);
        if (stats.trial && stats.sessionTimeLeft > 0) {
            // The delay is the time left plus one second, so 30 seconds left posts the refresh
            // after 31000 ms.
            view.postDelayed(mRefresh, (stats.sessionTimeLeft + 1) * 1000);
        }
        return true;
    }

    @Override
    public void onUpdateState() {
        if (mListener == null || getView() == null) {
            return;
        }
        // Any status other than 5 swaps this page for the entry page and skips the redraw.
        if (mListener.getConnectState().getStatus() != 5) {
            mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiMainFragment.class, null);
            return;
        }
        super.onUpdateState();
        showProgress(false);
        showStatistics();
    }

    @Override
    public void onFreeWifiTrialEnd() {
        alertUser(R.string.freewifi_trial_end);
    }

    @Override
    public void onFreeWifiError(String error) {
        showProgress(false);
        if (error != null) {
            mErrorMessage.show(error);
        } else {
            mErrorMessage.show(R.string.error_bad_response);
        }
    }
}
