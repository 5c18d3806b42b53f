/*
 * Popup menu that offers five actions for a selection of books and reports the tapped one to a
 * single listener. The constructor first sorts the given items into a downloadable list and a
 * shelf-book list. It then inflates the layout and looks up the five buttons. Next it enables or
 * dims each button from those lists and attaches the click listener objects. Each click reaches a
 * static handle method, which dismisses the popup and passes the matching MenuAction to the
 * listener set through setListener. That listener must be in place before any button can be
 * tapped.
 */
package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.LoginPrompts;

import java.util.ArrayList;
import java.util.List;

/**
 * 書籍メニューポップアップ
 * ダウンロード / データ消去 / 書庫 / 書棚登録 / 読書状態
 */
public class BookMenuPopup extends PopupWindow {

    /**
     * One value per button, in the order the buttons are bound; this is the only information the
     * listener receives.
     */
    public enum MenuAction {
        DOWNLOAD, DATA_CLEAR, ARCHIVE, ADD_TO_SHELF, READ_STATUS
    }

    private Context context;
    /**
     * Raw list of the selection; every element is cast to BookInfoSource, so any other element
     * type fails with ClassCastException during construction.
     */
    private List items;
    /**
     * Filled only once, by buildItemLists in the constructor, so later changes to items are not
     * reflected in the button states.
     */
    private final List downloadableItems = new ArrayList();
    /**
     * Holds the items that are ShelfBook instances; a book can be in both this list and
     * downloadableItems.
     */
    private final List bookshelfItems = new ArrayList();
    private OnActionListener listener;

    private final TextView downloadButton;
    private final TextView dataClearButton;
    private final TextView archiveButton;
    private final TextView addToShelfButton;
    private final TextView readStatusButton;

    /**
     * メニューアクションのリスナー
     */
    public interface OnActionListener {
        void onAction(MenuAction action);
    }

    public BookMenuPopup(Context context, List items) {
        super(context);
        this.context = context;
        this.items = items;

        // Must run before the buttons are evaluated, because updateButtons decides each state from
        // these two lists.
        buildItemLists();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(2131492919, null);
        setContentView(layout);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(null);
        setAnimationStyle(2131820548);
        update();

        // ボタン参照
        downloadButton = (TextView) layout.findViewById(2131296784);
        dataClearButton = (TextView) layout.findViewById(2131296782);
        archiveButton = (TextView) layout.findViewById(2131296783);
        addToShelfButton = (TextView) layout.findViewById(2131296781);
        readStatusButton = (TextView) layout.findViewById(2131296785);

        // items が空の場合は全ボタンを無効化
        updateEmptyState();

        // リスナー登録
        bindClickListeners();
    }

    /**
     * items からダウンロード可能な本・棚に入っている本をリスト化
     */
    private void buildItemLists() {
        bookshelfItems.clear();
        downloadableItems.clear();
        for (Object obj : (Iterable) items) {
            BookInfoSource book = (BookInfoSource) obj;
            // A book counts as downloadable when LoginPrompts returns no dialog for it, or when it
            // is new even though a dialog was returned.
            if (LoginPrompts.buildLoginDialog(context, book) == null || book.isNew()) {
                downloadableItems.add(book);
            }
            if (book instanceof ShelfBook) {
                bookshelfItems.add(book);
            }
        }
    }

    /**
     * items が空の場合、全ボタンを disabled にする
     */
    private void updateEmptyState() {
        // With no items, all five buttons are dimmed to 0.3 alpha and updateButtons is skipped.
        // This includes shelf and archive, which are otherwise always enabled.
        if (items.size() <= 0) {
            downloadButton.setEnabled(false);
            downloadButton.setAlpha(0.3f);
            dataClearButton.setEnabled(false);
            dataClearButton.setAlpha(0.3f);
            readStatusButton.setEnabled(false);
            readStatusButton.setAlpha(0.3f);
            addToShelfButton.setEnabled(false);
            addToShelfButton.setAlpha(0.3f);
            archiveButton.setEnabled(false);
            archiveButton.setAlpha(0.3f);
            return;
        }
        updateButtons();
    }

    /**
     * 各ボタンのクリックリスナーを登録
     */
    private void bindClickListeners() {
        // ダウンロード
        downloadButton.setOnClickListener(new MenuOptionOneListener(this));
        // データ消去
        dataClearButton.setOnClickListener(new MenuOptionTwoListener(this));
        // 書庫登録
        archiveButton.setOnClickListener(new MenuOptionThreeListener(this));
        // 書棚登録
        addToShelfButton.setOnClickListener(new MenuOptionFourListener(this));
        // 読書状態
        readStatusButton.setOnClickListener(new MenuOptionFiveListener(this));
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * 右上基準でポップアップを表示する。表示中の場合は閉じる
     */
    public void showAt(View anchor, int anchorBottom) {
        // Both offsets come from dimension resources; with TOP|RIGHT gravity the X offset is
        // measured in from the right edge.
        int offsetX = context.getResources().getDimensionPixelSize(2131165274);
        // The Y offset adds the caller's anchorBottom to a fixed margin, so the popup's top edge
        // sits that margin below the given bottom coordinate.
        int offsetY = anchorBottom + context.getResources().getDimensionPixelSize(2131165275);

        if (isShowing()) {
            dismiss();
            return;
        }
        showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, offsetX, offsetY);
    }

    // クリックリスナークラスから呼ばれる受け口
    public static void handleDataClearClick(BookMenuPopup popup, View view) {
        popup.onDataClearClick(view);
    }

    public static void handleAddToShelfClick(BookMenuPopup popup, View view) {
        popup.onAddToShelfClick(view);
    }

    public static void handleReadStatusClick(BookMenuPopup popup, View view) {
        popup.onReadStatusClick(view);
    }

    public static void handleDownloadClick(BookMenuPopup popup, View view) {
        popup.onDownloadClick(view);
    }

    public static void handleArchiveClick(BookMenuPopup popup, View view) {
        popup.onArchiveClick(view);
    }

    private void onDownloadClick(View v) {
        // Each handler closes the popup first and then notifies the listener, so the menu is
        // already gone when the listener reacts.
        dismiss();
        listener.onAction(MenuAction.DOWNLOAD);
    }

    private void onDataClearClick(View v) {
        dismiss();
        listener.onAction(MenuAction.DATA_CLEAR);
    }

    private void onArchiveClick(View v) {
        dismiss();
        listener.onAction(MenuAction.ARCHIVE);
    }

    private void onAddToShelfClick(View v) {
        dismiss();
        listener.onAction(MenuAction.ADD_TO_SHELF);
    }

    private void onReadStatusClick(View v) {
        dismiss();
        listener.onAction(MenuAction.READ_STATUS);
    }

    /**
     * 選択中の作品状態に応じてボタンの有効/無効を切り替える
     */
    private void updateButtons() {
        // ダウンロード: ダウンロード可能な作品が選択されている場合のみ有効
        boolean downloadTarget = false;
        // Download is enabled only if some downloadable non-shelf book is either not available
        // locally or still downloadable. For example, items = [shelf book, new unavailable book]
        // gives 2 downloadable, 1 shelf ≠ 2 items, and the second book enables the button.
        if (downloadableItems.size() > 0 && bookshelfItems.size() != items.size()) {
            for (Object obj : (Iterable) downloadableItems) {
                BookInfoSource book = (BookInfoSource) obj;
                if (book instanceof ShelfBook) {
                    continue;
                }
                // Shelf books are skipped above, so only ordinary books decide this result.
                if (!book.isAvailable(context) || book.isDownloadable()) {
                    downloadTarget = true;
                    break;
                }
            }
        }
        if (downloadTarget) {
            downloadButton.setEnabled(true);
            downloadButton.setAlpha(1.0f);
        } else {
            downloadButton.setEnabled(false);
            downloadButton.setAlpha(0.3f);
        }

        // データ消去
        boolean hasOnlyShelfBooks = bookshelfItems.size() == items.size();
        // Data clear needs at least one non-shelf item in the selection. After that the loop
        // checks every item, shelf books included. So [available shelf book, unavailable ordinary
        // book] still enables the button through the first item.
        boolean dataClearTarget = false;
        if (!hasOnlyShelfBooks) {
            for (Object obj : (Iterable) items) {
                if (((BookInfoSource) obj).isAvailable(context)) {
                    dataClearTarget = true;
                    break;
                }
            }
        }
        if (dataClearTarget) {
            dataClearButton.setEnabled(true);
            dataClearButton.setAlpha(1.0f);
        } else {
            dataClearButton.setEnabled(false);
            dataClearButton.setAlpha(0.3f);
        }

        // 読書状態
        boolean hasAvailableDownload = downloadableItems.size() != 0;
        boolean favoriteTarget = false;
        if (hasAvailableDownload) {
            int activeCount = bookshelfItems.size();
            int totalCount = items.size();
            // When every item is a shelf book, none of them can enable read status, so the loop is
            // skipped.
            if (activeCount != totalCount) {
                // Read status is enabled as soon as one downloadable item is not a shelf book; its
                // availability plays no part here.
                for (Object obj : (Iterable) downloadableItems) {
                    if (!(obj instanceof ShelfBook)) {
                        favoriteTarget = true;
                        break;
                    }
                }
            }
        }
        if (favoriteTarget) {
            readStatusButton.setEnabled(true);
            readStatusButton.setAlpha(1.0f);
        } else {
            readStatusButton.setEnabled(false);
            readStatusButton.setAlpha(0.3f);
        }

        // 書棚登録 / 書庫登録: ダウンロード有無に関わらず常に有効
        addToShelfButton.setEnabled(true);
        addToShelfButton.setAlpha(1.0f);
        archiveButton.setEnabled(true);
        archiveButton.setAlpha(1.0f);
    }
}
