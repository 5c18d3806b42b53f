/*
 * Shows the given books in a horizontal list inside a bottom sheet, under a title that gives their
 * count. It also offers a filter row that closes the sheet and notifies a listener. The
 * constructor stores the book list and the two adapter inputs before setupList builds the adapter
 * from them. The books are shown exactly as passed, with no filtering here.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.dialog.BookshelfAdapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 絞込み画面で表示中の本のリストダイアログ
 *
 * Dialog displaying books in the Filter screen
 */
public class BookListDialog2 extends BaseBottomSheetDialog {

   /**
    * Handler
    */
    public interface ActionListener{
        /**
         * Fired by a tap on the filter row, after the sheet has already been hidden.
         */
        void onActionRequested();
    }
    private ActionListener listener;

    // 表示中のコンテンツリスト
    //
    // List of content to be displayed
    private final List books;

    // アダプタに渡すデータ
    //
    // Data handed to the list adapter
    private final BookDatabase itemSource;
    /**
     * Passed unchanged to BookshelfAdapter, together with itemSource and the book list.
     */
    private final BookshelfDao2 itemHandler;

    // Context
    private final Context context;

    /**
    * コンストラクタ
    *
    * books: BookInfoSourceを実装したクラスのList
    * context: Context
    * manager: DialogのManager
    * itemSource: アダプタに渡すデータの出典
    * itemHandler: アダプタに渡すハンドラ
    */
    public BookListDialog2(Context context, FragmentManager manager, List books, BookDatabase itemSource, BookshelfDao2 itemHandler) {
        super(context, manager, R.layout.dialog_book_list2, true);
        this.context = context;
        this.books = books;
        this.itemSource = itemSource;
        this.itemHandler = itemHandler;
        // Runs after every field is set, because it reads books, itemSource and itemHandler.
        setupList();
    }

    private void setupList() {
        TextView bookNumView = contentView.findViewById(R.id.text_list_book_num);

        // A count of 1 picks the singular string; 0 or several pick the plural string, which is
        // formatted with the same count.
        if(books.size() == 1){
            bookNumView.setText(String.format(context.getResources().getString(R.string.book_list_title2), books.size()));
        }else{
            bookNumView.setText(String.format(context.getResources().getString(R.string.book_list_titles2), books.size()));
        }


        RecyclerView recyclerView = contentView.findViewById(R.id.list_view2);
        BookshelfAdapter adapter = new BookshelfAdapter(context, books, itemSource, itemHandler);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        // The books scroll sideways.
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        // Tells the RecyclerView that its own size does not depend on the adapter contents, so
        // changes to the items need not resize the view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

   /**
    * Listener設定
    *
    * Set up the listeners
    */
    @Override
    void onBindView(Context context, View contentView) {
        LinearLayout filterLayout = contentView.findViewById(R.id.layout_filter);
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap only closes the sheet.
                hideSheet();
                if(null != listener){
                    listener.onActionRequested();
                }
            }
        });

        View closeView = this.contentView.findViewById(R.id.image_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
            }
        });
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }
}
