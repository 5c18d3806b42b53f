/*
 * Builds a bottom sheet that takes a list of books, keeps those allowed under the current login
 * status, shows how many there are with their images, and offers two taps that each hand one
 * subset to a listener. The constructor fills allBooks, secondaryBooks and tertiaryBooks in
 * classifyBooks before showCount reads allBooks. The subsets are built only once, at construction.
 * The listener is read only when a tap happens, so setListener may be called after the dialog is
 * built.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

/**
 * 絞込み画面の操作ダイアログ
 *
 * Filter options dialog
 */

public class BookFilterDialog2 extends BaseBottomSheetDialog {

    // Context
    private Context context;

    // 渡された本のリスト
    //
    // list of given books
    private List books;

    // 表示対象の本
    //
    // Books to be shown
    private List allBooks = new ArrayList<BookInfoSource>();

    // ファイルがある、またはダウンロードが完了した本
    //
    // Books with a file path or a completed download
    private List secondaryBooks = new ArrayList<BookInfoSource>();

    // ダウンロードが完了していない本
    //
    // Books whose download is not complete
    private List tertiaryBooks = new ArrayList<BookInfoSource>();

    // interface
    public interface BookChoiceListener{
        /**
         * Receives secondaryBooks: the kept books that have a non-empty file path or a finished
         * download.
         */
        void onFirstSelected(List bookInfoSources);
        void onTertiarySelected(List bookInfoSources);
    }

    /**
     * Stays null until setListener is called; until then both taps only close the sheet.
     */
    private BookChoiceListener listener;

    /**
    * コンストラクタ
    *
    * list: BookInfoSourceを実装したクラスを格納したList
    */
    public BookFilterDialog2(Context context, FragmentManager manager, List list) {
        super(context, manager, R.layout.dialog_book_filter2, true);
        this.context = context;
        books = list;
        // Must run before showCount, which reads the size of allBooks.
        classifyBooks();
        showCount();
    }

   /**
    * ログイン状態に合う本を選び、ファイルの有無とダウンロード状態で分ける
    *
    * Pick the books matching the login status and classify them by file and download state
    */
    private void classifyBooks(){
        AppPreferences.LoginStatus status = AppPreferences.getLoginStatus(context);
        // The list is untyped, and each element is cast to BookInfoSource, so any element of
        // another type throws ClassCastException.
        Iterator iterator = books.iterator();

        while (iterator.hasNext()) {
            BookInfoSource bookInfo = (BookInfoSource) iterator.next();

            // ShelfBook entries are dropped entirely: they are not counted and are not put in any
            // list.
            if (bookInfo instanceof ShelfBook) continue;
            // Under BW_LOGIN_ONLY a book whose getVolume() is 2 is dropped, and under
            // NICO_LOGIN_ONLY one whose value is 1 is dropped; any other status keeps every
            // non-ShelfBook.
            if (status == AppPreferences.LoginStatus.BW_LOGIN_ONLY) {
                if (2 == bookInfo.getVolume()) continue;
            } else if (status == AppPreferences.LoginStatus.NICO_LOGIN_ONLY) {
                if (1 == bookInfo.getVolume()) continue;
            }

            allBooks.add(bookInfo);
            // The two checks are independent, so a book can land in both subsets. For example, a
            // book with a file path but an unfinished download goes to tertiaryBooks and to
            // secondaryBooks.
            if (!bookInfo.isDownloadComplete()) {
                tertiaryBooks.add(bookInfo);
            }
            if (false == EpubTextUtils.isNullOrEmpty(bookInfo.getFilePath()) || bookInfo.isDownloadComplete()) {
                secondaryBooks.add(bookInfo);
            }
        }
    }

    private void showCount(){
        TextView bookNumView = (TextView)contentView.findViewById(R.id.text_filter_book_num);
        int numOfBook = allBooks.size();
        // Exactly one book selects the singular title string; 0 or 3 books both select
        // book_filter_titles2. Both paths give the image strip the same allBooks list.
        if(numOfBook == 1){
            if(numOfBook == 1) {
                bookNumView.setText(String.format(context.getResources().getString(R.string.book_filter_title2), allBooks.size()));
                BookImageListScrollView bookImageListScrollView = contentView.findViewById(R.id.book_image_list_view2);
                bookImageListScrollView.setBookImageUrl(allBooks);
                return;
            }
        }
        bookNumView.setText(String.format(context.getResources().getString(R.string.book_filter_titles2), allBooks.size()));
        BookImageListScrollView bookImageListScrollView = contentView.findViewById(R.id.book_image_list_view2);
        bookImageListScrollView.setBookImageUrl(allBooks);

    }

    @Override
    void onBindView(Context context, View contentView) {
        TextView notRetriTxt = this.contentView.findViewById(R.id.text_retrieving_content);
        notRetriTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is hidden first, then the whole tertiaryBooks list is passed on, even
                // when it is empty.
                hideSheet();
                if(null != listener){
                    listener.onTertiarySelected(tertiaryBooks);
                }
            }
        });

        TextView notReadTxt = this.contentView.findViewById(R.id.text_non_reading_content);
        notReadTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
                if(null != listener){
                    listener.onFirstSelected(secondaryBooks);
                }
            }
        });

        // ダイアログを閉じる
        //
        // Dismiss the dialog
        View closeView = this.contentView.findViewById(R.id.close_text_view2);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
            }
        });
    }

    public void setListener(BookChoiceListener listener) {
        this.listener = listener;
    }


}
