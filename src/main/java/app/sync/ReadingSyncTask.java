/*
 * Fetches the bookshelf version of one set in the background through AsyncTaskWrapper.
 * doInBackground hands off to syncInBackground, and onPostExecute hands off to handleResult. On
 * success the new version goes to onIdReceived. When the bookshelf is not found, the local
 * bookshelf sync state is reset before the result is reported.
 */
package app.sync;

import android.app.Activity;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfReceiverUtil;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

public class ReadingSyncTask extends AsyncTaskWrapper
{

    private BookshelfVersionRequest worker;
    private ResultListener listener;
    private Activity activity;

    public ReadingSyncTask(Activity activity, String setId, ResultListener listener)
    {
        super();

        this.activity = activity;
        this.listener = listener;

        this.worker = new BookshelfVersionRequest(activity, setId);
    }

    protected ApiResultCode syncInBackground(Void... params)
    {
        ApiResultCode result;

        // Without a network, NETWORK_ERROR is returned and no request is made.
        if(!NetworkUtils.isNetworkAvailable(this.activity))
        {
            result = ApiResultCode.NETWORK_ERROR;
        }
        else
        {
            result = this.worker.fetchVersion();
        }

        return result;
    }

    protected void handleResult(ApiResultCode result)
    {
        // The superclass step runs first, before any listener call.
        super.onPostExecute(result);

        switch(result)
        {
            // Only SUCCESS reaches onIdReceived; every other result goes to onResult.
            case SUCCESS:
                listener.onIdReceived(this.worker.getUpdateVersion());
                break;
            // A missing bookshelf resets the sync state, falls back to the default bookshelf and
            // clears the auto-sync set info, in that order, before the result is reported.
            case BOOKSHELF_NOT_FOUND:
                BookshelfManager manager = new BookshelfManager(this.activity, null);
                manager.resetSyncState();
                manager.refreshDefault();

                new AutoSyncBookshelfReceiverUtil(this.activity, null).resetSetInfo();

                listener.onResult(result);
                break;
            default:
                listener.onResult(result);
                break;

        }
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return syncInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        handleResult((ApiResultCode) result);
    }

    /**
     * On each completion handleResult calls one of these two methods.
     */
    public interface ResultListener {
        void onResult(ApiResultCode result);
        void onIdReceived(Long updateVersion);
    }
}
