/*
 * A loader that passes its parameter map and extra arguments to OAuthLoginTask.login on a
 * background thread.
 */
package app.sync;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.Map;

import app.net.EpubException;

public class MapRequestTask extends AsyncTaskLoader {
    private final Map paramMap;
    private final Object[] extraArgs;

    public MapRequestTask(Context context, Map paramMap, Object... extraArgs) {
        super(context);
        this.paramMap = paramMap;
        this.extraArgs = extraArgs;
    }

    @Override
    public Object loadInBackground() {
        return this.requestResult();
    }

    public ApiResultCode requestResult() {
        try {
            return OAuthLoginTask.login(this.getContext(), paramMap, this.extraArgs);
        } catch (EpubException ignored) {
            // A failure yields null rather than a result code, so whoever reads the loader's
            // result must treat null as failure.
            return null;
        }
    }
}
