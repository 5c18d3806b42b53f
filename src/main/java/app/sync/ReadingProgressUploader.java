/*
 * Writes reading-progress entries to the local BookDatabase and, when uploads are enabled, posts
 * them to the server in batches of at most 50 as a JSON array. uploadProgress stamps each entry
 * with the current time, updates or inserts its database row and builds one JSON object per entry.
 * processResponse maps the HTTP status, records or clears a send-failure mark for the sent batch,
 * drops that batch from the shared entry list and calls uploadProgress again while entries remain.
 * Without uploads, every non-null entry is only written locally.
 */
package app.sync;

import android.content.Context;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import okhttp3.Response;
import app.net.EpubException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONArray;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class ReadingProgressUploader extends AuthenticatedApiRequest {
    private Context context;
    private BookDatabase store;
    /**
     * This is the caller's own list, stored without copying: sent entries and null entries are
     * removed from it.
     */
    private List entries;
    /**
     * When true, entries are inserted with insertBook and their author kana and progress are
     * reset; when false, updateReadingStat writes their stats.
     */
    private boolean localOnly;
    private boolean sendUploads;
    private List processedEntries;

    ReadingProgressUploader(Context context, BookDatabase bookDb, List bookList, boolean offline, boolean uploadToServer) {
        this.context = context;
        this.store = bookDb;
        this.entries = bookList;
        this.localOnly = offline;
        this.sendUploads = uploadToServer;
    }

    @Override
    protected int getTimeout() {
        return 15000;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... extra) throws EpubException {
        int statusCode = getResponseCode(response, context);
        ApiResultCode result;
        if (statusCode == 200) {
            result = ApiResultCode.SUCCESS;
        } else if (statusCode == 400) {
            result = ApiResultCode.INPUT_VALIDATION_ERRORS;
        } else if (statusCode == 408) {
            result = ApiResultCode.SERVER_MAINTENANCE;
        } else {
            result = ApiResultCode.PRODUCT_NOT_FOUND;
        }
        // A 500, for example, maps to PRODUCT_NOT_FOUND and, like SUCCESS, closes out the batch;
        // if the list is then empty the method returns SUCCESS, so the caller never sees that
        // code.
        if (result == ApiResultCode.SUCCESS || result == ApiResultCode.PRODUCT_NOT_FOUND) {
            Iterator iterator = processedEntries.iterator();
            while (iterator.hasNext()) {
                BookInfoSource entry = (BookInfoSource) iterator.next();
                // The preference is read again for each entry; when reading-time sync is off or
                // the entry is new, a send failure is recorded under its version, otherwise any
                // earlier failure record is deleted.
                boolean syncAllowed = AppPreferences.isReadingTimeSync(context);
                if (!syncAllowed || entry.isNew()) {
                    store.recordSendFailure(entry.getVersion());
                } else {
                    store.deleteSendFailedHistory(entry.getVersion());
                }
                // Removing the batch lets the next call start after it; 400 and 408 return before
                // this point, so their batch stays in the list.
                entries.remove(entry);
            }
        }
        if (result != ApiResultCode.SUCCESS && result != ApiResultCode.PRODUCT_NOT_FOUND) {
            return result;
        }
        // entries left over from the last batch are sent with the next request
        if (entries.size() > 0) {
            // Example: of 120 entries, 70 remain after the first batch, and the next 50 of them go
            // out from this call.
            return uploadProgress();
        }
        return ApiResultCode.SUCCESS;
    }

    public ApiResultCode uploadProgress() throws EpubException {
        if (sendUploads) {
            ArrayList bookData = new ArrayList();
            // Reset for every batch, so processResponse only touches the entries sent in the latest
            // request.
            processedEntries = new ArrayList();
            long timestamp = System.currentTimeMillis();
            int count = 0;
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                BookInfoSource entry = (BookInfoSource) iterator.next();
                // Null entries are dropped from the list and do not count toward the 50.
                if (entry == null) {
                    iterator.remove();
                    continue;
                }
                // count is raised before the check, so the 51st non-null entry stops the loop and
                // stays in the list for the next request.
                count++;
                // at most 50 entries go out per request
                if (count > 50) {
                    break;
                }
                processedEntries.add(entry);
                String bookVersion = entry.getVersion();
                if (!localOnly) {
                    entry.setSize(timestamp);
                    entry.setFileSize(timestamp);
                    entry.setSample(true);
                    // A failed database write ends the upload before anything is posted, and rows
                    // written earlier in this batch keep their new values.
                    if (!store.updateReadingStat(bookVersion, entry.getFontSize(), entry.isDownloadComplete(), timestamp)) {
                        return ApiResultCode.UNEXPECTED_ERROR;
                    }
                } else {
                    entry.setFileSize(timestamp);
                    entry.setAuthorKana(null);
                    entry.setReadingProgress(0);
                    entry.setSample(false);
                    if (!store.insertBook(entry, entry.getFilePath(), timestamp, entry.getFontSize(), entry.isDownloadComplete(), -1L)) {
                        return ApiResultCode.UNEXPECTED_ERROR;
                    }
                }
                Map progress = new HashMap();
                progress.put("uuid", bookVersion);
                if (0 != entry.getFileSize()) {
                    // readFinishUrl is added only for a non-empty file path, and readFinishDate is
                    // null for local-only entries.
                    if (!EpubTextUtils.isNullOrEmpty(entry.getFilePath())) {
                        progress.put("readFinishUrl", entry.getFilePath());
                    }
                    if (!localOnly) {
                        progress.put("readFinishDate", entry.getUrl());
                    } else {
                        progress.put("readFinishDate", null);
                    }
                }
                progress.put("readProgress", String.valueOf(entry.getFontSize()));
                String finishFlag;
                if (!entry.isDownloadComplete()) {
                    finishFlag = "false";
                } else {
                    finishFlag = "true";
                }
                progress.put("readFinishFlag", finishFlag);
                progress.put("registDate", entry.getIsbn());
                bookData.add(new JSONObject(progress));
            }
            JSONArray array = new JSONArray(bookData);
            String url = ApiClient.withBaseUrl(ApiPaths.readProgressAllPath);
            Map params = new HashMap();
            // The request goes out through post2 as form fields: a _method field set to PUT and
            // the JSON array as a string.
            params.put("_method", "PUT");
            params.put("bookProgressJson", array.toString());
            if (KReaderLog.enabled) {
                KReaderLog.debug("POST reading amount : " + url + AppStrings.SEPARATOR + array.toString());
            }
            return post2(url, params, context);
        }
        // Without uploads, all non-null entries are written locally with no 50 limit; nulls are
        // skipped but left in the list, and no request is made.
        long timestamp = System.currentTimeMillis();
        for (Object item : entries) {
            if (item != null) {
                BookInfoSource entry = (BookInfoSource) item;
                String bookVersion = entry.getVersion();
                if (!localOnly) {
                    entry.setSize(timestamp);
                    entry.setFileSize(timestamp);
                    entry.setSample(true);
                    if (!store.updateReadingStat(bookVersion, entry.getFontSize(), entry.isDownloadComplete(), timestamp)) {
                        return ApiResultCode.UNEXPECTED_ERROR;
                    }
                } else {
                    entry.setFileSize(timestamp);
                    entry.setAuthorKana(null);
                    entry.setReadingProgress(0);
                    entry.setSample(false);
                    if (!store.insertBook(entry, entry.getFilePath(), timestamp, entry.getFontSize(), entry.isDownloadComplete(), -1L)) {
                        return ApiResultCode.UNEXPECTED_ERROR;
                    }
                }
            }
        }
        return ApiResultCode.SUCCESS;
    }
}
