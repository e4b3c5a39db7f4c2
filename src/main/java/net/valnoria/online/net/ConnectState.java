package net.valnoria.online.net;

/**
 * The device's connection as the pages show it. Status: 0 no connection; 1 connected, not over
 * Wi-Fi; 2 Wi-Fi that is not FreeWiFi; 3 FreeWiFi not ready; 4 FreeWiFi asking for a login;
 * 5 logged in to FreeWiFi.
 */
public class ConnectState {

    private int mStatus;
    private String mApSSID = "";
    private String mApBSSID = "";
    private HotspotRequest.Statistics mStatistics;

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getApSSID() {
        return mApSSID;
    }

    public String getApBSSID() {
        return mApBSSID;
    }

    public void setAp(String ssid, String bssid) {
        mApSSID = ssid != null ? ssid : "";
        mApBSSID = bssid != null ? bssid : "";
    }

    public boolean hasConnection() {
        return mStatus != 0;
    }

    /**
     * The last hotspot status answer, or null when there is none.
     */
    public HotspotRequest.Statistics getStatistics() {
        return mStatistics;
    }

    public void setStatistics(HotspotRequest.Statistics statistics) {
        mStatistics = statistics;
    }

    public boolean isFreeWifiTrial() {
        return mStatistics != null && mStatistics.trial;
    }

    public long getSessionTimeLeft() {
        return mStatistics != null ? mStatistics.sessionTimeLeft : 0;
    }

    public String getLogin() {
        return mStatistics != null && mStatistics.login != null ? mStatistics.login : "";
    }
}
