/*
 * Runs the system ping binary on its own thread and hands the lines of its output, or an exception
 * message, to an optional listener. The command is built from the echo count, an optional packet
 * size and the host: 4 requests with size 0 give "/system/bin/ping -c 4 host". The listener
 * callbacks run on this thread, not on the thread that started it.
 */
package net.valnoria.online.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PingThread extends Thread {
    public interface OnPingResultListener {
        void onPingInfoReady(ArrayList<String> info);

        void onPingFailure(String message);
    }

    private OnPingResultListener mOnPingResultListener;
    private String mDestHost;
    private int mNumEchoRequests;
    private int mPacketSize;

    /**
     * A packet size of 0 adds no -s option, so ping uses its own default size.
     */
    public PingThread(OnPingResultListener onPingResultListener, String destHost, int numEchoRequests) {
        this(onPingResultListener, destHost, numEchoRequests, 0);
    }

    public PingThread(OnPingResultListener onPingResultListener, String destHost, int numEchoRequests, int packetSize) {
        mOnPingResultListener = onPingResultListener;
        mDestHost = destHost;
        mNumEchoRequests = numEchoRequests;
        mPacketSize = packetSize;
    }

    @Override
    public void run() {
        Runtime r = Runtime.getRuntime();
        try {
            String cmd = "/system/bin/ping -c " + mNumEchoRequests;
            if (0 != mPacketSize)
                cmd += " -s " + mPacketSize;
            cmd += " " + mDestHost;
            Process p = r.exec(cmd);
            // The output is read before the wait, so ping never blocks on a full pipe. The exit
            // status is ignored, so an unreachable host still ends in onPingInfoReady with
            // whatever ping printed.
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            ArrayList<String> lines = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
            in.close();
            p.waitFor();
            if (null != mOnPingResultListener)
                mOnPingResultListener.onPingInfoReady(lines);
        } catch (SecurityException | InterruptedException | IOException e) {
            // Failing to start ping, an interrupted wait or a read error lands here, and the
            // listener gets onPingFailure instead of the collected lines.
            e.printStackTrace();
            if (null != mOnPingResultListener)
                mOnPingResultListener.onPingFailure(e.getMessage());
        }
    }
}
