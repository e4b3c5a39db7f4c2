/*
 * Picks one upload queue by worker id and, if it holds data, sends it on a new thread, reporting
 * the outcome to the WorkerCallback as a failure flag. start returns false without any callback
 * when the id matches no queue or the queue is empty, so a caller must not wait for a callback in
 * those cases. cancel only interrupts the sending thread.
 */
package net.valnoria.online.services;

import android.content.Context;

import net.valnoria.online.net.AccessPointQueue;
import net.valnoria.online.net.BaseQueue;
import net.valnoria.online.net.DesiredLocationQueue;
import net.valnoria.online.net.FeedbackQueue;
import net.valnoria.online.net.NetworkDiagnosticInfoQueue;
import net.valnoria.online.net.NetworkTestInfoQueue;

/**
 * Worker class which sends queued data to server
 */
public class SendingQueueWorker implements Worker {
    private final WorkerCallback mListener;
    private final int mWorkerId;
    private Thread mThread;

    SendingQueueWorker(final WorkerCallback listener, final int workerId) {
        mListener = listener;
        mWorkerId = workerId;
    }

    @Override
    public boolean start(final Context context) {
        BaseQueue queue;

        // The worker id selects the queue to send
        switch (mWorkerId) {
            case WorkerManager.JOB_SEND_DESIRED_LOCATION:
                queue = new DesiredLocationQueue();
                break;
            case WorkerManager.JOB_SEND_ACCESS_POINTS:
                queue = new AccessPointQueue();
                break;
            case WorkerManager.JOB_SEND_FEEDBACK:
                queue = new FeedbackQueue();
                break;
            case WorkerManager.JOB_SEND_NETWORK_DIAG_INFO:
                queue = new NetworkDiagnosticInfoQueue();
                break;
            case WorkerManager.JOB_SEND_NETWORK_TEST_INFO:
                queue = new NetworkTestInfoQueue();
                break;
            default:
                return false;
        }

        if (queue.isEmpty(context)) {
            return false;
        }

        final BaseQueue q = queue;

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // fail is the negation of sendData's result, and the callback runs on this sending
                // thread rather than the caller's.
                boolean fail = !q.sendData(context);

                if (null != mListener) {
                    mListener.onWorkerJobFinished(mWorkerId, fail);
                }
            }
        });

        mThread.start();

        return true;
    }

    @Override
    public boolean cancel() {
        if (null != mThread) {
            mThread.interrupt();
        }

        // Returns true whether or not a thread was running.
        return true;
    }

    @Override
    public int getId() {
        return mWorkerId;
    }
}
