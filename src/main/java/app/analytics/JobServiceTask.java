/*
 * Runnable that holds a q5_2 and a JobParameters and, when run, passes both to the static q5_2.c.
 */
package app.analytics;

import android.app.job.JobParameters;

import com.google.android.gms.measurement.internal.q5_2;

public final class JobServiceTask implements Runnable {
    public final q5_2 service;
    public final JobParameters params;

    public JobServiceTask(q5_2 _service, JobParameters _params) {
        this.service = _service;
        this.params = _params;
    }

    @Override
    public final void run() {
        q5_2.c(this.service, this.params);
    }
}
