/*
 * Adapts the book list of a BookshelfItem to a RecyclerView, building a new BookshelfBookView
 * inside each recycled row container every time a row is bound. onCreateViewHolder inflates the
 * row layout and wraps it in a ShelfViewHolder. onBindViewHolder looks up the book at the
 * position, builds its view with the shared width, skin and display mode, and stores that view as
 * the container's tag. toggleBookFinished later reads that tag back, so it needs the row to have
 * been bound first. The click listener is read at bind time, so setClickListener affects only rows
 * bound after it is called.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.db.SkinSettingDao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.epub.R;

public class BookshelfAdapter3 extends RecyclerView.Adapter {

    /**
     * Holds the row's RelativeLayout, the one slot that bindBook fills; it is looked up once here
     * so rebinding does not search the view tree again.
     */
    static class ShelfViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout container;

        ShelfViewHolder(View view) {
            super(view);
            container = (RelativeLayout) view.findViewById(R.id.book_view_container);
        }
    }

    /**
     * Source of the rows; getItemCount and every lookup read its current item list, so adapter
     * positions index straight into that list.
     */
    private BookshelfItem books;
    private Context context;
    private int layoutWidth;
    private BookshelfItemView.DisplayMode displayMode;
    /**
     * Null until setClickListener is called; bindBook passes whatever value it holds at that
     * moment to each new view.
     */
    private BookshelfItemView.BookClickListener clickListener;
    private final WindowManager windowManager;
    private BookshelfBookView.OnChangeListener coverListener;
    private SkinSettingDao.SkinSetting skinSetting;

    BookshelfAdapter3(Context context, WindowManager windowManager,
                      BookshelfItem books, int layoutWidth, BookshelfItemView.DisplayMode displayMode,
                      BookshelfBookView.OnChangeListener coverListener, SkinSettingDao.SkinSetting skinSetting) {
        this.books = books;
        this.context = context;
        this.windowManager = windowManager;
        this.layoutWidth = layoutWidth;
        this.displayMode = displayMode;
        this.skinSetting = skinSetting;
        this.coverListener = coverListener;
    }

    public void bindBook(ShelfViewHolder holder, int index) {
        // Clears the view left from an earlier bind of this recycled row, so the container holds
        // one book view at a time.
        holder.container.removeAllViews();
        BookInfoSource book = books.getItems().get(index);
        BookshelfBookView view = new BookshelfBookView(
                context, windowManager, layoutWidth, book, skinSetting, true);
        view.bindView();
        view.setDisplayMode(displayMode);
        holder.container.addView(view);
        // The tag is how toggleBookFinished finds this book view again when it has only the
        // holder.
        holder.container.setTag(view);
        view.setOnBookClickListener(clickListener);
        view.setListener(coverListener);
    }

    public ShelfViewHolder inflateItem(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View item = inflater.inflate(R.layout.grid_multicolumn_bookshelf, parent, false);
        return new ShelfViewHolder(item);
    }

    void setClickListener(BookshelfItemView.BookClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Flips the read-only flag of the record at the holder's current position and tells the row's
     * view to redraw. The item there must be a BookRecord and the row must already be bound, or a
     * cast fails.
     */
    void toggleBookFinished(RecyclerView.ViewHolder holder) {
        int index = holder.getAdapterPosition();
        ShelfViewHolder shelfView = (ShelfViewHolder) holder;
        BookshelfItemView view = (BookshelfItemView) shelfView.container.getTag();
        BookRecord record = (BookRecord) books.getItems().get(index);
        // Example: a record whose isReadOnly() is true is set to false, and that new value is what
        // the view receives.
        boolean readOnly = !record.isReadOnly();
        record.setReadOnly(readOnly);
        view.onToggleSelected(record, readOnly);
    }

    @Override
    public int getItemCount() {
        return books.getItems().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        bindBook((ShelfViewHolder) holder, index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }

}
