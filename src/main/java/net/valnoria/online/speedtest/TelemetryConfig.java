package net.valnoria.online.speedtest;

/**
 * Where results go: server + path receives them (unless level is "disabled"); shareURL (relative
 * to server when it has no scheme) followed by the test id shows them.
 */
public class TelemetryConfig {
    final String mLevel;
    final String mServer;
    final String mPath;
    final String mShareURL;

    public TelemetryConfig(String level, String server, String path, String shareURL) {
        mLevel = level;
        mServer = server;
        mPath = path;
        mShareURL = shareURL;
    }
}
