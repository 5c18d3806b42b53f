/*
 * Sizes a bookshelf page from the usable window width, applies those sizes to a bound view holder,
 * and fills the holder's bookShadow container with book thumbnails. Callers set the size class and
 * compact mode, then call updateDimensions, then bindViews, then layoutItems. updateDimensions
 * sets pageWidth and the text and padding values, and for MEDIUM and SMALL it also derives the
 * thumbnail sizes. For LARGE those sizes are derived in bindViews, so it must come after
 * updateDimensions. bindViews stores the views that applyLayout and layoutItems dereference, so it
 * must come before layoutItems.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.TextSizeLevel;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class ShelfPageLayout {

    /**
     * Holder set by bindViews; it stays null until then.
     */
    private BookshelfAdapter.BookViewHolder views;
    private int pageWidth;
    private int pageHeight;
    private int thumbWidth;
    private int thumbHeight;
    private int itemGap;
    private int bottomMargin;
    private int leftMargin;
    /**
     * Number of thumbnails that fit across the page, derived in computeSizes; it stays 0 until
     * computeSizes runs.
     */
    private int columnCount;

    private int marginPx;
    private float titleTextSize;
    private float textSize;
    private int maxLines;
    private int horizontalPadding;
    private int verticalPadding;

    /**
     * Defaults to LARGE until setSizeClass is called.
     */
    private TextSizeLevel sizeClass = TextSizeLevel.LARGE;
    private boolean compactMode;
    private Context context;
    private final WindowManager windowManager;

    public ShelfPageLayout(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
    }

    // ---- Factory helpers ----

    private RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * Returns params of the given size carrying one RelativeLayout rule, such as
     * ALIGN_PARENT_START.
     */
    private RelativeLayout.LayoutParams createRuledParams(int width, int height, int rule) {
        RelativeLayout.LayoutParams p = createLayoutParams(width, height);
        p.addRule(rule);
        return p;
    }

    /**
     * For ShelfBook items, the expired cached file for the version and URL is deleted before
     * loading. The image is then loaded scaled into a width by height rect, and FIT_END pins it to
     * the bottom and end of the view.
     */
    private ImageView createThumbnail(int width, int height, BookInfoSource item) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_END);

        if (item instanceof ShelfBook) {
            BookImageCache.deleteExpiredFile(item.getVersion(), item.getThumbnailUrl(), context, false);
        }

        Rect r = new Rect(0, 0, width, height);
        BookImageCache.loadPermanentScaled(item.getVersion(), item.getThumbnailUrl(), image, context,
                null, r, true);
        return image;
    }

    /**
     * Wraps one thumbnail in a RelativeLayout of the thumbnail size, placed by the given rule and
     * margins inside a RelativeLayout parent.
     */
    private View createItemView(int width, int height, int leftMargin,
            int rightMargin, int rule, BookInfoSource item) {
        RelativeLayout itemView = new RelativeLayout(context);
        itemView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        RelativeLayout.LayoutParams parentParams = this.createRuledParams(width, height, rule);
        parentParams.rightMargin = rightMargin;
        parentParams.leftMargin = leftMargin;
        itemView.setLayoutParams(parentParams);
        itemView.addView(this.createThumbnail(width, height, item));
        return itemView;
    }

    // ---- Layout computation ----

    private int toThumbWidth(int thumbHeight) {
        // Covers are 1 wide by 1.4 high, and the cast truncates: a height of 140 gives a width of
        // 100, and 276 gives 197.
        return (int) ((double) thumbHeight / 1.4);
    }

    private void computeSizes(float pageHeightRatio, float thumbHeightRatio,
            float thumbHorizontalPaddingRatio, float thumbVerticalPaddingRatio,
            float bottomHeightOfPageRatio) {
        // Every ratio is a fraction of pageWidth, so pageWidth must already be set by
        // updateDimensions.
        pageHeight = (int) ((float) pageWidth * pageHeightRatio);
        thumbHeight = (int) ((float) pageWidth * thumbHeightRatio);
        thumbWidth = this.toThumbWidth(thumbHeight);
        itemGap = (int) ((float) pageWidth * thumbVerticalPaddingRatio);
        bottomMargin = (int) ((float) pageWidth * bottomHeightOfPageRatio);
        leftMargin = (int) ((float) pageWidth * thumbHorizontalPaddingRatio);
        // Worked MEDIUM case with totalWidth 1000: pageWidth is 440, thumbHeight 277, thumbWidth
        // 197, itemGap 22 and leftMargin 30, so columnCount is 410 / 219 + 1 = 2.
        columnCount = (pageWidth - leftMargin) / (thumbWidth + itemGap) + 1;
    }

    // ---- Layout views ----

    private void applyLayout() {
        // The page base takes pageWidth by pageHeight, and its top margin reuses horizontalPadding
        // when the params support margins.
        ViewGroup.LayoutParams coverParams = views.bookBase.getLayoutParams();
        coverParams.width = pageWidth;
        coverParams.height = pageHeight;
        if (coverParams instanceof ViewGroup.MarginLayoutParams mlp) {
            mlp.topMargin = horizontalPadding;
        }
        views.bookBase.setLayoutParams(coverParams);

        int coverPaddingPx = LayoutUtils.dpToPx(context, 8.0f);
        // Only LARGE compact shows the avatar and background, with the avatar 14% of pageWidth
        // tall; the cover then keeps 8dp padding on its left and top only.
        if (sizeClass == TextSizeLevel.LARGE && compactMode) {
            views.avatarImage.setVisibility(View.VISIBLE);
            views.backgroundImage.setVisibility(View.VISIBLE);
            views.avatarImage.getLayoutParams().height = (int) ((double) pageWidth * 0.14);
            views.coverImage.setPadding(coverPaddingPx, coverPaddingPx, 0, 0);
        } else {
            views.avatarImage.setVisibility(View.GONE);
            views.backgroundImage.setVisibility(View.GONE);
            views.coverImage.setPadding(coverPaddingPx, coverPaddingPx, coverPaddingPx, coverPaddingPx);
        }

        ViewGroup.LayoutParams countParams = views.countText.getLayoutParams();
        if (countParams instanceof ViewGroup.MarginLayoutParams mlp) {
            mlp.rightMargin = marginPx;
            mlp.bottomMargin = marginPx;
        }
        views.countText.setTextSize(titleTextSize);
        views.labelText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        views.labelText.setTextSize(textSize);
        views.labelText.setLines(maxLines);
        // Clears thumbnails added by an earlier layoutItems call on the same holder, so rows do
        // not pile up when the holder is bound again.
        views.bookShadow.removeAllViews();
        updateHintVisibility();
    }

    /**
     * INVISIBLE keeps the hint's space in LARGE, while MEDIUM and SMALL show it.
     */
    private void updateHintVisibility() {
        if (sizeClass != TextSizeLevel.LARGE) {
            views.newImage.setVisibility(View.VISIBLE);
        } else {
            views.newImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Computes the pixel dimensions from the usable window width for the current size class.
     */
    public void updateDimensions() {
        // With totalWidth 1000, LARGE gives pageWidth 920, verticalPadding 30 and
        // horizontalPadding 20, but no thumbnail sizes. MEDIUM gives pageWidth 440 and SMALL gives
        // 300, each followed by computeSizes.
        int totalWidth = LayoutUtils.getUsableWidth(windowManager);
        if (sizeClass == TextSizeLevel.LARGE || sizeClass == TextSizeLevel.MEDIUM) {
            if (sizeClass == TextSizeLevel.LARGE) {
                pageWidth = (int) ((double) totalWidth * 0.92);
                verticalPadding = (int) ((double) totalWidth * 0.03);
                horizontalPadding = (int) ((double) totalWidth * 0.02);
                marginPx = LayoutUtils.dpToPx(context, 12.0f);
                titleTextSize = 12.0f;
                textSize = 16.0f;
                maxLines = 1;
            } else {
                pageWidth = (int) ((double) totalWidth * 0.44);
                computeSizes(0.9f, 0.63f, 0.07f, 0.05f, 0.15f);
                // Chained assignment gives both paddings the same 2% of totalWidth.
                verticalPadding = horizontalPadding = (int) ((double) totalWidth * 0.02);
                marginPx = LayoutUtils.dpToPx(context, 8.0f);
                titleTextSize = 12.0f;
                textSize = 15.0f;
                maxLines = 2;
            }
        } else {
            pageWidth = (int) ((double) totalWidth * 0.3);
            computeSizes(1.0f, 0.75f, 0.13f, 0.11f, 0.13f);
            verticalPadding = horizontalPadding = (int) ((double) totalWidth * 0.01);
            marginPx = LayoutUtils.dpToPx(context, 6.0f);
            titleTextSize = 10.0f;
            textSize = 12.0f;
            maxLines = 2;
        }
    }

    // ---- Getters & Setters ----

    public int getColumnCount() {
        return columnCount;
    }

    public TextSizeLevel getSizeClass() {
        return sizeClass;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    // ---- Item data & management ----

    public void layoutItems(List<? extends BookInfoSource> data) {
        // The cast needs bookShadow to sit in a RelativeLayout, or it throws ClassCastException.
        // MEDIUM compact and SMALL compact add no thumbnails, yet they still get the bottom
        // margin.
        RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) views.bookShadow
                .getLayoutParams();
        if (sizeClass == TextSizeLevel.LARGE || (sizeClass == TextSizeLevel.MEDIUM && !compactMode)) {
            this.addFadedRow(data);
        } else if (sizeClass == TextSizeLevel.SMALL && !compactMode) {
            this.addPairRow(data);
        }
        infoParams.bottomMargin = this.bottomMargin;
        views.bookShadow.setLayoutParams(infoParams);
    }

    /**
     * Only the first two items are used. Item 1 aligns to the end with an itemGap right margin,
     * and item 0 aligns to the start with leftMargin. An empty list adds nothing.
     */
    private void addPairRow(List<? extends BookInfoSource> data) {
        int count = data.size();
        if (count >= 2) {
            View firstPair = this.createItemView(this.thumbWidth, this.thumbHeight,
                    0, itemGap, RelativeLayout.ALIGN_PARENT_END, data.get(1));
            View secondPair = this.createItemView(this.thumbWidth, this.thumbHeight,
                    leftMargin, 0, RelativeLayout.ALIGN_PARENT_START, data.get(0));
            views.bookShadow.addView(firstPair);
            views.bookShadow.addView(secondPair);
        } else if (count == 1) {
            View singleItem = this.createItemView(this.thumbWidth, this.thumbHeight,
                    leftMargin, 0, RelativeLayout.ALIGN_PARENT_START, data.get(0));
            views.bookShadow.addView(singleItem);
        }
    }

    /**
     * Builds one horizontal row holding every item, each thumbWidth by thumbHeight with an itemGap
     * right margin. Null or empty data adds nothing.
     */
    private void addFadedRow(List<? extends BookInfoSource> data) {
        int maxFadeLevel = 11;
        // The alpha falls by 0.1 per position, from 1.0 at index 0 to 0.0 at index 10.
        float[] alphaSteps = new float[]{1.0f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f, 0.1f, 0.0f};
        if (data != null) {
            int totalItems = data.size();
            if (totalItems != 0) {
                LinearLayout rowContainer = new LinearLayout(context);
                rowContainer.setOrientation(LinearLayout.HORIZONTAL);
                RelativeLayout.LayoutParams rowParams = this.createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rowParams.leftMargin = this.leftMargin;
                rowContainer.setLayoutParams(rowParams);
                for (BookInfoSource item : data) {
                    RelativeLayout itemContainer = new RelativeLayout(context);
                    itemContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(this.thumbWidth,
                            this.thumbHeight);
                    itemParams.rightMargin = itemGap;
                    itemContainer.setLayoutParams(itemParams);
                    ImageView thumbnail = this.createThumbnail(this.thumbWidth, this.thumbHeight, item);
                    itemContainer.addView(thumbnail);
                    rowContainer.addView(itemContainer);
                    // indexOf returns the first equal element, so a repeated item takes the alpha
                    // of its first occurrence.
                    int indexPosition = data.indexOf(item);
                    // Fading applies only in LARGE compact mode; other modes leave every thumbnail
                    // opaque.
                    boolean shouldFade = sizeClass == TextSizeLevel.LARGE && compactMode;
                    if (shouldFade) {
                        // Index 3 takes 0.7 from the table, and index 11 or later falls outside
                        // the table and is hidden at 0.0.
                        if (indexPosition >= maxFadeLevel) {
                            thumbnail.setAlpha(0.0f);
                        } else {
                            thumbnail.setAlpha(alphaSteps[indexPosition]);
                        }
                    }
                }
                views.bookShadow.addView(rowContainer);
            }
        }
    }

    /**
     * With pageWidth 920, LARGE compact gives pageHeight 588, thumbHeight 110 and thumbWidth 78.
     * LARGE non-compact gives pageHeight 460, thumbHeight 276 and thumbWidth 197. MEDIUM and SMALL
     * keep the sizes from updateDimensions.
     */
    public void bindViews(BookshelfAdapter.BookViewHolder views) {
        this.views = views;

        if (sizeClass == TextSizeLevel.LARGE && compactMode) {
            computeSizes(0.64f, 0.12f, 0.02f, 0.01f, 0.01f);
            applyLayout();
            return;
        }

        if (sizeClass == TextSizeLevel.LARGE) {
            computeSizes(0.5f, 0.3f, 0.04f, 0.04f, 0.09f);
            applyLayout();
            return;
        }

        applyLayout();
    }

    /**
     * The setter only stores the flag; nothing is re-laid out until bindViews or layoutItems runs
     * again.
     */
    public void setCompactMode(boolean compact) {
        this.compactMode = compact;
    }

    /**
     * Dimensions keep the old class until updateDimensions and bindViews are called again.
     */
    public void setSizeClass(TextSizeLevel sizeClass) {
        this.sizeClass = sizeClass;
    }

}
