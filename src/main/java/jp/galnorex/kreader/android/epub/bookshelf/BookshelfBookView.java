/*
 * Builds and refreshes one book tile on the bookshelf, in one of two layouts. Size 1, or size 2 on
 * tablets, gets a wide row with a cover column on the left and an inflated detail panel on the
 * right. Every other size gets a cover-only tile. The constructor builds the view tree through
 * updateContent, which also loads the cover and sets the reading-state views, download indicators
 * and selection overlay; applyLoginVisibility then hides state views by the book's getVolume value
 * and the login status. bindView must follow, attaching the title, state icons and counter row
 * through bindDetails or updateContentLayout and then buildInfoLayout.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;

import app.bookshelf.ui.BookRecord;

import app.db.SkinSettingDao.SkinSetting;

import app.sync.ProductInfo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

/**
 * Relies on base-class state it does not declare: context, book, bookSize, metrics, bottomLayout,
 * topLayout, selected and displayMode are all read or written here. The view-building code assumes
 * context, book and metrics are ready by the time this constructor's body runs, because the super
 * call comes first.
 */
class BookshelfBookView extends BookshelfItemView {
    /**
     * Counter text in the icon row. Its text comes from updateStatusViews, and its colour from
     * displayConfig.addButtonIcon in addIconRow, which replaces the colour set in initIconViews.
     */
    private TextView countText;
    /**
     * theme == 1 selects one set of drawables and colours everywhere in this class; any other
     * value selects the other set. It must be stored before updateContent runs, since every init
     * method reads it.
     */
    private SkinSetting displayConfig;
    /**
     * Created only by initWideLayout and stays null in the cover layout, which is why
     * updateExpiryLabel picks its parent with the same size test.
     */
    protected RelativeLayout coverContainer;
    /**
     * Cover image; it is added to bottomLayout in the cover layout and to coverContainer in the
     * wide layout.
     */
    private ImageView coverImage;
    /**
     * Selection marker over the cover. Its image follows the selected state, and its visibility
     * follows displayMode in refreshDisplay.
     */
    private ImageView statusIcon;
    private ImageView coverBackground;
    /**
     * Reading-state label. Neither init method attaches it; it only gets a parent later, in
     * bindDetails or buildInfoLayout.
     */
    private TextView titleText;
    /**
     * leftIcon and rightIcon are icon alternatives to titleText, used for sizes where the text
     * label is not shown.
     */
    private ImageView leftIcon;
    private ImageView rightIcon;
    private ImageView badgeIcon;
    /**
     * Half-transparent tinted layer shown while the tile is selected.
     */
    private ImageView overlayImage;
    /**
     * Shown while this book's download is active or queued.
     */
    private ImageView cornerIcon;
    /**
     * Holds the download progress view while a download is active.
     */
    private LinearLayout previewContainer;
    /**
     * When true, bindDetails hides the subtitle, genre, author and contents views instead of
     * filling them.
     */
    private boolean highlighted;
    /**
     * Detail panel inflated only in the wide layout; bindDetails looks up its children by id.
     */
    private View contentView;
    /**
     * Optional; notified by onToggleSelected.
     */
    private OnChangeListener listener;
    /**
     * 24 × 60 × 60 × 1000, the number of milliseconds in a day.
     */
    private final long dayMillis = 86400000;

    /**
     * Called by onToggleSelected after the record's checked flag has been written, so a listener
     * reading bookRecord sees the new value.
     */
    public interface OnChangeListener {
        void onChanged(BookRecord bookRecord, boolean checked);
    }

    /**
     * Same as the full constructor with highlighted false.
     */
    public BookshelfBookView(Context context, WindowManager manager, int bookSize, BookInfoSource book, SkinSetting displayConfig) {
        this(context, manager, bookSize, book, displayConfig, false);
    }

    /**
     * Order matters here. displayConfig, selected and highlighted are stored before updateContent,
     * because the build reads displayConfig throughout and the selection state at its end. The
     * visibility checks run last so they can hide views that updateContent just made visible.
     * selected is taken from isReadOnly only when the book is a BookRecord; otherwise it keeps the
     * base-class value.
     */
    public BookshelfBookView(Context context, WindowManager manager, int bookSize, BookInfoSource book, SkinSetting displayConfig, boolean highlighted) {
        super(context, manager, bookSize, book);
        this.displayConfig = displayConfig;
        // ViewGroups skip their own onDraw by default; clearing this flag lets the view draw
        // itself.
        setWillNotDraw(false);
        if (this.book instanceof BookRecord) {
            this.selected = ((BookRecord) this.book).isReadOnly();
        }
        this.highlighted = highlighted;
        updateContent();
        // Each of these views is either left as updateContent set it or set GONE;
        // applyLoginVisibility never makes a view visible.
        applyLoginVisibility(this.book, this.titleText);
        applyLoginVisibility(this.book, this.leftIcon);
        applyLoginVisibility(this.book, this.rightIcon);
        applyLoginVisibility(this.book, this.countText);
        applyLoginVisibility(this.book, this.badgeIcon);
    }

    /**
     * Builds the cover-only tile inside bottomLayout. Children are added in drawing order, so
     * later ones paint over earlier ones: cover image, cover background, tinted overlay, status
     * icon, optional expiry label, corner icon, then the progress container. The icon-row views
     * are created last through initIconViews but are not attached here.
     */
    private void initCoverLayout() {
        RelativeLayout.LayoutParams coverLayout = createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.coverImage = createImageView(this.context, ImageView.ScaleType.FIT_END);
        coverLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        coverLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // coverImage and coverBackground share coverLayout, so both sit centred and bottom-aligned
        // in the same box.
        this.bottomLayout.addView(this.coverImage, coverLayout);
        this.coverBackground = createImageView(this.context, ImageView.ScaleType.FIT_XY);
        this.bottomLayout.addView(this.coverBackground, coverLayout);
        this.titleText = new TextView(this.context);
        this.titleText.setTypeface(Typeface.DEFAULT_BOLD);
        // Side padding is 4 dp converted to pixels; top and bottom padding are 2 raw pixels.
        this.titleText.setPadding(LayoutUtils.dpToPx(this.context, 4.0f), 2, LayoutUtils.dpToPx(this.context, 4.0f), 2);
        this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165700));
        this.titleText.setGravity(Gravity.CENTER);
        if (this.displayConfig.theme == 1) {
            this.titleText.setBackground(this.context.getResources().getDrawable(2131231448));
        } else {
            this.titleText.setBackground(this.context.getResources().getDrawable(2131231447));
        }
        // Hidden until updateContent decides which state view to show.
        this.titleText.setVisibility(View.GONE);
        RelativeLayout.LayoutParams overlayLayout = createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.overlayImage = createImageView(this.context, ImageView.ScaleType.FIT_XY);
        this.overlayImage.setImageResource(2131230954);
        int color = ContextCompat.getColor(this.context, 2131099949);
        Drawable overlayDrawable = this.overlayImage.getDrawable();
        if (overlayDrawable != null) {
            // Alpha 128 of 255 is about half opacity. SRC_IN replaces the drawable's colours with
            // the resource colour while keeping its shape. The null check covers an ImageView left
            // without a drawable.
            overlayDrawable.setAlpha(128);
            overlayDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        // Stays hidden until the tile is selected; onToggleSelected and the end of updateContent
        // switch it.
        this.overlayImage.setVisibility(View.INVISIBLE);
        this.bottomLayout.addView(this.overlayImage, overlayLayout);
        RelativeLayout.LayoutParams statusLayout = createLayoutParams(this.metrics.badgeSize, this.metrics.badgeSize);
        statusLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.statusIcon = new ImageView(this.context);
        this.statusIcon.setVisibility(View.INVISIBLE);
        this.bottomLayout.addView(this.statusIcon, statusLayout);
        // Must run after the layers above are added, so the expiry label draws over the cover and
        // overlay. In this layout it attaches to bottomLayout, because coverContainer is still
        // null.
        updateExpiryLabel();
        RelativeLayout.LayoutParams cornerLayout = createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.cornerIcon = createImageView(this.context, ImageView.ScaleType.FIT_XY);
        this.cornerIcon.setImageResource(2131231479);
        this.cornerIcon.setVisibility(View.INVISIBLE);
        this.bottomLayout.addView(this.cornerIcon, cornerLayout);
        RelativeLayout.LayoutParams previewLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        previewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.previewContainer = new LinearLayout(this.context);
        // Scales the progress container to 75 % of its width about its centre, leaving equal space
        // on both sides.
        this.previewContainer.setScaleX(0.75f);
        this.bottomLayout.addView(this.previewContainer, previewLayout);
        // The icon-row views made here are attached later, by buildInfoLayout through
        // updateContentLayout.
        initIconViews();
    }

    /**
     * Builds the wide row: a fixed-width cover column at the left in its own container, and a
     * detail panel inflated to its right. Both margins are fractions of the screen width read from
     * float resources; for example, a 1080 px screen and a fraction of 0.03 give coverMargin (int)
     * 32.4 = 32. Status, corner and progress layers are added to bottomLayout after the panel, so
     * they paint above the cover column.
     */
    private void initWideLayout() {
        TypedValue leftMarginPercent = new TypedValue();
        // getValue with resolveRefs true follows resource references before getFloat reads the
        // stored float.
        getResources().getValue(2131165552, leftMarginPercent, true);
        float marginFraction = leftMarginPercent.getFloat();
        this.overlayImage = createImageView(this.context, ImageView.ScaleType.FIT_XY);
        this.overlayImage.setImageResource(2131230956);
        int color = ContextCompat.getColor(this.context, 2131099949);
        Drawable overlayDrawable = this.overlayImage.getDrawable();
        if (overlayDrawable != null) {
            overlayDrawable.setAlpha(128);
            overlayDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        RelativeLayout.LayoutParams overlayLayout = createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.overlayImage.setVisibility(View.INVISIBLE);
        this.bottomLayout.addView(this.overlayImage, overlayLayout);
        int screenWidth = LayoutUtils.getScreenWidth(this.context);
        // Multiplying before dividing keeps integer precision. If the two integer resources held 2
        // and 5, itemWidth 600 would give 1200 / 5 = 240, while dividing first would give 600 × (2
        // / 5) = 0.
        int coverWidth = (this.metrics.itemWidth * this.context.getResources().getInteger(2131361803)) / this.context.getResources().getInteger(2131361802);
        RelativeLayout.LayoutParams flipLayout = createLayoutParams(coverWidth, LayoutParams.MATCH_PARENT);
        flipLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int coverMargin = (int) (screenWidth * marginFraction);
        flipLayout.setMargins(coverMargin, coverMargin, 0, 0);
        this.coverContainer = new RelativeLayout(this.context);
        // The id lets dialogContainer be placed RIGHT_OF this container below; RelativeLayout
        // resolves that rule by sibling id.
        this.coverContainer.setId(2131296847);
        this.bottomLayout.addView(this.coverContainer, flipLayout);
        RelativeLayout.LayoutParams coverImageLayout = createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        coverImageLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        coverImageLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        this.coverImage = new ImageView(this.context);
        // Lets the image adjust its bounds to keep the cover's aspect ratio inside the container.
        this.coverImage.setAdjustViewBounds(true);
        this.coverContainer.addView(this.coverImage, coverImageLayout);
        RelativeLayout.LayoutParams coverOverlayLayout = createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        RelativeLayout overlayContainer = new RelativeLayout(this.context);
        // Holds coverBackground above the cover image inside the same container.
        this.coverContainer.addView(overlayContainer, coverOverlayLayout);
        RelativeLayout.LayoutParams statusLayout = createLayoutParams(this.metrics.badgeSize, this.metrics.badgeSize);
        statusLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.titleText = new TextView(this.context);
        this.titleText.setPadding(LayoutUtils.dpToPx(this.context, 4.0f), LayoutUtils.dpToPx(this.context, 2.0f), LayoutUtils.dpToPx(this.context, 4.0f), LayoutUtils.dpToPx(this.context, 2.0f));
        this.titleText.setTypeface(Typeface.DEFAULT_BOLD);
        this.titleText.setGravity(Gravity.CENTER);
        if (this.displayConfig.theme == 1) {
            this.titleText.setBackground(this.context.getResources().getDrawable(2131231448));
        } else {
            this.titleText.setBackground(this.context.getResources().getDrawable(2131231447));
        }
        // Creates the icon views before updateExpiryLabel and the later steps; they are attached
        // only when bindDetails runs.
        initIconViews();
        TypedValue topMarginPercent = new TypedValue();
        getResources().getValue(2131165545, topMarginPercent, true);
        float marginFraction2 = topMarginPercent.getFloat();
        RelativeLayout dialogContainer = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams dialogLayout = createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Anchors the detail panel to the right of the cover column through the id set above. The
        // top and right margins reuse coverMargin, so the panel lines up with the cover's top
        // edge.
        dialogLayout.addRule(RelativeLayout.RIGHT_OF, 2131296847);
        dialogLayout.leftMargin = (int) (screenWidth * marginFraction2);
        dialogLayout.topMargin = coverMargin;
        dialogLayout.rightMargin = coverMargin;
        this.bottomLayout.addView(dialogContainer, dialogLayout);
        // Inflated without a parent and kept in contentView. bindDetails looks up its child views
        // by id, so it only works after this layout was built.
        this.contentView = LayoutInflater.from(this.context).inflate(2131492908, (ViewGroup) null);
        dialogContainer.addView(this.contentView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Same width formula as coverWidth above.
        int flipWidth = (this.metrics.itemWidth * this.context.getResources().getInteger(2131361803)) / this.context.getResources().getInteger(2131361802);
        this.coverBackground = createImageView(this.context, ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams backgroundLayout = createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlayContainer.addView(this.coverBackground, backgroundLayout);
        RelativeLayout statusContainer = new RelativeLayout(this.context);
        createLayoutParams(flipWidth, LayoutParams.MATCH_PARENT).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Reuses flipLayout, so the status container covers the cover column with the same size,
        // alignment and margins.
        this.bottomLayout.addView(statusContainer, flipLayout);
        this.statusIcon = new ImageView(this.context);
        this.statusIcon.setVisibility(View.INVISIBLE);
        statusContainer.addView(this.statusIcon, statusLayout);
        // Runs after coverContainer exists, because in this layout the expiry label is added to
        // coverContainer.
        updateExpiryLabel();
        RelativeLayout.LayoutParams expiryLayout = createLayoutParams(flipWidth, LayoutParams.MATCH_PARENT);
        expiryLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Same margins as the cover column, so the corner icon lines up over the cover.
        expiryLayout.setMargins(coverMargin, coverMargin, 0, 0);
        this.cornerIcon = createImageView(this.context, ImageView.ScaleType.FIT_XY);
        this.cornerIcon.setImageResource(2131231479);
        this.cornerIcon.setVisibility(View.INVISIBLE);
        this.bottomLayout.addView(this.cornerIcon, expiryLayout);
        RelativeLayout.LayoutParams previewLayout = createLayoutParams(flipWidth, LayoutParams.MATCH_PARENT);
        previewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this.previewContainer = new LinearLayout(this.context);
        // The progress container takes the cover column's width and is scaled to 75 %
        // horizontally.
        this.previewContainer.setScaleX(0.75f);
        this.bottomLayout.addView(this.previewContainer, previewLayout);
    }

    /**
     * Creates the two state icons, the badge and the counter text, all GONE. The state code in
     * updateContent and updateStatusViews decides which become visible, and addIconRow attaches
     * them and restyles the badge and counter.
     */
    private void initIconViews() {
        this.leftIcon = createImageView(this.context, ImageView.ScaleType.FIT_CENTER);
        if (this.displayConfig.theme == 1) {
            this.leftIcon.setBackgroundResource(2131230929);
        } else {
            this.leftIcon.setBackgroundResource(2131230928);
        }
        this.rightIcon = createImageView(this.context, ImageView.ScaleType.FIT_CENTER);
        if (this.displayConfig.theme == 1) {
            this.rightIcon.setBackgroundResource(2131230951);
        } else {
            this.rightIcon.setBackgroundResource(2131230950);
        }
        this.leftIcon.setVisibility(View.GONE);
        this.rightIcon.setVisibility(View.GONE);
        this.badgeIcon = createImageView(this.context, ImageView.ScaleType.FIT_CENTER);
        this.badgeIcon.setImageResource(2131230939);
        this.badgeIcon.setVisibility(View.GONE);
        this.countText = new TextView(this.context);
        this.countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165711));
        // This colour is replaced by the addButtonIcon colour once addIconRow runs.
        this.countText.setTextColor(this.context.getResources().getColor(2131099827));
        this.countText.setIncludeFontPadding(false);
        this.countText.setTypeface(Typeface.DEFAULT_BOLD);
        this.countText.setVisibility(View.GONE);
    }

    /**
     * Builds a horizontal row of title, state icons and a badge/counter strip, and appends it to
     * parentLayout. With compactMode true, from updateContentLayout, an empty weighted filler goes
     * into parentLayout first and titleText joins the row. With false, from bindDetails, titleText
     * already has a parent in the detail panel; adding it again would throw IllegalStateException.
     * Text and icon sizes come from dimension resources chosen by device type and bookSize.
     */
    private void buildInfoLayout(LinearLayout parentLayout, Boolean compactMode) {
        LinearLayout infoRow = new LinearLayout(this.context);
        infoRow.setOrientation(LinearLayout.HORIZONTAL);
        infoRow.setGravity(15);
        if (compactMode.booleanValue()) {
            TextView filler = new TextView(this.context);
            LinearLayout.LayoutParams fillerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fillerParams.weight = 1.0f;
            parentLayout.addView(filler, fillerParams);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleParams.gravity = 16;
            infoRow.addView(this.titleText, titleParams);
        }
        // icon and text sizes depend on the shelf size; unknown sizes get no icon row
        if (!KreaderBaseActivity.sIsTablet) {
            // Phone sizes 1 to 3 set both the title and counter text sizes. Sizes 4 and 5 keep the
            // title size set in initCoverLayout, and size 5 also hides the counter and pads the
            // badge by one pixel at top and bottom.
            if (this.bookSize == 1) {
                LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165695), (int) this.context.getResources().getDimension(2131165695));
                this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165706));
                this.countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165712));
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165683), (int) this.context.getResources().getDimension(2131165683));
                labelParams.gravity = 17;
                labelParams.leftMargin = (int) this.context.getResources().getDimension(2131165705);
                addIconRow(infoRow, statusParams, labelParams);
            } else if (this.bookSize == 2) {
                LinearLayout.LayoutParams statusParams2 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165695), (int) this.context.getResources().getDimension(2131165695));
                this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165707));
                this.countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165716));
                LinearLayout.LayoutParams labelParams2 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165686), (int) this.context.getResources().getDimension(2131165686));
                labelParams2.gravity = 17;
                labelParams2.leftMargin = (int) this.context.getResources().getDimension(2131165705);
                addIconRow(infoRow, statusParams2, labelParams2);
            } else if (this.bookSize == 3) {
                LinearLayout.LayoutParams statusParams3 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165695), (int) this.context.getResources().getDimension(2131165695));
                this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165708));
                this.countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165717));
                LinearLayout.LayoutParams labelParams3 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165687), (int) this.context.getResources().getDimension(2131165687));
                labelParams3.gravity = 17;
                labelParams3.leftMargin = (int) this.context.getResources().getDimension(2131165704);
                addIconRow(infoRow, statusParams3, labelParams3);
            } else if (this.bookSize == 4) {
                LinearLayout.LayoutParams statusParams4 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165695), (int) this.context.getResources().getDimension(2131165695));
                statusParams4.gravity = 16;
                this.countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165720));
                LinearLayout.LayoutParams labelParams4 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165690), (int) this.context.getResources().getDimension(2131165690));
                labelParams4.gravity = 17;
                labelParams4.leftMargin = (int) this.context.getResources().getDimension(2131165704);
                addIconRow(infoRow, statusParams4, labelParams4);
            } else if (this.bookSize == 5) {
                LinearLayout.LayoutParams statusParams5 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165696), (int) this.context.getResources().getDimension(2131165696));
                statusParams5.gravity = 16;
                LinearLayout.LayoutParams labelParams5 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165690), (int) this.context.getResources().getDimension(2131165690));
                labelParams5.gravity = 17;
                labelParams5.leftMargin = (int) this.context.getResources().getDimension(2131165704);
                addIconRow(infoRow, statusParams5, labelParams5);
                // Runs from bindView, after updateContent, so this hide wins over any earlier
                // state; updateStatusViews also leaves the counter off for this size.
                this.countText.setVisibility(View.GONE);
                this.badgeIcon.setPadding(0, 1, 0, 1);
            }
        } else {
            // Tablet sizes 2, 4 and 6 set the title and counter sizes, and size 8 sets only the
            // counter size. Sizes 10, 12 and 14 hide the counter outright.
            if (this.bookSize == 2) {
                LinearLayout.LayoutParams statusParams6 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165695), (int) this.context.getResources().getDimension(2131165695));
                this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165707));
                this.countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165716));
                LinearLayout.LayoutParams labelParams6 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165688), (int) this.context.getResources().getDimension(2131165688));
                labelParams6.gravity = 17;
                labelParams6.leftMargin = (int) this.context.getResources().getDimension(2131165681);
                addIconRow(infoRow, statusParams6, labelParams6);
            } else if (this.bookSize == 4) {
                LinearLayout.LayoutParams statusParams7 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165695), (int) this.context.getResources().getDimension(2131165695));
                this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165709));
                this.countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165718));
                LinearLayout.LayoutParams labelParams7 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165688), (int) this.context.getResources().getDimension(2131165688));
                labelParams7.gravity = 48;
                labelParams7.leftMargin = (int) this.context.getResources().getDimension(2131165681);
                addIconRow(infoRow, statusParams7, labelParams7);
            } else if (this.bookSize == 6) {
                LinearLayout.LayoutParams statusParams8 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165697), (int) this.context.getResources().getDimension(2131165697));
                this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165710));
                this.countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165719));
                LinearLayout.LayoutParams labelParams8 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165689), (int) this.context.getResources().getDimension(2131165689));
                labelParams8.gravity = 48;
                labelParams8.leftMargin = (int) this.context.getResources().getDimension(2131165682);
                addIconRow(infoRow, statusParams8, labelParams8);
            } else if (this.bookSize == 8) {
                LinearLayout.LayoutParams statusParams9 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165698), (int) this.context.getResources().getDimension(2131165698));
                statusParams9.gravity = 48;
                this.countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165720));
                LinearLayout.LayoutParams labelParams9 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165690), (int) this.context.getResources().getDimension(2131165690));
                labelParams9.gravity = 48;
                labelParams9.leftMargin = (int) this.context.getResources().getDimension(2131165682);
                addIconRow(infoRow, statusParams9, labelParams9);
            } else if (this.bookSize == 10) {
                LinearLayout.LayoutParams statusParams10 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165698), (int) this.context.getResources().getDimension(2131165698));
                statusParams10.gravity = 48;
                this.countText.setVisibility(View.GONE);
                LinearLayout.LayoutParams labelParams10 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165690), (int) this.context.getResources().getDimension(2131165690));
                labelParams10.gravity = 48;
                labelParams10.leftMargin = (int) this.context.getResources().getDimension(2131165682);
                addIconRow(infoRow, statusParams10, labelParams10);
            } else if (this.bookSize == 12) {
                LinearLayout.LayoutParams statusParams11 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165693), (int) this.context.getResources().getDimension(2131165693));
                statusParams11.gravity = 48;
                this.countText.setVisibility(View.GONE);
                LinearLayout.LayoutParams labelParams11 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165684), (int) this.context.getResources().getDimension(2131165684));
                labelParams11.gravity = 48;
                labelParams11.leftMargin = (int) this.context.getResources().getDimension(2131165682);
                addIconRow(infoRow, statusParams11, labelParams11);
            } else if (this.bookSize == 14) {
                LinearLayout.LayoutParams statusParams12 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165694), (int) this.context.getResources().getDimension(2131165694));
                statusParams12.gravity = 48;
                this.countText.setVisibility(View.GONE);
                LinearLayout.LayoutParams labelParams12 = new LinearLayout.LayoutParams((int) this.context.getResources().getDimension(2131165685), (int) this.context.getResources().getDimension(2131165685));
                labelParams12.gravity = 48;
                labelParams12.leftMargin = (int) this.context.getResources().getDimension(2131165682);
                addIconRow(infoRow, statusParams12, labelParams12);
            }
        }
        // The row is wrapped in a container whose height is metrics.iconSize, so each icon row is
        // one icon tall whatever the size class.
        LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, this.metrics.iconSize);
        rowLayout.gravity = 17;
        LinearLayout rowContainer = new LinearLayout(this.context);
        rowContainer.setGravity(15);
        rowContainer.addView(infoRow, rowLayout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = 48;
        parentLayout.addView(rowContainer, params);
    }

    /**
     * Adds the two state icons directly to the row, then a horizontal strip holding the badge and
     * counter. Both state icons share iconParams. The badge's margins are then adjusted through
     * the params it now holds. The strip's background is a theme colour at alpha 76 of 255, about
     * 30 % opaque.
     */
    private void addIconRow(LinearLayout parentLayout, LinearLayout.LayoutParams iconParams, LinearLayout.LayoutParams iconParams2) {
        parentLayout.addView(this.leftIcon, iconParams);
        parentLayout.addView(this.rightIcon, iconParams);
        LinearLayout statusLayout = new LinearLayout(this.context);
        statusLayout.setOrientation(LinearLayout.HORIZONTAL);
        statusLayout.addView(this.badgeIcon, iconParams2);
        LinearLayout.LayoutParams badgeParams = (LinearLayout.LayoutParams) this.badgeIcon.getLayoutParams();
        badgeParams.leftMargin = 2;
        badgeParams.rightMargin = 2;
        this.badgeIcon.setLayoutParams(badgeParams);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countParams.gravity = 17;
        countParams.rightMargin = getResources().getDimensionPixelSize(2131165331);
        statusLayout.addView(this.countText, countParams);
        if (this.displayConfig.theme == 1) {
            statusLayout.setBackgroundColor(this.context.getResources().getColor(2131099828));
        } else {
            statusLayout.setBackgroundColor(this.context.getResources().getColor(2131099820));
        }
        // setBackgroundColor above always leaves a ColorDrawable as the background, so
        // getBackground is not null here.
        statusLayout.getBackground().setAlpha(76);
        LinearLayout.LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusLayoutParams.leftMargin = getResources().getDimensionPixelSize(2131165331);
        statusLayoutParams.gravity = 17;
        parentLayout.addView(statusLayout, statusLayoutParams);
        // Color.parseColor throws IllegalArgumentException unless addButtonIcon is a colour string
        // such as "#RRGGBB" or a known colour name, so the skin setting must hold one. The same
        // colour tints the badge and the counter text.
        int iconColor = Color.parseColor(this.displayConfig.addButtonIcon);
        this.badgeIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        this.countText.setTextColor(iconColor);
    }

    /**
     * Leaves the view unchanged or sets it GONE, depending on the book's getVolume value and the
     * stored login status. Volume 1 keeps the view for NICO_BW_LOGIN_ALL and BW_LOGIN_ONLY, volume
     * 2 for NICO_BW_LOGIN_ALL and NICO_LOGIN_ONLY, and volume 3 for all three of those statuses.
     * Any other status falls through to GONE; for example, volume 2 with BW_LOGIN_ONLY reaches the
     * final setVisibility.
     */
    private void applyLoginVisibility(BookInfoSource book, View view) {
        AppPreferences.LoginStatus loginMode = AppPreferences.getLoginStatus(this.context);
        int bookType = book.getVolume();
        if (bookType != 1) {
            if (bookType != 2) {
                if (bookType != 3) {
                    // Volumes other than 1, 2 and 3 hide the view whatever the login status.
                    view.setVisibility(View.GONE);
                    return;
                } else if (loginMode == AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL) {
                    return;
                } else {
                    if (loginMode == AppPreferences.LoginStatus.NICO_LOGIN_ONLY) {
                        return;
                    }
                    if (loginMode == AppPreferences.LoginStatus.BW_LOGIN_ONLY) {
                        return;
                    }
                }
            } else if (loginMode == AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL) {
                return;
            } else {
                if (loginMode == AppPreferences.LoginStatus.NICO_LOGIN_ONLY) {
                    return;
                }
            }
        } else if (loginMode == AppPreferences.LoginStatus.NICO_BW_LOGIN_ALL) {
            return;
        } else {
            if (loginMode == AppPreferences.LoginStatus.BW_LOGIN_ONLY) {
                return;
            }
        }
        // Reached when the volume matched but the login status did not.
        view.setVisibility(View.GONE);
    }

    /**
     * Joins the second entry of each consecutive group of three with AppStrings.NAME_SEPARATOR.
     * The group count rounds up, so a trailing partial group still adds a separator. Seven items
     * give three groups reading indices 1, 4 and 7; index 7 is past the end, so the result is
     * items[1], separator, items[4], separator. An empty array yields an empty string.
     */
    private String joinNames(String[] items) {
        StringBuilder result = new StringBuilder();
        // Dividing by 3.0 keeps the fraction so that ceil rounds up: 7 / 3.0 = 2.33 becomes 3.
        int columnCount = (int) Math.ceil(items.length / 3.0d);
        int itemMargin = 0;
        for (int column = 0; column < columnCount; column++) {
            // only the second item of every group of three is used
            int nameIndex = itemMargin + 1;
            // An index past the end maps to an empty name instead of throwing.
            String name = nameIndex <= items.length - 1 ? items[nameIndex] : "";
            // A separator goes before each group but the first, even when that group's name is
            // null or empty.
            if (column > 0) {
                result.append(AppStrings.NAME_SEPARATOR);
            }
            if (!EpubTextUtils.isNullOrEmpty(name)) {
                result.append(name);
            }
            itemMargin += 3;
        }
        return result.toString();
    }

    /**
     * Sets the label and counter text and decides which of titleText, leftIcon, rightIcon,
     * badgeIcon and countText are visible. The visible set is picked by size class, then gated by
     * three preferences: read-state, new-arrival and episode-count visibility. isPreview chooses
     * the label string, and in the main branch the title or left icon can only show when it is
     * true.
     */
    private void updateStatusViews(BookInfoSource book, boolean isPreview) {
        // With isPreview false and getFontSize 0, every view is hidden, and at most one indicator
        // comes back, only when read-state visibility is on. Sizes 4 and up show rightIcon.
        // Smaller sizes show titleText; for example, size 2 on a tablet passes the size, phone and
        // 8-and-up checks and shows titleText.
        if (!isPreview && book.getFontSize() == 0) {
            this.rightIcon.setVisibility(View.GONE);
            this.titleText.setVisibility(View.GONE);
            this.leftIcon.setVisibility(View.GONE);
            this.badgeIcon.setVisibility(View.GONE);
            this.countText.setVisibility(View.GONE);
            boolean readStateVisible = AppPreferences.isReadStateVisible(this.context);
            if (!readStateVisible) {
                return;
            }
            if (this.bookSize >= 4) {
                this.rightIcon.setVisibility(View.VISIBLE);
                return;
            }
            if (!KreaderBaseActivity.sIsTablet) {
                this.titleText.setVisibility(View.VISIBLE);
                return;
            }
            if (this.bookSize >= 8) {
                this.rightIcon.setVisibility(View.VISIBLE);
                return;
            }
            this.titleText.setVisibility(View.VISIBLE);
            return;
        }
        int resId;
        boolean showTitle;
        boolean showStates;
        boolean showProgress;
        boolean showCounterTextView;
        // Three size classes. Phones up to size 3 and tablets up to size 6 show title, badge and
        // counter. Phone size 4 and tablet size 8 show icons, badge and counter. Every larger size
        // shows icons and badge only; for example, phone size 5 falls to the last class.
        if (this.bookSize <= 3 || (KreaderBaseActivity.sIsTablet && this.bookSize <= 6)) {
            showTitle = true;
            showStates = false;
            showProgress = true;
            showCounterTextView = true;
        } else if ((!KreaderBaseActivity.sIsTablet && this.bookSize == 4) || (KreaderBaseActivity.sIsTablet && this.bookSize == 8)) {
            showTitle = false;
            showStates = true;
            showProgress = true;
            showCounterTextView = true;
        } else {
            showTitle = false;
            showStates = true;
            showProgress = true;
            showCounterTextView = false;
        }
        if (isPreview) {
            resId = 2131755244;
        } else {
            resId = 2131755245;
        }
        this.titleText.setText(resId);
        String font = AppStrings.COUNT_SUFFIX;
        // Values outside 1 to 99 use a fixed string. Inside that range the value is formatted into
        // the other string; for example, 42 gives format(template, 42) followed by COUNT_SUFFIX.
        if (book.getFontSize() <= 0 || book.getFontSize() >= 100) {
            this.countText.setText(this.context.getString(2131755176) + font);
        } else {
            this.countText.setText(String.format(this.context.getString(2131755243), Integer.valueOf(book.getFontSize())) + font);
        }
        // Everything is hidden first, so the flags below only need to turn views on.
        this.titleText.setVisibility(View.GONE);
        this.leftIcon.setVisibility(View.GONE);
        this.rightIcon.setVisibility(View.GONE);
        // New-arrival visibility gates the title and left icon, and both also need isPreview, so a
        // call with isPreview false leaves them hidden.
        boolean showDoneFlag = AppPreferences.isNewArrivalVisible(this.context);
        if (showDoneFlag) {
            if (showTitle && isPreview) {
                this.titleText.setVisibility(View.VISIBLE);
            }
            if (showStates && isPreview) {
                this.leftIcon.setVisibility(View.VISIBLE);
            }
        }
        this.badgeIcon.setVisibility(View.GONE);
        this.countText.setVisibility(View.GONE);
        // Episode-count visibility gates the badge and counter. showProgress is true in all three
        // size classes, so with the preference on, the badge shows.
        boolean prefCountVisible = AppPreferences.isEpisodeCountVisible(this.context);
        if (!prefCountVisible) {
            return;
        }
        if (showProgress) {
            this.badgeIcon.setVisibility(View.VISIBLE);
        }
        if (showCounterTextView) {
            this.countText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the inflated detail panel of the wide layout: the title and theme colours, then either
     * the tags, author and subtitle label or, when highlighted, a collapsed panel. Status icons
     * are appended to statusContainer, and titleText plus the icon row go to buttonContainer.
     * contentView exists only after initWideLayout, which bindView ensures by using the same size
     * test as updateContent.
     */
    private void bindDetails() {
        int itemSpacingPx = getResources().getDimensionPixelSize(2131165334);
        TextView titleView = (TextView) this.contentView.findViewById(2131296757);
        TextView subtitleView = (TextView) this.contentView.findViewById(2131296748);
        TextView genreView = (TextView) this.contentView.findViewById(2131296737);
        TextView authorView = (TextView) this.contentView.findViewById(2131296741);
        TextView contentsCountView = (TextView) this.contentView.findViewById(2131296738);
        TextView contentsInfoView = (TextView) this.contentView.findViewById(2131296742);
        LinearLayout statusContainer = (LinearLayout) this.contentView.findViewById(2131296756);
        LinearLayout buttonContainer = (LinearLayout) this.contentView.findViewById(2131296865);
        titleView.setText(this.book.getTitle());
        // statusLabel is themed even when it is not added, which happens for the excluded ratings
        // below.
        TextView statusLabel = new TextView(this.context);
        if (this.displayConfig.theme == 1) {
            statusLabel.setTextColor(this.context.getResources().getColor(2131099687));
            statusLabel.setSelected(true);
            titleView.setTextColor(this.context.getResources().getColor(2131099879));
            subtitleView.setTextColor(this.context.getResources().getColor(2131099879));
            genreView.setTextColor(this.context.getResources().getColor(2131099879));
            authorView.setTextColor(this.context.getResources().getColor(2131099879));
            contentsCountView.setTextColor(this.context.getResources().getColor(2131099686));
            contentsInfoView.setTextColor(this.context.getResources().getColor(2131099686));
        } else {
            statusLabel.setTextColor(this.context.getResources().getColor(2131099879));
            statusLabel.setSelected(false);
            titleView.setTextColor(this.context.getResources().getColor(2131099828));
            subtitleView.setTextColor(this.context.getResources().getColor(2131099828));
            genreView.setTextColor(this.context.getResources().getColor(2131099828));
            authorView.setTextColor(this.context.getResources().getColor(2131099828));
            contentsCountView.setTextColor(this.context.getResources().getColor(2131099831));
            contentsInfoView.setTextColor(this.context.getResources().getColor(2131099831));
        }
        if (!this.highlighted) {
            subtitleView.setVisibility(View.GONE);
            genreView.setText(joinNames(this.book.getTags()));
            authorView.setText(this.book.getAuthorKana());
            String statusLabelText = this.book.getSubtitle();
            // The subtitle label is added whenever BuildVariant.isNico() is true, and otherwise
            // only for ratings other than 201, 202, 203 and 209.
            if (BuildVariant.isNico() || (this.book.getRating() != 201 && this.book.getRating() != 202 && this.book.getRating() != 203 && this.book.getRating() != 209)) {
                statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(2131165410));
                statusLabel.setBackground(this.context.getResources().getDrawable(2131231073));
                statusLabel.setGravity(Gravity.CENTER);
                if (!TextUtils.isEmpty(statusLabelText)) {
                    statusLabel.setText(statusLabelText);
                }
                // On phones the height is labelSize minus the item spacing. On tablets it is -2,
                // the value of LayoutParams.WRAP_CONTENT, which lets the label size itself.
                int labelHeight = this.metrics.labelSize - itemSpacingPx;
                if (KreaderBaseActivity.sIsTablet) {
                    labelHeight = -2;
                }
                LinearLayout.LayoutParams statusLabelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, labelHeight);
                statusLabelParams.gravity = 16;
                // Twice the item spacing separates the label from the icons that follow it in
                // statusContainer.
                statusLabelParams.rightMargin = itemSpacingPx * 2;
                statusContainer.addView(statusLabel, statusLabelParams);
            }
        } else {
            contentsCountView.setVisibility(View.GONE);
            contentsInfoView.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
            genreView.setVisibility(View.GONE);
            authorView.setVisibility(View.GONE);
            // forceLayout marks this container dirty, requestLayout schedules a new pass and
            // invalidate redraws it, so the panel is laid out again after its views were hidden.
            this.contentView.findViewById(2131296764).forceLayout();
            this.contentView.findViewById(2131296764).requestLayout();
            this.contentView.findViewById(2131296764).invalidate();
        }
        if (this.book.isNicoExclusive() && BuildVariant.isNico()) {
            ImageView nicoExclusive = createImageView(this.context, ImageView.ScaleType.FIT_CENTER);
            if (this.displayConfig.theme == 1) {
                nicoExclusive.setImageResource(2131230933);
            } else {
                nicoExclusive.setImageResource(2131230934);
            }
            RelativeLayout.LayoutParams nicoParams = createLayoutParams(this.metrics.iconSize, this.metrics.iconSize);
            nicoParams.rightMargin = itemSpacingPx;
            statusContainer.addView(nicoExclusive, nicoParams);
        }
        // Sample books are checked as PRODUCT_SAMPLE_BOOK and others as PRODUCT_NORMAL_BOOK.
        ProductInfo.ProductType type = this.book.isSample() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
        // The icon is added only when the download for this version and product type is not
        // finished and no local copy exists.
        if (!BookDownloadManager.isFinished(this.book.getVersion(), type) && !this.book.hasLocalCopy(this.context)) {
            ImageView newBook = createImageView(this.context, ImageView.ScaleType.FIT_CENTER);
            if (this.displayConfig.theme == 1) {
                newBook.setImageResource(2131230936);
            } else {
                newBook.setImageResource(2131230937);
            }
            statusContainer.addView(newBook, createLayoutParams(this.metrics.iconSize, this.metrics.iconSize));
        }
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bodyParams.gravity = 16;
        // titleText is placed here, so buildInfoLayout is called with FALSE to keep it from being
        // added a second time.
        buttonContainer.addView(this.titleText, bodyParams);
        buildInfoLayout(buttonContainer, Boolean.FALSE);
    }

    /**
     * Compact counterpart of bindDetails for cover tiles. It adds the same exclusive and
     * not-downloaded icons, but places them in topLayout aligned to the start. buildInfoLayout
     * with TRUE then adds the filler and puts titleText into the icon row.
     */
    private void updateContentLayout() {
        if (this.book.isNicoExclusive() && BuildVariant.isNico()) {
            ImageView nicoExclusive = createImageView(this.context, ImageView.ScaleType.FIT_CENTER);
            if (this.displayConfig.theme == 1) {
                nicoExclusive.setImageResource(2131230933);
            } else {
                nicoExclusive.setImageResource(2131230934);
            }
            RelativeLayout.LayoutParams nicoParams = createRuledLayoutParams(this.metrics.iconSize, this.metrics.iconSize, RelativeLayout.ALIGN_START);
            // Only the exclusive icon gets metrics.iconMargin on its right.
            nicoParams.rightMargin = this.metrics.iconMargin;
            this.topLayout.addView(nicoExclusive, nicoParams);
        }
        ProductInfo.ProductType type = this.book.isSample() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
        if (!BookDownloadManager.isFinished(this.book.getVersion(), type) && !this.book.hasLocalCopy(this.context)) {
            ImageView newBook = createImageView(this.context, ImageView.ScaleType.FIT_CENTER);
            if (this.displayConfig.theme == 1) {
                newBook.setImageResource(2131230936);
            } else {
                newBook.setImageResource(2131230937);
            }
            RelativeLayout.LayoutParams labelParams = createRuledLayoutParams(this.metrics.iconSize, this.metrics.iconSize, RelativeLayout.ALIGN_START);
            this.topLayout.addView(newBook, labelParams);
        }
        buildInfoLayout(this.topLayout, Boolean.TRUE);
    }

    /**
     * Shows the selection marker in any mode other than NORMAL and hides it in NORMAL. The
     * marker's image is set separately by onToggleSelected and updateContent.
     */
    @Override // jp.galnorex.kreader.android.epub.bookshelf.BookshelfItemView
    protected void refreshDisplay() {
        if (this.displayMode != BookshelfItemView.DisplayMode.NORMAL) {
            this.statusIcon.setVisibility(View.VISIBLE);
        } else {
            this.statusIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Swaps the status icon between its checked and unchecked images, using the dark-mode variants
     * when ThemeUtils.isDarkMode is true, and shows the overlay only when checked. book must be a
     * BookRecord, or the cast throws ClassCastException. isChecked must not be null, since it is
     * unboxed. The record's checked flag is updated before the listener, if any, is told.
     */
    @Override // jp.galnorex.kreader.android.epub.bookshelf.BookshelfItemView
    protected void onToggleSelected(BookInfoSource book, Boolean isChecked) {
        if (!isChecked.booleanValue()) {
            this.statusIcon.setImageResource(ThemeUtils.isDarkMode(this.context) ? 2131230958 : 2131230957);
            this.overlayImage.setVisibility(View.INVISIBLE);
        } else {
            this.statusIcon.setImageResource(ThemeUtils.isDarkMode(this.context) ? 2131230955 : 2131230953);
            this.overlayImage.setVisibility(View.VISIBLE);
        }
        BookRecord book2 = (BookRecord) book;
        book2.setChecked(isChecked.booleanValue());
        if (this.listener != null) {
            this.listener.onChanged(book2, isChecked.booleanValue());
        }
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Attaches the title, icons and info row to the layout built in the constructor. The test
     * matches updateContent's, so bindDetails only runs when contentView exists. Call it once per
     * view: a second call would re-add titleText and the icons, which already have a parent, and
     * Android throws IllegalStateException for that.
     */
    public void bindView() {
        if ((KreaderBaseActivity.sIsTablet && this.bookSize == 2) || this.bookSize == 1) {
            bindDetails();
        } else {
            updateContentLayout();
        }
    }

    /**
     * Builds the layout for this size and loads the cover, then sets the reading-state views, the
     * download indicators and the selection overlay. The state part checks in order: a
     * notification first, then an incomplete book whose getFontSize is not 100, then the remaining
     * case. Only books with a file path and a getFontSize other than 0 and 100 reach
     * updateStatusViews.
     */
    protected void updateContent() {
        if ((KreaderBaseActivity.sIsTablet && this.bookSize == 2) || this.bookSize == 1) {
            initWideLayout();
        } else {
            initCoverLayout();
        }
        int screenWidth = LayoutUtils.getScreenWidth(this.context);
        if (this.book instanceof ShelfBook) {
            BookImageCache.deleteExpiredFile(this.book.getVersion(), this.book.getThumbnailUrl(), this.context, false);
        }
        if ((KreaderBaseActivity.sIsTablet && this.bookSize == 2) || this.bookSize == 1) {
            int coverWidth = (this.metrics.itemWidth * this.context.getResources().getInteger(2131361803)) / this.context.getResources().getInteger(2131361802);
            // Cover height is reduced by 2 % of the screen width: with coverHeight 500 and a 1080
            // px screen, 500 - 21.6 = 478.4, which truncates to 478.
            int coverHeight = (int) (this.metrics.coverHeight - (screenWidth * 0.02d));
            Rect coverRect = new Rect(0, 0, coverWidth, coverHeight);
            BookImageCache.loadPermanentWithScaleType(this.book.getVersion(), this.book.getThumbnailUrl(), this.coverImage, this.context, null, coverRect, true, 3);
        } else {
            // Cover tiles load into the full item width and cover height.
            Rect coverRect2 = new Rect(0, 0, this.metrics.itemWidth, this.metrics.coverHeight);
            BookImageCache.loadPermanentWithRect(this.book.getVersion(), this.book.getThumbnailUrl(), this.coverImage, this.context, null, coverRect2, true);
        }
        // A notification overrides every reading state. The title is enabled here and disabled in
        // the last branch below.
        if (this.book.hasNotification()) {
            this.titleText.setText(2131755242);
            this.titleText.setEnabled(true);
        } else if (!this.book.isCompleted() && this.book.getFontSize() != 100) {
            // Needs a file path and a non-zero getFontSize. Otherwise the fixed label or right
            // icon is shown, gated by read-state visibility.
            if (!EpubTextUtils.isNullOrEmpty(this.book.getFilePath()) && this.book.getFontSize() != 0) {
                updateStatusViews(this.book, false);
            } else {
                if (this.displayConfig.theme == 1) {
                    this.titleText.setTextColor(this.context.getResources().getColor(2131099685));
                } else {
                    this.titleText.setTextColor(Color.parseColor("#919599"));
                }
                this.leftIcon.setVisibility(View.GONE);
                // Phones up to size 3 and tablet sizes 4 and 6 use the text label; other sizes use
                // rightIcon.
                if (this.bookSize <= 3 || (KreaderBaseActivity.sIsTablet && (this.bookSize == 4 || this.bookSize == 6))) {
                    this.titleText.setText(2131755245);
                    boolean expireReumlt = AppPreferences.isReadStateVisible(this.context);
                    if (!expireReumlt) {
                        this.titleText.setVisibility(View.GONE);
                    } else {
                        this.titleText.setVisibility(View.VISIBLE);
                    }
                    this.rightIcon.setVisibility(View.GONE);
                } else {
                    this.titleText.setVisibility(View.GONE);
                    boolean filterReumlt = AppPreferences.isReadStateVisible(this.context);
                    if (!filterReumlt) {
                        this.rightIcon.setVisibility(View.GONE);
                    } else {
                        this.rightIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (this.displayConfig.theme == 1) {
                this.titleText.setTextColor(this.context.getResources().getColor(2131099828));
            } else {
                this.titleText.setTextColor(this.context.getResources().getColor(2131099823));
            }
            // In this branch the book is completed or its getFontSize is 100. Only a completed
            // book with a file path and a value other than 0 and 100 gets the per-value views,
            // with isPreview true.
            if (!EpubTextUtils.isNullOrEmpty(this.book.getFilePath()) && this.book.getFontSize() != 0 && this.book.getFontSize() != 100) {
                updateStatusViews(this.book, true);
            } else {
                this.rightIcon.setVisibility(View.GONE);
                // Same size split as above, with the new-arrival preference and leftIcon in place
                // of read-state and rightIcon.
                if (this.bookSize <= 3 || (KreaderBaseActivity.sIsTablet && (this.bookSize == 4 || this.bookSize == 6))) {
                    this.titleText.setText(2131755244);
                    boolean selectedd = AppPreferences.isNewArrivalVisible(this.context);
                    if (!selectedd) {
                        this.titleText.setVisibility(View.GONE);
                    } else {
                        this.titleText.setVisibility(View.VISIBLE);
                    }
                    this.leftIcon.setVisibility(View.GONE);
                } else {
                    this.titleText.setVisibility(View.GONE);
                    boolean selectedd = AppPreferences.isNewArrivalVisible(this.context);
                    if (!selectedd) {
                        this.leftIcon.setVisibility(View.GONE);
                    } else {
                        this.leftIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
            this.titleText.setEnabled(false);
        }
        // An active download shows the corner icon and a new progress view, and sets displayMode
        // to NORMAL, which refreshDisplay turns into a hidden status icon. A queued download shows
        // only the corner icon. Otherwise both are hidden.
        if (BookDownloadManager.isActive(this.book.getVersion())) {
            this.cornerIcon.setVisibility(View.VISIBLE);
            this.previewContainer.setVisibility(View.VISIBLE);
            // Clears any progress view from an earlier pass, so only one is shown.
            if (this.previewContainer.getChildCount() > 0) {
                ((ViewGroup) this.previewContainer.getChildAt(0).getParent()).removeAllViews();
            }
            View preview = BookDownloadManager.getProgressBar(this.context, this.book.getVersion());
            preview.setScaleY(1.0f);
            // The height comes from a dimension resource, and the width fills the container.
            this.previewContainer.addView(preview, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) this.context.getResources().getDimension(2131165722)));
            this.displayMode = BookshelfItemView.DisplayMode.NORMAL;
        } else if (BookDownloadManager.isQueued(this.book.getVersion(), this.book.isSample() ? ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK : ProductInfo.ProductType.PRODUCT_NORMAL_BOOK)) {
            this.previewContainer.setVisibility(View.GONE);
            this.cornerIcon.setVisibility(View.VISIBLE);
        } else {
            this.cornerIcon.setVisibility(View.GONE);
            this.previewContainer.setVisibility(View.GONE);
        }
        // Ends by syncing the status icon and overlay with the selected flag set in the
        // constructor, using the same images onToggleSelected uses.
        if (this.selected) {
            this.statusIcon.setImageResource(ThemeUtils.isDarkMode(this.context) ? 2131230955 : 2131230953);
            this.overlayImage.setVisibility(View.VISIBLE);
            return;
        }
        this.statusIcon.setImageResource(ThemeUtils.isDarkMode(this.context) ? 2131230958 : 2131230957);
        this.overlayImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds an expiry label over the cover when the book has an expiry date, and returns at once
     * otherwise. The label is inflated and attached before its state is known, so the early return
     * for a zero remainder leaves it attached with its inflated defaults. Each call adds a new
     * container; nothing here removes an earlier one. The parent follows the same size test as
     * updateContent, so coverContainer is used only when initWideLayout has created it.
     */
    public void updateExpiryLabel() {
        int dimenResId = 0;
        if (!this.book.hasExpiryDate()) {
            return;
        }
        RelativeLayout container = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams containerParams = createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        View expiryView = LayoutInflater.from(this.context).inflate(2131492976, (ViewGroup) null);
        container.addView(expiryView, containerParams);
        if ((KreaderBaseActivity.sIsTablet && this.bookSize == 2) || this.bookSize == 1) {
            this.coverContainer.addView(container);
        } else {
            this.bottomLayout.addView(container);
        }
        RelativeLayout expiryRoot = (RelativeLayout) expiryView.findViewById(2131296895);
        LinearLayout expiryMessageLayout = (LinearLayout) expiryView.findViewById(2131297878);
        ImageView expiryIcon = (ImageView) expiryView.findViewById(2131297877);
        TextView expiryText = (TextView) expiryView.findViewById(2131296896);
        // Picks a text-size resource per size class. Sizes missing from both tables keep
        // dimenResId 0 and the inflated text size.
        if (!KreaderBaseActivity.sIsTablet) {
            switch (this.bookSize) {
                case 1:
                    dimenResId = 2131165781;
                    break;
                case 2:
                    dimenResId = 2131165782;
                    break;
                case 3:
                    dimenResId = 2131165783;
                    break;
                case 4:
                    dimenResId = 2131165784;
                    break;
                case 5:
                    dimenResId = 2131165785;
                    break;
                default:
                    break;
            }
        } else {
            switch (this.bookSize) {
                case 2:
                    dimenResId = 2131165781;
                    break;
                case 4:
                    dimenResId = 2131165782;
                    break;
                case 6:
                    dimenResId = 2131165783;
                    break;
                case 8:
                    dimenResId = 2131165784;
                    break;
                case 10:
                    dimenResId = 2131165785;
                    break;
                case 12:
                    dimenResId = 2131165786;
                    break;
                case 14:
                    dimenResId = 2131165787;
                    break;
                default:
                    break;
            }
        }
        if (dimenResId != 0) {
            expiryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(dimenResId));
        }
        // Remaining time is the deletion date minus now, in milliseconds; zero or less means the
        // date is now or has passed.
        long remainingMillis = this.book.getDeletedDate().getTime() - System.currentTimeMillis();
        if (remainingMillis <= 0) {
            // at exactly zero the book's own flag decides whether it counts as expired
            if (remainingMillis == 0 && !this.book.isExpired()) {
                return;
            }
            expiryRoot.setBackground(this.context.getResources().getDrawable(2131231479));
            expiryMessageLayout.setBackground(null);
            expiryIcon.setBackground(this.context.getResources().getDrawable(2131231476));
            expiryText.setText(2131755238);
            return;
        }
        // Whole days, rounded down. 36 hours is 129,600,000 ms, giving 1 and the singular string;
        // 12 hours gives 0, which takes the general formatted branch with 0.
        int daysRemaining = (int) (remainingMillis / 86400000L);
        // 99 days or more shows a fixed string without the count.
        if (daysRemaining >= 99) {
            expiryMessageLayout.setBackground(this.context.getResources().getDrawable(2131231470));
            expiryIcon.setBackground(this.context.getResources().getDrawable(2131231469));
            expiryText.setText(this.context.getResources().getString(2131755239));
        } else if (daysRemaining == 1) {
            expiryMessageLayout.setBackground(this.context.getResources().getDrawable(2131231470));
            expiryIcon.setBackground(this.context.getResources().getDrawable(2131231469));
            expiryText.setText(String.format(this.context.getString(2131755240), Integer.valueOf(daysRemaining)));
        } else {
            expiryMessageLayout.setBackground(this.context.getResources().getDrawable(2131231470));
            expiryIcon.setBackground(this.context.getResources().getDrawable(2131231469));
            expiryText.setText(String.format(this.context.getString(2131755241), Integer.valueOf(daysRemaining)));
        }
    }
}
