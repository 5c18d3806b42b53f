/*
 * Lets the user choose between the NORMAL and HISPEED comic viewer modes stored in AppPreferences.
 * Tapping the button of the mode not stored opens a confirmation dialog. Confirming flips the
 * stored mode; cancelling puts the buttons back to the stored mode. Leaving HISPEED also cleans up
 * downloaded books through the BookDatabase opened in onCreate. After a switch, reloadContent may
 * rerun the book-list version-up task, or fall back to NORMAL when offline. onStart syncs the
 * buttons with the stored mode each time the screen starts.
 */
package jp.galnorex.kreader.android.epub.viewer.comicviewer;

import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.DialogUtils;

import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookFormat;
import jp.galnorex.kreader.android.epub.support.EpubDownloadHelper;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class ComicViewerDatatypeSettingsActivity extends KreaderBaseActivity {
    /**
     * Built in onCreate over the shared writable connection; used by onConfirmChange for cleanup
     * and by reloadContent for the version-up task.
     */
    private BookDatabase bookDatabase;
    private RadioButton hispeedButton;
    private RadioButton normalButton;

    // Switches to the other mode once the change is confirmed
    private void onConfirmChange(View view) {
        // Any stored mode other than HISPEED counts as not high speed, so confirming from it
        // selects HISPEED; only from HISPEED does it go to NORMAL.
        BookFormat before = AppPreferences.getComicViewerMode(getApplicationContext());
        if (before != BookFormat.HISPEED) {
            AppPreferences.setComicViewerState(getApplicationContext(), BookFormat.HISPEED);
            updateCheckedMode(BookFormat.HISPEED);
            reloadContent();
            return;
        }
        AppPreferences.setComicViewerState(getApplicationContext(), BookFormat.NORMAL);
        updateCheckedMode(BookFormat.NORMAL);
        // Downloaded books are cleaned up only when leaving HISPEED.
        EpubDownloadHelper.cleanupDownloadedBooks(this, bookDatabase);
        // With NORMAL now stored, reloadContent returns at its first check.
        reloadContent();
    }

    private void updateCheckedMode(BookFormat mode) {
        // Any mode other than HISPEED, including null, checks the normal button.
        if (mode != BookFormat.HISPEED) {
            normalButton.setChecked(true);
        } else {
            hispeedButton.setChecked(true);
        }
    }

    /**
     * Passed to BookListVersionUpTask as its toast callback; a null toast is ignored.
     */
    private static void showToast(Toast toast) {
        if(toast != null) {
            toast.show();
        }
    }

    private void onHispeedClick(View view) {
        showHispeedConfirm();
    }

    private void onNormalClick(View view) {
        showNormalConfirm();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onTermsClick(View view) {
        StoreLauncher.openTermsPage(this);
    }

    private void showConfirmDialog(android.view.View.OnClickListener neg, android.view.View.OnClickListener pos) {
        // The dialog is not cancelable, so one of the two listeners always runs to settle the
        // radio buttons.
        Dialog dialog = new InputDialog.Builder(this).setTitleVisible(false).setMessage(2131755434).setPositiveVisible(true).setPositiveButton(2131755435, pos).setNegativeButton(2131755436, neg).create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showModeChangeDialog() {
        showConfirmDialog(this::onCancelChange, this::onConfirmChange);
    }

    /**
     * Acts only when HISPEED is stored and the high-speed import state equals importStateRunning;
     * otherwise it returns with nothing changed.
     */
    private void reloadContent() {
        BookFormat mode = AppPreferences.getComicViewerMode(getApplicationContext());
        if (mode != BookFormat.HISPEED) {
            return;
        }
        int state = AppPreferences.getHighSpeedImportState(getApplicationContext());
        if (state != AppPreferences.importStateRunning) {
            return;
        }
        boolean online = NetworkUtils.isNetworkAvailable(getApplicationContext());
        if (!online) {
            // Offline: fall back to the normal mode
            AppPreferences.setComicViewerState(getApplicationContext(), BookFormat.NORMAL);
            updateCheckedMode(BookFormat.NORMAL);
            DialogUtils.showPositive(this, null);
            return;
        }
        // Overwrites the saved exec dates and next URLs for my books and external links with empty
        // strings, then runs the version-up task serially.
        AppPreferences.setMyBooksExecDate(getApplicationContext(), "");
        AppPreferences.setMyBooksNestUrl(getApplicationContext(), "");
        AppPreferences.setMyExternalLinkExecDate(getApplicationContext(), "");
        AppPreferences.setMyExternalLinkNextUrl(getApplicationContext(), "");
        new BookListVersionUpTask(bookDatabase, null, this, ComicViewerDatatypeSettingsActivity::showToast, true, true).executeSerially(new Void[0]);
    }

    // The shared connection is not leaked per screen and outlives a version-up task still running.
    private SQLiteDatabase openDatabase() {
        return DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
    }

    // Restores the radio buttons to the stored mode when the change is cancelled
    private void onCancelChange(View view) {
        BookFormat mode = AppPreferences.getComicViewerMode(getApplicationContext());
        if (mode != BookFormat.HISPEED) {
            updateCheckedMode(BookFormat.NORMAL);
            return;
        }
        updateCheckedMode(BookFormat.HISPEED);
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return null;
    }

    /**
     * Returns when HISPEED is already stored, so tapping the checked button opens no dialog.
     */
    public void showHispeedConfirm() {
        BookFormat mode = AppPreferences.getComicViewerMode(this);
        if (mode == BookFormat.HISPEED) {
            return;
        }
        showModeChangeDialog();
    }

    /**
     * Same guard for NORMAL; both share one dialog whose confirm action toggles the stored mode.
     */
    public void showNormalConfirm() {
        BookFormat mode = AppPreferences.getComicViewerMode(this);
        if (mode == BookFormat.NORMAL) {
            return;
        }
        showModeChangeDialog();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(ApplicationStatus.appTitle);
        setContentView(2131492991);
        // The database must exist before any click can reach onConfirmChange or reloadContent.
        SQLiteDatabase db = openDatabase();
        bookDatabase = new BookDatabase(this, db);
        hispeedButton = (RadioButton) findViewById(2131296393);
        normalButton = (RadioButton) findViewById(2131296394);
        hispeedButton.setOnClickListener(this::onHispeedClick);
        normalButton.setOnClickListener(this::onNormalClick);
        ((ImageView) findViewById(2131297378)).setOnClickListener(this::onBackClick);
        ((TextView) findViewById(2131297267)).setOnClickListener(this::onTermsClick);
        Button btn = ((Button) ((FooterView) findViewById(2131296395)).findViewById(2131296445));
        btn.setSelected(true);
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplies the stored mode so the buttons match it after a cancelled change or the
        // offline fallback.
        BookFormat mode = AppPreferences.getComicViewerMode(this);
        updateCheckedMode(mode);
    }

    @Override
    protected void onStartupComplete() {
    }
}
