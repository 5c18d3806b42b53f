/*
 * Bottom sheet for a multi-selection on the bookshelf. It shows the selected count and cover
 * images and offers two actions: one on every selected book and one on only the books that can be
 * kept. splitBooks runs once in the constructor and puts each selected book into either keptBooks
 * or releasableBooks. The keep action shows a refusal message when none of the selected books can
 * be kept; otherwise it hands keptBooks to the listener.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.LoginPrompts;

/**
 * 本棚画面で複数選択されたコンテンツに対する操作ダイアログ
 *
 * Content selection dialog
 */
public class BookSelectDialog extends BaseBottomSheetDialog {

    // Context
    private Context context;

    // 選択された本
    //
    // Selected contents
    private List books;

    // 残すことができる本
    //
    // Selected contents that can be kept
    private List keptBooks = new ArrayList<BookInfoSource>();

    // 残すことができない本
    //
    // Selected contents that cannot be kept
    private List releasableBooks = new ArrayList<BookInfoSource>();

    // interface
    public interface BookSelectListener{
        /**
         * Receives the full list exactly as it was passed to the constructor.
         */
        void onAllSelected(List bookInfoSources);
        /**
         * Receives only keptBooks; because of the check in the keep handler, this list is never
         * empty when the method is called.
         */
        void onKeptSelected(List bookInfoSources);
    }

    private BookSelectListener listener;

    public BookSelectDialog(Context context, FragmentManager manager, List list) {
        super(context, manager, R.layout.dialog_book_select, true);
        this.context = context;
        books = list;
        splitBooks();
        updateTitle();
    }

   /**
    * 選択された本を「残せる本」と「残せない本」に分ける
    *
    * Classify selected contents as the ones that can be kept and the ones that cannot
    */
    private void splitBooks(){
        Iterator iterator = books.iterator();

        while(iterator.hasNext()){
            BookInfoSource bookInfo = (BookInfoSource)iterator.next();
            // A book counts as keepable when buildLoginDialog returns null for it or when it
            // reports isKeepable(). The returned builder is only tested for null and is never
            // shown here. Every selected book goes into exactly one of the two lists.
            AlertDialog.Builder dialog = LoginPrompts.buildLoginDialog(context, bookInfo);
            if(null == dialog || bookInfo.isKeepable()){
                keptBooks.add(bookInfo);
            }else{
                releasableBooks.add(bookInfo);
            }
        }
    }

   /**
    * 「選択された冊数」を表示する
    *
    * Display the number of selected contents
    */
    private void updateTitle(){
        int numOfBook = books.size();
        TextView bookNumView = (TextView)contentView.findViewById(R.id.text_book_num);
        BookImageListScrollView imageListView = (BookImageListScrollView)contentView.findViewById(R.id.view_image_list);

        // Exactly one book selects the singular string and any other count selects the plural one;
        // the image strip always gets the full selection.
        if(numOfBook == 1){
            if(numOfBook == 1){
                bookNumView.setText(String.format(context.getResources().getString(R.string.book_select_title), numOfBook));
                imageListView.setBookImageUrl(books);
                return;
            }
        }
        bookNumView.setText(String.format(context.getResources().getString(R.string.book_select_titles), numOfBook));
        imageListView.setBookImageUrl(books);
    }


    @Override
    void onBindView(Context context, View contentView) {
        LinearLayout allLayout = (LinearLayout)contentView.findViewById(R.id.layout_download);
        allLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
                // Sends the whole selection, whether or not each book can be kept.
                if(null != listener)
                    listener.onAllSelected(books);
            }
        });

        LinearLayout keptLayout = (LinearLayout)contentView.findViewById(R.id.layout_keep);
        keptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
                // When every selected book is releasable, an OK-only alert is shown and the
                // listener is skipped. This includes an empty selection, where both sizes are 0.
                // For example, 3 selected with 3 releasable shows the alert, while 3 selected with
                // 2 releasable sends the 1 kept book.
                if(releasableBooks.size() == books.size() && releasableBooks.size() == books.size()){
                    // The qualifier picks the dialog's context field rather than the context
                    // parameter of onBindView.
                    AlertDialog.Builder builder = new AlertDialog.Builder(BookSelectDialog.this.context)
                            .setMessage(R.string.reading_book_delete_not_permit)
                            .setPositiveButton(R.string.btn_ok, null);
                    builder.show();
                    return;
                }

                if(null != listener) {
                    listener.onKeptSelected(keptBooks);
                }
            }
        });

       /**
        * ダイアログを閉じる
        *
        * Dismiss the dialog
        */
        View closeView = this.contentView.findViewById(R.id.image_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
            }
        });
    }

    public void setListener(BookSelectListener listener) {
        this.listener = listener;
    }
}
