/*
 * Base for FreeWiFi pages that show a coloured signal bulb, a signal-strength line and a short
 * connection-status line, plus a question button that opens a dialog with the full connection
 * details. updateSignalLevelInformation reads the current RSSI from WifiManager when the listener
 * reports a connection and feeds it to onRssiChange, which maps it to a colour and text pair, then
 * writes the short status text. Both the status line and the dialog turn ConnectState's numeric
 * status into text through getWifiStateDescription.
 */
package net.valnoria.online.fragments;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import net.valnoria.online.MACKeeper;
import net.valnoria.online.R;
import net.valnoria.online.net.ConnectState;

public class BaseFreeWifiFragment extends BaseFragment {

    private GradientDrawable mBulbDrawable;

    private TextView mSignalLevelView;
    private TextView mConnectionView;

    @Override
    void initBaseView(final View view, final Bundle savedInstanceState) {
        super.initBaseView(view, savedInstanceState);

        View bulbView = view.findViewById(R.id.bulb);
        // The bulb's background must be a GradientDrawable, since onRssiChange recolours it per
        // signal band.
        mBulbDrawable = (GradientDrawable) bulbView.getBackground();

        mSignalLevelView = view.findViewById(R.id.signal_level_text);
        mConnectionView = view.findViewById(R.id.connection_text);

        View questionButton = view.findViewById(R.id.button_question);
        questionButton.setOnClickListener(new View.OnClickListener() {

            // Show the connection details in an alert dialog.
            @Override
            public void onClick(View view) {

                final ConnectState connectState = mListener.getConnectState();
                final int state = connectState.getStatus();
                // The long form of the status description is embedded in the dialog text.
                final String message = getWifiStateDescription(true, state, connectState.getApSSID());
                final CharSequence infoMessage;

                switch (state) {

                    case 0:
                        // Status 0 shows only the description with a full stop, and no signal
                        // level.
                        infoMessage = String.format(Locale.US, "%s.", message);
                    break;

                    case 5:

                        // A trial or a session with time left uses the trial text; otherwise the
                        // text names the login when there is one.
                        if (connectState.isFreeWifiTrial() || connectState.getSessionTimeLeft() != 0) {

                            infoMessage = addRssiLevel(getString(R.string.freewifi_trial_info, message, MACKeeper.getIpAddress()));
                        } else {

                            infoMessage = addRssiLevel(connectState.getLogin().isEmpty() ? getString(R.string.wifi_connect_info, message, MACKeeper.getIpAddress())
                                    : getString(R.string.freewifi_connect_info, message, connectState.getLogin(), MACKeeper.getIpAddress()));
                        }

                    break;

                    // Any other status shows the plain Wi-Fi details with the IP address.
                    default: infoMessage = addRssiLevel(getString(R.string.wifi_connect_info, message, MACKeeper.getIpAddress()));
                }

                alertUser(R.string.app_name, infoMessage);
            }

            private CharSequence addRssiLevel(final CharSequence infoMessage) {

                int rssi = mListener.getRssi();

                // An RSSI of 0 is treated as no reading, so no level line is appended.
                return rssi == 0 ? infoMessage : infoMessage + getString(R.string.rssi_level, rssi);
            }
        });
    }

    /** Every FreeWiFi page shows its signal and connection lines as soon as its view exists. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateSignalLevelInformation();
    }

    /**
     * extended selects the long or short string for the same status. Statuses 1 and 2 name the
     * access point unless Android reports the SSID as "<unknown ssid>"; 3 and 4 have their own
     * texts; any other value, including 5, counts as connected to FreeWiFi.
     */
    private String getWifiStateDescription(final boolean extended, final int state, final String ssid) {

        switch (state) {

            case 0: return getString(extended ? R.string.internet_not_connected : R.string.internet_not_connected_short);
            case 1:
            case 2: {

                if ("<unknown ssid>".equals(ssid)) {

                    return getString(extended ? R.string.connected_to_unknown : R.string.connected_to_unknown_short);
                } else {

                    return getString(extended ? R.string.connected_to : R.string.connected_to_short, ssid);
                }
            }
            case 3: return getString(extended ? R.string.freewifi_unready : R.string.freewifi_unready_short);
            case 4: return getString(extended ? R.string.freewifi_noauth : R.string.freewifi_noauth_short);
            default:  return getString(extended ? R.string.freewifi_connected : R.string.freewifi_connected_short);
        }
    }

    @Override
    public void onRssiChange(int rssi) {

        int resColor;
        int resText;

        // Without a connection the reading is ignored and the no-signal state is shown.
        if (mListener == null || !mListener.getConnectState().hasConnection()) {
            rssi = 0;
        }

        // update the view related to the rssi
        if (rssi == 0) {

            // Zero means no signal; otherwise the bands are 10 dBm wide, e.g. -70 is not below -76
            // but is below -66, so it gets level 4, while anything at -26 or above gets the level
            // 0 text with the level 1 colour.
            resColor = R.color.colorSignalLevel0;
            resText = R.string.freewifi_no_signal;
        } else if (rssi < -96) {

            resColor = R.color.colorSignalLevel7;
            resText = R.string.freewifi_signal_level7;
        } else if (rssi < -86) {

            resColor = R.color.colorSignalLevel6;
            resText = R.string.freewifi_signal_level6;
        } else if (rssi < -76) {

            resColor = R.color.colorSignalLevel5;
            resText = R.string.freewifi_signal_level5;
        } else if (rssi < -66) {

            resColor = R.color.colorSignalLevel4;
            resText = R.string.freewifi_signal_level4;
        } else if (rssi < -56) {

            resColor = R.color.colorSignalLevel3;
            resText = R.string.freewifi_signal_level3;
        } else if (rssi < -46) {

            resColor = R.color.colorSignalLevel2;
            resText = R.string.freewifi_signal_level2;
        } else if (rssi < -26) {

            resColor = R.color.colorSignalLevel1;
            resText = R.string.freewifi_signal_level1;
        } else {
            resColor = R.color.colorSignalLevel1;
            resText = R.string.freewifi_signal_level0;
        }

        // Recolours the bulb drawable taken in initBaseView.
        mBulbDrawable.setColor(getResources().getColor(resColor));
        mSignalLevelView.setText(resText);
    }

    @Override
    public void onUpdateState() {

        updateSignalLevelInformation();
    }

    /**
     * Needs the views from initBaseView; does nothing while the fragment is detached.
     */
    void updateSignalLevelInformation() {

        if (mListener != null) {

            final ConnectState connectState = mListener.getConnectState();
            if (connectState.hasConnection()) {

                WifiManager wifiManager = (WifiManager) ((Context) mListener).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Without a WifiManager the reading is 0, which onRssiChange shows as no signal.
                int rssi = wifiManager != null ? wifiManager.getConnectionInfo().getRssi() : 0;

                onRssiChange(rssi);
            } else {

                onRssiChange(0);
            }

            // update of the wifi status text
            mConnectionView.setText(getWifiStateDescription(false, connectState.getStatus(), connectState.getApSSID()));
        }
    }

}
