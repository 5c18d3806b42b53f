/*
 * Builds and updates one bookshelf tile for a group of books (a BookshelfItem and its item list),
 * choosing between two view trees. One is a single cover with shadow panels and a count badge. The
 * other is a stacked pair of covers (first and last item) beside an inflated metadata panel. The
 * constructor builds the tree into bottomLayout and sets visibility from isDataReady and the read
 * count. setSkinSetting must then be called to fill in colours, texts or the count, using the same
 * layout choice as buildLayout. refreshDisplay, onToggleSelected and onClick later switch the
 * frame, progress and loading overlay on or off.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookRecord;
import app.db.SkinSettingDao;
import app.dialog.FontSizeView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

/**
 * Both layout builders assign contentLayer, overlayLayer, progressView, frameImage, coverImage and
 * shadowImage, so code that uses these works in either mode; countLabel and titleLabel exist only
 * in one mode each.
 */
class BookshelfPageView extends BookshelfItemView {

    /**
     * Created only by buildSinglePageLayout, so it stays null in the stacked layout and only
     * updateCountText writes to it.
     */
    private TextView countLabel;
    private FontSizeView progressView;
    protected RelativeLayout contentLayer;
    protected RelativeLayout overlayLayer;
    /**
     * Created only by buildStackedLayout; bindTexts colours it, so it is set only in the stacked
     * mode.
     */
    private TextView titleLabel;
    private ImageView shadowImage;
    private ImageView coverImage;
    private ImageView frameImage;
    /**
     * Null until setSkinSetting runs; bindTexts reads its theme field and therefore must not run
     * before it is assigned.
     */
    private SkinSettingDao.SkinSetting skinSetting;
    /**
     * Inserted by joinWithSeparators between groups of tags.
     */
    public final String separator = getResources().getString(R.string.kreader_common_separator);
    /**
     * Solid fill of the plain panel drawn over the last item's cover in the stacked layout.
     */
    private final int accentColor = getResources().getColor(R.color.bookshelf_book_text_linebreak_separater_value);
    /**
     * Instance initializers run after super(...) returns, so book is already assigned by the
     * superclass here, and this cast field is ready before the constructor calls buildLayout.
     */
    private BookshelfItem dataModel = (BookshelfItem) book;
    /**
     * Appended to the item count, as in "5" + countSuffix, for both countLabel and the accessory
     * panel's total field.
     */
    private String countSuffix = context.getResources().getString(R.string.cbz_paging_book_item_page_sub);

    /**
     * The field initializers above run between super and buildLayout, so separator, accentColor,
     * dataModel and countSuffix are usable while the views are built.
     */
    public BookshelfPageView(Context context, WindowManager wm, int bookSize, BookInfoSource book) {
        super(context, wm, bookSize, book);
        buildLayout(bottomLayout);
        // ViewGroups skip their own onDraw by default; clearing this flag makes the group take
        // part in the drawing pass.
        setWillNotDraw(false);
    }

    // Joins every third entry, starting at index 1, with the separator between groups
    private String joinWithSeparators(String[] items) {
        StringBuilder buffer = new StringBuilder();
        int total = items.length;
        // Dividing by 3.0 keeps the fraction so ceil rounds up: 7 items give ceil(2.33) = 3
        // groups, 6 items give 2, and 0 items give 0 and an empty result.
        int rows = (int) Math.ceil(total / 3.0);

        for (int iter = 0; iter < rows; iter++) {
            int targetIndex = iter * 3 + 1;
            // A last group shorter than two entries has no index 1 in it, so it counts as empty.
            // With 7 items the indices are 1, 4 and 7, and 7 is past the end (7 > 6), so that
            // group adds nothing.
            String segment = targetIndex > total - 1 ? "" : items[targetIndex];

            // The separator goes before every group after the first even when that group's entry
            // is empty, so the 7-item case yields items[1] + sep + items[4] + sep, ending in a
            // separator.
            if (iter > 0) {
                buffer.append(separator);
            }

            if (!EpubTextUtils.isNullOrEmpty(segment)) {
                buffer.append(segment);
            }
        }

        return buffer.toString();
    }

    /**
     * This counts items whose isReadOnly is true. Every item must be a BookRecord.
     */
    private int countReadPages() {
        // An empty item list gives 0. The whole list is walked on every call, and refreshDisplay
        // may call this twice in one pass.
        int count = 0;

        for (BookInfoSource page : dataModel.getItems()) {
            if (((BookRecord) page).isReadOnly()) {
                ++count;
            }
        }

        return count;
    }

    private void buildSinglePageLayout(RelativeLayout parent) {
        // Create content wrapper for cover and status indicators
        contentLayer = new RelativeLayout(context);
        // Same id in both layouts, so lookups by this id find the content layer whichever layout
        // was built.
        contentLayer.setId(R.id.bookshelf_book_content_layer);
        parent.addView(contentLayer, createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Load decorative frame overlay as backdrop
        frameImage = createImageView(context, ImageView.ScaleType.FIT_XY);
        frameImage.setImageResource(R.drawable.cbz_paging_book_cover_frame);
        RelativeLayout.LayoutParams frameParams = createLayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Starts INVISIBLE rather than GONE, so it keeps its place; updateVisibility and
        // refreshDisplay later show it when a read item exists.
        frameImage.setVisibility(View.INVISIBLE);
        // Attached to bottomLayout rather than to parent, so it fills the whole tile even if
        // buildLayout is given another container.
        bottomLayout.addView(frameImage, frameParams);

        // Overlay shown while the data is not ready
        overlayLayer = new RelativeLayout(context);
        RelativeLayout.LayoutParams overlayParams = createLayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parent.addView(overlayLayer, overlayParams);

        // These dimen resources are read with getFloat, so each must be declared as a float value,
        // not as a dimension with units.
        TypedValue workSpace1WidthTv = new TypedValue();
        getResources().getValue(R.dimen.mybook_workspace1_width_size, workSpace1WidthTv, true);
        float workSpace1WidthFactor = workSpace1WidthTv.getFloat();

        TypedValue workSpace1HeightTv = new TypedValue();
        getResources().getValue(R.dimen.mybook_workspace1_height_size, workSpace1HeightTv, true);
        float workSpace1HeightFactor = workSpace1HeightTv.getFloat();

        TypedValue workSpace1RitioTv = new TypedValue();
        getResources().getValue(R.dimen.mybook_ratio_workspace1, workSpace1RitioTv, true);
        float workSpace1Ratio = workSpace1RitioTv.getFloat();

        TypedValue workSpace2RitioTv = new TypedValue();
        getResources().getValue(R.dimen.mybook_margin_workspace2, workSpace2RitioTv, true);
        float workSpace2Ratio = workSpace2RitioTv.getFloat();

        // Add depth shadow panel behind cover for 3D effect
        ImageView shadowPanel1 = createImageView(context, ImageView.ScaleType.FIT_END);
        shadowPanel1.setBackgroundResource(R.drawable.cbz_paging_book_cover1_shadow_bg);
        // Width and height are shared by both shadow panels and the cover. The height is
        // coverHeight scaled by the height factor and then divided by the ratio factor, and the
        // casts truncate to whole pixels.
        RelativeLayout.LayoutParams params1 = createLayoutParams(
                (int)(metrics.itemWidth * workSpace1WidthFactor),
                (int)(metrics.coverHeight*workSpace1HeightFactor/workSpace1Ratio));
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayer.addView(shadowPanel1, params1);

        ImageView shadowPanel2 = createImageView(context, ImageView.ScaleType.FIT_END);
        shadowPanel2.setBackgroundResource(R.drawable.cbz_paging_book_cover1_shadow_bg);
        RelativeLayout.LayoutParams params2 = createLayoutParams(
                (int)(metrics.itemWidth * workSpace1WidthFactor),
                (int)(metrics.coverHeight*workSpace1HeightFactor/workSpace1Ratio));
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Each layer is shifted up and left from the bottom-right corner by one more step. With
        // itemWidth 200 and a factor of 0.05, this panel sits 10 px in and the cover 20 px in.
        params2.rightMargin = (int)(metrics.itemWidth * workSpace2Ratio);
        params2.bottomMargin = (int)(metrics.itemWidth * workSpace2Ratio);
        contentLayer.addView(shadowPanel2, params2);

        // Create cover image container
        coverImage = createImageView(context, ImageView.ScaleType.FIT_END);
        RelativeLayout.LayoutParams params3 = createLayoutParams(
                (int)(metrics.itemWidth * workSpace1WidthFactor),
                (int)(metrics.coverHeight*workSpace1HeightFactor/workSpace1Ratio));
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Twice the panel offset puts the cover in front of both shadows, and it is added after
        // them, so it draws on top.
        params3.rightMargin = (int)(metrics.itemWidth * workSpace2Ratio*2);
        params3.bottomMargin = (int)(metrics.itemWidth * workSpace2Ratio*2);
        contentLayer.addView(coverImage, params3);

        // Label showing the number of items
        countLabel = new TextView(context);
        countLabel.setTextColor(context.getResources().getColor(R.color.bookshelf_book_text_volume_color));
        // Only the listed bookSize values set a size; any other value keeps the TextView's default
        // text size.
        if (KreaderBaseActivity.sIsTablet) {
            // Tablet text sizes
            switch (bookSize) {
                case 2:
                case 4:
                    countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.bookshelf_book_text_volume_textsize1));
                    break;
                case 6:
                    countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.bookshelf_book_text_volume_textsize2));
                    break;
                case 8:
                    countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.bookshelf_book_text_volume_textsize3));
                    break;
                case 10:
                    countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.bookshelf_book_text_volume_textsize4));
                    break;
                case 12:
                    countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.bookshelf_book_text_volume_textsize5));
                    break;
                case 14:
                    countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.bookshelf_book_text_volume_textsize6));
                    break;
            }
        } else {
            // Phone text sizes
            switch (bookSize) {
                case 1:
                case 2:
                    countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.bookshelf_book_text_volume_textsize1));
                    break;
                case 3:
                    countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.bookshelf_book_text_volume_textsize2));
                    break;
                case 4:
                    countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.bookshelf_book_text_volume_textsize3));
                    break;
                case 5:
                    countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.bookshelf_book_text_volume_textsize4));
                    break;
            }
        }

        // Translucent dark fill behind the count (alpha 76 of 255, about 30 percent) so the text
        // stays readable over the cover.
        countLabel.setBackgroundColor(Color.argb(76, 62, 48, 37));
        countLabel.setGravity(Gravity.CENTER_VERTICAL);
        countLabel.setPadding(
                LayoutUtils.dpToPx(context, 10f), 0,
                LayoutUtils.dpToPx(context, 10f), 0);
        // The badge height comes from metrics.iconMargin; it is anchored to the bottom end corner,
        // over the cover added before it.
        RelativeLayout.LayoutParams params4 = createLayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, metrics.iconMargin);
        params4.addRule(RelativeLayout.ALIGN_PARENT_END);
        params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        contentLayer.addView(countLabel, params4);

        // Progress indicator, hidden until shown
        progressView = new FontSizeView(context);

        RelativeLayout.LayoutParams params5 = createLayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params5.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Starts GONE; refreshDisplay and onToggleSelected set it VISIBLE after calling update.
        progressView.setVisibility(View.GONE);
        parent.addView(progressView, params5);

        // Fills overlayLayer, so the gradient shows only while the overlay is visible, that is,
        // while data is not ready.
        shadowImage = createImageView(context, ImageView.ScaleType.FIT_XY);
        shadowImage.setBackgroundResource(R.drawable.shelf_book_gradient);
        RelativeLayout.LayoutParams shadowParam = createLayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlayLayer.addView(shadowImage, shadowParam);
    }

    private void buildStackedLayout(RelativeLayout parent) {
        // Use screen width for book cover placement
        int screenWidth = LayoutUtils.getScreenWidth(context);

        TypedValue stackMarginTv = new TypedValue();
        getResources().getValue(R.dimen.mybook_stack_margin_rate, stackMarginTv, true);
        float stackMarginFactor = stackMarginTv.getFloat();
        frameImage = createImageView(context, ImageView.ScaleType.FIT_XY);
        frameImage.setImageResource(R.drawable.cbz_paging_book_cover_stack_frame);
        RelativeLayout.LayoutParams frameParams = createLayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        frameImage.setVisibility(View.INVISIBLE);
        bottomLayout.addView(frameImage, frameParams);

        // Calculate cover dimensions using layout metrics
        RelativeLayout coverLayout = new RelativeLayout(context);
        // Multiplying before the integer division keeps precision: itemWidth 300 with a min rate 3
        // and a rate 4 gives 900 / 4 = 225 px, whereas dividing first would give 300 * 0 = 0.
        RelativeLayout.LayoutParams params1 = createLayoutParams(
                metrics.itemWidth*context.getResources().getInteger(R.integer.mybook_stack_width_rate_min)/context.getResources().getInteger(R.integer.mybook_stack_width_rate),
                metrics.coverHeight);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        int leftMargin = (int)(stackMarginFactor * screenWidth);
        // On tablets the right margin is a fixed 5 px, not the screen-relative margin.
        int rightMargin = KreaderBaseActivity.sIsTablet ? 5 : leftMargin;
        params1.setMargins(leftMargin, leftMargin, rightMargin, 0);
        // The accessory view below is placed with RIGHT_OF this id, so the id has to be set on
        // coverLayout.
        coverLayout.setId(R.id.bookshelf_book4frame_cover);
        parent.addView(coverLayout, params1);

        // Create inner container for cover elements
        contentLayer = new RelativeLayout(context);
        contentLayer.setId(R.id.bookshelf_book_content_layer);
        RelativeLayout.LayoutParams params2 = createLayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        coverLayout.addView(contentLayer, params2);

        // Display wrap accessory view on the right side
        View wrapAccessoryView = LayoutInflater.from(context).inflate(
                R.layout.cbz_paging_bookshelf_item_wrap, null);

        // The accessory view was inflated with a null root, so it has no layout params of its own
        // and takes these: full remaining width and the cover's height.
        RelativeLayout.LayoutParams params3 = createLayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, metrics.coverHeight);
        params3.addRule(RelativeLayout.RIGHT_OF,  R.id.bookshelf_book4frame_cover);

        TypedValue sideWidthfactor = new TypedValue();
        getResources().getValue(R.dimen.mybook_side_width_size, sideWidthfactor, true);
        // The top margin matches the cover's top margin (leftMargin), so the panel lines up with
        // the cover.
        params3.setMargins((int)(sideWidthfactor.getFloat()*screenWidth), leftMargin,leftMargin,0);
        parent.addView(wrapAccessoryView, params3);
        
        // Overlay shown while the data is not ready
        RelativeLayout.LayoutParams params4 = createLayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Added to coverLayout after contentLayer, so the loading overlay covers only the cover
        // area and draws above it.
        overlayLayer = new RelativeLayout(context);
        coverLayout.addView(overlayLayer, params4);

        TypedValue workSpace1RitioTv = new TypedValue();
        getResources().getValue(R.dimen.mybook_stack_cover_width_rate, workSpace1RitioTv, true);
        float workSpace1Ratio = workSpace1RitioTv.getFloat();
        
        TypedValue workSpace2RitioTv = new TypedValue();
        getResources().getValue(R.dimen.mybook_ratio_workspace2, workSpace2RitioTv, true);
        float workSpace2Ratio = workSpace2RitioTv.getFloat();
        // Cover of the last item, at the top end
        ImageView backCover = new ImageView(context);

        // Height comes from width: with params1.width 225 and factors 0.8 and 1.4, the back cover
        // is 180 x 252 px, anchored top-end.
        RelativeLayout.LayoutParams params5 = createLayoutParams(
                (int)(params1.width * workSpace1Ratio),
                (int)(params1.width * workSpace1Ratio * workSpace2Ratio));
        params5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params5.addRule(RelativeLayout.ALIGN_PARENT_END);

        contentLayer.addView(backCover, params5);

        // Plain colored panel over the last item's cover
        View paper = createImageView(context, ImageView.ScaleType.FIT_XY);
        // Same size and anchor as backCover and added after it, so this panel draws directly over
        // the last item's cover.
        paper.setBackgroundColor(accentColor);
        RelativeLayout.LayoutParams paperParam = createLayoutParams(
                (int)(params1.width * workSpace1Ratio), 
                (int)(params1.width * workSpace1Ratio * workSpace2Ratio));
        paperParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paperParam.addRule(RelativeLayout.ALIGN_PARENT_END);
        contentLayer.addView(paper, paperParam);

        coverImage = new ImageView(context);

        // Same size as backCover but anchored bottom-start and added last, so the first item's
        // cover sits in front at the lower left.
        RelativeLayout.LayoutParams params6 = createLayoutParams(
                (int)(params1.width * workSpace1Ratio),
                (int)(params1.width * workSpace1Ratio * workSpace2Ratio));
        coverImage.setAdjustViewBounds(true);
        params6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params6.addRule(RelativeLayout.ALIGN_PARENT_START);
        contentLayer.addView(coverImage, params6);

        shadowImage = createImageView(context, ImageView.ScaleType.FIT_XY);
        shadowImage.setBackgroundResource(R.drawable.shelf_book_gradient);
        RelativeLayout.LayoutParams shadowParam = createLayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlayLayer.addView(shadowImage, shadowParam);
        
        progressView = new FontSizeView(context);
        RelativeLayout.LayoutParams params = createLayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressView.setVisibility(View.GONE);
        
        // Separate container for the progress indicator, sized like the cover area
        RelativeLayout coverWrapLayout = new RelativeLayout(context);

        // Same size as coverLayout but without its margins, so the progress view is centred on the
        // unshifted cover area; it is added later, so it draws above the covers.
        RelativeLayout.LayoutParams params2s = createLayoutParams(
                metrics.itemWidth*context.getResources().getInteger(R.integer.mybook_stack_width_rate_min)/context.getResources().getInteger(R.integer.mybook_stack_width_rate),
                metrics.coverHeight);
        params2s.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        parent.addView(coverWrapLayout, params2s);
        coverWrapLayout.addView(progressView, params);
        // get(0) and the last-index lookup need a non-empty item list. With one item, both covers
        // show that same item.
        BookInfoSource cover1 = dataModel.getItems().get(0);
        // The layout params hold fixed pixel sizes computed above, so this Rect gives the loader
        // the exact target size of the image.
        Rect rect1 = new Rect(0, 0, coverImage.getLayoutParams().width, coverImage.getLayoutParams().height);
        BookImageCache.loadPermanentWithScaleType(cover1.getVersion(), cover1.getThumbnailUrl(), coverImage, context,
                null, rect1, true, 0);
        BookInfoSource cover2 = dataModel.getItems().get(dataModel.getItems().size() - 1);
        Rect rect2 = new Rect(0, 0, backCover.getLayoutParams().width, backCover.getLayoutParams().height);
        BookImageCache.loadPermanentWithScaleType(cover2.getVersion(), cover2.getThumbnailUrl(), backCover, context,
                null, rect2, true, 2);
        // Title label shown in the tag area of the accessory view
        BookInfoSource info = dataModel.getItems().get(0);
        String title = info.getSubtitle();
        titleLabel = new TextView(context);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.mybookshelf_cover_txt_size_min));
        titleLabel.setBackground(context.getResources().getDrawable(R.drawable.new_moji_frame));
        titleLabel.setGravity(Gravity.CENTER);
        // The view with this id must be a LinearLayout, or the cast throws.
        View wrapEmptyView = (LinearLayout) wrapAccessoryView.findViewById(R.id.wrap_empty_view);
        wrapEmptyView.setVisibility(View.GONE);
        LinearLayout tagLayout = (LinearLayout) wrapAccessoryView.findViewById(R.id.wrap_tag_layout);
        
        // The empty-view row stays GONE for a null or empty subtitle. The label is still added to
        // the tag row below, but without text.
        if (!TextUtils.isEmpty(title)) {
            wrapEmptyView.setVisibility(View.VISIBLE);
            titleLabel.setText(title);
        }
        
        // Row height is labelMargin minus the divider width in pixels, centred vertically in the
        // tag layout.
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, metrics.labelMargin-this.getResources().getDimensionPixelSize(R.dimen.kreader_viewdivider_width));
        tagParams.gravity = Gravity.CENTER_VERTICAL;
        tagLayout.addView(titleLabel, tagParams);

        // For the build variant checked here, the rating rule below never applies and the label
        // keeps its visibility.
        if (BuildVariant.isBwBuild()) {
            return;
        }
        // The label is hidden for these rating values
        if (info.getRating() == 201 || info.getRating() == 202
                || info.getRating() == 203 || info.getRating() == 209) {
            // INVISIBLE keeps the label's space in the tag row, so the neighbouring views do not
            // move.
            titleLabel.setVisibility(View.INVISIBLE);
        }
    }

    private void updateVisibility() {
        // While not ready, only the overlay (with its gradient) shows, and progress and frame are
        // hidden. The ready branch leaves progressView untouched.
        if(!isDataReady()) {
            contentLayer.setVisibility(View.GONE);
            overlayLayer.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
            frameImage.setVisibility(View.INVISIBLE);
            return;
        }
        contentLayer.setVisibility(View.VISIBLE);
        overlayLayer.setVisibility(View.GONE);

        // Show read status frame only when at least one book is read
        int readCount = countReadPages();
        // Any item with isReadOnly set, even one of many, turns the frame on.
        if (readCount > 0) {
            frameImage.setVisibility(View.VISIBLE);
        } else {
            frameImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This requires skinSetting to be set and the stacked layout to be built. The ids are looked up
     * under parent, which is bottomLayout, so they must exist in the inflated accessory layout.
     */
    private void bindTexts(RelativeLayout parent) {
        // Bind metadata to accessory view text fields
        BookInfoSource info = dataModel.getItems().get(0);
        TextView publisherV = (TextView )parent.findViewById(R.id.wrap_publicsher);
        TextView sumV = (TextView )parent.findViewById(R.id.wrap_sum_publish);
        TextView tagV = (TextView )parent.findViewById(R.id.wrap_tag_publish);
        TextView ruby = (TextView )parent.findViewById(R.id.wrap_ruby_text);
        TextView authorT = (TextView )parent.findViewById(R.id.wrap_author_text);
        TextView authorV = (TextView )parent.findViewById(R.id.wrap_author_publish);
        
        // Theme 1 gets its own colour set and marks the title selected. Every other theme value,
        // including 0, gets the default set.
        if (skinSetting.theme != 1) {
        	titleLabel.setTextColor(context.getResources().getColor(R.color.bookshelf_book_text_color));
        	titleLabel.setSelected(false);
        	publisherV.setTextColor(context.getResources().getColor(R.color.bookshelf_book_text_volume_color));
        	sumV.setTextColor(context.getResources().getColor(R.color.bookshelf_book_text_volume_color));
        	tagV.setTextColor(context.getResources().getColor(R.color.bookshelf_book_text_volume_color));
        	ruby.setTextColor(context.getResources().getColor(R.color.bookshelf_book_text_volume_color));
        	authorT.setTextColor(context.getResources().getColor(R.color.new_mybookshelf_name_color));
        	authorV.setTextColor(context.getResources().getColor(R.color.new_mybookshelf_name_color));
        } else {
        	titleLabel.setTextColor(context.getResources().getColor(R.color.vertical_text_color));
        	titleLabel.setSelected(true);
        	publisherV.setTextColor(context.getResources().getColor(R.color.bookshelf_book_text_color));
        	sumV.setTextColor(context.getResources().getColor(R.color.bookshelf_book_text_color));
        	tagV.setTextColor(context.getResources().getColor(R.color.bookshelf_book_text_color));
        	ruby.setTextColor(context.getResources().getColor(R.color.bookshelf_book_text_color));
        	authorT.setTextColor(context.getResources().getColor(R.color.vertical_text_color_load));
        	authorV.setTextColor(context.getResources().getColor(R.color.vertical_text_color_load));
        }
        // authorT and authorV only get colours here. The other four fields get text from the first
        // item, and the total comes from the whole list.
        publisherV.setText(info.getFormat());
        // A group of 5 items shows "5" followed by countSuffix, the same text updateCountText puts
        // on countLabel.
        sumV.setText(dataModel.getItems().size()+countSuffix);
        tagV.setText(joinWithSeparators(info.getTags()));
        ruby.setText(info.getAuthorKana());
    }

    private void updateCountText() {
        // Load the first item's cover and show the item count
        BookInfoSource info = dataModel.getItems().get(0);
        // Used only in the single-page layout, where coverImage has fixed pixel params, and it
        // needs a non-empty item list.
        Rect rect1 = new Rect(0, 0, coverImage.getLayoutParams().width, coverImage.getLayoutParams().height);
        BookImageCache.loadPermanentWithScaleType(info.getVersion(), info.getThumbnailUrl(), coverImage, context,
                null, rect1, true, 3);
        countLabel.setText(dataModel.getItems().size()+countSuffix);
    }

    @Override
    protected void refreshDisplay() {
        // NORMAL mode hides both indicators whatever the data state; the other modes go on to the
        // read-count logic.
        if (displayMode == DisplayMode.NORMAL) {
            progressView.setVisibility(View.INVISIBLE);
            frameImage.setVisibility(View.INVISIBLE);
            return;
        }

        // The frame is shown only when the data is ready and at least one item has isReadOnly
        // set.
        if (countReadPages() > 0 && isDataReady()) {
            frameImage.setVisibility(View.VISIBLE);
        } else {
            frameImage.setVisibility(View.INVISIBLE);
        }
        // countReadPages in the condition above is evaluated before isDataReady, so it walks the
        // items even when data is not ready.
        if(!isDataReady()) {
            progressView.setVisibility(View.INVISIBLE);
            return;
        }
        // The progress view gets the number of read items together with bookSize, not the total
        // item count.
        progressView.update(countReadPages(), bookSize);
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onToggleSelected(BookInfoSource book, Boolean checked) {
        // The frame is shown whenever the group has items
        if (dataModel.getItems().size() > 0) {
            // Both branches show progressView with the total item count; only the frame depends on
            // the list being non-empty.
            frameImage.setVisibility(View.VISIBLE);
            progressView.update(dataModel.getItems().size(), bookSize);
            progressView.setVisibility(View.VISIBLE);
        } else {
            frameImage.setVisibility(View.INVISIBLE);
            progressView.update(dataModel.getItems().size(), bookSize);
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // These static flags are shared by every tile, so while either is set no tile reacts to
        // clicks.
        if (BookshelfViewPagerActivity.editModeActive || BookshelfViewPagerActivity.editModeLocked) {
            return;
        }

        // Without a listener, the click only refreshes visibility.
        if (bookClickListener == null) {
            updateVisibility();
            return;
        }

        // Passes the whole group (book), not a single item, then refreshes visibility in case
        // readiness or read state changed.
        bookClickListener.onBookOpened(book);
        updateVisibility();
    }

    protected void buildLayout(RelativeLayout parent) {
        // Stacked layout for bookSize 2 on tablets and for bookSize 1 on any device. A tablet with
        // bookSize 1 falls through to the inner check and is stacked too. Every other size gets
        // the single-page layout.
        if (KreaderBaseActivity.sIsTablet && bookSize == 2) {
            buildStackedLayout(parent);
            // updateVisibility needs contentLayer, overlayLayer, progressView and frameImage,
            // which both builders create, so it must run after building.
            updateVisibility();
        } else {
            if (bookSize == 1) {
                buildStackedLayout(parent);
                updateVisibility();
            } else {
                buildSinglePageLayout(parent);
                updateVisibility();
            }
        }
    }

    public boolean isDataReady() {
        // Same object as dataModel, cast again on each call.
        return ((BookshelfItem) book).isReady();
    }

    public void setSkinSetting(SkinSettingDao.SkinSetting skinSetting) {
        this.skinSetting = skinSetting;
        // These checks must match buildLayout's choice: bindTexts needs the stacked views and
        // titleLabel, and updateCountText needs countLabel, which only the single-page layout
        // creates.
        if (KreaderBaseActivity.sIsTablet && bookSize == 2) {
            bindTexts(bottomLayout);
        } else if (bookSize == 1) {
            bindTexts(bottomLayout);
        } else {
            updateCountText();
        }
    }

}
