/*
 * Runs the stages in a fixed order on one worker thread: IP lookup, ping and jitter, download,
 * upload, then the telemetry post. Every stage reaches the test point through request, with url
 * resolving each path against the selected server. transfer serves both directions with the same
 * timing and progress rules. The setters must be called before start, because the thread reads
 * mConfig, mServer and mTelemetryConfig when it runs. A failed IP lookup or telemetry post is only
 * logged, while an IOException from ping or a transfer ends the run with onCriticalFailure instead
 * of onEnd.
 */
package net.valnoria.online.speedtest;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

/**
 * Measures the client IP, ping and jitter, download and upload speed against one test point on a
 * background thread, then posts the results to the telemetry server, which answers "id <test id>".
 */
public class SpeedTest {

    /**
     * Every callback is made on the test's worker thread, not on the thread that called start;
     * progress values lie between 0 and 1.
     */
    public interface SpeedTestHandler {
        void onDownloadUpdate(double dl, double progress);

        void onUploadUpdate(double ul, double progress);

        void onPingJitterUpdate(double ping, double jitter, double progress);

        void onIPInfoUpdate(String info);

        void onTestIDReceived(String id, String sharingURL);

        void onEnd();

        void onCriticalFailure(String error);
    }

    /**
     * Defaults apply until setSpeedTestConfig replaces them.
     */
    private SpeedTestConfig mConfig = new SpeedTestConfig();
    private TelemetryConfig mTelemetryConfig;
    /**
     * Must be set, with a non-null server address, before start, or the run fails at once with "No
     * server selected".
     */
    private TestPoint mServer;

    public void setSpeedTestConfig(SpeedTestConfig config) {
        mConfig = config;
    }

    public void setTelemetryConfig(TelemetryConfig config) {
        mTelemetryConfig = config;
    }

    public void setSelectedServer(TestPoint server) {
        mServer = server;
    }

    public void start(final SpeedTestHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (null == mServer || null == mServer.mServer) {
                    handler.onCriticalFailure("No server selected");
                    return;
                }
                try {
                    runTest(handler);
                } catch (IOException e) {
                    Log.e("MOB_CAB", "Speed test failed", e);
                    handler.onCriticalFailure(e.getMessage());
                    return;
                }
                handler.onEnd();
            }
        }).start();
    }

    private void runTest(SpeedTestHandler handler) throws IOException {
        String ip = null;
        try {
            // A null body makes this a GET; on failure ip stays null and is later sent as an empty
            // ispinfo.
            ip = text(url(mServer.mGetIpURL), null);
            handler.onIPInfoUpdate(ip);
        } catch (IOException e) {
            Log.e("MOB_CAB", "Speed test: no IP info", e);
        }

        // Ping is the shortest round trip, jitter the mean change between successive round trips.
        double ping = Double.MAX_VALUE, jitter = 0, prev = -1;
        for (int i = 0; i < mConfig.count_ping; i++) {
            long start = System.nanoTime();
            // Deadline 0 and no sink: the whole answer is read and discarded, so each timed round
            // trip includes reading the body.
            request(url(mServer.mPingURL), null, null, 0);
            double msec = (System.nanoTime() - start) / 1e6;
            ping = Math.min(ping, msec);
            if (prev >= 0) {
                // At index i this is the i-th difference, so dividing by i keeps a running mean:
                // round trips of 20, 26 and 22 ms give jitter 6 after the second, then 6 + (4 - 6)
                // / 2 = 5.
                jitter += (Math.abs(msec - prev) - jitter) / i;
            }
            prev = msec;
            handler.onPingJitterUpdate(ping, jitter, (i + 1) / (double)mConfig.count_ping);
        }

        String dlURL = url(mServer.mDlURL);
        // Joins with & when the URL already has a query: with dl_ckSize 4, a path x becomes
        // x?ckSize=4 and x?a=1 becomes x?a=1&ckSize=4.
        dlURL += (dlURL.contains("?") ? "&" : "?") + "ckSize=" + mConfig.dl_ckSize;
        double dl = transfer(handler, dlURL, null, mConfig.count_dl, mConfig.time_dl_max);

        // The shift turns MiB into bytes: ul_ckSize 1 gives 1,048,576 bytes, posted whole on each
        // upload request.
        byte[] chunk = new byte[mConfig.ul_ckSize << 20];
        new Random().nextBytes(chunk);
        double ul = transfer(handler, url(mServer.mUlURL), chunk, mConfig.count_ul, mConfig.time_ul_max);

        // A missing telemetry config or level "disabled" ends the run here, and start then reports
        // onEnd.
        if (null == mTelemetryConfig || "disabled".equals(mTelemetryConfig.mLevel)) {
            return;
        }
        try {
            // Locale.US keeps a dot as the decimal separator, so a dl of 26.8412 is sent as 26.84.
            String body = String.format(Locale.US, "ispinfo=%s&dl=%.2f&ul=%.2f&ping=%.2f&jitter=%.2f",
                    URLEncoder.encode(null != ip ? ip : "", "UTF-8"), dl, ul, ping, jitter);
            String answer = text(TestPoint.resolve(mTelemetryConfig.mServer, mTelemetryConfig.mPath),
                    body.getBytes("UTF-8"));
            // Only an answer starting with "id " is used: "id 42" yields id 42 and, with a share
            // URL, that URL with 42 appended; any other answer is ignored.
            if (answer.startsWith("id ")) {
                String id = answer.substring(3).trim();
                String share = TestPoint.resolve(mTelemetryConfig.mServer, mTelemetryConfig.mShareURL);
                handler.onTestIDReceived(id, null != share && !share.isEmpty() ? share + id : null);
            }
        } catch (IOException e) {
            Log.e("MOB_CAB", "Speed test: telemetry failed", e);
        }
    }

    /**
     * Repeats a download (upload null) or an upload until count requests are done or maxSeconds
     * have passed (a download stops reading then), reporting the rate in Mbit/s; the last report
     * has progress 1.
     */
    private double transfer(SpeedTestHandler handler, String url, byte[] upload, int count,
                            double maxSeconds) throws IOException {
        boolean download = null == upload;
        long bytes = 0;
        long start = System.nanoTime();
        // Absolute end in System.nanoTime units, used only to cut downloads short; uploads pass 0
        // and always send the whole chunk.
        long deadline = start + (long)(maxSeconds * 1e9);
        double seconds = 0, mbps = 0;
        // Time is checked before each request, so the last one may start just before maxSeconds
        // and end after it.
        for (int i = 0; i < count && seconds < maxSeconds; i++) {
            if (download) {
                bytes += request(url, null, null, deadline);
            } else {
                request(url, upload, null, 0);
                bytes += upload.length;
            }
            seconds = (System.nanoTime() - start) / 1e9;
            // Rate over the whole stage so far: 33,554,432 bytes in 10 s give 268,435,456 bits /
            // 1e6 / 10 = 26.8 Mbit/s; the 1e-6 s floor avoids dividing by zero.
            mbps = bytes * 8 / 1e6 / Math.max(seconds, 1e-6);
            // Progress is the larger of the request share and the time share, held at 0.99 at most
            // until the final report: after 2 of 8 requests at 6 s of 15, max(0.25, 0.4) = 0.4.
            double progress = Math.min(Math.max((i + 1) / (double)count, seconds / maxSeconds), 0.99);
            if (download) handler.onDownloadUpdate(mbps, progress);
            else handler.onUploadUpdate(mbps, progress);
        }
        // With count 0 the loop never runs, and the stage reports and returns 0 Mbit/s at progress
        // 1.
        if (download) handler.onDownloadUpdate(mbps, 1);
        else handler.onUploadUpdate(mbps, 1);
        return mbps;
    }

    private String url(String url) {
        return TestPoint.resolve(mServer.mServer, url);
    }

    private String text(String url, byte[] body) throws IOException {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        request(url, body, res, 0);
        // The whole answer is kept in memory, decoded as UTF-8 and trimmed, so a trailing newline
        // does not reach callers.
        return res.toString("UTF-8").trim();
    }

    /**
     * GET when body is null, otherwise POST; copies the answer to sink (when not null) until the
     * end or the deadline (System.nanoTime, 0 for none) and returns its length, or throws unless
     * the answer is 200.
     */
    private long request(String url, byte[] body, OutputStream sink, long deadline) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The same timeout bounds connecting and each single read, apart from the deadline.
            conn.setConnectTimeout(mConfig.timeout_msec);
            conn.setReadTimeout(mConfig.timeout_msec);
            conn.setUseCaches(false);
            if (null != body) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Any status other than 200, including other 2xx codes, becomes an IOException naming
            // the status and URL.
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[65536];
            long length = 0;
            int n;
            // The deadline is checked before each read of up to 64 KiB, so a download can run past
            // it by one read; read returns -1 at the end of the answer.
            while ((0 == deadline || System.nanoTime() < deadline) && (n = in.read(buf)) > 0) {
                length += n;
                if (null != sink) sink.write(buf, 0, n);
            }
            in.close();
            return length;
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            conn.disconnect();
        }
    }
}
