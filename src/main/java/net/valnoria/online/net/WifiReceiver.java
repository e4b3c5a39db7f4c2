package net.valnoria.online.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class WifiReceiver {

    public interface Listener {
        void onScanResults(AccessPointList results);
        void onReconnect(String ip, int status, String ssid, int rssi);
    }

    /**
     * Returns the first cached fix in the order GPS, network, passive, or null. Providers that are
     * missing or not permitted are skipped rather than ending the lookup.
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
