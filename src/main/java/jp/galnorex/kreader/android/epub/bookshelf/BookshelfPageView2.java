/*
 * Builds one bookshelf item view for a book, in one of two layouts chosen from the book size and
 * whether the device is a tablet. The two-page layout puts the cover in a left column with a title
 * and label panel to its right; the plain layout centres the cover alone. The constructor reads
 * the book's selection, builds the chosen layout and loads the cover through BookImageCache. The
 * check mark and overlay then follow selection changes and display-mode refreshes. setSettings
 * must come after construction, since its two-page branch fills text into views that only that
 * layout creates.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;

import app.db.SkinSettingDao.SkinSetting;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

class BookshelfPageView2 extends BookshelfItemView {

    /**
     * 本体レイアウト右側のコンテンツ
     */
    private View contentView;

    /**
     * 見開きの本体部分のラッパー
     */
    protected RelativeLayout pageContainer;
    
    /**
     * 本体画像
     */
    private ImageView pageImage;
    
    /**
     * 選択状態のチェックマーク兼本棚モードの選択ナビ画像
     */
    private ImageView navImage;

    /**
     * 選択状態の本体上部に表示する背景画像
     */
    private ImageView overlayImage;

    /**
     * 表示設定
     */
    private SkinSetting displaySettings;

    /**
     * 本棚の本
     */
    private ShelfBook book2;
    

    /**
     * The selection flag is read from the ShelfBook before updateImages runs, because updateImages
     * picks the checkbox drawable and overlay visibility from it; the later cast to ShelfBook
     * assumes the book always is one.
     */
    public BookshelfPageView2(Context context, WindowManager wm, int bookSize, BookInfoSource book,
            SkinSetting displaySettings) {
        super(context, wm, bookSize, book);
        
        this.displaySettings = displaySettings;
        
        // A ViewGroup skips its own drawing by default; clearing that flag lets this view's draw
        // pass run.
        setWillNotDraw(false);

        if (this.book instanceof ShelfBook) {
            selected = ((ShelfBook) this.book).isSelected();
        }
        book2 = (ShelfBook) book;
        // Building the layout here means every child view field is set once the constructor
        // returns, so refreshDisplay and onToggleSelected can use navImage and overlayImage
        // without null checks.
        updateImages();
    }

    /**
     * 二段以外組み立て
     */
    private void buildPlainLayout() {
        // 本体イメージ追加
        RelativeLayout.LayoutParams pageImageParams = createLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // FIT_END together with the bottom-align rule keeps a cover shorter than its slot resting
        // on the bottom edge instead of floating in the middle.
        pageImage = createImageView(context, ScaleType.FIT_END);
        pageImageParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        pageImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        bottomLayout.addView(pageImage, pageImageParams);

        // 選択状態・対象オーバーレイ
        RelativeLayout.LayoutParams overlayParams = createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The overlay fills the whole item and is added after the cover, so it draws on top of it;
        // it stays hidden until the item is selected.
        overlayImage = createImageView(context, ScaleType.FIT_XY);
        overlayImage.setImageResource(R.drawable.bookshelf_over_item);
        overlayImage.setVisibility(View.INVISIBLE);
        bottomLayout.addView(overlayImage, overlayParams);

        // ナビ兼用チェックボタン
        int size = metrics.labelGap;
        // The check mark is a square whose side is metrics.labelGap, centred over the item; it is
        // added last so it sits above both the cover and the overlay.
        RelativeLayout.LayoutParams checkButtonParams = createLayoutParams(size, size);
        checkButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        navImage = new ImageView(context);
        navImage.setVisibility(View.INVISIBLE);
        bottomLayout.addView(navImage, checkButtonParams);
    }
    
    /**
     * 二段組み立て
     */
    private void buildTwoPageLayout() {
        // 画面幅に対する本体位置の比率
        TypedValue typedValue = new TypedValue();
        // The rate is stored as a float dimension, so it is read through TypedValue. It is
        // multiplied by the screen width to get pixel margins, so the left column's offset scales
        // with the screen rather than with the item.
        getResources().getValue(R.dimen.bookshelf_ebook_item_rate, typedValue, true);
        float rate = typedValue.getFloat();

        // 選択状態・対象オーバーレイ
        RelativeLayout.LayoutParams overlayParams = createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlayImage = createImageView(context, ScaleType.FIT_XY);
        overlayImage.setImageResource(R.drawable.bookshelf_over_item2);
        overlayImage.setVisibility(View.INVISIBLE);
        bottomLayout.addView(overlayImage, overlayParams);

        // The screen width, not the item width, is the base for every margin in this layout.
        int screenWidth = LayoutUtils.getScreenWidth(context);

        // 左ページ包含レイアウト
        int typeWidthUnit = metrics.itemWidth * context
                .getResources().getInteger(R.integer.bookshelf_two_ratio_weight) 
                / context.getResources().getInteger(R.integer.bookshelf_two_ratio_base);
        // The left column width is itemWidth scaled by weight/base with integer division after the
        // multiply. For example, itemWidth 300, weight 2 and base 5 give 600 / 5 = 120 px.
        RelativeLayout.LayoutParams bookWrapperParams = createLayoutParams(
                typeWidthUnit, ViewGroup.LayoutParams.MATCH_PARENT);
        bookWrapperParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // 本棚の上、左
        bookWrapperParams.setMargins(
                (int) (screenWidth * rate), (int) (screenWidth * rate), 0, 0);

        // 左ページ包含レイアウト
        pageContainer = new RelativeLayout(context);
        // The id is required because the content panel at the RIGHT_OF rule below anchors to this
        // container; without it the panel would not sit beside the cover.
        pageContainer.setId(R.id.book_page_wrapper);
        bottomLayout.addView(pageContainer, bookWrapperParams);

        // 左レイアウトに本体追加
        RelativeLayout.LayoutParams pageImageParams = createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pageImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        pageImageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        pageImage = new ImageView(context);
        // adjustViewBounds lets the image view shrink to the bitmap's aspect ratio inside the
        // column instead of stretching it to fill the container.
        pageImage.setAdjustViewBounds(true);
        pageContainer.addView(pageImage, pageImageParams);

        // 本体上の空レイアウト
        RelativeLayout.LayoutParams effectLayoutParams = createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // An empty layer stacked over the cover inside the same column; nothing is added to it in
        // this class.
        RelativeLayout effectLayout = new RelativeLayout(context);
        pageContainer.addView(effectLayout, effectLayoutParams);

        // 選択状態：チェックナビボタン
        int size = metrics.labelGap;
        // These params are prepared here but only used once navImage is created at the end of the
        // method.
        RelativeLayout.LayoutParams checkNavParams = createLayoutParams(size, size);
        checkNavParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TypedValue contentWidthVal = new TypedValue();
        getResources().getValue(R.dimen.bookshelf_two_content_width, contentWidthVal, true);
        // A second float dimension; times the screen width it gives the gap between the cover
        // column and the content panel.
        float contentWidthRate = contentWidthVal.getFloat();

        // 本体右側のコンテンツ表示
        ViewGroup outerContent = new RelativeLayout(context);
        RelativeLayout.LayoutParams contentLayoutParams = createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.book_page_wrapper);
        // With a 1080 px screen, contentWidthRate 0.05 and rate 0.02, the margins truncate to left
        // 54, top 21 and right 21 px.
        contentLayoutParams.leftMargin = (int) (screenWidth * contentWidthRate);
        contentLayoutParams.topMargin = (int) (screenWidth * rate);
        contentLayoutParams.rightMargin = (int) (screenWidth * rate);
        bottomLayout.addView(outerContent, contentLayoutParams);
        // Inflating with a null parent drops the layout params declared on the XML root, so the
        // explicit MATCH_PARENT params just below are what size the panel.
        contentView = LayoutInflater.from(context).inflate(R.layout.bookshelf_add_content, 
                null);
        RelativeLayout.LayoutParams shareContentParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        outerContent.addView(contentView, shareContentParams);

        // チェックボタン用レイアウト（左ページと同じ配置）
        RelativeLayout gapLayout = new RelativeLayout(context);
        // Recomputes the same column width as above from the same resources, so the check mark's
        // box matches the cover column.
        typeWidthUnit = (metrics.itemWidth
                * context.getResources().getInteger(R.integer.bookshelf_two_ratio_weight)) 
                / context.getResources().getInteger(R.integer.bookshelf_two_ratio_base);
        RelativeLayout.LayoutParams gapLLayoutParams = createLayoutParams(
                typeWidthUnit, ViewGroup.LayoutParams.MATCH_PARENT);
        gapLLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The gap layout gets the same params object as the cover column, so it covers the same
        // spot and the centred check mark appears over the cover.
        bottomLayout.addView(gapLayout, bookWrapperParams);

        // 選択ナビボタン
        navImage = new ImageView(context);
        navImage.setVisibility(View.INVISIBLE);
        gapLayout.addView(navImage, checkNavParams);
    }
    
    /**
     * タイトル・外部サーバーラベル追加（二段レイアウト）
     */
    private void addShareLabels() {
        
        // contentView exists only after buildTwoPageLayout, so this method may only run for the
        // two-page layout; setSettings uses the same size test as updateImages to keep that true.
        TextView titleText = (TextView) contentView.findViewById(R.id.book_title_label);
        LinearLayout attachLabelsContainer = (LinearLayout) contentView
                .findViewById(R.id.disable_labels_last_item);
        titleText.setText(book2.getTitle());

        // Theme value 1 of the skin settings is treated as the dark skin: green title text there,
        // black otherwise.
        boolean isBlack = (displaySettings.theme == 1) ? true : false;
        if (isBlack) {
            titleText.setTextColor(context.getResources().getColor(R.color.skin_text_green));
        } else {
            titleText.setTextColor(context.getResources().getColor(R.color.black));
        }

        // 予約済みラベル・共有中ラベル
        TextView reversedLabel = (TextView) contentView
                .findViewById(R.id.book_rese_label);
        TextView lendingLabel = (TextView) contentView
                .findViewById(R.id.book_lend_label);
        // Both status labels from the inflated layout are always hidden here; only the
        // external-source label below can become visible.
        reversedLabel.setVisibility(View.INVISIBLE);
        lendingLabel.setVisibility(View.INVISIBLE);

        // getExternalSource must return a non-null value, since equals is called on it. Each
        // matching source adds a new TextView to the label row.
        if (book2.getExternalSource().equals(ShelfBook.ExternalSource.TWITTER.getValue())) {
            TextView externalServerLabel = new TextView(context);
            externalServerLabel.setText(R.string.my_book_from_twitter);
            if (isBlack) {
                externalServerLabel.setTextColor(context.getResources()
                        .getColor(R.color.skin_list_item_title_select_text));
                externalServerLabel.setSelected(true);
            } else {
                externalServerLabel.setTextColor(context.getResources()
                        .getColor(R.color.skin_list_item_title_text));
                externalServerLabel.setSelected(false);
            }
            applyTextSize(externalServerLabel);
            externalServerLabel.setBackground(context.getResources()
                    .getDrawable(R.drawable.bg_label_book_shelf));
            externalServerLabel.setGravity(Gravity.CENTER);
            int marginValue = getResources().getDimensionPixelSize(R.dimen.spec_15w);
            // The label height is labelMargin minus the spec_15w spacing; for example 60 − 15 = 45
            // px. On tablets the height follows the text, because WRAP_CONTENT replaces the fixed
            // value.
            int vSize = metrics.labelMargin - marginValue;
            // タブレットでは高さを内容に合わせる
            if (KreaderBaseActivity.sIsTablet) {
                vSize = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            LinearLayout.LayoutParams externalServerLabelParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, vSize);
            externalServerLabelParams.gravity = Gravity.CENTER_VERTICAL;
            // The right margin is twice the same spacing, so later labels in the row keep that gap
            // from this one.
            externalServerLabelParams.rightMargin = 2 * marginValue;
            attachLabelsContainer.addView(externalServerLabel, externalServerLabelParams);
        }
        
        // Same label building as the block above, with the other source's text.
        if (book2.getExternalSource().equals(ShelfBook.ExternalSource.KINDLE.getValue())) {
            TextView externalServerLabel = new TextView(context);
            externalServerLabel.setText(R.string.my_book_from_kindle);
            if (isBlack) {
                externalServerLabel.setTextColor(context.getResources()
                        .getColor(R.color.skin_list_item_title_select_text));
                externalServerLabel.setSelected(true);
            } else {
                externalServerLabel.setTextColor(context.getResources()
                        .getColor(R.color.skin_list_item_title_text));
                externalServerLabel.setSelected(false);
            }
            applyTextSize(externalServerLabel);
            externalServerLabel.setBackground(context.getResources()
                    .getDrawable(R.drawable.bg_label_book_shelf));
            externalServerLabel.setGravity(Gravity.CENTER);
            int marginValue = getResources().getDimensionPixelSize(R.dimen.spec_15w);
            int vSize = metrics.labelMargin - marginValue;
            // タブレットでは高さを内容に合わせる
            if (KreaderBaseActivity.sIsTablet) {
                vSize = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            LinearLayout.LayoutParams externalServerLabelParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, vSize);
            externalServerLabelParams.gravity = Gravity.CENTER_VERTICAL;
            externalServerLabelParams.rightMargin = 2 * marginValue;
            attachLabelsContainer.addView(externalServerLabel, externalServerLabelParams);
        }
    }

    /**
     * 外部サーバーラベル追加
     */
    private void addStoreLabels() {
        
        // Used by the plain layout. Labels go into topLayout with a fixed height of labelMargin
        // and are not placed inside the content panel.
        if (book2.getExternalSource().equals(ShelfBook.ExternalSource.TWITTER.getValue())) {
            TextView externalServerLabel = new TextView(context);
            externalServerLabel.setText(R.string.my_book_from_twitter);
            if (displaySettings.theme == 1) {
                externalServerLabel.setTextColor(context.getResources()
                        .getColor(R.color.skin_list_item_title_select_text));
                externalServerLabel.setSelected(true);
            } else {
                externalServerLabel.setTextColor(context.getResources()
                        .getColor(R.color.skin_list_item_title_text));
                externalServerLabel.setSelected(false);
            }
            applyTextSize(externalServerLabel);
            externalServerLabel.setBackground(context.getResources()
                    .getDrawable(R.drawable.bg_label_book_shelf));
            externalServerLabel.setGravity(Gravity.CENTER);
            // Without font padding the text fits the fixed label height; with it, the extra top
            // and bottom space could clip the glyphs.
            externalServerLabel.setIncludeFontPadding(false);
            RelativeLayout.LayoutParams externalServerLabelParams = createLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    metrics.labelMargin);
            // cornerRadius is reused as the spacing to the right of the label.
            externalServerLabelParams.rightMargin = metrics.cornerRadius;
            topLayout.addView(externalServerLabel, externalServerLabelParams);
        }
        
        // Same as the block above, with the other source's text.
        if (book2.getExternalSource().equals(ShelfBook.ExternalSource.KINDLE.getValue())) {
            TextView externalServerLabel = new TextView(context);
            externalServerLabel.setText(R.string.my_book_from_kindle);
            if (displaySettings.theme == 1) {
                externalServerLabel.setTextColor(context.getResources()
                        .getColor(R.color.skin_list_item_title_select_text));
                externalServerLabel.setSelected(true);
            } else {
                externalServerLabel.setTextColor(context.getResources()
                        .getColor(R.color.skin_list_item_title_text));
                externalServerLabel.setSelected(false);
            }
            applyTextSize(externalServerLabel);
            externalServerLabel.setBackground(context.getResources()
                    .getDrawable(R.drawable.bg_label_book_shelf));
            externalServerLabel.setGravity(Gravity.CENTER);
            externalServerLabel.setIncludeFontPadding(false);
            RelativeLayout.LayoutParams externalServerLabelParams = createLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    metrics.labelMargin);
            externalServerLabelParams.rightMargin = metrics.cornerRadius;
            topLayout.addView(externalServerLabel, externalServerLabelParams);
        }
    }
    
    /**
     * Book種別毎の文字サイズ適用
     */
    private void applyTextSize(TextView v) {
        // Phones map book sizes 1 to 5 onto a run of five dimension ids in order. Tablets use only
        // even sizes 2 to 14 and map them onto the same run plus two more, so a tablet size 4 gets
        // the same text size as a phone size 2. Any other size leaves the TextView's default size
        // unchanged.
        if (!KreaderBaseActivity.sIsTablet) {
            if (bookSize == 1) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(2131165335));
                return;
            }
            if (bookSize == 2) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(2131165336));
                return;
            }
            if (bookSize == 3) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(2131165337));
                return;
            }
            if (bookSize == 4) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(2131165338));
                return;
            }
            if (bookSize == 5) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(2131165339));
                return;
            }
            return;
        }
        // Reached only on tablets; odd sizes match no branch and fall through without setting a
        // size.
        if (bookSize == 2) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(2131165335));
            return;
        }
        if (bookSize == 4) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(2131165336));
            return;
        }
        if (bookSize == 6) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(2131165337));
            return;
        }
        if (bookSize == 8) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(2131165338));
            return;
        }
        if (bookSize == 10) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(2131165339));
            return;
        }
        if (bookSize == 12) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(2131165340));
            return;
        }
        if (bookSize == 14) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(2131165341));
            return;
        }
        
        return;
    }


    @Override
    protected void refreshDisplay() {
        // The check mark is visible in every display mode except NORMAL; its image is managed
        // separately in onToggleSelected and updateImages.
        if (displayMode == DisplayMode.NORMAL) {
            navImage.setVisibility(View.INVISIBLE);
            return;
        }

        navImage.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onToggleSelected(BookInfoSource book, Boolean selected) {
        // The checkbox drawable follows the system dark mode from ThemeUtils, not the skin theme
        // used for the labels. The new state is also written back to the ShelfBook, so a view
        // rebuilt for the same book starts with the same selection.
        if (selected) {
            if (ThemeUtils.isDarkMode(context)) {
                navImage.setImageResource(R.drawable.bookshelf_checkbox_on);
            } else {
                navImage.setImageResource(R.drawable.bookshelf_checkbox_on_wb);
            }
            
            overlayImage.setVisibility(View.VISIBLE);
            ((ShelfBook) book).setSelected(selected);
            return;
        }

        if (ThemeUtils.isDarkMode(context)) {
            navImage.setImageResource(R.drawable.bookshelf_checkbox_off);
        } else {
            navImage.setImageResource(R.drawable.bookshelf_checkbox_off_wb);
        }
        
        overlayImage.setVisibility(View.INVISIBLE);
        ((ShelfBook) book).setSelected(selected);
    }
    
    /**
     * Builds the layout, clears stale cover cache entries, loads the cover into pageImage and
     * applies the selection look. It creates new child views on each call, so it is run once, from
     * the constructor. The two-page test here must stay the same as the one in setSettings.
     */
    protected void updateImages() {
        
        // 二段レイアウトかどうかで組み立てを切り替え
        if ((KreaderBaseActivity.sIsTablet && bookSize == 2) || bookSize == 1) {
            // The two-page layout applies to size 1 on any device and to size 2 on tablets; every
            // other case uses the plain layout.
            buildTwoPageLayout();
        } else {
            buildPlainLayout();
        }

        // Before loading, cache entries for this thumbnail URL are dropped if they do not match
        // the book's version, so a changed cover is fetched again.
        if (book instanceof ShelfBook) {
            // キャッシュ削除（カバー画像ＩＤ）
            BookImageCache.deleteExpiredFile(book.getVersion(), book.getThumbnailUrl(), context,
                    false);
        }
        
        // The screen width is used only in the two-page branch, to trim the cover height.
        int screenWidth = LayoutUtils.getScreenWidth(context);
        if ((KreaderBaseActivity.sIsTablet && bookSize == 2) || bookSize == 1)
        {
            // The target width is the same column width used by buildTwoPageLayout, so the decoded
            // bitmap matches its slot.
            int typeWidthUnit = (metrics.itemWidth * context.getResources()
                    .getInteger(R.integer.bookshelf_two_ratio_weight))
                    / context.getResources()
                        .getInteger(R.integer.bookshelf_two_ratio_base);
            // The cover height is reduced by 2% of the screen width and truncated; for example
            // coverHeight 400 on a 1080 px screen gives 400 − 21.6 = 378.4, so 378.
            int height = (int) (metrics.coverHeight - screenWidth * 0.02);
            Rect dst = new Rect(0, 0, typeWidthUnit, height);
            BookImageCache.loadPermanentWithScaleType(book.getVersion(), book.getThumbnailUrl(),
                    pageImage, context, null, dst, true, 3);
        } else {
            // The plain layout scales the cover to the full item width and cover height.
            Rect dst = new Rect(0, 0, metrics.itemWidth, metrics.coverHeight);
            BookImageCache.loadPermanentScaled(book.getVersion(), book.getThumbnailUrl(), pageImage,
                    context, null, dst, true);
        }

        // 選択モード・非選択モード
        if (!selected) {
            // 非選択状態
            if (ThemeUtils.isDarkMode(context)) {
                // Dark mode picks the plain checkbox drawable; light mode picks the _wb variant.
                // onToggleSelected makes the same choice.
                navImage.setImageResource(R.drawable.bookshelf_checkbox_off);
            } else {
                navImage.setImageResource(R.drawable.bookshelf_checkbox_off_wb);
            }
            overlayImage.setVisibility(View.INVISIBLE);
        } else {
            // 選択状態
            if (ThemeUtils.isDarkMode(context)) {
                navImage.setImageResource(R.drawable.bookshelf_checkbox_on);
            } else {
                navImage.setImageResource(R.drawable.bookshelf_checkbox_on_wb);
            }
            // A selected item shows the overlay at once, so the selection is visible as soon as
            // the view is built.
            overlayImage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 表示指定
     */
    public void setSettings(SkinSetting displaySettings) {
        // Stores the settings first, because both label builders read the theme from
        // displaySettings.
        this.displaySettings = displaySettings;
        // 二段レイアウトはコンテンツ側、それ以外は本棚上部にラベルを追加
        if (KreaderBaseActivity.sIsTablet && bookSize == 2) {
            // Tablet size 2 is a two-page case, so its labels go into the content panel that only
            // that layout inflates.
            addShareLabels();
            return;
        }
        // Size 1 is also two-page on any device; every other size uses the plain layout and gets
        // its label in topLayout.
        if (bookSize == 1) {
            addShareLabels();
        } else {
            addStoreLabels();
        }
    }
}
