package app.sync;

import android.content.Context;
import android.text.format.Time;

import app.net.EpubException;
import app.sync.ContextTask;

public class ServerTimeLoader extends ContextTask {
    private Time time;

    public ServerTimeLoader(Context context) {
        super(context);
    }

    /**
     * A cancelled loader neither stores nor delivers the time.
     */
    public void setTime(Time time) {
        if (!isCancelled()) {
            this.time = time;
            super.deliverResult(time);
        }
    }

    @Override
    public Object runInBackground() {
        return fetchTime();
    }

    public Time fetchTime() {
        try {
            return SystemTimeRequest.getSystemTime(getContext());
        } catch (EpubException error) {
            // A failed request yields null, and that null is delivered as the result.
            return null;
        }
    }

    @Override
    public void deliverResult(Object result) {
        setTime((Time) result);
    }

    @Override
    protected void complete() {
        // A held time is delivered again. An unfinished loader that holds a time skips
        // notifyListener.
        Time time = this.time;

        if (time != null) {
            setTime(time);
        }

        if (isFinished()) {
            notifyListener();
        } else {
            time = this.time;
            if (time != null) {
                return;
            }

            notifyListener();
        }
    }
}
