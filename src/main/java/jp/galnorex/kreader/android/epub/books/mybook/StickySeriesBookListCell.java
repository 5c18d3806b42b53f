/*
 * Binds a series row from one BookshelfItem whose first entry supplies the series name and genre.
 * The row shows a framed cover, a count line, an optional badge and a spacer sized to the cover.
 * setValue fills everything for the node and then posts a StickySeriesCellRunnable, which runs
 * after binding returns. updateBackground recolours the frame and the name from the tree's
 * expansion state. The static onOpenTitle and onSyncHeight methods give outside classes access to
 * the private actions. The context must be a BookListBase.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bookshelf.ui.BookInfoSource;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class StickySeriesBookListCell extends BaseBookView {
    private TextView titleText;
    private TextView subtitleText;
    private TextView nameText;
    private ImageView coverImage;
    private LinearLayout infoLayout;
    private TextView badgeText;
    private TextView spacerView;
    private ImageView frameView;

    public StickySeriesBookListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        setClickable(true);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.cell_series_sticky, this);
        frameView = findViewById(R.id.book_layout);
        titleText = findViewById(R.id.text_title);
        subtitleText = findViewById(R.id.text1);
        nameText = findViewById(R.id.series_name);
        coverImage = findViewById(R.id.image);
        infoLayout = findViewById(R.id.infomation_block);
        badgeText = findViewById(R.id.badge_spaces);
        spacerView = findViewById(R.id.image_spacer);
        findViewById(R.id.image_block).setOnClickListener(new StickySeriesClickListener(this));
    }

    @Override
    protected void setValue(BookTreeNode note) {
        super.setValue(note);
        // Data must be a BookshelfItem with at least one entry, or get(0) throws, and that first
        // entry must be a BookInfoSource.
        BookshelfItem info = (BookshelfItem) note.getData();
        BookInfoSource series = (BookInfoSource) info.getItems().get(0);
        nameText.setText(series.getFormat());
        // Stays {0, 0} in NORMAL mode. Only the other modes fill it through countBooks, and
        // counts[0] always reaches bindStatus.
        int[] counts = {0, 0};
        boolean wideLayout = ((BookListBase) context).isWideLayout();
        // The wide layout uses 24 dp for the cover's start padding and the frame's end margin, and
        // the narrow layout uses 12 dp. The 8 dp cover end padding and the 4 dp frame start margin
        // are the same in both.
        if (wideLayout) {
            coverImage.setPadding(LayoutUtils.dpToPx(context, 24), 0, LayoutUtils.dpToPx(context, 8), 0);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageParams.setMargins(LayoutUtils.dpToPx(context, 4), 0, LayoutUtils.dpToPx(context, 24), 0);
            frameView.setLayoutParams(imageParams);
        } else {
            coverImage.setPadding(LayoutUtils.dpToPx(context, 12), 0, LayoutUtils.dpToPx(context, 8), 0);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageParams.setMargins(LayoutUtils.dpToPx(context, 4), 0, LayoutUtils.dpToPx(context, 12), 0);
            frameView.setLayoutParams(imageParams);
        }
        // NORMAL mode shows a plain count from pageIndex: 1 picks value_value_books and any other
        // value picks value_value_books_2. Other modes drop the info padding and build a spannable
        // from the two counted totals plus pageIndex.
        if (ListMode.NORMAL == mode) {
            if (wideLayout) {
                infoLayout.setPadding(LayoutUtils.dpToPx(context, 24), 0, 0, 0);
            } else {
                infoLayout.setPadding(LayoutUtils.dpToPx(context, 12), 0, 0, 0);
            }
            int pageIdx = note.getPageIndex();
            if (1 == pageIdx) {
                titleText.setText(getResources().getString(R.string.value_value_books, String.valueOf(note.getPageIndex())));
            } else {
                titleText.setText(getResources().getString(R.string.value_value_books_2, String.valueOf(note.getPageIndex())));
            }
        } else {
            infoLayout.setPadding(0, 0, 0, 0);
            counts = countBooks(info.getItems(), counts);
            SpannableString spannable = buildCountText(counts[0], counts[1], note.getPageIndex());
            titleText.setText(spannable);
        }
        updateBackground();
        bindStatus(coverImage, spacerView, titleText, note, counts[0]);
        String genre = getGenreName(series);
        // TextUtils.isEmpty also covers null, so a missing genre hides the subtitle instead of
        // leaving an empty line.
        if (TextUtils.isEmpty(genre)) {
            subtitleText.setVisibility(View.GONE);
        } else {
            subtitleText.setText(genre);
            subtitleText.setVisibility(View.VISIBLE);
        }
        if (hasAvailableBook(info)) {
            badgeText.setVisibility(View.VISIBLE);
        } else {
            badgeText.setVisibility(View.GONE);
        }
        // Applied after every other title setting, so a disabled node hides the title whatever
        // text was set above.
        if (note.isEnabled()) {
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
        // post puts the runnable on the view's message queue, so it runs after this bind has
        // returned rather than during it.
        post(new StickySeriesCellRunnable(this));
    }

    private void openTitle(View v) {
        // The menu opens on this cell's tree in the TITLE display style; the View argument is not
        // used.
        openBookMenu(getBookListTree(), BookListAdapter.DisplayStyle.TITLE);
    }

    public static void onOpenTitle(StickySeriesBookListCell listCell, View v) {
        listCell.openTitle(v);
    }

    public static void onSyncHeight(StickySeriesBookListCell listCell) {
        listCell.syncSpacerHeight();
    }

    // 表示中のスペーサーを表紙画像の高さに合わせる
    private void syncSpacerHeight() {
        int visibility = spacerView.getVisibility();
        // A spacer that is invisible or gone keeps its current height.
        if (visibility != View.VISIBLE) {
            return;
        }
        // getMeasuredHeight is 0 until the cover has been measured. Example: a 120 px cover plus
        // 0.5 dp, which comes to 1 px at density 2 if dpToPx rounds, gives 121 px.
        int height = coverImage.getMeasuredHeight() + LayoutUtils.dpToPx(context, 0.5f);
        spacerView.setHeight(height);
    }

    public void updateBackground() {
        // Expanded trees get the selected frame and a gray name, and collapsed ones get the normal
        // frame and a white name. Both branches set both properties, so a recycled cell never
        // keeps the other state.
        if (getBookListTree().isExpanded()) {
            frameView.setBackgroundResource(R.drawable.cell_background_series_selected_alpha);
            nameText.setTextColor(context.getResources().getColor(R.color.color_gray_d0d0d0));
        } else {
            frameView.setBackgroundResource(R.drawable.cell_background_series_normal_alpha);
            int textColor = context.getResources().getColor(R.color.white);
            nameText.setTextColor(textColor);
        }
    }
}
