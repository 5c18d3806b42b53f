/*
 * Callback contract for finishing a JobParameters job, handling an Intent, and deciding from an
 * int whether a job should stop.
 */
package app.analytics;

import android.app.job.JobParameters;
import android.content.Intent;

public interface DownloadErrorListener {
    void finishJob(JobParameters jobParameters, boolean z);

    void handleIntent(Intent intent);

    boolean shouldStopJob(int i);
}
