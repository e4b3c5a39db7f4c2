/*
 * Worker that sends this device's ID and stored FCM token to the "device/token" API on a new
 * thread. It reports the outcome to its callback under its worker ID.
 */
package net.valnoria.online.services;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import net.valnoria.online.Installation;
import net.valnoria.online.net.APIRequest;
import net.valnoria.online.net.RequestResponse;

public class FCMTokenSendWorker implements Worker {
    private final WorkerCallback mListener;
    private final int mWorkerId;
    private Thread mThread;

    FCMTokenSendWorker(WorkerCallback listener, int workerId) {
        mListener = listener;
        mWorkerId = workerId;
    }

    @Override
    public boolean start(Context ctx) {
        // Both values are read on the calling thread before the background thread starts.
        final String deviceId = Installation.androidId(ctx);
        final String fcmToken = MessagingService.getFcmToken(ctx);

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean fail;
                try {
                    APIRequest request = new APIRequest("device/token");
                    request.addField("device_id=" + deviceId);
                    // The second field begins with & to separate it from the first.
                    request.addField("&fcm_token=" + fcmToken);
                    request.finish();
                    RequestResponse response = new RequestResponse(request);
                    // The job counts as failed on a non-success response or on an IOException.
                    fail = !response.isSuccess();
                } catch (IOException e) {
                    Log.e("MOB_CAB", "Exception", e);
                    fail = true;
                }

                // The callback runs on this background thread, not on the caller's thread.
                if (mListener != null)
                    mListener.onWorkerJobFinished(mWorkerId, fail);
            }
        });
        mThread.start();
        return true;
    }

    @Override
    public boolean cancel() {
        // interrupt only sets the thread's interrupt flag. run never checks it, so the callback
        // can still fire after cancel.
        if (mThread != null)
            mThread.interrupt();
        return true;
    }

    @Override
    public int getId() {
        return mWorkerId;
    }
}
