/*
 * Runs the same workers under JobScheduler. Static schedule helpers build one persisted job per
 * job id. The system later calls onStartJob, which stores the JobParameters by id and starts the
 * matching worker through this instance's own WorkerManager. When the worker reports back through
 * onWorkerJobFinished, the stored parameters go to jobFinished, and reschedule replaces the job
 * with a fresh one.
 */
package net.valnoria.online.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.valnoria.online.preferences.Keys;

public class WorkerJobService extends JobService implements WorkerCallback {

    /** The parameters of the running job of each kind, by job id. */
    private final Map<Integer, JobParameters> mRunningParams = new ConcurrentHashMap<>();
    private WorkerManager mWorkerManager;

    /**
     * Each instance has its own WorkerManager, separate from the one in SupportService.
     */
    public WorkerJobService() {
        mWorkerManager = new WorkerManager();
    }

    public static void scheduleHotspotJob(Context context, boolean immediate) {
        schedule(context, WorkerManager.JOB_HOTSPOT, immediate);
    }

    /**
     * replacePending is passed through here, unlike the other helpers, which fix its value.
     */
    public static void scheduleStatsSendJob(Context context, boolean replacePending) {
        schedule(context, WorkerManager.JOB_STATS_SEND, replacePending);
    }

    public static void schedulePreferenceSyncJob(Context context) {
        schedule(context, WorkerManager.JOB_PREFERENCE_SYNC, false);
    }

    public static void scheduleFCMTokenSendJob(Context context) {
        schedule(context, WorkerManager.JOB_SEND_FCM_TOKEN, false);
    }

    public static void scheduleDesiredLocationSendJob(Context context) {
        schedule(context, WorkerManager.JOB_SEND_DESIRED_LOCATION, false);
    }

    public static void scheduleAccessPointsSendJob(Context context) {
        schedule(context, WorkerManager.JOB_SEND_ACCESS_POINTS, false);
    }

    public static void scheduleFeedbackSendJob(Context context) {
        schedule(context, WorkerManager.JOB_SEND_FEEDBACK, true);
    }

    public static void scheduleNetworkDiagnosticInfoSendJob(Context context) {
        schedule(context, WorkerManager.JOB_SEND_NETWORK_DIAG_INFO, true);
    }

    public static void scheduleNetworkTestInfoSendJob(Context context) {
        schedule(context, WorkerManager.JOB_SEND_NETWORK_TEST_INFO, true);
    }

    /**
     * With replacePending false, an already pending job with this id is kept and nothing new is
     * scheduled. With true, a new JobInfo is built, and scheduling an id that already exists
     * replaces that job.
     */
    private static void schedule(Context context, int id, boolean replacePending) {
        JobScheduler js = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) {
            return;
        }

        // When hotspot auto-login is off, the hotspot job is cancelled instead of scheduled, so
        // turning the setting off also removes any pending job.
        if ((WorkerManager.JOB_HOTSPOT == id) && !Keys.isHotspotAutoLoginEnabled(context)) {
            js.cancel(id);
            return;
        }

        if (!replacePending && JobUtils.checkPendingJob(js, id)) {
            return;
        }

        ComponentName jobServiceName = new ComponentName(context, WorkerJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(id, jobServiceName);

        // Persisted jobs survive a device reboot. The catch below logs any
        // IllegalArgumentException from build or schedule instead of passing it to the caller.
        builder.setPersisted(true);
        // NETWORK_TYPE_ANY holds the job until some network connection is available.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        switch (id) {
            case WorkerManager.JOB_HOTSPOT:
                // The hotspot job waits at least 15 s (15 * 1000 ms), and other one-shot jobs wait
                // at least 2 s.
                builder.setMinimumLatency(15 * 1000);
                break;
            case WorkerManager.JOB_STATS_SEND:
                // Repeats every 15 minutes. Periodic jobs cannot also set a minimum latency.
                builder.setPeriodic(StatsSendWorker.STATS_SEND_PERIOD_MILLIS);
                break;
            default:
                builder.setMinimumLatency(2 * 1000);
                break;
        }

        try {
            JobInfo job = builder.build();
            js.schedule(job);
        }
        catch (IllegalArgumentException e) {
            Log.e("MOB_CAB", "Job schedule exception: " + e.getMessage());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Stored before the worker starts so that onWorkerJobFinished, which gets only the id, can
        // find these parameters.
        mRunningParams.put(params.getJobId(), params);

        // JobScheduler starts the job only once the network constraint holds, so the flag is set
        // to true without checking.
        mWorkerManager.setHaveInternetConnection(true);

        // False ends the job at once; this happens for a duplicate id, an unknown id or a failed
        // start. True keeps the job running until jobFinished is called.
        return mWorkerManager.startWorker(this, params.getJobId());
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returns the worker's cancel result, which JobScheduler reads as whether to retry the
        // job; returns false when no worker with this id is tracked.
        return mWorkerManager.stopWorker(params.getJobId());
    }

    @Override
    public void onWorkerJobFinished(int jobId, boolean fail) {
        mWorkerManager.removeWorker(jobId);
        // Passing fail as true asks JobScheduler to run the job again under its backoff policy.
        jobFinished(mRunningParams.get(jobId), fail);
    }

    @Override
    public void reschedule(int jobId) {
        // Forces a new JobInfo for this id, replacing any pending one.
        schedule(this, jobId, true);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
