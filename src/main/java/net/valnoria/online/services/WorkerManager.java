/*
 * Keeps the running workers, at most one per job id, together with a flag saying whether a network
 * connection exists. startWorker maps a job id to a worker class and starts it with the callback's
 * Context. The worker is tracked only if its start reports running. Callers later drop it with
 * removeWorker or stopWorker and the same id. Every method is synchronized on the manager, so the
 * list and the flag change together under one lock.
 */
package net.valnoria.online.services;

import java.util.ArrayList;

class WorkerManager {
    /**
     * These ids name workers here and also serve as JobScheduler job ids in WorkerJobService, so
     * each value must stay distinct.
     */
    static final int JOB_HOTSPOT = 0;
    static final int JOB_STATS_SEND = 1;
    static final int JOB_PREFERENCE_SYNC = 2;
    static final int JOB_SEND_FCM_TOKEN = 3;
    static final int JOB_SEND_DESIRED_LOCATION = 4;
    static final int JOB_SEND_ACCESS_POINTS = 5;
    static final int JOB_SEND_FEEDBACK = 6;
    static final int JOB_SEND_NETWORK_DIAG_INFO = 7;
    static final int JOB_SEND_NETWORK_TEST_INFO = 8;


    /**
     * False until set, so a new manager starts no worker before a connection is reported.
     */
    private boolean mHaveInternetConnection;

    private final ArrayList<Worker> mWorkers = new ArrayList<>();

    synchronized void setHaveInternetConnection(boolean haveInternetConnection) {
        mHaveInternetConnection = haveInternetConnection;
    }

    /**
     * Returns false without starting anything when offline, when a worker with this id is already
     * tracked, when the id is unknown, or when start fails.
     */
    synchronized boolean startWorker(WorkerCallback callback, int jobId) {
        if (!mHaveInternetConnection) {
            return false;
        }

        for (Worker w: mWorkers) {
            if (w.getId() == jobId) {
                return false;
            }
        }

        Worker worker = null;

        switch (jobId) {
            case JOB_HOTSPOT:
                worker = new HotspotWorker(callback, jobId);
                break;
            case JOB_STATS_SEND:
                worker = new StatsSendWorker(callback, jobId);
                break;
            case JOB_PREFERENCE_SYNC:
                worker = new PreferenceSyncWorker(callback, jobId);
                break;
            case JOB_SEND_FCM_TOKEN:
                worker = new FCMTokenSendWorker(callback, jobId);
                break;
            // These five ids share one worker class and are told apart only by the id passed to
            // it.
            case JOB_SEND_DESIRED_LOCATION:
            case JOB_SEND_ACCESS_POINTS:
            case JOB_SEND_FEEDBACK:
            case JOB_SEND_NETWORK_DIAG_INFO:
            case JOB_SEND_NETWORK_TEST_INFO:
                worker = new SendingQueueWorker(callback, jobId);
                break;
        }

        if (worker == null) {
            return false;
        }

        // A worker whose start returns false is not tracked, so the same id can be started again
        // right away.
        boolean running = worker.start(callback.getContext());
        if (running) {
            mWorkers.add(worker);
        }
        return running;
    }

    synchronized boolean stopWorker(int jobId) {
        for (int i = 0; i < mWorkers.size(); i++) {
            Worker worker = mWorkers.get(i);
            if (worker.getId() == jobId) {
                // The worker is removed before cancel, so it is no longer tracked whatever cancel
                // returns.
                mWorkers.remove(i);
                return worker.cancel();
            }
        }
        return false;
    }

    synchronized void stopAllWorkers() {
        for (int i = 0; i < mWorkers.size(); i++) {
            Worker w = mWorkers.get(i);
            w.cancel();
        }
        mWorkers.clear();
    }

    /**
     * Removes only the first worker with this id; an unknown id is ignored.
     */
    synchronized void removeWorker(int jobId) {
        for (int i = 0; i < mWorkers.size(); i++) {
            Worker w = mWorkers.get(i);
            if (w.getId() == jobId) {
                mWorkers.remove(i);
                break;
            }
        }
    }
}
