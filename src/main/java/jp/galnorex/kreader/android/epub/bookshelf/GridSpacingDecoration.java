/*
 * Spaces bookshelf grid cells and draws a horizontal divider under each row's first cell, with all
 * sizes derived from the screen width and the column count. calculateSizes fixes the edge inset,
 * gap, bottom inset and item width for one column count. getItemOffsets then turns an adapter
 * position into a column index and picks left and right offsets for that column, while onDraw uses
 * the same position mapping to decide where dividers go. Book cells are skipped by both, and the
 * first empty entry in the item list shifts the column mapping of everything after it.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;

/**
 * 本棚のグリッド用デコレーション
 * 画面幅と列数に基づいて各項目の間隔を設定し、分割線を描画する
 */
public class GridSpacingDecoration extends ShelfDividerDecoration {
    // 定数とフィールド
    private static final double EDGE_PERCENT_2 = 0.022; // 端点間隔の比率（画面幅に対する割合）
    private static final double GAP_PERCENT = 0.024;    // 中央間隔の比率（画面幅に対する割合）
    /**
     * The same list the superclass receives; it is scanned on each offset pass to find the first
     * empty entry.
     */
    private final List<BookInfoSource> items2;              // 表示するアイテムのリスト
    /**
     * Stays null until setDivider is called; while null, group cells get no offset and onDraw
     * draws nothing.
     */
    private Drawable divider2 = null;                  // 分割線の描画用Drawable
    private int spanCount2;                            // グリッドの列数
    private int bottomInset = 0;                       // 下部インセット
    private int gap = 0;                               // 項目間の間隔
    private int edgeInset = 0;                         // 端の間隔
    /**
     * Width of one cell once the edges and gaps are taken out; only the four-column layout reads
     * it.
     */
    private int itemWidth2 = 0;                        // 項目の幅
    private int screenWidth2;                               // 画面の幅

    /**
     * コンストラクタ
     * 画面幅と列数に基づいて各種サイズを計算する
     */
    GridSpacingDecoration(Context context, int spans, List<BookInfoSource> items) {
        super(context, spans, items);
        this.spanCount2 = spans;
        this.items2 = items;
        calculateSizes(context, spans);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#26000000"));
        paint.setAntiAlias(true);
    }

    @Override
    public void getItemOffsets(Rect Rect, View View, RecyclerView parentT, RecyclerView.State st) {
        // RecyclerView reports NO_POSITION (-1) for views without an adapter position; these keep
        // the zero offset.
        int pos = parentT.getChildAdapterPosition(View);
        if (pos < 0) return;
        RecyclerView.ViewHolder vh = parentT.getChildViewHolder(View);

        if (vh instanceof BookshelfAdapter4.BookViewHolder) {
            // 本セルには余白を設定しない
            return;
        }

        if (vh instanceof BookshelfAdapter4.GroupViewHolder) {
            // --- 分割線分の余白を確保 ---
            if (divider2 != null) {
                // A negative top equal to the divider height pulls the group cell up by that
                // height.
                Rect.set(0, -divider2.getIntrinsicHeight(), 0, 0);
            }
            return;
        }

        // 空項目は右の余白を gap/2 だけ減らす
        int emptyOffset = 0;
        if (vh instanceof BookshelfAdapter4.EmptyViewHolder) {
            // Empty cells lose half a gap on the right, so with a gap of 31 the right offset
            // shrinks by 15.
            emptyOffset = gap / 2;
        }

        // 最初の空アイテムのインデックスを求める
        int emptyIdx = -1;
        // Linear scan of the whole list on every call, so the cost grows with the list size.
        for (BookInfoSource book : items2) {
            if (book instanceof EmptyBookInfo) {
                emptyIdx = items2.indexOf(book);
                break;
            }
        }
        if (emptyIdx != -1 && pos > emptyIdx) {
            // The empty item counts as spanCount2 cells. With 4 columns and the empty item at 5,
            // position 6 becomes 9, orderIdx 8 and column 0, so the next item starts a row.
            pos = pos + spanCount2 - 1; // 空アイテムより後ろの項目は列位置をずらす
        }

        // Position 1 maps to column 0. Position 0 gives orderIdx -1, and Java's remainder keeps it
        // at -1, which matches neither the first nor the last column.
        int orderIdx = pos - 1;
        int span = orderIdx % spanCount2; // 行内の列位置
        int left;
        int right;

        // These even counts put edgeInset at the outer edges and gap/2 between cells.
        if (spanCount2 == 6 || spanCount2 == 8 || spanCount2 == 10 || spanCount2 == 12 ||
                spanCount2 == 14) {
            if (span == 0) {
                left = edgeInset;
                right = gap / 2;
            } else if (span == spanCount2 - 1) {
                left = gap / 2;
                right = edgeInset;
            } else {
                left = gap / 2;
                right = gap / 2;
            }
        } else if (span == 0) {
            // 行の先頭
            if (spanCount2 == 2) {
                left = edgeInset;
                right = gap / 2;
            } else if (spanCount2 == 4) {
                left = edgeInset;
                // For four columns each slot is screenWidth2/4 wide, and the leftover beside the
                // cell goes to the inner side. With a screen 1080 wide, edge 41, gap 31 and item
                // width 226, column 0 gets 41 and 3, column 1 gets 29 and 15, column 2 gets 15 and
                // 29, and column 3 gets 3 and 41, each summing to 270.
                right = screenWidth2 / spanCount2 - itemWidth2 - edgeInset;
            } else {
                // Counts not handled above, such as 1 or odd counts, get gap/2 on both sides in
                // every column.
                left = gap / 2;
                right = gap / 2;
            }
        } else if (span == spanCount2 - 1) {
            // 行の末尾
            if (spanCount2 == 2) {
                left = gap / 2;
                right = edgeInset;
            } else if (spanCount2 == 4) {
                left = screenWidth2 / spanCount2 - itemWidth2 - edgeInset;
                right = edgeInset;
            } else {
                left = gap / 2;
                right = gap / 2;
            }
        } else {
            // 行の中間
            if (spanCount2 == 4) {
                if (span != 1) {
                    left = gap / 2;
                    right = screenWidth2 / spanCount2 - itemWidth2 - gap / 2;
                } else {
                    left = screenWidth2 / spanCount2 - itemWidth2 - gap / 2;
                    right = gap / 2;
                }
            } else {
                left = gap / 2;
                right = gap / 2;
            }
        }
        // Only the right side is reduced for empty cells; every cell that is neither a book nor a
        // group gets bottomInset below it.
        Rect.set(left, 0, right - emptyOffset, bottomInset);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parentT, RecyclerView.State st) {
        int left = parentT.getPaddingLeft();
        int right = parentT.getWidth() - parentT.getPaddingRight();

        int itemCount = parentT.getChildCount();

        // 最初の空アイテムのインデックスを求める
        int emptyIdx = firstEmptyIndex(items2);
        for (int i = 0; i < itemCount; i++) {
            View child = parentT.getChildAt(i);
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts under the child's bottom margin and is as tall as its intrinsic
            // height.
            int top = child.getBottom() + params.bottomMargin;
            // With no divider set, the whole pass ends at the first child.
            if (divider2 == null) return;

            RecyclerView.ViewHolder vh = parentT.getChildViewHolder(parentT.getChildAt(i));

            if (vh instanceof BookshelfAdapter4.BookViewHolder
                    || vh instanceof BookshelfAdapter4.GroupViewHolder) {
                // 本セル・グループセルには分割線を描かない
                continue;
            }

            int bot = top + divider2.getIntrinsicHeight();
            // Same shift as in getItemOffsets, so the divider column agrees with the offset
            // column.
            int pos = parentT.getChildAdapterPosition(child);
            if (emptyIdx != -1 && pos > emptyIdx) {
                pos = pos + spanCount2 - 1; // 空アイテムより後ろの項目は列位置をずらす
            }
            // 1列表示、または行の先頭項目のときに分割線を描画
            if (spanCount2 == 1
                    || pos % spanCount2 == 1) {
                // Drawn only at column 0 (position remainder 1) across the padded width of the
                // list, so one line appears per row.
                divider2.setBounds(left, top, right, bot);
                divider2.draw(c);
            }
        }
    }

    /**
     * 画面サイズとカラム数から各種サイズを計算
     *
     * @param ctx コンテキスト
     * @param col 列数
     */
    @Override
    void calculateSizes(Context ctx, int col) {
        int w = LayoutUtils.getScreenWidth(ctx);
        screenWidth2 = w;
        spanCount2 = col;

        // Each case sets the three sizes as fractions of the screen width, truncated toward zero.
        // For 4 columns on a screen 1080 wide, 41.04, 31.32 and 76.68 become 41, 31 and 76, and
        // the item width is then (1080 - 82 - 93) / 4 = 226.
        switch (col) {
            case 2:
                edgeInset = (int) (w * GAP_PERCENT);
                gap = (int) (w * GAP_PERCENT);
                bottomInset = (int) (w * 0.069);
                break;
            case 4:
                edgeInset = (int) (w * 0.038);
                gap = (int) (w * 0.029);
                bottomInset = (int) (w * 0.07100000000000001);
                break;
            case 6:
                edgeInset = (int) (w * 0.038);
                gap = (int) (w * 0.024);
                bottomInset = (int) (w * 0.057);
                break;
            case 8:
                edgeInset = (int) (w * 0.029);
                gap = (int) (w * 0.019);
                bottomInset = (int) (w * 0.038);
                break;
            case 10:
                edgeInset = (int) (w * 0.029);
                gap = (int) (w * 0.017);
                bottomInset = (int) (w * 0.03);
                break;
            case 12:
                edgeInset = (int) (w * 0.024);
                gap = (int) (w * 0.014);
                bottomInset = (int) (w * 0.02);
                break;
            case 14:
                edgeInset = (int) (w * EDGE_PERCENT_2);
                gap = (int) (w * 0.014);
                bottomInset = (int) (w * 0.015);
                break;
            // Other column counts leave the three sizes as they were.
            default:
        }
        // 項目幅を計算 - 左右の端点間隔と項目間の間隔を考慮
        itemWidth2 = (w - (edgeInset * 2) - (gap * (col - 1))) / col;
    }

    /**
     * 分割線スタイル設定
     *
     * @param d Drawable
     */
    @Override
    void setDivider(Drawable d) {
        // Called separately from construction; until then divider2 stays null.
        divider2 = d;
    }
}
