/*
 * Shows a book's bookmarks and annotations in an expandable list and lets the user jump to one,
 * edit its memo or delete marks. The launching intent gives the book's uuid, file name and mode
 * flags. onCreate opens one writable database that every query and delete shares, and onDestroy
 * closes it. Each onResume rebuilds the adapter through refreshMarks. If MemoUpdateTask is still
 * running, a 100 ms timer polls until it stops, then reloads the list on the UI thread. The
 * header's rearrange toggle decides whether a tap returns the mark to the caller or opens
 * MemoActivity, whose result comes back through onActivityResult.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.bookshelf.ui.BookInfoSource;

import app.books.api.Annotation;

import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.MarkDao;
import app.db.NonDrmBookDao;

import app.sync.MemoUpdateTask;
import app.sync.PurchaseCheckTask;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.HeaderView;

public class MarkingActivity extends SizedDialogActivity
    implements SelectableExpandableAdapter.SelectionCallback
{
    /**
     * Used only when noneDrmMode is true, to look the book up through NonDrmBookDao instead of by
     * uuid.
     */
    private String bookFileName;
    private String currentUuid;
    private DatabaseHelper databaseHelper;
    private ExpandableListView expandableListView;
    private SelectableExpandableAdapter markAdapter;
    private MarkDao markDao;
    private boolean noneDrmMode;
    /**
     * Set only by showProgress; onPause cancels it so polling stops while the activity is not
     * visible.
     */
    private Timer progressTimer;
    private SQLiteDatabase database;
    private boolean bundleMode;
    private boolean sampleMode;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epubviewer_bookmark_dialog);

        ((Button) findViewById(R.id.btnDelete)).setText(R.string.epubviewer_bookmark_activity_btndelete);
        ((Button) findViewById(R.id.tnbBack)).setText(R.string.epubviewer_bookmark_activity_dialog_close);

        // Missing extras fall back to these defaults: bundle and sample modes on, non-DRM mode
        // off.
        bundleMode = getIntent().getBooleanExtra("bundleFlag", true);
        sampleMode = getIntent().getBooleanExtra("sampleFlag", true);
        noneDrmMode = getIntent().getBooleanExtra("noneDrmFlag", false);
        bookFileName = getIntent().getStringExtra("bookFileName");
        currentUuid = getIntent().getStringExtra("currentUuid");
        // Must run before onResume, because refreshMarks and every delete path use markDao.
        openDatabase();
        resizeWindow();
    }

    public void onAllDeleteButton(View view) {
        showConfirmDialog(
                R.string.epubviewer_bookmark_activity_delete_dialog_title,
                R.string.epubviewer_bookmark_activity_alldelete_dialog_message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllMarks();
                    }
                }, true);
    }

    /**
     * Group 0 is the fixed header group, and only its child 1 reacts, offering the bookmark
     * restore; group 1 holds the marks, and any other group is ignored.
     */
    public void onClickableCellClicked(View sender) {
        SelectableExpandableAdapter.PositionTag tag = (SelectableExpandableAdapter.PositionTag) sender.getTag();
        if (tag == null) return;
        int groupPosition = tag.getGroupPosition();
        if (groupPosition == 0) {
            int childPosition = tag.getChildPosition();
            if (1 != childPosition) return;
            showConfirmDialog(
                    0,
                    R.string.epubviewer_bookmark_activity_pdf_note_delete_dialog_message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAllBookmarks();
                        }
                    }, true);
            return;
        } else if (groupPosition != 1) return;

        // Rows with no ranges cannot be located in the book, so taps on them do nothing.
        Annotation mark = (Annotation) this.markAdapter.getChild(
                tag.getGroupPosition(), tag.getChildPosition());
        String range = mark.getRanges();
        if (range == null) return;
        // isSelectionEnabled reflects the header's isRearrangeButtonGone; when it is false the tap
        // picks the mark and closes the list, and otherwise it opens the memo editor for that row.
        if (!isSelectionEnabled()) {
            returnSelectedMark(mark.getRanges(), mark.getMarkId());
        } else {
            openMemo(mark, tag.getChildPosition());
        }
    }

    public void onDeleteButton(View view) {
        showConfirmDialog(
                R.string.epubviewer_bookmark_activity_delete_dialog_title,
                R.string.epubviewer_bookmark_activity_delete_dialog_message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedMarks();
                    }
                }, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection opened in openDatabase; markDao must not be used after this.
        this.database.close();
        this.databaseHelper.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.progressTimer != null) this.progressTimer.cancel();
        ((ApplicationStatus) getApplication()).applyViewerSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupRearrangeButton();
        refreshMarks();
        // Runs after refreshMarks so the list shows whatever is stored now, with the spinner and
        // polling added on top if an update is still in progress.
        showProgress();
    }

    /**
     * The ids are read from the adapter's selection before removeSelectedRows changes the rows.
     * They go to markDao.saveAll and to the page view's callback holder, and then the
     * bookmark-category rows are reloaded from the database rather than trusted from the adapter.
     */
    private void deleteSelectedMarks() {
        List<Annotation> selected = this.markAdapter.getSelected();
        List deletedIds = new ArrayList<String>();

        for (Annotation mark : selected) {
            deletedIds.add(mark.getMarkId());
        }
        this.markDao.saveAll(deletedIds);
        PageViewActivity.ArgsCallbackHolder.dispatch(
                (String[]) deletedIds.toArray(new String[deletedIds.size()]));
        this.markAdapter.removeSelectedRows();
        List bookmarkData = this.markDao.queryPairs(
                this.currentUuid, getString(R.string.epubviewer_bookmark_category_bookmark));
        this.markAdapter.setRows(bookmarkData);
        this.markAdapter.notifyDataSetChanged();
        this.expandableListView.invalidateViews();
    }

    /**
     * Runs PurchaseCheckTask on a thread pool. On success it clears the viewer's bookmark-restore
     * flag and reports completion; on failure it shows the restore-failure message. No local rows
     * are touched here.
     */
    private void deleteAllBookmarks() {
        new PurchaseCheckTask(this, this.currentUuid, false,
                new PurchaseCheckTask.Listener() {
                    @Override
                    public void onSuccess() {
                        ((ApplicationStatus) getApplicationContext()).getViewerSettings().setBookmarkRestoreNeeded(false);
                        expandableListView.invalidateViews();
                        showConfirmDialog(
                                0,
                                R.string.epubviewer_bookmark_activity_alldelete_complete_dialog_restore_bookmark,
                                null, false);
                    }

                    @Override
                    public void onFailure() {
                        showConfirmDialog(
                                0,
                                R.string.epubviewer_bookmark_activity_fail_shelf_restore_dialog_restore_bookmark,
                                null, false);
                    }

                }).executeOnThreadPool(new Void[0]);
    }

    /**
     * The result is set on getParent(), the hosting activity, with the page URI and the mark id as
     * extras.
     */
    private void returnSelectedMark(String pageUri, String markId) {
        Intent intent = new Intent();
        intent.putExtra("selectPageUri", pageUri);
        intent.putExtra("selectMarkId", markId);
        getParent().setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Rearrange mode shows the delete bar; cancelling hides it and clears any selection, so no
     * stale selection survives into the next rearrange.
     */
    private void setupRearrangeButton() {
        ((HeaderView) getParent().findViewById(R.id.header))
            .setOnRearrangeButtonClickListener(
                new HeaderView.RearrangeListener() {
                    @Override
                    public void onRearrangeRequested() {
                        expandableListView.invalidateViews();
                        findViewById(R.id.layoutDelete).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onRearrangeCancelled() {
                        expandableListView.invalidateViews();
                        findViewById(R.id.layoutDelete).setVisibility(View.GONE);
                        markAdapter.clearSelection();
                    }
                });
    }

    /**
     * Does nothing when no memo update is running; otherwise it shows the spinner and disables the
     * rearrange button until the update ends.
     */
    private void showProgress() {
        boolean isRunning = MemoUpdateTask.isRunning();
        if (!isRunning) {
            if (KReaderLog.enabled)
                KReaderLog.debug("BookMarkActivity.setProgress() : no need to progress dialog");
            return;
        }
        if (KReaderLog.enabled)
            KReaderLog.debug("BookMarkActivity.setProgress() : show progress dialog");
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        ((HeaderView) getParent().findViewById(R.id.header)).setRearrangeButtonEnabled(false);

        // Created here on the main thread, so posted work runs on the UI thread rather than on the
        // timer's daemon thread.
        Handler handler = new Handler();
        this.progressTimer = new Timer(true);
        // Poll until the background update has finished, then reload the list on the UI thread.
        this.progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean isRunning = MemoUpdateTask.isRunning();
                if (isRunning) return;
                // Cancelling the TimerTask from inside run stops later runs, so the reload is
                // posted only once.
                cancel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                        ((HeaderView)getParent().findViewById(R.id.header)).setRearrangeButtonEnabled(true);
                        refreshMarks();
                    }
                });
            }
        }, 100L, 100L);
    }

    private void openDatabase() {
        this.database = (this.databaseHelper = new DatabaseHelper(getApplicationContext())).getWritableDatabase();
        this.markDao = new MarkDao(this.database);
    }

    /**
     * While an update runs, only the bookmark-category pairs are shown. Otherwise
     * markDao.isEnabled picks between that view and the full list with the save-limit notice.
     */
    private void refreshMarks() {
        boolean isRunning = MemoUpdateTask.isRunning();
        if (isRunning) {
            loadMarksForBook();
            return;
        }
        boolean isEnabled = this.markDao.isEnabled(this.currentUuid);
        if (!isEnabled) {
            loadMarksForBook();
        } else {
            loadMarksWithLimit();
        }
    }

    /**
     * Builds a fresh adapter on every call. The book comes from BookDatabase by uuid, or from
     * NonDrmBookDao by file name in non-DRM mode; if no book is found, isCompleted stays false.
     */
    private void populateList(List marks) {
        BookInfoSource book;
        if (!this.noneDrmMode) {
            book = new BookDatabase(this.database).findBook(this.currentUuid);
        } else {
            book = new NonDrmBookDao(this.database).findByFileName(this.bookFileName);
        }

        boolean isCompleted = false;
        if (book != null) {
            isCompleted = book.isCompleted();
        }

        this.markAdapter = new SelectableExpandableAdapter(this, this,
                this.bundleMode, this.sampleMode, marks, isCompleted);
        this.expandableListView = (ExpandableListView) findViewById(R.id.bookmarkList);
        this.expandableListView.setAdapter(this.markAdapter);
        this.expandableListView.setGroupIndicator(null);
        // Returning true consumes group clicks, so groups can't be collapsed and every row stays
        // visible.
        this.expandableListView.setOnGroupClickListener(
                new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(
                            ExpandableListView parent, View v,
                            int groupPosition, long id) {
                        return true;
                    }
                });

        // Expands every group the new adapter reports; with two groups, indexes 0 and 1 are
        // expanded.
        int idx = 0;
        while (idx < this.markAdapter.getGroupCount()) {
            this.expandableListView.expandGroup(idx++);
        }
    }

    /**
     * Every mark id for the book is sent to the page view before markDao.deleteOne removes the
     * stored rows, because the ids can no longer be queried after the delete.
     */
    private void deleteAllMarks() {
        List<Annotation> marks = this.markDao.queryList(this.currentUuid);
        List deletedIds = new ArrayList<String>();

        for (Annotation mark : marks) {
            deletedIds.add(mark.getMarkId());
        }
        PageViewActivity.ArgsCallbackHolder.dispatch(
                (String[]) deletedIds.toArray(new String[deletedIds.size()]));
        this.markDao.deleteOne(this.currentUuid);
        this.markAdapter.removeSelectedRows();
        List bookmarkData = this.markDao.queryPairs(
                this.currentUuid, getString(R.string.epubviewer_bookmark_category_bookmark));
        this.markAdapter.setRows(bookmarkData);
        this.markAdapter.notifyDataSetChanged();
        this.expandableListView.invalidateViews();
    }

    /**
     * Loads the whole list, forces the header into rearrange mode so marks can be deleted, and
     * shows a long toast (duration 1 is Toast.LENGTH_LONG) with 50 filled into the limit message.
     */
    private void loadMarksWithLimit() {
        populateList(this.markDao.queryList(this.currentUuid));
        ((HeaderView) getParent().findViewById(R.id.header)).openRearrange();
        Toast.makeText(this,
                String.format(getString(R.string.epubviewer_bookmark_msg_save_limit),
                        String.valueOf(50)), 1).show();
    }

    private void loadMarksForBook() {
        List bookmarks = this.markDao.queryPairs(
                this.currentUuid, getString(R.string.epubviewer_bookmark_category_bookmark));
        populateList(bookmarks);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one openMemo uses. A result without a "memo" extra is
        // MemoActivity's delete reply, so the mark is removed and the rows are reloaded; a result
        // with one is the save reply.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            List deletedIds;
            Annotation serialized = (Annotation) data.getSerializableExtra("mark");
            if (!data.hasExtra("memo")) {
                deletedIds = new ArrayList();
                deletedIds.add(serialized.getMarkId());
                this.markDao.remove(serialized.getMarkId());
                PageViewActivity.ArgsCallbackHolder.dispatch(
                        (String[]) deletedIds.toArray(new String[deletedIds.size()]));
                this.markAdapter.clearSelection();

                List bookmarkData = this.markDao.queryPairs(this.currentUuid,
                        getString(R.string.epubviewer_bookmark_category_bookmark));
                this.markAdapter.setRows(bookmarkData);
            } else {
                String memo = data.getStringExtra("memo");
                int childPosition = data.getIntExtra("childPosition", -1);
                // A missing memo or a childPosition of -1 leaves both the database and the row
                // unchanged.
                if ((memo != null) && (childPosition != -1)) {
                    this.markDao.rename(serialized.getMarkId(), memo);
                    this.markAdapter.setRowMemo(childPosition, memo);
                }
            }
            this.markAdapter.notifyDataSetChanged();
            this.expandableListView.invalidateViews();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The row index goes with the mark so the saved memo can be written back into the same adapter
     * row.
     */
    private void openMemo(Annotation mark, int childPosition) {
        Intent intent = new Intent(getApplicationContext(), MemoActivity.class);
        intent.putExtra("mark", mark);
        intent.putExtra("childPosition", childPosition);
        startActivityForResult(intent, 1);
    }

    protected BookDatabase createMarkDao() {
        return null;
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return createMarkDao();
    }

    /**
     * The adapter calls these as its selection empties or gains its first item, keeping the delete
     * button in step.
     */
    @Override
    public void onSelectionEmpty() {
        findViewById(R.id.btnDelete).setEnabled(false);
    }

    @Override
    public void onSelectionStarted() {
        findViewById(R.id.btnDelete).setEnabled(true);
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Reads the live header state on each call, so the meaning of a tap follows the current
     * rearrange toggle.
     */
    @Override
    public boolean isSelectionEnabled() {
        return ((HeaderView) getParent().findViewById(R.id.header)).isRearrangeButtonGone();
    }

    @Override
    protected void onStartupComplete() {
    }
}
