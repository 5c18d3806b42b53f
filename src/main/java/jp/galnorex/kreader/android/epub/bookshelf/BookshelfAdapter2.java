/*
 * Supplies RecyclerView cells for an array of skin entries, each showing a thumbnail, name,
 * description and a checkbox ticked when the entry's id equals the selected id. The constructor
 * reads the usable screen width once and derives the cell width and cover height from it. Binding
 * then applies those sizes and a left margin that depends on whether the position is even or odd.
 * Taps on a cell go to the listener set through setListener. setSelectedId only stores the id, so
 * cells already on screen change only when they are rebound.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.db.SkinDao;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.RoundedCornerImageView;

public class BookshelfAdapter2 extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private SkinDao.SkinDetail[] items;
    private Context context;
    private OnItemClickListener listener;
    private String selectedId;

    private int itemWidth = 0;
    private int itemHeight = 0;
    private int screenWidth = 0;

    public interface OnItemClickListener {
        void onItemSelected(Object item);
    }

    static class BookViewHolder extends RecyclerView.ViewHolder {
        Context context;
        CheckBox checkBox;
        RoundedCornerImageView cover;
        TextView titleView;
        TextView authorView;
        RelativeLayout itemLayout;

        public BookViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;

            cover = itemView.findViewById(R.id.cover);
            titleView = itemView.findViewById(R.id.skin_title);
            authorView = itemView.findViewById(R.id.skin_author);
            checkBox = itemView.findViewById(R.id.select_checkbox2);
            itemLayout = itemView.findViewById(R.id.grid_item_layout);
        }

        /**
         * The click handler captures the listener passed in at bind time, so a listener set later
         * reaches a cell only after that cell is bound again.
         */
        public void bind(SkinDao.SkinDetail item, final OnItemClickListener listener, boolean isSelected) {
            itemLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemSelected(item);
                            }
                        }
                    });

            // Any nonzero flag is passed to the loader as bundled (read from the assets).
            boolean is_download = (item.bundleFlg != 0)? true: false;
            BookshelfSkin.loadThumbnail(context, is_download, item.id, cover);

            titleView.setText(item.name);
            authorView.setText(item.description);
            checkBox.setChecked(isSelected);
        }
    }

    public BookshelfAdapter2(
            Context context,
            WindowManager windowManager,
            SkinDao.SkinDetail[] skins,
            String selectedId) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = skins;
        this.selectedId = selectedId;
        this.screenWidth = LayoutUtils.getUsableWidth(windowManager);
        // This must run after screenWidth is assigned; otherwise the width and height both come
        // out as zero.
        computeItemSize();
    }

    private void setItemMargins(View itemView, int position) {
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.width = itemWidth;

        // The cast assumes the parent gives this view margin-capable layout params; any other
        // params type throws ClassCastException.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;

        // Odd positions count as right-hand cells. With a usable width of 1000 px, even positions
        // get a 40 px left margin and odd positions get 20 px, so 40+440+20+440 fills 940 px of
        // the row.
        boolean isRightItem = ((position % 2) == 1)? true: false;
        int leftMargin = (this.screenWidth * 4 /100);
        if (isRightItem == true) {
            leftMargin = (this.screenWidth * 2 /100);
        }

        mlp.setMargins(leftMargin, 0, 0, 0); // left, top, right, bottom

        itemView.setLayoutParams(layoutParams);
        itemView.setLayoutParams(mlp);
        return;
    }

    public void computeItemSize() {
        // Example: a width of 1000 gives an itemWidth of 440 and an itemHeight of 484. Integer
        // division truncates any fraction.
        this.itemWidth = this.screenWidth * 44 / 100;

        /* 表紙画像が含まれている BookViewHolder.RoundedCornerImageView の
         * 高さ属性を変更する必要があるので、こちらの幅からの比率を元に計算する。 */
        this.itemHeight = this.itemWidth * 110 / 100;
    }

    public void bindItem(BookViewHolder holder, int position) {
        SkinDao.SkinDetail item = items[position];
        // item.id must be non-null. A null selectedId matches no item, so no checkbox is ticked.
        boolean isSelected = item.id.equals(selectedId);
        holder.bind(item, listener, isSelected);
        setItemMargins(holder.itemLayout, position);

        ViewGroup.LayoutParams params = holder.cover.getLayoutParams();
        params.height = itemHeight;
        holder.cover.setLayoutParams(params);
    }

    public BookViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the view itself, while parent
        // still supplies the layout params that setItemMargins later casts.
        View view = inflater.inflate(R.layout.bookshelf_grid_item2, parent, false);
        return new BookViewHolder(view, context);
    }


    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public void setSelectedId(String selectedId) { this.selectedId = selectedId; }

    @Override
    public int getItemCount() { return items.length; }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates BookViewHolder instances.
        bindItem((BookViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
