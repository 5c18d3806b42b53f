package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.auth.token.TokenStore;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.SkinDao2;
import app.dialog.DialogUtils;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import app.bookshelf.ui.BookshelfVersionChecker;

/**
 * Abstract bookshelf activity that drives multi-select removal, section jumping, thumbnail mode
 * switching and version-based sync of cached books.
 */
public abstract class BookshelfSyncManager extends KreaderBaseActivity
        implements BookListAdapter.ListHost {
    private BookDatabase bookDatabase;
    private BookshelfDao2 bookStore;
    private BookshelfAdapter5 adapter;
    private TextView emptyText;
    /**
     * Maps skin id to SkinDao2.SkinDetail (removeSelectedBook removes by getSkinId()); iteration
     * follows insertion order.
     */
    private LinkedHashMap selectedBooks;
    protected LinkedHashMap allBooks2 = new LinkedHashMap();
    /**
     * Static, so the flag is shared by every instance and survives activity recreation; onResume
     * clears it after rebuilding.
     */
    public static boolean filterActive = false;
    private static SortOrder sortOrder;
    private ProgressBar progressBar;
    private ImageView arrowIcon;
    private boolean actionInProgress = false;

    public void onMultiRemoveBookButton(View v) {
        // Re-entry guard. The license dialog's OK and the empty-selection error clear it; it stays
        // set when this hands off to showActionChoiceDialog or the confirm dialog.
        if (actionInProgress) return;
        actionInProgress = true;
        Notifier.show(this, getText(R.string.bookshelf_syncing), getClass().getName(), getText(R.string.bookshelf_downloading_update));
        ArrayList missingLicenseTitles = new ArrayList();
        Iterator hasLicense = this.selectedBooks.values().iterator();

        while (hasLicense.hasNext()) {
            SkinDao2.SkinDetail online = (SkinDao2.SkinDetail) hasLicense.next();
            String cardLayout = online.skinId;
            // Only entries whose flag is not 1 and whose skin still has names in the store are
            // listed as lacking a license.
            if (online.flag != 1) {
                String[] showLoginPrompt = this.bookStore.getNamesBySkin(cardLayout);
                if (showLoginPrompt != null && showLoginPrompt.length > 0) {
                    missingLicenseTitles.add(online.getName());
                }
            }
        }

        int size = missingLicenseTitles.size();
        if (size > 0) {
            LayoutInflater inflator = getLayoutInflater();
            View dialogView = inflator.inflate(R.layout.dialog_book_license_delete, null);
            ListView listView = (ListView) dialogView.findViewById(R.id.dialog_book_license_delete_list);
            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.dialog_book_license_delete_item, (String[]) missingLicenseTitles.toArray(new String[0])) {
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            };
            listView.setAdapter(adapter);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.book_no_license);
            // Not cancelable, so OK is the only way out; back or an outside tap would otherwise
            // close it without clearing actionInProgress.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    actionInProgress = false;
                }
            });
            builder.setView(dialogView);
            Dialog dialog = builder.create();
            // The list height is only known once the dialog is laid out, so the clamp runs on
            // show. For example, at density 2.0 the cap is 300 px.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Limit the list to 150dp
                    int maxHeight = (int) (150.0F * getResources().getDisplayMetrics().density);
                    int present = listView.getHeight();
                    if (present > maxHeight) {
                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        params.height = maxHeight;
                        listView.setLayoutParams(params);
                    }
                }
            });
            dialog.show();
        } else {
            AbstractMap selectedMap = this.selectedBooks;
            if (selectedMap == null || selectedMap.size() == 0) {
                new AlertDialog.Builder(this).setMessage(R.string.error_net).setPositiveButton(R.string.OK, null).show();
                actionInProgress = false;
            } else {
                Iterator entryIterator = this.selectedBooks.values().iterator();

                // The first entry that is cached at its downloaded version, or has no
                // licenseUnitUrl, diverts to the choice dialog. The removal confirmation appears
                // only if no entry does.
                while (entryIterator.hasNext()) {
                    SkinDao2.SkinDetail detail = (SkinDao2.SkinDetail) entryIterator.next();
                    String skinLabel = detail.skinId;
                    boolean skinExists = BookFileUtil.isSkinCached(this.getApplicationContext(), skinLabel, getItemEntry(skinLabel).downloadedVersion);
                    String useType;
                    if (skinExists) {
                        showActionChoiceDialog();
                        return;
                    }

                    useType = getItemEntry(skinLabel).licenseUnitUrl;

                    if (useType == null) {
                        showActionChoiceDialog();
                        return;
                    }
                }
                buildRemoveConfirmDialog().show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveThumbnailVisibility();
        BookshelfVersionChecker.cancelCheck();
        saveListState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the rebuild on a restart. Otherwise it rebuilds only when a filter change is
        // pending.
        if (this.mRestarting) {
            return;
        }
        if (!filterActive) {
            return;
        }

        rebuildBookIndex();
        applySortMode(sortOrder);
        refreshListAndLayout(false);
        // Cleared after the rebuild so the next resume does not repeat it.
        filterActive = false;
    }

    public void onSecondSectionCloseButtonClicked(View v) {
        BookshelfAdapter5.ShelfNode parentNode = adapter.getRootNode();
        // Collapses the whole tree, then reopens the root and its direct children, leaving only
        // the first two levels visible.
        parentNode.setExpandedRecursive(false);
        parentNode.setExpanded(true);
        List children = parentNode.getChildren();
        if (children != null) {
            Iterator iterator = parentNode.getChildren().iterator();

            while (iterator.hasNext()) {
                BookshelfAdapter5.ShelfNode child = (BookshelfAdapter5.ShelfNode) iterator.next();
                child.setExpanded(true);
            }
        }

        adapter.notifyDataSetChanged();
        showSectionButton(R.id.group_section_button_front);
    }

    public void onSectionJumpButtonClicked(View v) {
        LayoutInflater dialogInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = dialogInflater.inflate(R.layout.section_list, null);
        final ListView listView = (ListView) dialogView.findViewById(R.id.card3);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCustomTitle(makeSectionTextView(R.string.book_select));
        alertBuilder.setView(dialogView);
        final AlertDialog alertDialog = alertBuilder.create();
        // In an unsupported mode the dialog shows with an empty list.
        if (isSupportedMode()) {
            final List displayList = new ArrayList();
            List topChildren = adapter.getRootNode().getChildren();
            if (topChildren != null) {
                Iterator nodeIterator = topChildren.iterator();

                while (nodeIterator.hasNext()) {
                    BookshelfAdapter5.ShelfNode child = (BookshelfAdapter5.ShelfNode) nodeIterator.next();
                    displayList.add(child);
                    List underChildren = child.getChildren();
                    if (underChildren != null) {
                        Iterator skinIterator = child.getChildren().iterator();

                        while (skinIterator.hasNext()) {
                            BookshelfAdapter5.ShelfNode skinNode = (BookshelfAdapter5.ShelfNode) skinIterator.next();
                            boolean hideSkin;
                            // Leaf nodes holding a SkinDetail or a SkinDetail[] are skipped. The
                            // list keeps top-level nodes and their non-skin children.
                            hideSkin = skinNode.getItem2() instanceof SkinDao2.SkinDetail;

                            if (!hideSkin) {
                                hideSkin = skinNode.getItem2() instanceof SkinDao2.SkinDetail[];
                            }

                            if (hideSkin) {
                                continue;
                            }
                            displayList.add(skinNode);
                        }
                    }
                }
            }
            TextView[] views = new TextView[displayList.size()];
            int i = 0;

            for (int count = displayList.size(); i < count; ++i) {
                views[i] = new TextView(this.getApplicationContext());
                String label = ((BookshelfAdapter5.ShelfNode) displayList.get(i)).getItem2().toString();
                views[i].setText(EpubTextUtils.padForAndroid28(label));
                // Indent is (6 + (depth - 1) * 15) dp. Depth 1 gives 6 dp and depth 2 gives 21 dp,
                // which is 42 px at density 2.0.
                views[i].setPadding((int) ((6 + (((BookshelfAdapter5.ShelfNode) displayList.get(i)).getDepth() - 1) * 15) * this.getResources().getDisplayMetrics().density), 0, 0, 0);
                boolean hasBooks = ((BookshelfAdapter5.ShelfNode) displayList.get(i)).countBooks() != 0;
                if (hasBooks) {
                    views[i].setTextColor(this.getResources().getColor(R.color.bookinshelf_title_text_color));
                } else {
                    views[i].setTextColor(this.getResources().getColor(R.color.book_text_color));
                }

                Typeface currentTypeface = views[i].getTypeface();
                boolean isBold = ((BookshelfAdapter5.ShelfNode) displayList.get(i)).getDepth() == 1;
                // Style 1 is Typeface.BOLD and 0 is Typeface.NORMAL, so only top-level sections
                // are bold.
                views[i].setTypeface(currentTypeface, isBold ? 1 : 0);
            }

            listView.setAdapter(new TextViewAdapter(views));
            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    int count = ((BookshelfAdapter5.ShelfNode) displayList.get(position)).countBooks();
                    // A section with no books shows a message and leaves the jump dialog open.
                    if (count != 0) {
                        resetSearchView();
                        BookshelfSyncManager.this.hideLowerBar();
                        BookshelfSyncManager.this.hideUpperBar();
                        arrowIcon.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.GONE);
                        emptyText.setVisibility(View.INVISIBLE);
                        ((BookshelfAdapter5.ShelfNode) displayList.get(position)).setExpandedUpward(true);
                        adapter.notifyDataSetChanged();
                        PullToRefreshListView pullView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
                        ((ListView) pullView.getRefreshableView()).setSelection(((BookshelfAdapter5.ShelfNode) displayList.get(position)).getPosition() + 1);
                        alertDialog.dismiss();
                    } else {
                        new AlertDialog.Builder(BookshelfSyncManager.this).setMessage(R.string.book_no_book).setPositiveButton(R.string.OK, null).show();
                    }
                }
            });
            alertDialog.show();
        } else {
            alertDialog.show();
        }
    }

    public void onThumbnailOffButtonClicked(View v) {
        refreshListAndLayout(false);
        this.saveListState();
        // Checked keys are captured before sorting and restored afterwards, because re-sorting
        // rebuilds the rows.
        HashSet states = collectCheckedKeys();
        findViewById(R.id.etBook_name_Sort).setVisibility(View.GONE);
        findViewById(R.id.iconof_filter).setVisibility(View.VISIBLE);
        applySortMode(sortOrder);
        restoreCheckedItems(states);
        clearSavedState(this);
    }

    public void onThumbnailOnButtonClicked(View v) {
        refreshListAndLayout(false);
        findViewById(R.id.etBook_name_Sort).setVisibility(View.VISIBLE);
        findViewById(R.id.iconof_filter).setVisibility(View.GONE);
    }

    // Collects cached books whose file version is newer than the downloaded one
    protected void collectDeletableBooks() {
        List collected = new ArrayList();
        Iterator entryIterator = allBooks2.values().iterator();

        // The body runs once. The inner loop gathers records and the break always exits.
        while (true) {
            while (entryIterator.hasNext()) {
                SkinDao2.SkinRecord record = (SkinDao2.SkinRecord) entryIterator.next();
                // Only records with internal == 0 are considered.
                if (record.internal == 0) {
                    boolean isCached = BookFileUtil.isSkinCached(getApplicationContext(), record.skinId, record.downloadedVersion);
                    if (isCached) {
                        // Versions are compared as integers, so "10" ranks above "9". A
                        // non-numeric version throws NumberFormatException.
                        int fileVer = Integer.parseInt(record.fileVersion);
                        int downloadedVer = Integer.parseInt(record.downloadedVersion);
                        if (fileVer > downloadedVer) {
                            collected.add(record);
                        }
                    }
                }
            }

            int count = collected.size();
            if (count == 0) {
                return;
            }

            boolean drmInProgress = BookDownloadManager.hasUnfinishedBooks();
            // While downloads are unfinished, no sync starts and only a notice is shown.
            if (drmInProgress) {
                DialogUtils.showSimple(this);
            } else {
                TokenStore tokenStore = new TokenStore(this);
                boolean hasToken = tokenStore.hasToken();
                // Without a stored token, the user is prompted instead of syncing.
                if (hasToken) {
                    syncBooks(collected);
                } else {
                    showNotificationPrompt();
                }
            }
            break;
        }
    }

    public boolean removeSelectedBook(SkinDao2.SkinDetail target) {
        String key = target.getSkinId();
        Object removed = selectedBooks.remove(key);
        // Returns false when the skin was not selected. The list is refreshed only when the last
        // selection is removed.
        if (removed != null) {
            int remaining = selectedBooks.size();
            if (remaining == 0) {
                refresh();
            }
            return true;
        } else {
            return false;
        }
    }
}
