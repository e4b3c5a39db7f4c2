/*
 * Listens for connectivity broadcasts and classifies each one from the active network: not
 * connected, Wi-Fi with the current connection info, or another network flagged slow for 2G mobile
 * subtypes. registerReceiver reports the current state once at registration, and the listener then
 * gets a call on each later broadcast until unregisterReceiver.
 */
package net.valnoria.online.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Turns connectivity broadcasts into the listener's calls: no connection, a Wi-Fi connection, or
 * another network (slow for 2G mobile data).
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface Listener {
        void onDisconnect();

        void onConnectNetwork(NetworkInfo activeNetwork, boolean isSlow);

        void onConnectWiFi(WifiInfo wifiInfo);
    }

    private final Listener mListener;

    public ConnectivityReceiver(Listener listener) {
        mListener = listener;
    }

    /**
     * The connectivity broadcast is sticky, so its last value arrives at once; when there is none,
     * the current state is reported here.
     */
    public void registerReceiver(Context context) {
        // registerReceiver returns the sticky intent when one exists; a null return means no state
        // was delivered, so onReceive is called directly with a null intent, which it never reads.
        if (context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)) == null) {
            onReceive(context, null);
        }
    }

    public void unregisterReceiver(Context context) {
        // Must pair with a registerReceiver on the same context; Android throws
        // IllegalArgumentException for a receiver that is not registered.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager and an active network that is not connected both count as
        // disconnected.
        if (active == null || !active.isConnected()) {
            mListener.onDisconnect();
        } else if (active.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mListener.onConnectWiFi(wm.getConnectionInfo());
        } else {
            mListener.onConnectNetwork(active, isSlow(active));
        }
    }

    private static boolean isSlow(NetworkInfo network) {
        // Only mobile data can be slow; Wi-Fi is handled in onReceive and other types are never
        // slow.
        if (network.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        switch (network.getSubtype()) {
            // GPRS, EDGE, CDMA, 1xRTT and iDEN are the 2G subtypes treated as slow; any other
            // subtype, including an unknown one, is not.
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }
}
