/*
 * Resends reading-amount records whose earlier send failed. In the background it collects the
 * failed book IDs from the local database, builds one JSON object for each book it finds and
 * submits them as an array. Back on the UI thread, it clears the failure records on success or
 * logs the outcome. A null result means nothing was pending, as distinct from an error code. The
 * writable database opened in the constructor is closed after the post-execute step.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.net.EpubException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class ReadingAmountSendTask extends AsyncTaskWrapper {

    private final Context context;
    private BookDatabase database;
    private SQLiteDatabase db;
    /**
     * 送信成功後にデータベースから削除するため、IDを覚えておく
     */
    private String[] bookIds;

    ReadingAmountSendTask(Context context) {
        this.context = context;
        DatabaseHelper helper = new DatabaseHelper(context);
        db = helper.getWritableDatabase();
        database = new BookDatabase(db);
    }

    protected ApiResultCode loadReadingAmounts(Void ... voids) {
        // 読書量データ送信が失敗しているデータをDBから取得
        bookIds = database.getFailedReadingStatUuids();
        // Returning null instead of a result code tells onSendFinished that there was nothing to
        // send.
        if (bookIds == null || bookIds.length == 0) {
            return null;
        }

        // 送信用JSONデータを作成
        ArrayList<JSONObject> bookData = new ArrayList<>();
        for (String uuid : bookIds) {
            BookInfoSource book = database.findBook(uuid);
            // IDs with no matching book are left out of the payload but stay in bookIds, so they
            // are still deleted on success.
            if (book != null) {
                Map<String, String> map = new HashMap<>();
                map.put("uuid", book.getVersion());
                // readFinishUrl and readFinishDate are sent only for a non-zero file size;
                // readFinishUrl also needs a non-empty path.
                if (0 != book.getFileSize()) {
                    if (!EpubTextUtils.isNullOrEmpty(book.getFilePath())) {
                        // Not Null且つ 空文字ではない の場合のみ値を付与
                        map.put("readFinishUrl", book.getFilePath());
                    }
                    map.put("readFinishDate", book.getUrl());
                }
                map.put("readProgress", String.valueOf(book.getFontSize()));
                map.put("readFinishFlag", book.isDownloadComplete() ? "true" : "false");
                map.put("registDate", book.getIsbn());
                bookData.add(new JSONObject(map));
            }
        }

        // If no IDs matched a book, an empty array is still submitted.
        JSONArray jArray = new JSONArray(bookData);
        ReadingAmountRequest request = new ReadingAmountRequest(context, jArray);

        ApiResultCode result;
        try {
            result = request.submit();
        } catch (EpubException e) {
            // Only EpubException is turned into UNEXPECTED_ERROR; other exceptions are not caught
            // here.
            result = ApiResultCode.UNEXPECTED_ERROR;
        }
        return result;
    }

    protected void onSendFinished(ApiResultCode result) {
        super.onPostExecute(result);
        if (ApiResultCode.SUCCESS == result) {
            // 送信に成功したので、送信失敗の記録を削除
            for (String id : bookIds) {
                database.deleteSendFailedHistory(id);
            }
            if (KReaderLog.enabled) {
                KReaderLog.info("complete : send reading amount data to server.");
            }
        } else if (null != result) {
            // 送信データが有るので、OK以外の場合はエラーログをはく
            if (KReaderLog.enabled) {
                KReaderLog.warn("Error : send reading amount data to server. " + result.toString());
            }
        } else {
            // result==nullなので送信データが存在しない
            if (KReaderLog.enabled) {
                KReaderLog.info("complete : reading amount data is nothing.");
            }
        }

    }

    @Override
    protected Object doInBackground(Object[] objArray) {
        return loadReadingAmounts((Void[])objArray);
    }

    @Override
    protected void onPostExecute(Object obj) {
        try {
            onSendFinished((ApiResultCode)obj);
        } finally {
            // Closing in finally releases the database even if onSendFinished throws.
            db.close();
        }
    }
}
