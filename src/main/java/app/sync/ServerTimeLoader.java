/*
 * Loads the server time in the background, caches it and delivers the held time again when loading
 * restarts. loadInBackground fetches the time through SystemTimeRequest and turns an EpubException
 * into null. deliverResult hands the result to setTime, which stores and forwards it unless the
 * loader has been reset.
 */
package app.sync;

import android.content.Context;
import android.text.format.Time;

import app.net.EpubException;
import androidx.loader.content.AsyncTaskLoader;

public class ServerTimeLoader extends AsyncTaskLoader {
    private Time time;

    public ServerTimeLoader(Context context) {
        super(context);
    }

    public void setTime(Time time) {
        if (!isReset()) {
            this.time = time;
            super.deliverResult(time);
        }
    }

    @Override
    public Object loadInBackground() {
        return fetchTime();
    }

    public Time fetchTime() {
        try {
            return SystemTimeRequest.getSystemTime(getContext());
        } catch (EpubException error) {
            // A null result is stored too, so the next start loads again.
            return null;
        }
    }

    @Override
    public void deliverResult(Object result) {
        setTime((Time) result);
    }

    @Override
    protected void onStartLoading() {
        // A held time is delivered again. Without a content change, a loader that holds a time
        // does not load again.
        Time time = this.time;

        if (time != null) {
            setTime(time);
        }

        if (takeContentChanged()) {
            forceLoad();
        } else {
            time = this.time;
            if (time != null) {
                return;
            }

            forceLoad();
        }
    }
}
