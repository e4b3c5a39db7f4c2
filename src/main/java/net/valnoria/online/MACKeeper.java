/*
 * Static Wi-Fi helper: obtainMacAddress must run first, because it stores the application context
 * that getWifiManager needs; until then, getIpAddress and getDefaultGateway return empty strings.
 * The MAC is read once and cached, and stays empty when Wi-Fi info is unavailable, while the IP
 * and gateway are read afresh on each call.
 */
package net.valnoria.online;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * Keeps the application context and reads the device's Wi-Fi MAC, IP address and default gateway.
 */
public class MACKeeper {

    private static Context sContext;
    private static String sMacAddress = "";

    public static void obtainMacAddress(Context context) {
        // The application context is kept rather than the caller's, so the static field does not
        // hold an activity.
        sContext = context.getApplicationContext();

        WifiManager manager = getWifiManager();
        WifiInfo info = null != manager ? manager.getConnectionInfo() : null;

        if (null != info && null != info.getMacAddress()) {
            sMacAddress = info.getMacAddress();
        }
    }

    public static String getMacAddress() {
        return sMacAddress;
    }

    public static String getIpAddress() {
        WifiManager manager = getWifiManager();
        WifiInfo info = null != manager ? manager.getConnectionInfo() : null;

        return null != info ? toDotted(info.getIpAddress()) : "";
    }

    public static String getDefaultGateway() {
        WifiManager manager = getWifiManager();
        DhcpInfo info = null != manager ? manager.getDhcpInfo() : null;

        return null != info ? toDotted(info.gateway) : "";
    }

    private static WifiManager getWifiManager() {
        return null != sContext ? (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE) : null;
    }

    /**
     * Android keeps IPv4 addresses as little-endian ints, so 0x0100007f is "127.0.0.1".
     */
    private static String toDotted(int address) {
        return String.format(Locale.US, "%d.%d.%d.%d", address & 0xFF, (address >> 8) & 0xFF,
                (address >> 16) & 0xFF, (address >> 24) & 0xFF);
    }
}
