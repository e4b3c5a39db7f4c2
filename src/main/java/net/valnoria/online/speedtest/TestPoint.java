package net.valnoria.online.speedtest;

/**
 * A speed test server. The URLs are relative to server unless they have a scheme.
 */
public class TestPoint {
    final String mName;
    final String mServer;
    final String mDlURL;
    final String mUlURL;
    final String mPingURL;
    final String mGetIpURL;

    public TestPoint(String name, String server, String dlURL, String ulURL, String pingURL, String getIpURL) {
        mName = name;
        mServer = server;
        mDlURL = dlURL;
        mUlURL = ulURL;
        mPingURL = pingURL;
        mGetIpURL = getIpURL;
    }

    static String resolve(String server, String url) {
        return null == url || url.contains("://") || null == server ? url : server + url;
    }
}
