/*
 * Lets a worker report completion, ask to be rescheduled, and get a Context.
 */
package net.valnoria.online.services;

import android.content.Context;

public interface WorkerCallback {
    void onWorkerJobFinished(int jobId, boolean fail);
    void reschedule(int jobId);
    Context getContext();
}
