package app.listeners;

import remote.Event;
import remote.Observable2;

/**
 * The Class ResultCallback.
 */
public final class ResultCallback implements Observable2.ItemResultListener {

    public final SkinRepository.SkinSelectionListener _listener;

    public final String _path;

    /**
     * Instantiates a new result callback.
     *
     * @param listener the listener
     * @param path     the path
     */
    public ResultCallback(SkinRepository.SkinSelectionListener listener, String path) {

        _listener = listener;
        _path = path;
    }

    @Override
    public final void onResult(Event event) {

        SkinRepository.notifyListener(_listener, _path, event);
    }

}
