/*
 * Runs the shared update serially for a bookshelf-set transfer, then starts a skin scan whose
 * callback comes from BookshelfSetTransportActivity. The callback receives moveMode, the target
 * entry and the skin JSON list. Skin ids already present in that list are collected into a set and
 * handed to the scanner alongside the callback.
 */
package app.db;

import app.books.api.BookshelfEntry;
import app.sync.BookDownloader;
import app.sync.SkinScanner;

import android.app.Activity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ShelfTransferTask extends UpdateBooksTask {
    /**
     * Holds JSONObject elements; openSkinList reads their optional "skinId" key.
     */
    private List skinJsonList;
    private BookshelfEntry transferTarget;
    private boolean moveMode;

    protected ShelfTransferTask(boolean updateBooks, boolean updateShelves,
            Activity a, boolean forDialog, boolean openShelfList,
            boolean moveMode, Map checkTarget, Map targetMap,
            Map extraMap, BookshelfEntry transferTarget, List skinJsonList) {
        super(updateBooks, updateShelves, a, openShelfList,
                checkTarget, targetMap, extraMap);
        this.skinJsonList = skinJsonList;
        this.transferTarget = transferTarget;
        this.moveMode = moveMode;
    }

    public static void start(boolean moveMode,
            boolean updateBooks, boolean updateShelves,
            Activity a, boolean forDialog, boolean openShelfList,
            Map checkTarget, Map targetMap, Map extraMap,
            BookshelfEntry transferTarget, List skinJsonList) {
        // A book update requires checkTarget, as in the base start method.
        if ((updateBooks && checkTarget == null)) {
            throw new IllegalArgumentException("When update book, \"checkTarget\" not  be NULL!!");
        }
        new ShelfTransferTask(
                updateBooks, updateShelves, a, forDialog, openShelfList,
                moveMode, checkTarget, targetMap, extraMap,
                transferTarget, skinJsonList).executeSerially();
    }

    @Override
    protected void openSkinList() {
        // The activity must be a BookshelfSetTransportActivity, or this cast throws.
        BookDownloader.DownloadListener l =
                BookshelfSetTransportActivity.createTransferCallback(
                        (BookshelfSetTransportActivity)activity, moveMode, transferTarget, skinJsonList);
        HashSet alreadyOnSet = new HashSet();
        try {
            // skinJsonList must be non-null here, because size() is called before any check.
            for (int i = 0; i < skinJsonList.size(); i++) {
                // Entries without a "skinId" key are skipped, so the set holds only ids that are
                // actually present.
                if (((JSONObject)skinJsonList.get(i)).has("skinId")) {
                    alreadyOnSet.add(((JSONObject)skinJsonList.get(i)).getString("skinId"));
                }
            }
        } catch (JSONException e) {}
        new SkinScanner(l, alreadyOnSet).scanInBackground(activity);
    }

    @Override
    protected void onPreExecute() {
        // No dialog is created, so dialog stays null and showResult skips the dismiss step.
        super.onPreExecute();
    }
}
