/*
 * Drives the bookshelf design list screen on top of BookshelfBaseActivity. It decides whether to
 * load the list directly or after an auto-sync, switches the footer and header views between
 * normal and rearrange modes, and runs the apply flow when a design's button is tapped. Loading
 * goes through runLoadTask, which either calls the base loader or runs BookshelfUpdateTask, whose
 * callbacks end in onSyncComplete. Applying reads the design id from the tapped row, then does one
 * of three things: it checks the minimum version and downloads, it opens BookshelfApplyActivity
 * with request code 12, or it asks the user through a dialog. The applyInProgress flag keeps taps
 * from starting two apply flows at once.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.auth.token.TokenStore;
import app.db.SkinDao2;
import app.dialog.DialogUtils;
import app.sync.ApiResultCode;
import app.sync.BookshelfUpdateTask;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.widget.Notifier;

/**
 * 本棚設定一覧画面用のActivity。
 */
public class BookshelfDesignListActivity extends BookshelfBaseActivity {

    /**
     * Guards onStartApplyingButton against re-entry. It is set on entry and cleared on each exit
     * path, or in the version-check callbacks when that task is started.
     */
    private boolean applyInProgress;
    /**
     * When true, runLoadTask and onStart skip auto-sync. onStart clears it at its end, so it
     * affects only the next start.
     */
    private boolean restorePending;
    /**
     * Row holding the rearrange controls. Its weight sum is 9 in normal mode and 11 in rearrange
     * mode.
     */
    private LinearLayout rearrangeLayout;
    public BookshelfDesignListActivity() {
        super();
        this.applyInProgress = false;
        this.restorePending = false;
    }

    /**
     * Switches the screen into rearrange mode: hides the download footer and nav header, shows the
     * rearrange footer, header and start/finish buttons, and widens the weight sum to 11.
     * onFinishRearrangeClicked reverses each of these changes.
     */
    private void updateActionButton() {
        this.findViewById(R.id.bookshelf_design_list_down_footer).setVisibility(View.GONE);
        this.findViewById(R.id.bookshelf_design_list_rearrange_footer).setVisibility(View.VISIBLE);
        this.findViewById(R.id.bookshelf_design_down_header).setVisibility(View.VISIBLE);
        this.findViewById(R.id.nav_down_header).setVisibility(View.GONE);
        this.findViewById(R.id.bookshelf_design_list_rearrange_start).setVisibility(View.VISIBLE);
        this.findViewById(R.id.bookshelf_design_list_rearrange_finish).setVisibility(View.VISIBLE);
        final SkinDao2.SkinDetail[] skins = this.getDisplayedBooks();
        boolean currentSelected = false;
        // The finish button is enabled only if at least one displayed entry has internal equal to
        // 0. For example, with internal values 1, 1, 0 the loop stops at the third entry and
        // enables it, while an empty array leaves it disabled.
        for (int i = 0, maxI = skins.length; i < maxI; i++) {
            if (skins[i].internal == 0) {
                currentSelected = true;
                break;
            }
        }
        this.findViewById(R.id.bookshelf_design_list_rearrange_finish).setEnabled(currentSelected);
        findViewById(R.id.nav_done_rearrange).setVisibility(View.GONE);
        this.findViewById(R.id.nav_rearrange).setVisibility(View.GONE);
        rearrangeLayout.setWeightSum(11.0f);
        // Forces the grid to redraw so its rows reflect the footer state that isSortMode checks.
        findViewById(R.id.gridview).invalidate();
    }

    /**
     * ボタンを含む行から、該当するアイテムのタイトルを返す。
     *
     * @return 行に設定されたアイテムのタイトル。
     */
    private String readItemTitle(View radio) {
        // The button sits two view levels below its row, so this climbs twice before searching the
        // row. onStartApplyingButton uses the returned text as the design id.
        ViewGroup row = (ViewGroup) ((View) radio.getParent()).getParent();
        TextView title = (TextView) row.findViewById(R.id.skinitem_skinid);
        return (String) title.getText();
    }

    /**
     * True only when the auto-sync preference is on and no restore is pending; runLoadTask applies
     * the same two checks.
     */
    private boolean canShowDesigns() {
        if (!AppPreferences.isAutoSyncBookshelfSetState(this)) {
            return false;
        }
        return !restorePending;
    }

    private void onSyncComplete() {
        KReaderLog.warn("AsyncAutoSyncBookshelfSetReceiveService.onComplete start");

        // On the first load the bookshelf is reloaded before the base load task runs.
        if (initialLoading) {
            reloadBookshelf();
        }
        // 自動同期を再度起動しないよう基底クラスの読み込み処理を直接呼ぶ
        super.runLoadTask();
        // The loading dialog opened by runAutoSync is closed here, after the base load has
        // started, and the list is then refreshed fully.
        dismissLoadingDialog();
        this.refreshListAndLayout(true);
        KReaderLog.warn("AsyncAutoSyncBookshelfSetReceiveService.onComplete finish");
    }

    /**
     * Shows the loading dialog, then runs BookshelfUpdateTask serially. Both a result and
     * completion end in onSyncComplete, which closes the dialog.
     */
    public void runAutoSync() {
        this.showLoadingDialog();
        new BookshelfUpdateTask(this, new BookshelfUpdateTask.UpdateListener() {
            @Override
            public void onResult(ApiResultCode resultCode) {
                onSyncComplete();
            }

            @Override
            public void onComplete() {
                onSyncComplete();
            }
        }).executeSerially(new Void[0]);
    }

    /**
     * Returns true only when the article layout is hidden and no edit is in progress, which lets
     * onKeyDown pass Back to the base class. When editing, it first leaves rearrange mode with a
     * null button, which onFinishRearrangeClicked never reads.
     */
    protected boolean handleRearrangeBack(int keyCode, KeyEvent event) {
        int find = findViewById(R.id.articleLayout).getVisibility();
        if ((find == View.VISIBLE)) {
            return false;
        } else if ((this.isEditing())) {
            onFinishRearrangeClicked(null);
            return false;
        }
        return true;
    }

    @Override
    public boolean isEditing() {
        return super.isEditing();
    }

    /** Rearrange mode (updateActionButton shows its footer): the rows show their drag handles. */
    public boolean isSortMode() {
        return findViewById(R.id.bookshelf_design_list_rearrange_footer).getVisibility() == View.VISIBLE;
    }

    @Override
    protected void runLoadTask() {
        if (!AppPreferences.isAutoSyncBookshelfSetState(this)) {
            super.runLoadTask();
            return;
        }
        if (this.restorePending) {
            super.runLoadTask();
            return;
        }
        this.runAutoSync();
    }

    @Override
    public void refreshListAndLayout(boolean fully) {
        super.refreshListAndLayout(fully);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAllSectionCloseButtonClicked(View button) {
        super.onAllSectionCloseButtonClicked(button);
    }

    @Override
    public void onAllSectionOpenButtonClicked(View button) {
        super.onAllSectionOpenButtonClicked(button);
    }

    @Override
    public void onChangeSortOrderClicked(View button) {
        super.onChangeSortOrderClicked(button);
    }

    /**
     * Row taps do nothing on this screen; applying starts only from the row's button through
     * onStartApplyingButton.
     */
    @Override
    public void onClickSkinRow(View skinView) {
    }

    @Override
    public void onClickTreeItem(View treeItemView) {
        super.onClickTreeItem(treeItemView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and rearrangeLayout is captured before super.onCreate runs. 9 is the
        // normal-mode weight sum, which onFinishRearrangeClicked restores.
        this.setContentView(R.layout.shelf_design_activitygroup_layout);
        rearrangeLayout=(LinearLayout)findViewById(R.id.rearrangeLayout);
        rearrangeLayout.setWeightSum(9);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onDownloadButton(View button) {
        this.onStartApplyingButton(button);
    }

    /**
     * Leaves rearrange mode by reversing each visibility change made by updateActionButton, then
     * clears the selection state. The button argument is unused, so a null button is accepted.
     */
    public void onFinishRearrangeClicked(View button) {
        this.findViewById(R.id.bookshelf_design_list_down_footer).setVisibility(View.VISIBLE);
        this.findViewById(R.id.bookshelf_design_list_rearrange_footer).setVisibility(View.GONE);
        this.findViewById(R.id.bookshelf_design_down_header).setVisibility(View.GONE);
        this.findViewById(R.id.nav_down_header).setVisibility(View.VISIBLE);
        this.findViewById(R.id.bookshelf_design_list_rearrange_start).setVisibility(View.GONE);
        this.findViewById(R.id.bookshelf_design_list_rearrange_finish).setVisibility(View.GONE);
        this.findViewById(R.id.nav_rearrange).setVisibility(View.VISIBLE);
        rearrangeLayout.setWeightSum(9);
        // Each item map gets isGroupChecked set to the string "false" and the adapter's tree is
        // deselected from its root, so no checks remain once the screen is back in normal mode.
        Iterator<?> items = this.getItemList().iterator();
        while (items.hasNext()) {
            ((Map<String, String>) items.next()).put("isGroupChecked", "false");
        }
        this.getAdapter().getRootNode().setSelectedRecursive(false);
        findViewById(R.id.gridview).invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For Back, handleRearrangeBack decides the outcome: true hands the key to the base class,
        // false returns unhandled without calling it. All other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final boolean exit = this.handleRearrangeBack(keyCode, event);
            if (exit) {
                return super.onKeyDown(keyCode, event);
            } else {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onSecondSectionCloseButtonClicked(View button) {
        super.onSecondSectionCloseButtonClicked(button);
    }

    @Override
    public void onSectionJumpButtonClicked(View button) {
        super.onSectionJumpButtonClicked(button);
    }

    @Override
    protected void onStart() {
        // setNeedsRefresh gets the same test as the branch below, and it runs before
        // super.onStart.
        this.setNeedsRefresh(this.canShowDesigns());
        super.onStart();
        // Without auto-sync, or with a restore pending, the bookshelf is reloaded locally.
        // Otherwise thumbnails are restored and an auto-sync starts. Both paths then run the
        // startup flow.
        if ((!this.canShowDesigns())) {
            this.reloadBookshelf();
            this.runStartupFlow();
        } else {
            this.restoreThumbnailVisibility();
            this.runAutoSync();
            this.runStartupFlow();
        }
        // Cleared only after this start has used it, so a pending restore skips auto-sync once.
        if (this.restorePending) {
            this.restorePending = false;
        }
    }

    public void onStartApplyingButton(View button) {
        // A second tap while a flow is running is ignored.
        if ((this.applyInProgress)) {
            return;
        }
        this.applyInProgress = true;

        // The design id comes from the tapped row's title view, and its entry is looked up by that
        // id.
        final String skinId = this.readItemTitle(button);
        final SkinDao2.SkinDetail skin = this.getSectionEntry(skinId);
        // A design not yet cached for its file version takes the download path if it has a license
        // URL. Without a token the notification prompt appears. With unfinished downloads a simple
        // dialog is shown. Otherwise the minimum-version check runs and opens the item on success.
        // Uncached designs with no license URL fall through to the checks below.
        if ((!BookshelfSkin.isSkinCached(this.getApplicationContext(), skinId, skin.fileVersion))) {
            // キャッシュされていないアイテムを適用するときの処理
            if ((skin.licenseUnitUrl != null)) {
                final TokenStore store = new TokenStore(this);
                final boolean hasToken = store.hasToken();
                if ((hasToken)) {
                    final boolean hasUnfinished = BookDownloadManager.hasUnfinishedBooks();
                    if ((hasUnfinished)) {
                        //ダイアログ表示
                        DialogUtils.showSimple(this);
                    } else {
                        // 処理中フラグは結果のコールバックで解除する
                        new MinimumVersionCheckTask(this.getApplicationContext(),
                            new MinimumVersionCheckTask.ResultCallback() {
                                @Override
                                public void onFailure() {
                                    MinimumVersionCheckTask.showUpdateDialog(BookshelfDesignListActivity.this);
                                    BookshelfDesignListActivity.this.applyInProgress  = false;
                                }

                                @Override
                                public void onSuccess() {
                                    BookshelfDesignListActivity.this.applyInProgress = false;
                                    Notifier.show(BookshelfDesignListActivity.this, BookshelfDesignListActivity.this.getText(R.string.notification_prepare_download_book), this.getClass().getName(), BookshelfDesignListActivity.this.getText(R.string.core_post_notify_update));
                                    BookshelfDesignListActivity.this.openItem(skinId, null);
                                }
                            }).executeOnThreadPool(new Void[0]);
                        return;
                    }
                } else {
                    this.showNotificationPrompt();
                }
                // Reached after the token prompt or the unfinished-download dialog. The flag is
                // released here because no asynchronous work was started.
                this.applyInProgress = false;
                return;
            }
        }

        // A design needing no update is made current and opened directly in BookshelfApplyActivity
        // under request code 12, the code each apply path here uses.
        if ((!skin.needsUpdate(this))) {
            this.setCurrentSection(skinId);
            final Intent skinIntent = new Intent();
            skinIntent.setClass(this.getApplicationContext(), BookshelfApplyActivity.class);
            skinIntent.putExtra("select_bookshelf_design_id",
            	this.getCurrentSection());
            this.startActivityForResult(skinIntent, 12);
            this.applyInProgress = false;
            return;
        }
        // Otherwise the user chooses through a non-cancelable dialog with three radio options.
        final View view = View.inflate(this, R.layout.shelf_design_dialog_open_item, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.bookshelf_design_dialog_alert_apply_title);
        builder.setMessage(R.string.bookshelf_design_dialog_alert_apply_message);
        builder.setView(view);
        builder.setPositiveButton(R.string.core_ok, null);
        builder.setNegativeButton(R.string.core_cancel, null);
        final AlertDialog dialog = builder.create();
        // The dialog must be shown before getButton returns its buttons. Listeners set on them
        // afterwards replace the builder's null ones, so the dialog no longer closes by itself and
        // each case dismisses it explicitly.
        dialog.show();
        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.bookshelf_design_dialog_open_item_radio_group);
        // No option is checked at first. Pressing OK with nothing selected gives -1, which matches
        // no case, so the dialog stays open.
        group.clearCheck();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioGroup group = (RadioGroup) dialog.findViewById(R.id.bookshelf_design_dialog_open_item_radio_group);
                switch (group.getCheckedRadioButtonId()) {
                    // Makes the design current and opens BookshelfApplyActivity, as the no-update
                    // path does.
                    case R.id.bookshelf_design_dialog_activate:
                        BookshelfDesignListActivity.this.setCurrentSection(skinId);
                        final Intent open_intent = new Intent();
                        open_intent.setClass(BookshelfDesignListActivity.this.getApplicationContext(),
                            BookshelfApplyActivity.class);
                        open_intent.putExtra("select_bookshelf_design_id",
                            BookshelfDesignListActivity.this.getCurrentSection());
                        BookshelfDesignListActivity.this.startActivityForResult(open_intent, 12);
                        dialog.dismiss();
                        break;
                    // Collects deletable books, then closes the dialog.
                    case R.id.bookshelf_design_dialog_download_book:
                        BookshelfDesignListActivity.this.collectDeletableBooks();
                        dialog.dismiss();
                        break;
                    // Blocked by unfinished downloads; otherwise a token is required. When the
                    // item opens, its full path goes to BookshelfApplyActivity with
                    // needApplyOnceFirst set to true.
                    case R.id.bookshelf_design_dialog_create_booklist:
                        final boolean hasUnfinished = BookDownloadManager.hasUnfinishedBooks();
                        if ((hasUnfinished)) {
                            //ダイアログ表示
                            DialogUtils.showSimple(BookshelfDesignListActivity.this);
                            dialog.dismiss();
                        } else {
                            final TokenStore store = new TokenStore(BookshelfDesignListActivity.this);
                            final boolean hasToken = store.hasToken();
                            if ((hasToken)) {
                                BookshelfDesignListActivity.this.openItem(skin.skinId, new ItemCallback() {
                                    @Override
                                    public void onResult(String fullPath) {
                                        final Intent skinIntent = new Intent();
                                        skinIntent.setClass(BookshelfDesignListActivity.this.getApplicationContext(),
                                             BookshelfApplyActivity.class);
                                        skinIntent.putExtra("needApplyOnceFirst",
                                                true);
                                        skinIntent.putExtra("select_bookshelf_design_id",
                                                fullPath);
                                        BookshelfDesignListActivity.this.startActivityForResult(skinIntent,
                                            12);
                                    }
                                });
                                dialog.dismiss();
                            } else {
                                // Without a token the prompt is shown and this dialog stays open.
                                BookshelfDesignListActivity.this.showNotificationPrompt();
                            }
                        }
                        break;
                }
            }
        });
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Showing the dialog does not block, so the flag is released once it is on screen; the
        // choice itself is handled by the listeners above.
        this.applyInProgress=false;
    }

    public void onStartRearrangeClicked(View button) {
        // Shows the rearrange notification before switching the footers into rearrange mode.
        Notifier.show(this, this.getText(R.string.notification_prepare_rearrange_book), this.getClass().getName(), this.getText(R.string.notification_rearrange_book));
        this.updateActionButton();
    }

    @Override
    public void onThumbnailOffButtonClicked(View button) {
        super.onThumbnailOffButtonClicked(button);
    }

    @Override
    public void onThumbnailOnButtonClicked(View button) {
        super.onThumbnailOnButtonClicked(button);
    }
}
