/*
 * Drives the bookshelf set screen. It lists the user's bookshelf sets through
 * BookshelfSetListFragment, shows the current set's name and update time from BookshelfSetDao, and
 * lets the user toggle auto sync, create or delete sets, and open BookshelfSetTransportActivity
 * for export, import or an auto-sync transfer. onCreate opens one writable SQLite database shared
 * by the DAOs and runs a version-up check. When auto sync is effective, onResume first pushes or
 * syncs the current set through BookshelfUpdateTask and BookshelfSyncTask4, then calls
 * refreshScreen, which calls loadSets to refill the list from a fragment callback. The mode lives
 * only in view state: layout_set_header being GONE means the editing layout (isTransferLocked),
 * and many visibility choices branch on it. Auto sync counts as on only when the preference is set
 * and the DAO holds a non-empty set id.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfSetDao;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.dialog.WaitDialog;
import app.books.api.BookSet;
import app.sync.ApiResultCode;
import app.sync.BookshelfSyncTask4;
import app.sync.BookshelfSyncTask;
import app.sync.BookshelfUpdateTask;
import app.sync.LoginTask;
import app.sync.ReadingSyncTask;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfManager;
import jp.galnorex.kreader.android.epub.support.BookshelfGroup;
import jp.galnorex.kreader.android.epub.support.BookshelfManager;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.ChoiceDialog;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public class BookshelfSetPreferenceActivity extends KreaderBaseActivity implements BookshelfSetListFragment.SetListListener {

    /**
     * Static request map shared by every instance. onSetItemClicked replaces it with a new HashMap
     * on each accepted item tap, and onDeleteSetClicked fills it with the tapped set id and a
     * DELETE method entry.
     */
    public static Map params;
    /**
     * Created in onCreate and closed in onDestroy. The database it opens is the single connection
     * handed to every DAO and sync task started here.
     */
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private BookshelfDao bookshelfDao;
    private BookDatabase bookDatabase;
    BookshelfSetDao setDao;
    Switch autoSyncSwitch;
    /**
     * Copied from the fragment's selected item position in showSetMessageDialog. It picks which
     * dialog variant appears there, and showNewSetDialog later reads it to number the default set
     * name.
     */
    private int selectedPosition;
    /**
     * Created lazily by showWaitDialog and reused afterwards, so every show and dismiss call in
     * this class acts on the same dialog.
     */
    private WaitDialog waitDialog;
    /**
     * True from onCreate until the first refreshScreen, which clears it instead of calling
     * updateSetCount. Every later refresh updates the set count.
     */
    private boolean pendingRefresh;
    /**
     * Filled by updateHeader and updateSetCount from the stored current set. The second sync path
     * in showAutoSyncChoice passes it to BookshelfSyncTask4 as the set name.
     */
    String currentSetName;
    private String dateText;
    private BookshelfManager bookshelfManager;
    /**
     * Decimal string of the title's original text color, captured once by applyTextStyle before
     * any recoloring. The normal color can then be restored after the conflict color has been
     * applied.
     */
    private String savedTextColor;
    /**
     * Guards onSetItemClicked against a second tap while its delete dialog is open. The dialog's
     * cancel and OK handlers set it back to true.
     */
    private boolean clickEnabled = true;
    /**
     * Set while a fragment load started by loadSets is in flight. Every success and failure path
     * of that load clears it again, and overlapping calls return early while it is set.
     */
    private boolean loading = false;

    /**
     * Bookshelfセットのリフレッシュ
     */
    final void refreshScreen() {

        // The header, text style and switch are refreshed before the list reload, so loadSets and
        // its callbacks read the current auto-sync state and the freshly bound autoSyncSwitch.
        applyTextStyle();
        updateHeader();
        bindAutoSyncSwitch();

        // isTransferLocked is false while the set header is visible (normal layout). Only then
        // does the auto-sync panel follow the effective auto-sync state; in the editing layout its
        // visibility is left as it is.
        boolean isRearrangeIdle = isTransferLocked();
        if(!isRearrangeIdle){
        	findViewById(R.id.layout_autosync_panel).setVisibility(isAutoSyncEnabled() ? View.VISIBLE : View.GONE);
        }

        // Bookshelfセットリストを取得
        loadSets(false);

        // 表示再開時の再読込
        if(pendingRefresh) {
            // The first refresh after onCreate only clears the flag. From the second refresh on,
            // updateSetCount runs.
            pendingRefresh = false;
        } else {
            updateSetCount();
        }

        // When the session is logged out, the rearrange entry and the auto-sync switch are
        // disabled after all other refresh work, so nothing above can re-enable them in this pass.
        boolean isLoggedOut = AppInitializer.isLoggedOutState(this);
        if(isLoggedOut) {
            //認証切れの為、無効化
            findViewById(R.id.textStartSetRearrange).setEnabled(false);
            findViewById(R.id.switch_auto_sync).setEnabled(false);
        }
    }

    /**
     * Static trampolines like this one let the dialog and header lambdas in this class reach the
     * private handlers with the activity passed in explicitly.
     */
    public static void dispatchSetListTap(BookshelfSetPreferenceActivity activity, View view) {
        activity.onSetListTapped(view);
    }

    private void onSetListTapped(View view) {

        // A header tap in the normal layout (header visible) closes the screen. In the editing
        // layout it returns to the normal layout instead.
        int currentVisibility = findViewById(R.id.layout_set_header).getVisibility();
        if(View.GONE != currentVisibility){
        	finish();
        	return;
        }
        showRearrangeMode();
    }

    public static void dispatchEnableClick(BookshelfSetPreferenceActivity activity, View view) {
        activity.enableClick(view);
    }

    private void enableClick(View view){
        // Re-arms onSetItemClicked after the user cancels the delete dialog.
        clickEnabled = true;
    }

    public static void dispatchAddSet(BookshelfSetPreferenceActivity activity, View view) {
        activity.addSet(view);
    }

    private void addSet(View view){
        // The auto-sync panel is made visible after the new-set dialog opens. The dialog's cancel
        // handler turns auto sync off again but does not hide the panel.
        showNewSetDialog();
        findViewById(R.id.layout_autosync_panel).setVisibility(View.VISIBLE);
    }

    public static void dispatchCancelAutoSync(BookshelfSetPreferenceActivity activity, View view) {
        activity.cancelAutoSync(view);
    }

    private void cancelAutoSync(View view) {

        // Turning off the preference, unchecking the switch and hiding the panel fully backs out
        // of the auto-sync start. The wait dialog left open by the caller is closed last.
        AppPreferences.setAutoSyncBookshelfSetState(this, false);
        autoSyncSwitch.setChecked(false);
        findViewById(R.id.layout_autosync_panel).setVisibility(View.GONE);
        dismissWaitDialog();
    }

    public static void dispatchDeleteSet(BookshelfSetPreferenceActivity activity, String[] item, View view) {
        activity.onDeleteSetClicked(item,view);
    }

    private void onDeleteSetClicked(String[] item,View view){
        // item follows the SetItem layout built in loadSets: index 0 is the set name and index 2
        // is the set id. Taps are re-armed before the login-based delete flow starts.
        clickEnabled = true;
        params.put("setId", item[2]);
        params.put("_method", "DELETE");

        confirmDeleteSet(item[2]);
    }

    public static void dispatchDisableAutoSync(BookshelfSetPreferenceActivity activity, View view) {
        activity.disableAutoSync(view);
    }

    private void disableAutoSync(View view) {
        // Same as cancelAutoSync except that the auto-sync panel keeps its current visibility.
        AppPreferences.setAutoSyncBookshelfSetState(this, false);
        autoSyncSwitch.setChecked(false);
        dismissWaitDialog();
    }

    public static void dispatchStartAutoSync(BookshelfSetPreferenceActivity activity, View view) {
        activity.startAutoSyncTransport(view);
    }

    private void startAutoSyncTransport(View view) {
        // Auto sync is switched off before the transport screen opens, even when the network check
        // then fails and only the retry error is shown.
        AppPreferences.setAutoSyncBookshelfSetState(this, false);
        autoSyncSwitch.setChecked(false);

        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext());
        if(!isNetworkAvailable){
            showAutoSyncError();
            return;
        }

        Intent intent = new Intent(getApplicationContext(), BookshelfSetTransportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("AUTOSYNC", true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AutoSyncBookshelfManager.getInstance(this);

        setContentView(R.layout.activity_bookshelf_set_preference);
        setTitle(R.string.title_normal);

        // The header image is the tap target handled by onSetListTapped: it either closes the
        // screen or leaves the editing layout.
        ImageView header = (ImageView) findViewById(R.id.layout_header);
        header.setOnClickListener(view -> dispatchSetListTap(this, view));
        final Button button = (Button) ((FooterView) findViewById(R.id.activity_footer)).findViewById(R.id.refresh_button);
        button.setSelected(true);

		// One writable connection is shared by BookshelfSetDao, BookshelfDao and BookDatabase.
		// Closing dbHelper in onDestroy ends it for all of them.
		dbHelper = new DatabaseHelper(getApplicationContext());
		database = dbHelper.getWritableDatabase();
		setDao = new BookshelfSetDao(database);
		bookshelfDao = new BookshelfDao(database);
		bookDatabase = new BookDatabase(this, database);
        bookshelfManager = new BookshelfManager(this);

        //Versionアップチェック
        checkVersionUp(new ConfirmClickListener() {
            // Reached only when the version-up is required but the network is unavailable and the
            // user confirms the error dialog. The screen is then closed.
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onComplete() {
                updateHeader();
            }
        });
        // Marks the next refreshScreen as the first one, so that refresh skips updateSetCount.
        pendingRefresh = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        // The effective auto-sync state is handed to the base class before super.onStart runs.
        setNeedsRefresh(isAutoSyncEnabled());
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The wait dialog stays up through the asynchronous tasks below. It is dismissed by the
        // loadSets callbacks that refreshScreen starts, or by whichever dialog or error handler
        // ends the flow.
        showWaitDialog();

        if(isAutoSyncEnabled()) {
            // While the auto-sync UUID has not been marked created, only the current bookshelf is
            // pushed. Both the result and completion callbacks continue with the same refresh and
            // startup flow.
            if (!AppPreferences.isAutoSyncUuidCreated(getApplicationContext())) {
                new BookshelfUpdateTask(this, new BookshelfUpdateTask.UpdateListener() {
                    @Override
                    public void onResult(ApiResultCode result) {
                        refreshScreen();
                        runStartupFlow();
                    }

                    @Override
                    public void onComplete() {
                        refreshScreen();
                        runStartupFlow();
                    }
                }).executeSerially();
                return;
            }

            // Otherwise the stored current set is synced first. Only on success is the
            // UUID-created flag cleared and a bookshelf update run; cancel and failure go straight
            // to the refresh and startup flow.
            String setId = setDao.getBookshelfSetId();
            String setName = setDao.loadSet().getSetName();
            new BookshelfSyncTask4(this, setId, setName, database,
                new BookshelfSyncTask4.SyncListener() {
                    @Override
                    public void onSuccess(ApiResultCode apiResultCode) {
                        AppPreferences.setAutoSyncUuidCreated(BookshelfSetPreferenceActivity.this, false);
                        new BookshelfUpdateTask(BookshelfSetPreferenceActivity.this, new BookshelfUpdateTask.UpdateListener() {
                            @Override
                            public void onResult(ApiResultCode result) {
                                refreshScreen();
                                runStartupFlow();
                            }

                            @Override
                            public void onComplete() {
                                refreshScreen();
                                runStartupFlow();
                            }
                        }).executeSerially();
                    }

                    @Override
                    public void onCancelled() {
                        refreshScreen();
                        runStartupFlow();
                    }

                    @Override
                    public void onFailure(ApiResultCode apiResultCode) {
                        refreshScreen();
                        runStartupFlow();
                    }
                }).executeSerially();
        } else {
        	// Without effective auto sync, no task runs before the list is refreshed.
        	refreshScreen();
		}
    }

    protected void onStartEncryptedBooks() {
    }

    @Override
    protected void onDestroy() {
        // Closes the database shared by the DAOs. Any task callback arriving after this point
        // would use a closed connection.
        dbHelper.close();
        super.onDestroy();
    }

    /*
     * 同期ボタンが押された時の処理
     *
     * @param v the push button
     */
    public void onAutoSyncBookshelfSetButtonClicked(View v) {
        if(KReaderLog.enabled) {
            KReaderLog.debug("onAutoSyncBookshelfSetButton Clicked");
        }
        // The switch is set to the opposite of the effective state. Its checked-change listener
        // (attached in bindAutoSyncSwitch) is invoked only when the state actually changes.
        autoSyncSwitch.setChecked(!isAutoSyncEnabled());
    }

    /*
     * 手動送信ボタンが押された時の処理
     *
     * @param v the push button
     */
    public void onBookshelfSetExportButtonClicked(View v) {
        if(KReaderLog.enabled) {
            KReaderLog.debug("BookshelfSetExportButton Clicked");
        }
        // Without a network only the retry alert is shown. That alert also dismisses the wait
        // dialog.
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext());
        if(!isNetworkAvailable){
            showAutoSyncError();
            return;
        }

        Intent intent = new Intent(getApplicationContext(), BookshelfSetTransportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The transport screen's direction comes from the MODE extra. The import handler below
        // differs only in passing IMPORT.
        intent.putExtra("MODE", BookshelfSetTransportActivity.TransportMode.EXPORT);
        startActivity(intent);
    }

    /*
     * 手動受信ボタンが押された時の処理
     *
     * @param v the push button
     */
    public void onBookshelfSetImportButtonClicked(View v) {
        if(KReaderLog.enabled) {
            KReaderLog.debug("BookshelfSetExportButton Clicked");
        }
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext());
        if(!isNetworkAvailable){
            showAutoSyncError();
            return;
        }

        Intent intent = new Intent(getApplicationContext(), BookshelfSetTransportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("MODE", BookshelfSetTransportActivity.TransportMode.IMPORT);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // For the back key, the base class sees the event only when handleBackKey returns true.
        // Otherwise false is returned and super.onKeyDown is not called for this press.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            boolean handled = handleBackKey(keyCode, event);
            if(handled) {
                return super.onKeyDown(keyCode, event);
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * 戻るキーの処理。並べ替え中は並べ替えを終了してキーを消費する
     */
    protected boolean handleBackKey(int keyCode, KeyEvent event) {
        // In the normal layout the key is passed on. In the editing layout the editing mode is
        // ended through onFinishRearrangeClicked, and false keeps the base back handling from
        // running.
        if(!isTransferLocked()) {
            return true;
        }
        onFinishRearrangeClicked(null);
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only resultCode 999 is acted on, whatever the requestCode. It opens the reset variant of
        // the set message dialog.
        switch(resultCode){
            case 999:
            {
                showSetMessageDialog(true);
                break;
            }
        }
    }

    /*
     * autoSyncCheckがtrueの時は取得後に自動同期の状態を確認する
     */
    final void loadSets(final boolean autoSyncCheck) {

        // The wait dialog is shown before the in-flight check, so an overlapping call still shows
        // it. The running load's callback dismisses it when it ends.
        showWaitDialog();

        if(loading) {
            return;
        }

        // The flag must be set before the fragment request, because callbacks below call
        // refreshScreen, which re-enters this method and must return early.
        loading = true;

        final BookshelfSetListFragment fragment = (BookshelfSetListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_set_list);

        fragment.loadSets(new BookshelfSyncTask.BookshelfSyncListener() {
            @Override
            public void onSuccess(List sets, List bookShelfSets) {
                // A successful callback with a null list is treated like a network failure,
                // including turning auto sync off when autoSyncCheck is set.
                if(sets == null) {
                    onSyncFailed();
                    return;
                }
                // The adapter is cleared before rebuilding, so sets dropped on the server
                // disappear from the list.
                fragment.getAdapter().clear();
                if(sets.size() >= 1) {
                    findViewById(R.id.layout_error_message).setVisibility(View.GONE);
                    findViewById(R.id.fragment_set_list).setVisibility(View.VISIBLE);
                    for (Object set : sets) {
                        BookSet bookSet = (BookSet) set;
                        String setId = bookSet.getSetId();
                        String setName = bookSet.getSetName();
                        String updatedAt = getString(R.string.date_format,
                                DateFormat.format("yyyy/MM/dd kk:mm:ss", bookSet.getUpdateDate()));
                        // Each row is stored as {name, formatted update date, set id}.
                        // onSetItemClicked and onDeleteSetClicked rely on indexes 0 and 2 of this
                        // array.
                        fragment.getItems().add(fragment.new SetItem(new String[]{setName, updatedAt, setId}));

                        // When auto sync is effective without a conflict, the server update time
                        // of the matching current set is stored locally and the header refreshed.
                        // The nested refreshScreen call reaches loadSets while loading is still
                        // true, so it does not start a second load.
                        boolean autoSyncConflict = AppPreferences.isAutoSyncConflict(getApplicationContext());
                        if(isAutoSyncEnabled()) {
                            if(!autoSyncConflict) {
                                if(setId.equals(setDao.getBookshelfSetId())) {
                                    setDao.setUpdateAt(setId, bookSet.getUpdateDate().getTime());
                                    refreshScreen();
                                }
                            }
                        }
                    }
                    // The adapter is reattached after filling, and the list height is recomputed
                    // so every row is shown without inner scrolling.
                    fragment.setListAdapter(fragment.getAdapter());
                    resizeListView(fragment);
                } else {
                    // An empty result shows the no-books message in place of the list. The count
                    // header below then reads 0.
                    findViewById(R.id.layout_error_message).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.error_contents)).setText(R.string.set_rearrange_no_books);
                    findViewById(R.id.fragment_set_list).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.headerSetNumTxt)).setText(String.valueOf(sets.size()));
                fragment.refreshList();
                // Plain reloads end here. The checks below run only for the auto-sync check
                // started by refreshAutoSyncState.
                if(!autoSyncCheck) {
                    loading = false;
                    dismissWaitDialog();
                    return;
                }
                // bookShelfSets is the second list from the callback. Its ids decide whether the
                // stored current set still exists there; a null list leaves the id list empty.
                List<String> serverSetIds = new ArrayList<String>();
                if(bookShelfSets != null) {
                    for(Object bookShelfSet : bookShelfSets) {
                        serverSetIds.add(((BookSet) bookShelfSet).getSetId());
                    }
                }
                // With autoSyncCheck the outcome depends on the stored current set. No id or
                // "old_app_set_id" shows the start message. An id missing on the server shows the
                // choice dialog if fragment.hasSetNamed(currentSetId) is true, and the reset
                // message otherwise. An id present on the server shows the start message.
                String currentSetId = setDao.loadSet().getSetId();

                if(currentSetId == null) {
                    showSetMessageDialog(false);
                    loading = false;
                    dismissWaitDialog();
                    return;
                }

                if (currentSetId.equals("old_app_set_id")) {
                    showSetMessageDialog(false);
                    loading = false;
                    dismissWaitDialog();
                    return;
                }

                if(!serverSetIds.contains(currentSetId)) {
                    if(fragment.hasSetNamed(currentSetId)) {
                        showAutoSyncChoice();
                        // In the choice-dialog case the auto-sync preference is turned off right
                        // after the dialog opens. The dialog's own actions decide whether it is
                        // turned on again.
                        AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, false);
                    } else {
                        showSetMessageDialog(true);
                    }
                    loading = false;
                    dismissWaitDialog();
                    return;
                }
                else {
                    showSetMessageDialog(false);
                    loading = false;
                    dismissWaitDialog();
                    return;
                }
            }

            @Override
            public void onNetworkError() {
                onSyncFailed();
            }

            @Override
            public void onParseError() {
                onSyncFailed();
            }

            @Override
            public void onNotFound() {
                // A not-found response first shows the start message dialog, then runs the common
                // failure handling.
                showSetMessageDialog(false);
                onSyncFailed();
            }

            @Override
            public void onFailure() {
                onSyncFailed();
            }

            void onSyncFailed() {
                // For an auto-sync check the switch, the preference and the panel are all turned
                // off and a failure toast is shown. A plain reload only shows the error message.
                if(autoSyncCheck) {
                    autoSyncSwitch.setChecked(false);
                    AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, false);
                    Toast.makeText(BookshelfSetPreferenceActivity.this, R.string.set_rearrange_error_auto_sync_fail, Toast.LENGTH_SHORT).show();
                    findViewById(R.id.layout_autosync_panel).setVisibility(View.GONE);
                }
                ((TextView) findViewById(R.id.error_contents)).setText(R.string.load_failure);
                findViewById(R.id.layout_error_message).setVisibility(View.VISIBLE);
                findViewById(R.id.fragment_set_list).setVisibility(View.GONE);

                // Passes the fragment's selected position so onPageChanged can create a first
                // local set when the DAO has none.
                onPageChanged(fragment.getSelectedItemPosition());

                fragment.setListAdapter(fragment.getAdapter());
                fragment.refreshList();
                resizeListView(fragment);
                loading = false;
                dismissWaitDialog();
            }
        });
    }

    private void resizeListView(BookshelfSetListFragment fragment) {
        // A null argument makes the method look the list fragment up itself.
        if(fragment == null) {
            fragment = (BookshelfSetListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_set_list);
        }
        ListView listview = fragment.getListView();
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        LinearLayout list = (LinearLayout) findViewById(R.id.layout_include_set_list);
        ViewGroup.LayoutParams viewParams = list.getLayoutParams();
        ArrayAdapter adapter = fragment.getAdapter();
        // Example: three rows measuring 100px each, 10px top and bottom padding and a 2px divider
        // give 10 + 10 + 300 + 2 × (3 − 1) = 324px for both the container and the ListView.
        int totalHeight = listview.getPaddingTop() + listview.getPaddingBottom();
        for(int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listview);
            // Each row is measured with UNSPECIFIED specs, so its measured height is its natural
            // height and not limited by the current list size.
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                             View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }

        int listHeight = totalHeight + (listview.getDividerHeight() * (adapter.getCount() - 1));

        viewParams.height = listHeight;
        list.setLayoutParams(viewParams);
        params.height = listHeight;
        listview.setLayoutParams(params);
    }

    public void dismissWaitDialog() {

        // Safe to call at any point: it does nothing when no dialog was ever created or when it is
        // already hidden.
        if(waitDialog == null) {
            return;
        }
        boolean isShowing = waitDialog.isShowing();
        if(!isShowing) {
            return;
        }
        waitDialog.dismiss();
    }

    public void showWaitDialog() {

        // The existing dialog is shown again instead of creating a second one, so
        // dismissWaitDialog always refers to the visible instance.
        if(waitDialog != null) {
            waitDialog.show();
            return;
        }
        waitDialog = new WaitDialog(this);
        // Back cannot cancel the dialog, so only code paths that call dismissWaitDialog close it.
        // The cancel listener is therefore never needed for the back key.
        waitDialog.setCancelable(false);
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        waitDialog.show();
    }

    private void showSetMessageDialog(boolean isReset) {
        BookshelfSetListFragment fragment = (BookshelfSetListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_set_list);
        // The position is stored in the field so a later showNewSetDialog numbers its default name
        // from it.
        this.selectedPosition = fragment.getSelectedItemPosition();
        String message;
        if(isReset) {
            message = getString(R.string.set_rearrange_bookshelf_break_dialog);
        } else {
            message = getString(R.string.set_rearrange_start_dialog_high);
        }
        // Position 0 offers cancel or a new set. Positions of 10 and above offer cancel or an
        // auto-sync transfer. Any other value, negatives included, opens the choice dialog below.
        if(selectedPosition == 0){

            final Dialog dialog = new InputDialog.Builder(this).setTitleVisible(false).setMessage(message).setPositiveVisible(true).setPositiveButton(R.string.dialog_cancel, view -> dispatchCancelAutoSync(this, view)).setNegativeButton(R.string.set_rearrange_newset, view -> dispatchAddSet(this, view)).create();
            dialog.setCancelable(false);
            dialog.show();
        } else if(selectedPosition >= 10){

            final Dialog dialog = new InputDialog.Builder(this).setTitleVisible(false).setMessage(message).setPositiveVisible(true).setPositiveButton(R.string.dialog_cancel, view -> dispatchDisableAutoSync(this, view)).setNegativeButton(R.string.set_rearrange_contentcount, view -> dispatchStartAutoSync(this, view)).create();
            dialog.setCancelable(false);
            dialog.show();
        } else{
            // The choice dialog's first action cancels auto sync. Its second action carries out
            // whichever of the two labelled choices the user selected.
            final ChoiceDialog choiceDialog = new ChoiceDialog(this, false);
            choiceDialog.setMessageVisible(true);
            choiceDialog.setMessage(message);
            choiceDialog.setChoiceLabels(R.string.set_rearrange_contentcount, R.string.set_rearrange_newset);
            choiceDialog.setListener(new ChoiceDialog.ChoiceListener() {
                @Override
                public void onFirstAction() {

                    // Cancelling turns auto sync off, unchecks the switch and closes both the wait
                    // dialog and the choice dialog.
                    AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, false);
                    autoSyncSwitch.setChecked(false);
                    dismissWaitDialog();
                    choiceDialog.dismiss();
                }

                @Override
                public void onSecondAction() {
                    ChoiceDialog.Choice select = choiceDialog.getSelection();
                    // With nothing selected the dialog stays open, so the user must pick a choice
                    // before confirming.
                    if(select == null) {
                        return;
                    }
                    switch(select) {
                        case FIRST_ITEM_BUTTON:
                            // Choosing the content-count option turns auto sync off locally before
                            // the transport screen takes over, as startAutoSyncTransport does.
                            AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this,false);
                            autoSyncSwitch.setChecked(false);
                            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext());
                            if(!isNetworkAvailable){
                                showAutoSyncError();
                                choiceDialog.dismiss();
                                return;
                            }

                            Intent intent = new Intent(getApplicationContext(), BookshelfSetTransportActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("AUTOSYNC", true);
                            startActivity(intent);
                            choiceDialog.dismiss();
                            return;
                        case SECOND_ITEM_BUTTON:
                            // Choosing the new-set option opens the name dialog. Its OK path
                            // creates the set through syncBookshelfSet with a null id.
                            showNewSetDialog();
                            choiceDialog.dismiss();
                            return;
                    }
                    choiceDialog.dismiss();
                }
            });
            choiceDialog.setCancelable(false);
            choiceDialog.show();
        }
    }

    private void showAutoSyncChoice() {
        final ChoiceDialog choiceDialog = new ChoiceDialog(this, false);
        choiceDialog.setMessageVisible(true);
        // On tablet-sized screens the dialog width is adjusted before content is set.
        if(choiceDialog.shouldShowAsTablet(this)) {
            choiceDialog.adjustWidth(this);
        }
        choiceDialog.setMessage(getString(R.string.set_rearrange_error_sync));
        choiceDialog.setChoiceLabels(R.string.set_rearrange_contentcount_plus, R.string.set_rearrange_newset_plus);

        choiceDialog.setListener(new ChoiceDialog.ChoiceListener() {
            @Override
            public void onFirstAction() {

                // Declining keeps auto sync off and hides the auto-sync panel.
                AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, false);
                autoSyncSwitch.setChecked(false);
                findViewById(R.id.layout_autosync_panel).setVisibility(View.GONE);
                dismissWaitDialog();
                choiceDialog.dismiss();
            }

            @Override
            public void onSecondAction() {

                ChoiceDialog.Choice selection = choiceDialog.getSelection();
                if(selection == null) {
                    return;
                }

                // The stored current set id is read once and captured by both task chains below.
                final String setId = setDao.loadSet().getSetId();
                switch(selection) {
                    case FIRST_ITEM_BUTTON:
                        showWaitDialog();
                        // Either choice starts a ReadingSyncTask for the stored set. onResult is
                        // its error path: BOOKSHELF_NOT_FOUND leads to the reset dialog, and any
                        // other result turns auto sync off with a failure toast.
                        new ReadingSyncTask(BookshelfSetPreferenceActivity.this, setId, new ReadingSyncTask.ResultListener() {
                            @Override
                            public void onResult(ApiResultCode result) {

                                dismissWaitDialog();
                                if(ApiResultCode.BOOKSHELF_NOT_FOUND != result) {
                                    autoSyncSwitch.setChecked(false);
                                    AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, false);
                                    Toast.makeText(BookshelfSetPreferenceActivity.this,R.string.set_rearrange_error_auto_sync_fail,Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                showSetMessageDialog(true);
                            }

                            @Override
                            public void onIdReceived(Long logId) {

                                // This choice records the received log id as the send version and
                                // resets the receive version to 0. It then turns auto sync on
                                // before pushing the local bookshelf with BookshelfUpdateTask.
                                setDao.setUpdateSendVersion(setId, logId);
                                setDao.setUpdateReceiveVersion(setId, 0L);

                                AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, true);
                                //現在の本棚をBookStoreへ
                                new BookshelfUpdateTask(BookshelfSetPreferenceActivity.this, new BookshelfUpdateTask.UpdateListener() {
                                    // If the push reports a result instead of completing, the auto
                                    // sync just enabled is turned off again and a failure toast is
                                    // shown.
                                    @Override
                                    public void onResult(ApiResultCode status) {

                                        dismissWaitDialog();
                                        autoSyncSwitch.setChecked(false);
                                        AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, false);
                                        Toast.makeText(BookshelfSetPreferenceActivity.this,R.string.set_rearrange_error_auto_sync_fail,Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onComplete() {

                                        //BookStore同期完了
                                        reloadSetList();
                                        // After a completed push the set list and header are
                                        // reloaded, the panel is shown and the switch is rebound
                                        // to the new state.
                                        updateHeader();
                                        dismissWaitDialog();
                                        findViewById(R.id.layout_autosync_panel).setVisibility(View.VISIBLE);
                                        bindAutoSyncSwitch();
                                    }
                                }).executeSerially();
                            }
                        }).executeSerially();
                        choiceDialog.dismiss();
                        return;
                    case SECOND_ITEM_BUTTON:
                        showWaitDialog();
                        new ReadingSyncTask(BookshelfSetPreferenceActivity.this, setId, new ReadingSyncTask.ResultListener() {
                            @Override
                            public void onResult(ApiResultCode result) {

                                dismissWaitDialog();
                                if(ApiResultCode.BOOKSHELF_NOT_FOUND != result) {
                                    autoSyncSwitch.setChecked(false);
                                    AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, false);
                                    Toast.makeText(BookshelfSetPreferenceActivity.this,R.string.set_rearrange_error_auto_sync_fail,Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                showSetMessageDialog(true);
                            }

                            @Override
                            public void onIdReceived(Long logId) {

                                if(KReaderLog.enabled) {
                                    KReaderLog.warn("autoSync updateSendVersion : " + logId);
                                }
                                // This choice records only the send version, leaving the receive
                                // version as it is. It then syncs the stored set under
                                // currentSetName with BookshelfSyncTask4.
                                setDao.setUpdateSendVersion(setId, logId);
                                new BookshelfSyncTask4(BookshelfSetPreferenceActivity.this, setId, currentSetName, database, new BookshelfSyncTask4.SyncListener() {
                                    @Override
                                    public void onFailure(ApiResultCode status) {
                                        dismissWaitDialog();
                                        autoSyncSwitch.setChecked(false);
                                        AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, false);
                                        Toast.makeText(BookshelfSetPreferenceActivity.this,R.string.set_rearrange_error_auto_sync_fail,Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onCancelled() {
                                        dismissWaitDialog();
                                        autoSyncSwitch.setChecked(false);
                                        AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, false);
                                        Toast.makeText(BookshelfSetPreferenceActivity.this,R.string.set_rearrange_error_auto_sync_fail,Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(ApiResultCode status) {
                                        reloadSetList();
                                        updateHeader();
                                        dismissWaitDialog();
                                        // Auto sync is switched on only after the set sync
                                        // succeeds. Failure and cancellation leave it off.
                                        AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, true);
                                        findViewById(R.id.layout_autosync_panel).setVisibility(View.VISIBLE);
                                        bindAutoSyncSwitch();
                                    }
                                }).executeSerially();
                            }
                        }).executeSerially();
                        choiceDialog.dismiss();
                        return;
                }
                choiceDialog.dismiss();
            }
        });
        choiceDialog.setCancelable(false);
        choiceDialog.show();
    }

    public void reloadSetList() {
        BookshelfSetListFragment fragment = (BookshelfSetListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_set_list);
        // Delegates the refetch to the fragment; the false argument is passed through unchanged.
        fragment.fetchSets(false);
    }

    private void updateSetCount() {
        // The count header is written here only when the stored set has no name. With a named set
        // the count comes from loadSets alone.
        this.currentSetName = setDao.loadSet().getSetName();
        if(!EpubTextUtils.isNullOrEmpty(currentSetName)) {
            return;
        }
        BookshelfSetListFragment fragment = (BookshelfSetListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_set_list);
        // A fragment without an item list leaves the count header unchanged.
        if(fragment.getItems() == null) {
            return;
        }
        ((TextView) findViewById(R.id.headerSetNumTxt)).setText(String.valueOf(fragment.getItems().size()));
    }

    @Override
    public boolean isCloseBlocked() {
        // Blocks closing in both the normal and the editing layouts by comparing the setSync label
        // with the two title strings. Any other label allows closing.
        boolean normalStateLayout = (((TextView) findViewById(R.id.setSync)).getText().equals(getString(R.string.title_normal)));
        if(normalStateLayout){
            return true;
        }

        boolean dragStateLayout = (((TextView) findViewById(R.id.setSync)).getText().equals(getString(R.string.title_editing)));
        if(dragStateLayout){
            return true;
        }

        return false;
    }

    @Override
    public boolean isTransferLocked() {
        // The editing layout is the one state where layout_set_header is GONE, set by
        // onStartRearrangeClicked and cleared by showRearrangeMode.
        return View.GONE == findViewById(R.id.layout_set_header).getVisibility();
    }

    public void onStartRearrangeClicked(View v) {
        if(KReaderLog.enabled) {
            KReaderLog.debug("BookStartRearrangeButton Clicked");
        }

        // The refresh runs while the header is still visible, so it uses the normal-layout
        // branches before the switch to editing below.
        refreshScreen();
        // The footer is disabled while editing and re-enabled by showRearrangeMode.
        setFooterEnabled(false);

        //編集画面表示
        findViewById(R.id.layout_set_header).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.activity_bookshelf_edit_title)).setText(R.string.set_drag_title_edit);
        ((TextView) findViewById(R.id.activity_bookshelf_edit_message)).setText(R.string.set_drag_message_edit);
        ((TextView) findViewById(R.id.setSync)).setText(R.string.title_editing);

        // Now that the header is hidden, isTransferLocked is true and this call hides the count,
        // list header, rearrange entry and auto-sync panel.
        updateSetControls();

        BookshelfSetListFragment fragment = (BookshelfSetListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_set_list);
        // Reloads the fragment so its rows reflect the editing layout.
        fragment.reload();

        // While editing, the rearrange text opens the new-set flow through NewSetClickListener.
        findViewById(R.id.textSetRearrange).setOnClickListener(new NewSetClickListener(this));

        // Applying the style again in the locked state enables the rearrange text only when there
        // is no auto-sync conflict.
        applyTextStyle();
    }

    public void onFinishRearrangeClicked(View v) {
        if(KReaderLog.enabled) {
            KReaderLog.debug("BookStartRearrangeButton Clicked");
        }

        // Without effective auto sync the editing layout is left at once. Otherwise the local
        // bookshelf is pushed first.
        if(!isAutoSyncEnabled()) {
            showRearrangeMode();
            return;
        }

        showWaitDialog();
        // The layout returns to normal when the push completes or reports any result, so a failed
        // push never keeps the screen in editing mode.
        new BookshelfUpdateTask(BookshelfSetPreferenceActivity.this, new BookshelfUpdateTask.UpdateListener() {
            @Override
            public void onResult(ApiResultCode result) {

                showRearrangeMode();
            }

            @Override
            public void onComplete() {

                showRearrangeMode();
            }
        }).executeSerially();
    }

    private void showRearrangeMode() {

        // The header is made visible first so that refreshScreen and updateSetControls below take
        // their normal-layout branches.
        findViewById(R.id.layout_set_header).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.activity_bookshelf_edit_title)).setText(R.string.set_drag_title);
        ((TextView) findViewById(R.id.activity_bookshelf_edit_message)).setText(R.string.set_drag_message);
        ((TextView) findViewById(R.id.setSync)).setText(R.string.title_normal);

        // Refreshing after the header is restored also reloads the set list through loadSets.
        refreshScreen();
        setFooterEnabled(true);
        updateSetControls();
        BookshelfSetListFragment fragment = (BookshelfSetListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_set_list);
        fragment.reload();
        // Stops the rearrange text from responding in the normal layout; onStartRearrangeClicked
        // attaches its listener again.
        findViewById(R.id.textSetRearrange).setClickable(false);
    }

    private void updateSetControls() {

        // In the normal layout the header controls are shown. The auto-sync panel and switch both
        // follow the effective auto-sync state.
        if(!isTransferLocked()) {
            findViewById(R.id.headerSetNumTxt).setVisibility(View.VISIBLE);
            findViewById(R.id.textSetListHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.textStartSetRearrange).setVisibility(View.VISIBLE);

            final View layout = findViewById(R.id.layout_autosync_panel);
            layout.setVisibility(isAutoSyncEnabled() ? View.VISIBLE : View.GONE);
            autoSyncSwitch.setChecked(isAutoSyncEnabled());
        } else {
            // In the editing layout all header controls and the auto-sync panel are hidden.
            findViewById(R.id.headerSetNumTxt).setVisibility(View.GONE);
            findViewById(R.id.textSetListHeader).setVisibility(View.GONE);
            findViewById(R.id.linearLayout).setVisibility(View.GONE);
            findViewById(R.id.textStartSetRearrange).setVisibility(View.GONE);
            findViewById(R.id.layout_autosync_panel).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSetItemClicked(View v, final String[] item) {

        // Only one delete dialog can be open: the flag is cleared here and set again by the
        // dialog's buttons or by the early return below.
        if(!clickEnabled){
            return;
        }
        clickEnabled=false;
        if(KReaderLog.enabled){
            KReaderLog.debug("onRemoveButton Clicked");
        }

        // Rows only open the delete dialog in the editing layout. In the normal layout the tap is
        // ignored and taps are re-armed.
        if(!isTransferLocked()){
            clickEnabled = true;
            return;
        }

        // A fresh request map is made for each delete attempt, so entries from an earlier attempt
        // are not carried over.
        params = new HashMap<String , String>();

        String message = getString(R.string.set_rearrange_no_delete_setname, item[0]);

        // Deleting the current set while auto sync is on uses a message that warns about the
        // synced bookshelf.
        if(isAutoSyncEnabled()){
            if(setDao.getBookshelfSetId().equals(item[2])){
                message = getString(R.string.auto_sync_on_bookshelf_del,item[0]);
            }
        }

        //Delete AlertDialog Creator
        final Dialog dialog = new InputDialog.Builder(this).setTitleVisible(true).setTitle(R.string.set_rearrange_is_no_delete).setMessage(message).setPositiveVisible(true).setPositiveButton(R.string.dialog_cancel, view -> dispatchEnableClick(this, view)).setNegativeButton(R.string.dialog_OK, view -> dispatchDeleteSet(this, item, view)).create();

        // The dialog cannot be cancelled with back. Only its two buttons close it, and both
        // restore clickEnabled.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return null;
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onStartupComplete() {
    }

    @Override
    public void onPageChanged(int page) {

        // Creates a first local set only when the DAO holds none. Example: page 0 gives a name
        // formatted with "1".
        if(!setDao.hasAny()){
            setDao.addSetWithName(getString(R.string.set_rearrange_set_name_item, String.valueOf(page + 1)));
            updateHeader();
        }
    }

    @Override
    public void onTransferRequested(final String[] item, boolean isCurrentSet) {
    }

    final void showAutoSyncError() {
        // Shows the retry message after a failed network check. It also ends any wait dialog the
        // caller had opened.
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(R.string.auto_sync_ReTry);
        ad.setCancelable(false);
        ad.setPositiveButton(R.string.dialog_OK, null);
        final AlertDialog dialog = ad.create();
        dialog.show();
        // The positive button exists only after show(), so it is recolored after the dialog
        // appears.
        Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(getResources().getColor(R.color.core_dark_blue));

        dismissWaitDialog();
    }

    public void syncBookshelfSet(String setId, String setName) {
        // Creates or syncs a set on the server. A null setId comes from the new-set dialog; every
        // outcome updates the stored auto-sync state and dismisses the wait dialog.
        new BookshelfSyncTask4(this, setId, setName, database, new BookshelfSyncTask4.SyncListener() {
            @Override
            public void onFailure(ApiResultCode status) {
                // Any failure turns auto sync off and unchecks the switch before the error dialog
                // is built.
                AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, false);
                BookshelfSetPreferenceActivity.this.autoSyncSwitch.setChecked(false);
                final AlertDialog.Builder ad = new AlertDialog.Builder(BookshelfSetPreferenceActivity.this);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                // ApiResultCodeの序数で分岐
                switch(status.ordinal()) {
                    // The error message depends on the status ordinal: ordinals 5, 46 and 48 each
                    // pick their own message, and any other value uses the generic auto-sync
                    // error.
                    case 5:
                        ad.setMessage(getString(R.string.set_rearrange_error_auto_sync_network));
                        break;
                    case 46:
                        ad.setMessage(getString(R.string.set_rearrange_error_auto_sync_server));
                        break;
                    case 48:
                        // For ordinal 48 the dialog gets a title and a cancel button, and OK opens
                        // the login screen through AppInitializer.
                        ad.setTitle(R.string.set_rearrange_error_auto_sync_occurred_title);
                        ad.setMessage(R.string.set_rearrange_error_auto_sync_occurred_message);
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppInitializer.startLoginActivity(BookshelfSetPreferenceActivity.this);
                            }
                        };
                        ad.setNegativeButton(R.string.dialog_cancel, null);
                        break;
                    default:
                        ad.setMessage(getString(R.string.set_rearrange_error_auto_sync));
                        break;
                }
                ad.setCancelable(false);
                // The positive button is added after the switch so it uses whichever listener the
                // chosen case left in place: the no-op one or the login one.
                ad.setPositiveButton(R.string.dialog_OK, listener);
                final AlertDialog dialog = ad.create();
                dialog.show();
                Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(getResources().getColor(R.color.core_dark_blue));

                dismissWaitDialog();
            }

            @Override
            public void onCancelled() {
                // Cancellation is handled like a failure with the generic message.
                AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, false);
                BookshelfSetPreferenceActivity.this.autoSyncSwitch.setChecked(false);
                final AlertDialog.Builder ad = new AlertDialog.Builder(BookshelfSetPreferenceActivity.this);
                ad.setMessage(getString(R.string.set_rearrange_error_auto_sync));
                ad.setCancelable(false);
                ad.setPositiveButton(R.string.dialog_OK, null);
                final AlertDialog dialog = ad.create();
                dialog.show();
                Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(getResources().getColor(R.color.core_dark_blue));

                dismissWaitDialog();
            }

            @Override
            public void onSuccess(ApiResultCode status) {
                //成功
                AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this, true);

                // Any success turns auto sync on and reloads the list and header. Only SUCCESS and
                // BOOKSHELF_SET_TITLE_EXCHANGE then show a confirmation dialog.
                reloadSetList();
                updateHeader();
                if(ApiResultCode.SUCCESS != status && ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE != status) {
                    dismissWaitDialog();
                    return;
                }
                AlertDialog.Builder ad = new AlertDialog.Builder(BookshelfSetPreferenceActivity.this);
                ad.setPositiveButton(R.string.dialog_OK, null).setCancelable(false);
                // The title-exchange status gets its own confirmation text; plain success gets the
                // standard one.
                if(ApiResultCode.SUCCESS == status) {
                    ad.setMessage(R.string.dialog_auto_sync);
                } else if(ApiResultCode.BOOKSHELF_SET_TITLE_EXCHANGE == status) {
                    ad.setMessage(R.string.dialog_auto_sync_exchange);
                }
                AlertDialog dialog = ad.create();
                dialog.show();
                Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(getResources().getColor(R.color.core_dark_blue));

                dismissWaitDialog();
            }
        }).executeSerially();
    }

    private void checkVersionUp(final ConfirmClickListener listener) {

        // The version-up flag is read from the private VersionUp preferences and defaults to
        // false, in which case only onComplete is called.
        SharedPreferences preferences = getSharedPreferences("VersionUp", MODE_PRIVATE);
        boolean versionUpBookshelfSet = preferences.getBoolean("versionUpBookshelfSet", false);

        if(versionUpBookshelfSet) {
            boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getApplicationContext());
            if(isNetworkAvailable){
                BookDatabase bookDatabase = new BookDatabase(database);
                // The stored My Books and external-link dates and next URLs are cleared to empty
                // strings before the version-up task runs.
                AppPreferences.setMyBooksExecDate(getApplicationContext(), "");
                AppPreferences.setMyBooksNestUrl(getApplicationContext(), "");
                AppPreferences.setMyExternalLinkExecDate(getApplicationContext(), "");
                AppPreferences.setMyExternalLinkNextUrl(getApplicationContext(), "");
                new BookListVersionUpTask(bookDatabase, null, this, new BookListVersionUpTask.ToastListener() {
                    @Override
                    public void onToast(Toast toast) {

                    // The task may hand back no toast; onComplete is called either way, which
                    // refreshes the header.
                    if(toast != null) {
                        toast.show();
                    }
                    listener.onComplete();
                    }
                }, true,true).executeSerially();
            } else{
                // Without a network the version-up cannot run. The only way out of the dialog is
                // OK, which calls onConfirm.
                AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.version_up_failure_no_net).setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    listener.onConfirm();
                    }
                }).setCancelable(false).create();
                dialog.show();
                Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(getResources().getColor(R.color.core_dark_blue));
            }
        } else {
            listener.onComplete();
        }
    }

    public void applyTextStyle() {
        // Restyles the current set title and the auto-sync controls according to the stored
        // conflict flag and the current layout.
        boolean isAutoSyncConflict = AppPreferences.isAutoSyncConflict(getApplicationContext());
        TextView titleView = ((TextView) getWindow().getDecorView().findViewById(R.id.titleSetName));

        // The color is captured only while savedTextColor is empty, so it stays the title's first
        // color and is never overwritten by the fixed color set below.
        if(EpubTextUtils.isNullOrEmpty(savedTextColor)) {
            savedTextColor = String.valueOf(titleView.getCurrentTextColor());
        }
        if(isAutoSyncConflict){
            // 自動同期エラー時にテキストの色を変更
            titleView.setTextColor(-65536);
            // On a conflict the title gets the fixed color -65536 and a bold face.
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
        }
		else{
            // Without a conflict the face is normal. The title keeps the fixed color while
            // hasBookshelves finds bookshelf data, and otherwise gets the saved original color
            // back.
            titleView.setTypeface(Typeface.DEFAULT);
            if(hasBookshelves()) {
                titleView.setTextColor(-65536);
            } else {
                titleView.setTextColor(Integer.parseInt(savedTextColor));
            }
        }

        // The sync-control button inside the auto-sync panel is shown only while there is a
        // conflict.
        View resetButton = getWindow().getDecorView().findViewById(R.id.layout_autosync_panel).findViewById(R.id.btn_sync_control);

        if(resetButton != null) {
            int visibility;
            if(isAutoSyncConflict){
                visibility =  View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            resetButton.setVisibility(visibility);
        }

        // In the normal layout the auto-sync panel opens the reset dialog and is enabled only
        // during a conflict. In the editing layout the rearrange text is disabled during a
        // conflict instead.
        if(!isTransferLocked())
        {
            findViewById(R.id.layout_autosync_panel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                showBookshelfResetDialog();
                }
            });
            findViewById(R.id.layout_autosync_panel).setEnabled(isAutoSyncConflict);
        }
        else
        {
            findViewById(R.id.textSetRearrange).setEnabled(!isAutoSyncConflict);
        }
    }

    private void confirmDeleteSet(final String setId) {

        // The current set id is read before the login task starts, so the comparison below uses
        // the value from the time of the tap.
        final String currentSetId = setDao.getBookshelfSetId();

        LoginTask loginTask = new LoginTask(this, null, new LoginTask.LoginCallback() {
            @Override
            public void onSuccess(Context context, boolean loginFlag, String sessionToken) {
                // When the deleted set is the current set and auto sync is on, the sync state is
                // reset and the panel hidden before the list is refetched. Empty ids skip the
                // comparison.
                if(!EpubTextUtils.isNullOrEmpty(setId) && !EpubTextUtils.isNullOrEmpty(currentSetId)) {
                    if(isAutoSyncEnabled()) {
                        if(setId.equals(currentSetId)) {
                            applyAutoSyncState(false);
                        }
                    }
                }
                // After a successful login the list is refetched whether or not the current set
                // was affected.
                BookshelfSetListFragment fragment = (BookshelfSetListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_set_list);
                fragment.fetchSets(false);
            }

            @Override
            public void onNetworkError() {
                // The login failure callbacks each show a single-button alert with a different
                // message. Unexpected errors reuse the maintenance alert.
                final AlertDialog dialog = new AlertDialog.Builder(BookshelfSetPreferenceActivity.this).setMessage(R.string.common_failure_no_net).setPositiveButton(R.string.dialog_OK, null).create();
                dialog.show();
                Button endbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                endbutton.setTextColor(getResources().getColor(R.color.core_dark_blue));

            }

            @Override
            public void onLoginFailed() {
                final AlertDialog dialog = new AlertDialog.Builder(BookshelfSetPreferenceActivity.this).setMessage(R.string.common_failure_cant_auth).setPositiveButton(R.string.dialog_OK, null).create();
                dialog.show();
                Button endbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                endbutton.setTextColor(getResources().getColor(R.color.core_dark_blue));
            }

            @Override
            public void onServerMaintenance() {
                final AlertDialog dialog = new AlertDialog.Builder(BookshelfSetPreferenceActivity.this).setMessage(R.string.common_failure).setPositiveButton(R.string.dialog_OK, null).create();
                dialog.show();
                Button endbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                endbutton.setTextColor(getResources().getColor(R.color.core_dark_blue));
            }

            @Override
            public void onUnexpectedError() {
                onServerMaintenance();
            }
        });
        loginTask.executeSerially();
    }

    /**
     * 同期状態をリセットし、自動同期の状態を反映する.
     *
     * @param sync
     */
    final void applyAutoSyncState(boolean sync) {
        // The sync state is reset before the manager refreshes with the given flag, and the
        // auto-sync panel is then hidden.
        bookshelfManager.resetSyncState();
        bookshelfManager.refresh(sync);

        findViewById(R.id.layout_autosync_panel).setVisibility(View.GONE);
    }

    /**
     * Runs the set check that turning auto sync on starts (loadSets with autoSyncCheck).
     */
    public final void refreshAutoSyncState() {
        loadSets(true);
    }

    final void updateSetVisibility(boolean visible) {
        findViewById(R.id.layout_autosync_panel).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setFooterEnabled(boolean enabled) {
        // The footer view is refreshed only when it is re-enabled.
        findViewById(R.id.activity_footer).setEnabled(enabled);
        if(enabled) {
            ((FooterView) findViewById(R.id.activity_footer)).refresh();
        }
    }

    final void updateHeader() {
        // Reads the stored current set. Its name and formatted update time fill both the
        // preference header and the set title.
        BookSet selectedBookSet = setDao.loadSet();
        currentSetName = selectedBookSet.getSetName();
        Date date = selectedBookSet.getUpdateDate();

        // A set without an update date shows AppStrings.DEFAULT_DATE in the same date_format
        // wrapper.
        if(date == null) {
            dateText = getString(R.string.date_format, AppStrings.DEFAULT_DATE);
        } else {
            dateText = getString(R.string.date_format, DateFormat.format("yyyy/MM/dd kk:mm:ss", selectedBookSet.getUpdateDate()));
        }

        ((TextView) findViewById(R.id.titlePrefsTitle)).setText(currentSetName);
        ((TextView) findViewById(R.id.titlePrefsDate)).setText(dateText);
        ((TextView) findViewById(R.id.titleSetName)).setText(currentSetName);
        ((TextView) findViewById(R.id.titleSetUpdate)).setText(dateText);

        View layoutAutoSync = findViewById(R.id.layout_autosync_panel);
        // The panel is shown only when auto sync is effective and the layout is normal. Every path
        // rebinds the switch so it matches the stored state.
        if(!isAutoSyncEnabled()) {
            layoutAutoSync.setVisibility(View.GONE);
            bindAutoSyncSwitch();
            return;
        }
        boolean isRearrangeIdle = isTransferLocked();
        if(isRearrangeIdle) {
            layoutAutoSync.setVisibility(View.GONE);
            bindAutoSyncSwitch();
            return;
        }
        layoutAutoSync.setVisibility(View.VISIBLE);
        bindAutoSyncSwitch();
    }

    private void showNewSetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfSetPreferenceActivity.this,R.style.osDialogStyle);
        builder.setTitle(R.string.dialog_add_new_set);
        builder.setMessage(R.string.dialog_add_new_set_ok);
        builder.setCancelable(false);
        // The name field holds one line, limited to the length stored in
        // core_bookshelf_set_name_size. That resource must parse as an integer.
        final EditText input = new EditText(getApplicationContext());
        input.setSingleLine();
        input.setMaxLines(1);

        // A custom cursor drawable is set only on Android 10 (Q) and later, where the setter
        // taking a resource id is available.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            input.setTextCursorDrawable(R.drawable.cursor_keyboard_dark_blue);
        }

        input.setTextColor(getResources().getColor(R.color.core_black_dark));


        ViewCompat.setBackgroundTintList(input, ColorStateList.valueOf(getResources().getColor(R.color.core_dark_blue)));

        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(getString(R.string.core_bookshelf_set_name_size)))});
        // The default name is numbered from selectedPosition + 1. Example: position 2 gives a name
        // formatted with "3".
        input.setText(getString(R.string.set_rearrange_set_name_item, String.valueOf(selectedPosition + 1)));

        builder.setView(input);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
		public void onClick(DialogInterface dialog ,int which) {
                // Cancelling turns auto sync off, unchecks the switch and ends the wait dialog
                // opened earlier in the flow.
                AppPreferences.setAutoSyncBookshelfSetState(BookshelfSetPreferenceActivity.this,false);
                BookshelfSetPreferenceActivity.this.autoSyncSwitch.setChecked(false);
                dialog.cancel();
                dismissWaitDialog();
            }
        });

        builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is trimmed first. Input made only of whitespace produces the empty-name
                // warning and no set is created.
                String inputText = EpubTextUtils.trimWhitespace(input.getText().toString());
                if(EpubTextUtils.isNullOrEmpty(inputText)){
                    //入力された値が空の時
                    AlertDialog waring = new AlertDialog.Builder(BookshelfSetPreferenceActivity.this).setTitle(R.string.dialog_add_new_set).setMessage(R.string.dialog_add_new_set_not_name).setPositiveButton(R.string.dialog_OK, null).create();
                    waring.show();
                    Button nbutton = waring.getButton(DialogInterface.BUTTON_POSITIVE);
                    nbutton.setTextColor(getResources().getColor(R.color.core_dark_blue));
                    dismissWaitDialog();
                    return;
                }
                // A null set id makes syncBookshelfSet create a new set under the entered name.
                syncBookshelfSet(null,inputText);
            }
        });

        //戻るボタンのキーリスナー
        builder.setOnKeyListener(
            new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                	/*
					 * falseで戻ることを許可
					 */
                    return false;
                }
            });

        // The buttons exist only after show(), so both are recolored afterwards.
        AlertDialog dialog = builder.create();
        dialog.show();

        Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(getResources().getColor(R.color.core_dark_blue));
        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setTextColor(getResources().getColor(R.color.core_dark_blue));
    }

    private void bindAutoSyncSwitch() {
        // The view is looked up on each call so the field always refers to the current switch.
        autoSyncSwitch = (Switch) findViewById(R.id.switch_auto_sync);
        // The listener is detached while the state is applied, so restoring the stored state does
        // not count as a user toggle. A new SwitchCheckedListener is attached afterwards.
        autoSyncSwitch.setOnCheckedChangeListener(null);
        autoSyncSwitch.setChecked(isAutoSyncEnabled());
        autoSyncSwitch.setOnCheckedChangeListener(new SwitchCheckedListener(this));
    }

    final boolean isAutoSyncEnabled() {

        // Both conditions are needed: the preference alone is not enough when the stored set has a
        // null or empty id.
        boolean autoSyncState = AppPreferences.isAutoSyncBookshelfSetState(getApplicationContext());
        if(autoSyncState) {
            boolean isSetIdEmpty = EpubTextUtils.isNullOrEmpty(setDao.loadSet().getSetId());
            if(isSetIdEmpty){
                return false;
            }
            //自動同期スイッチとセットIDがあれば処理続行
            return true;
        }
        return false;
    }

    private void showBookshelfResetDialog() {
        final Resources resources = getResources();
        final CharSequence[] items = {resources.getString(R.string.auto_sync_reset_book_set),
                resources.getString(R.string.auto_sync_restore_set)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sync_reset_label);
        builder.setCancelable(false);
        // -1 starts the list with no item checked.
        builder.setSingleChoiceItems(items,-1,null);
        builder.setPositiveButton(R.string.dialog_OK, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(R.color.core_dark_blue));
        // Overriding the button's click listener after show() keeps the dialog open when nothing
        // is checked, because -1 matches neither case and nothing happens.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ListView listView = dialog.getListView();
                KReaderLog.warn("getCheckedItemPosition : " + listView.getCheckedItemPosition());
                switch(listView.getCheckedItemPosition()) {
                    case 0:
                        BookshelfSyncController bookshelfSyncController = new BookshelfSyncController(BookshelfSetPreferenceActivity.this, null, null, null, null);
                        // Option 0 saves the shelves locally first. The reset upload runs only
                        // when saving returns OK or OK_NO_CHANGE, but the dialog closes in every
                        // case.
                        BookshelfSyncController.ResultCode libraryState = bookshelfSyncController.saveShelves();
                        if(BookshelfSyncController.ResultCode.OK == libraryState ||
                                BookshelfSyncController.ResultCode.OK_NO_CHANGE == libraryState) {
                            showWaitDialog();
                            // The upload passes true to BookshelfUpdateTask. A returned result
                            // only closes the wait dialog; only a completed upload shows the
                            // reset-complete toast.
                            new BookshelfUpdateTask(BookshelfSetPreferenceActivity.this, true, new BookshelfUpdateTask.UpdateListener() {
                                @Override
                                public void onResult(ApiResultCode result) {
                                    dismissWaitDialog();
                                }

                                @Override
                                public void onComplete() {
                                    Toast.makeText(BookshelfSetPreferenceActivity.this, R.string.set_reset_complete, Toast.LENGTH_SHORT).show();
                                    dismissWaitDialog();
                                }
                            }).executeSerially();
                        }
                        dialog.dismiss();
                        break;
                    case 1:
                        BookshelfManager bookshelfManager = new BookshelfManager(BookshelfSetPreferenceActivity.this);
                        bookshelfManager.resetSyncState();
                        AutoSyncBookshelfManager.getInstance(BookshelfSetPreferenceActivity.this).refreshBookshelfView(false);
                        // Option 1 resets the sync state and redraws the bookshelf view, then
                        // calls onResume directly to run the whole load flow again.
                        Toast.makeText(BookshelfSetPreferenceActivity.this, R.string.set_reset_complete2, Toast.LENGTH_SHORT).show();
                        //設定を戻して強制的にリロード
                        onResume();

                        //ダイアログを閉じる
                        dialog.dismiss();
                        break;
                }
            }
        });
    }

    /**
     * 本棚を確認
     * @return 本棚情報が取得できた場合はtrue
     */
    private boolean hasBookshelves() {
        // Any non-null array from the manager counts as having bookshelves, even an empty one.
        BookshelfManager bookshelfManager = new BookshelfManager(getApplicationContext());
        BookshelfGroup[] groups = bookshelfManager.getBookshelves();
        return groups != null;
    }

    private interface ConfirmClickListener {
        /**
         * onConfirm is called when the version-up cannot run for lack of a network; onComplete is
         * called when it finishes or is not needed.
         */
        void onConfirm();

        void onComplete();
    }
}
