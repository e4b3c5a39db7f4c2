/*
 * Wraps a broadcast receiver that turns Wi-Fi scan, network state and signal strength broadcasts
 * into two listener callbacks. It also offers a last-known-location lookup used by other classes.
 * registerReceiver must come before unregisterReceiver on the same context, and in between the
 * callbacks run on the main thread for each matching broadcast.
 */
package net.valnoria.online.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class WifiReceiver {

    public interface Listener {
        void onScanResults(AccessPointList results);
        void onReconnect(String ip, int status, String ssid, int rssi);
    }

    private final Listener mListener;

    /**
     * Scan results go to onScanResults; network state and RSSI changes go to onReconnect, whose
     * status is WifiManager.getWifiState().
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // The access point list is built from the scan results and the connected BSSID, and it
            // also gets the location when one is known.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                AccessPointList list = new AccessPointList();
                list.updateAPInfo(wm.getScanResults(), info.getBSSID());
                Location location = getLastLocation(context);
                if (null != location) {
                    list.updateLocation(location);
                }
                mListener.onScanResults(list);
            } else {
                mListener.onReconnect(Formatter.formatIpAddress(info.getIpAddress()), wm.getWifiState(),
                        info.getSSID(), intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, info.getRssi()));
            }
        }
    };

    public WifiReceiver(Listener listener) {
        mListener = listener;
    }

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        context.registerReceiver(mReceiver, filter);
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(mReceiver);
    }

    /**
     * Tries GPS, then network, then passive, and returns the first non-null fix. A provider that
     * is missing or lacks location permission throws and is skipped, so when none has a fix the
     * result is null.
     */
    public static Location getLastLocation(Context context) {
        final String[] locationProviders = {
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER};

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (null == lm)
            return null;
        for (String p : locationProviders) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (null != l)
                    return l;
            } catch (SecurityException | IllegalArgumentException e) {
            }
        }
        return null;
    }
}
