/*
 * Reports whether a job with the given ID is pending in the JobScheduler.
 */
package net.valnoria.online.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Build;

class JobUtils {
    static boolean checkPendingJob(JobScheduler scheduler, int id) {
        // getPendingJob exists from Android N onward. Older versions scan the full list of pending
        // jobs for a matching ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return scheduler.getPendingJob(id) != null;
        } else {
            for (JobInfo info : scheduler.getAllPendingJobs()) {
                if (info.getId() == id)
                    return true;
            }
            return false;
        }
    }
}
