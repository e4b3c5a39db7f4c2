/*
 * Drives NetworkTestService from the screen. Every request is a command, put as an extra in an
 * intent and started as a foreground service. Every answer is a BC_STATE local broadcast carrying
 * a progress value and, when available, a NetworkTestInfo. The receiver is registered only between
 * onResume and onPause. onResume also asks the service for its state so an earlier test shows
 * again, and onPause tells the service no screen is following it. Results are formatted into one
 * text view.
 */
package net.valnoria.online.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import net.valnoria.online.R;
import net.valnoria.online.net.NetworkTestInfo;
import net.valnoria.online.services.NetworkTestService;
import net.valnoria.online.speedtest.SpeedTestSummary;

/**
 * Starts NetworkTestService and follows its state broadcasts: the progress bar while a test runs,
 * the results when it reaches 100.
 */
public class NetworkTestFragment extends BaseFragment {

    private TextView mResultView;

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing progress value reads as 0.
            int progress = intent.getIntExtra(NetworkTestService.KEY_PROGRESS, 0);
            NetworkTestInfo info = intent.getParcelableExtra(NetworkTestService.KEY_NETWORK_TEST_INFO);

            // Results are redrawn on every broadcast that carries info, including ones sent during
            // a test.
            if (null != info) {
                showResults(info);
            }
            // The bar is visible only strictly between 0 and 100: 45 shows it, while 0, 100 or a
            // missing value hide it.
            showProgress(progress > 0 && progress < 100, progress);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_test, container, false);

        initBaseView(view, savedInstanceState);

        mResultView = view.findViewById(R.id.test_result);

        view.findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Old results are cleared and the bar starts at 1, which falls in the range
                    // the receiver treats as running.
                    mResultView.setText("");
                    showProgress(true, 1);
                    sendCommand(NetworkTestService.COMMAND_START_TEST);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mStateReceiver,
                new IntentFilter(NetworkTestService.BC_STATE));
        // Asks for a state broadcast so the screen catches up with a test that ran while it was
        // paused.
        sendCommand(NetworkTestService.COMMAND_GET_STATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mStateReceiver);
        // Sent after unregistering, so any reply broadcast is not received here.
        sendCommand(NetworkTestService.COMMAND_NOTIFY_NO_GUI);
    }

    /**
     * The service is started for every command: one not running yet is created, and it stops
     * again on COMMAND_NOTIFY_NO_GUI unless a test has started.
     */
    private void sendCommand(String command) {
        Context context = getContext();
        // A detached fragment sends nothing.
        if (null == context) {
            return;
        }

        Intent intent = new Intent(context, NetworkTestService.class);
        // Start carries the listener's test configuration as the extra value; every other command
        // carries true under its own key.
        if (NetworkTestService.COMMAND_START_TEST.equals(command)) {
            intent.putExtra(command, mListener.getNetworkTestConfig());
        } else {
            intent.putExtra(command, true);
        }
        ContextCompat.startForegroundService(context, intent);
    }

    private void showResults(NetworkTestInfo info) {
        String none = getString(R.string.net_test_none);
        SpeedTestSummary speed = info.getSpeedTestSummary();

        StringBuilder sb = new StringBuilder();
        // Builds one line each for addresses, the two pings, speed and the access point count; a
        // missing speed uses its own string, and a null access point list counts as 0.
        sb.append(getString(R.string.net_test_addresses, info.getIpAddress(), info.getGateway())).append('\n');
        sb.append(getString(R.string.net_test_ping_gateway, lastLine(info.getPingGatewayInfo(), none))).append('\n');
        sb.append(getString(R.string.net_test_ping_internet, lastLine(info.getPingInternetInfo(), none))).append('\n');
        sb.append(null != speed ? getString(R.string.net_test_speed, speed.downloadMbps, speed.uploadMbps,
                speed.pingMsec, speed.jitterMsec) : getString(R.string.net_test_speed_none)).append('\n');
        sb.append(getString(R.string.net_test_access_points,
                null != info.getAccessPointList() ? info.getAccessPointList().size() : 0));

        mResultView.setText(sb);
    }

    /**
     * The ping's summary is its last non-empty output line.
     */
    private static String lastLine(ArrayList<String> lines, String none) {
        if (null != lines) {
            // Scans from the end, so ["a", "b", ""] gives "b"; a null or all-blank list gives
            // none.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (!lines.get(i).trim().isEmpty()) {
                    return lines.get(i);
                }
            }
        }
        return none;
    }
}
