/*
 * Builds, in the background, a list of book uuids used as notices and hands it to a callback.
 * start creates the single static instance, wraps the caller's callback so that reference is
 * dropped after either outcome, and runs the task serially. fetchNotices checks the local book
 * count and subscription state, gets uuids from the server through NoticeFetcher, requests read
 * rights for them, then filters the list against the local database and course rules, syncing
 * rights for books it keeps. onPostExecute passes the list on success and calls onError otherwise.
 */
package app.subscription;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;

import app.db.BookDatabase;
import app.db.DatabaseHelper;

import app.sync.ApiResultCode;

import app.net.EpubException;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONArray;
import org.json.JSONException;

import okhttp3.Response;

import app.sync.ApiClient;
import app.sync.AuthenticatedApiRequest;

public class SubscriptionNoticeTask extends AsyncTaskWrapper {
    private final DatabaseHelper database;
    private final NoticeFetcher noticeFetcher;
    private final NoticeCallback callback;
    private String bookUuid;
    /**
     * Holds the task most recently created by start; start overwrites it without checking for one
     * already running, and clearInstance resets it to null after the callback has run.
     */
    private static SubscriptionNoticeTask instance;
    /**
     * Set only when fetchNotices reaches its success path, so it stays null for a task that ends
     * in an error.
     */
    private List notices;

    private SubscriptionNoticeTask(Context context, String bookUuid, NoticeCallback callback) {
        this.database = new DatabaseHelper(context);
        this.noticeFetcher = new NoticeFetcher(context);
        this.bookUuid = bookUuid;
        this.callback = callback;
    }

    public interface NoticeCallback {
        void onError();

        void onSuccess(List list);
    }

    private static void clearInstance() {
        if (KReaderLog.enabled) {
            KReaderLog.debug("AsyncKadokawaSubscriptionDownloadNoticeService.finish()");
        }
        instance = null;
    }

    /**
     * The wrapper calls the caller's callback first and clears the static instance afterwards, so
     * the instance is still set while the caller's code runs.
     */
    public static void start(final Context context, String bookUuid, final NoticeCallback callback) {
        instance = new SubscriptionNoticeTask(context, bookUuid, new NoticeCallback() {
            @Override
            public void onError() {
                callback.onError();
                clearInstance();
            }

            @Override
            public void onSuccess(List list) {
                callback.onSuccess(list);
                clearInstance();
            }
        });
        instance.executeSerially(new Context[]{context});
    }

    protected ApiResultCode fetchNotices(Context... contexts) {
        ApiResultCode apiResultCode;
        DatabaseHelper databaseHelper = null;
        try {
            Context context = contexts[0];
            databaseHelper = new DatabaseHelper(context);
            BookDatabase bookDatabase = new BookDatabase(context, databaseHelper.getWritableDatabase());
            // Work goes on only while fewer than 150 adult books are stored locally; at 150 or
            // more the method returns NETWORK_ERROR without checking the subscription.
            if (bookDatabase.countLocalAdultBooks() < 150) {
                SubscriptionManager subscriptionManager = new SubscriptionManager();
                apiResultCode = subscriptionManager.checkSubscription(context);
                if (ApiResultCode.SUCCESS.equals(apiResultCode)) {
                    // Any pending course state ends the method with NETWORK_ERROR before uuids are
                    // fetched.
                    if (!subscriptionManager.courseStatuses.hasNothingPending()) {
                        ApiResultCode networkError = ApiResultCode.NETWORK_ERROR;
                        return networkError;
                    }
                    // fetchUuids throws EpubException on failure, which the catch below turns into
                    // NETWORK_ERROR; the returned list is the fetcher's own list, so edits here
                    // change it too.
                    List uuids = this.noticeFetcher.fetchUuids();
                    if (this.bookUuid != null) {
                        // The requested book goes to the front when the server did not list it, so
                        // it is part of the read-rights request and the filtering below.
                        if (!uuids.contains(this.bookUuid)) {
                            uuids.add(0, this.bookUuid);
                        }
                    }
                    ApiResultCode readRightsResult = subscriptionManager.fetchReadRights(context, uuids);
                    if (!ApiResultCode.SUCCESS.equals(readRightsResult)) {
                        return ApiResultCode.NETWORK_ERROR;
                    }
                    int size = uuids.size();
                    // Walk the list from the end so removals do not shift the entries still to visit
                    while (size > 0) {
                        String uuid = (String) uuids.get(size - 1);
                        BookInfoSource book = bookDatabase.getBook(uuid);
                        // Books already stored and not completed are kept as they are; only
                        // missing or completed ones go through the checks below.
                        if (book == null || book.isCompleted()) {
                            CourseStatusManager courseStatuses = subscriptionManager.courseStatuses;
                            CourseStatusManager.CourseKind[] kinds = courseStatuses.courseKinds();
                            int length = kinds.length;
                            boolean matched = false;
                            int i = 0;
                            while (true) {
                                if (i >= length) {
                                    break;
                                } else if (courseStatuses.matchesRule(uuid, kinds[i])) {
                                    matched = true;
                                    break;
                                } else {
                                    i++;
                                }
                            }
                            // A uuid matching no course kind's rule is dropped; the checks below
                            // still run for it, and removing an absent value leaves the list
                            // unchanged.
                            if (!matched) {
                                uuids.remove(uuid);
                            }
                            // Example: with 149 local books, a uuid missing from the database is
                            // kept only if fetchBookRightsAndSync succeeds, while a stored,
                            // completed book that is available is dropped.
                            if (book != null && book.isAvailable(context)) {
                                uuids.remove(uuid);
                            } else {
                                // The count is queried again rather than reused, so the 150 limit
                                // applies to the database as it stands at this point in the walk.
                                int localCount = bookDatabase.countLocalAdultBooks();
                                if (book == null && localCount >= 150) {
                                    uuids.remove(uuid);
                                } else if (!ApiResultCode.SUCCESS.equals(subscriptionManager.fetchBookRightsAndSync(context, uuid, true))) {
                                    uuids.remove(uuid);
                                }
                            }
                        }
                        size--;
                    }
                    this.notices = uuids;
                    return ApiResultCode.SUCCESS;
                }
                apiResultCode = ApiResultCode.NETWORK_ERROR;
            } else {
                apiResultCode = ApiResultCode.NETWORK_ERROR;
            }
        } catch (Exception e) {
            // Any exception, including a failed uuid fetch, is reported as NETWORK_ERROR; the
            // finally block closes the helper on every path once it has been created.
            apiResultCode = ApiResultCode.NETWORK_ERROR;
        } finally {
            if (databaseHelper != null) {
                databaseHelper.close();
            }
        }
        return apiResultCode;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchNotices((Context[]) params);
    }

    protected void onPostExecute(ApiResultCode apiResultCode) {
        // super goes to the parent's onPostExecute, not back to the Object overload below, so this
        // call does not loop.
        super.onPostExecute(apiResultCode);
        if (!ApiResultCode.SUCCESS.equals(apiResultCode)) {
            this.callback.onError();
        } else {
            this.callback.onSuccess(this.notices);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute((ApiResultCode) result);
    }

    static class NoticeFetcher extends AuthenticatedApiRequest {
        private final Context context;
        private List uuids = new ArrayList();

        NoticeFetcher(Context context) {
            this.context = context;
        }

        @Override
        protected int getTimeout() {
            return 1000;
        }

        @Override
        protected ApiResultCode processResponse(Response response, Object... args) throws EpubException {
            ApiResultCode apiResultCode;
            // Only a 200 response goes to the parent's handling; 400 maps to
            // INPUT_VALIDATION_ERRORS and every other status to UNEXPECTED_ERROR, which fetchUuids
            // turns into an EpubException.
            switch (response.code()) {
                case 200:
                    apiResultCode = super.processResponse(response, args);
                    break;
                case 400:
                    apiResultCode = ApiResultCode.INPUT_VALIDATION_ERRORS;
                    break;
                default:
                    apiResultCode = ApiResultCode.UNEXPECTED_ERROR;
                    break;
            }
            return apiResultCode;
        }

        @Override
        public ApiResultCode parseStream(InputStream inputStream, Object... args) throws EpubException {
            ApiResultCode apiResultCode;
            try {
                // Expects a JSON object holding a "uuid" array and appends each entry to uuids,
                // which is never cleared, so repeated calls accumulate; a missing key gives
                // NETWORK_ERROR.
                JSONArray uuidArray = JsonUtils.readJsonObject(inputStream).getJSONArray("uuid");
                int length = uuidArray.length();
                for (int i = 0; i < length; i++) {
                    this.uuids.add(uuidArray.getString(i));
                }
                apiResultCode = ApiResultCode.SUCCESS;
            } catch (JSONException e) {
                apiResultCode = ApiResultCode.NETWORK_ERROR;
            }
            return apiResultCode;
        }

        public List fetchUuids() throws EpubException {
            if (!ApiResultCode.SUCCESS.equals(get(this.context.getString(R.string.server_host_name) + "/api" + String.format(ApiClient.withBaseUrl("/subscription/books/download/notice/v2")), null, this.context))) {
                throw new EpubException();
            }
            return this.uuids;
        }
    }
}
