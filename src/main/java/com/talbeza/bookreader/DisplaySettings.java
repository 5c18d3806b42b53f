/*
 * Holds one reader's display preferences in mutable fields with plain getters and setters: layout,
 * typography, colours, header and footer text, image sourcing, cover, and two selection-handle
 * drawables built from app icons. The constructor assigns most defaults, and the fields it skips
 * keep Java's zero, false or null. Several settings start at a sentinel rather than carrying a
 * separate flag: -1 for line spacing, text scale, maximum lines and start page, and 0 for
 * background colour and the spacing, padding, column and weight values. Only the opacity, margins
 * and text-scale setters check their input; the rest store what they receive.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import app.reader.view.IconResources;
import app.reader.view.Orientation;
import app.reader.view.PagePadding;
import epub.TextAlign;

/**
 * ユーザーの表示設定を保持するクラスです。
 */
public final class DisplaySettings {

	/**
	 * Copied into orientation by the constructor, so each new instance starts horizontal.
	 */
	public static final Orientation DEFAULT_ORIENTATION = Orientation.HORIZONTAL;

	public enum Visibility {
		VISIBLE,
		DEPEND_ON_CONTENT,
		INVISIBLE
	}

	public enum FontFamily {
		/** 本文に定義されたフォントを使用します。 */
		AUTHOR,
		/** 明朝系のフォントを使用します。 */
		SERIF,
		/** ゴシック系のフォントを使用します。 */
		SANS_SERIF;
	}
	/**
	 * 画像を表示するときの取得方法
	 */
	public enum ImageSource {
		INTERNAL_ALWAYS,
		DEPEND_ON_CONTENTS,
		EXTERNAL_ALWAYS;
	};

	public enum PageLayout {
		/**
		 * １ページ内1スプレッド
		 */
		SINGLE,
		/**
		 * １ページ内1スプレッド、スクロール表示
		 */
		SINGLE_SCROLLABLE,
		/**
		 * １ページ内2スプレッド
		 */
		DOUBLE
	}

	// ユーザー設定値
	private Orientation orientation;
	/**
	 * Never null: the constructor creates a PagePadding, and setMargins replaces a null argument
	 * with a new one.
	 */
	private PagePadding margins;
	/**
	 * Starts at -1, the value the getter reports when the user has set nothing.
	 */
	private float lineSpacing;
	private int paragraphIndent;
	private FontFamily fontFamily;
	private String fontName;
	/**
	 * Starts at -1, so fontSizePercent governs text size until setTextScale stores a non-negative
	 * value.
	 */
	private float textScale;
	private boolean showImages; // 画像の表示切替
	private boolean animated; // スクロールやページめくりの際のアニメーション効果
	private int maxLines; // 最大行数
	private int pageGap; // ページ間隔
	private PageLayout pageLayout;

	private String titleText;
	private String headerText;
	private String footerText;
	private Visibility visibility;
	private ImageSource imageSource;
	/**
	 * Stored apart from imageSource; both start as INTERNAL_ALWAYS, and this class never combines
	 * them.
	 */
	private ImageSource imageSourceOverride;

	private String coverPath;
	private boolean coverVisible;
	private Bitmap coverBitmap;

	// 内部状態
	private Drawable startHandle;
	private Drawable endHandle;
	private int marginLeft;
	private int marginRight;

	/**
	 * An ARGB colour whose alpha byte 0x80 makes it about half transparent.
	 */
	private int highlightColor;
	private int textColor;
	/**
	 * Starts at 100; setOpacity accepts any positive int, with no upper bound.
	 */
	private int opacity;
	private int startPage;

	private int dividerWidth;

	private int accentColor;
	private int shadowColor;
	private int selectionColor;
	private int linkColor;
	/**
	 * The constructor never assigns this, so it starts at 0, which the getter documents as keeping
	 * the page's own background.
	 */
	private int backgroundColor;
	private TextAlign textAlign; // 水平方向の配置方法

	// 本文の組版設定
	private float fontSizePercent; // 文字サイズ (%)
	/**
	 * This field and the five below it are never assigned in this class, so they stay 0 and, per
	 * the constructor's note, leave the engine's own values in place.
	 */
	private float letterSpacing;
	private float wordSpacing;
	private int horizontalPadding;
	private int verticalPadding;
	private int columnCount;
	private int fontWeight;
	private String extraCss; // 追加のスタイルシート
	/**
	 * Both flags start false, since the constructor leaves them at Java's default.
	 */
	private boolean justifyEnabled;
	private boolean hyphenateEnabled;
	/**
	 * Starts empty, like fontName, for which it is the documented fallback.
	 */
	private String defaultFontName;

	/**
	 * Package-private; the Context is used only to load the two handle icons from its resources.
	 */
	DisplaySettings(Context context) {
		// 初期化
		orientation = DEFAULT_ORIENTATION;
		margins = new PagePadding();
		lineSpacing = -1f;
		paragraphIndent = 0;
		fontFamily = FontFamily.AUTHOR;
		fontName = "";
		pageGap = 10;
		showImages = true;
		animated = true;
		maxLines = -1;
		textScale = -1f;
		titleText = "";
		headerText = "";
		footerText = "";
		visibility = Visibility.DEPEND_ON_CONTENT;
		// The chained assignment gives the source and its override the same starting value.
		imageSource = imageSourceOverride = ImageSource.INTERNAL_ALWAYS;
		marginLeft = marginRight = 0;
		highlightColor = 0x800781AA;
		textColor = Color.BLACK;
		opacity = 100;
		startPage = -1;
		dividerWidth = 0;
		accentColor = Color.GREEN;
		shadowColor = Color.BLACK;
		selectionColor = Color.YELLOW;
		linkColor = Color.BLACK;
		textAlign = TextAlign.DEFAULT;
		// 100% is the 16px base size. Zero spacings, paddings, column count and weight leave the
		// engine's own values.
		fontSizePercent = 100f;
		extraCss = "";
		defaultFontName = "";

		// Defaults to two spreads per page, whatever orientation is chosen above.
		pageLayout = PageLayout.DOUBLE;

		coverPath = "";
		coverVisible = false;

		// Each handle wraps an app icon in a FadeDrawable: the start handle uses iconSecond and
		// the end handle iconFirst. Both are built once per instance, and their getters return
		// these same objects.
		this.startHandle = new FadeDrawable(context.getResources().getDrawable(IconResources.iconSecond), 0, 300, 3000, 1000);
		this.endHandle = new FadeDrawable(context.getResources().getDrawable(IconResources.iconFirst), 0, 300, 3000, 1000);
	}

	public int getTextColor() {
		return textColor;
	}

	public String getTitleText() {
		return titleText;
	}

	public boolean isShowImages() {
		return showImages;
	}

	public boolean isAnimated() {
		return animated;
	}

	public String getFontName() {
		return fontName;
	}

	public float getTextScale() {
		return textScale;
	}

	public String getCoverPath() {
		return coverPath;
	}


	public Drawable getStartHandle() {
		return this.startHandle;
	}


	public ImageSource getImageSource() {
		return imageSource;
	}
	public void setImageSourceOverride(ImageSource imageSourceOverride) {
		this.imageSourceOverride = imageSourceOverride;
	}
	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}

	public void setFontFamily(FontFamily fontFamily) {
		this.fontFamily = fontFamily;
	}

	public void setOpacity(int opacity) {
		// Zero or a negative value throws IllegalArgumentException before the field changes, so
		// the old opacity stays; a value such as 250 is stored as given.
		if (opacity <= 0) {
			throw new IllegalArgumentException();
		}
		this.opacity = opacity;
	}
	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}

	public void setFooterText(String footerText) {
		this.footerText = footerText;
	}
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}
	public void setPageGap(int pageGap){
		this.pageGap = pageGap;
	}

	public void setPageLayout(PageLayout pageLayout) {
		this.pageLayout = pageLayout;
	}

	//=========================================================================
	public void setLineSpacing(float lineSpacing) {
		this.lineSpacing = lineSpacing;
	}
	/** ユーザ設定された行間を返します。ユーザによって何も設定されていない場合は -1を返します。 */
	public float getLineSpacing() {
		return lineSpacing;
	}
	//=========================================================================
	public void setParagraphIndent(int paragraphIndent) {
		this.paragraphIndent = paragraphIndent;
	}

	public int getParagraphIndent() {
		return paragraphIndent;
	}
	public void setMargins(PagePadding margins) {
		if (margins == null) {
			margins = new PagePadding();
		}
		this.margins = margins;
	}

	public Orientation getOrientation() {
		return orientation;
	}
	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}
	public void setShowImages(boolean showImages) {
		this.showImages = showImages;
	}

	public int getMarginRight() {
		return marginRight;
	}
	public void setAnimated(boolean animated) {
		this.animated = animated;
	}
	public int getStartPage() {
		return startPage;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public ImageSource getImageSourceOverride() {
		return imageSourceOverride;
	}

	public int getDividerWidth() {
		return dividerWidth;
	}
	public void setTextScale(float textScale) {
		// Checked before the assignment, so when TEXT_SCALE is locked the call throws
		// IllegalStateException and the previous scale is kept.
		if (FeatureLock.isLocked("TEXT_SCALE")) {
			throw new IllegalStateException("This feature is locked. Please unlock it using the FeatureLock.");
		}
		this.textScale = textScale;
	}

	/** 水平方向のテキスト揃えを返します。初期値は{@link TextAlign#DEFAULT}です。 */
	public TextAlign getTextAlign() {
		return textAlign;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public void setImageSource(ImageSource imageSource) {
		this.imageSource = imageSource;
	}


	public FontFamily getFontFamily() {
		return fontFamily;
	}

	public int getOpacity() {
		return opacity;
	}

	public int getMarginLeft() {
		return marginLeft;
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public String getFooterText() {
		return footerText;
	}

	public int getMaxLines() {
		return maxLines;
	}


	public Drawable getEndHandle() {
		return this.endHandle;
	}

	public int getPageGap() {
		return pageGap;
	}

	public PageLayout getPageLayout() {
		return pageLayout;
	}

	public Bitmap getCoverBitmap() {
		return coverBitmap;
	}

	public boolean isCoverVisible() {
		return coverVisible;
	}

	public PagePadding getMargins() {
		return margins;
	}

	public String getHeaderText() {
		return headerText;
	}

	public int getAccentColor() {
		return accentColor;
	}

	public int getShadowColor() {
		return shadowColor;
	}

	public int getSelectionColor() {
		return selectionColor;
	}

	public int getLinkColor() {
		return linkColor;
	}

	public int getHighlightColor() {
		return highlightColor;
	}


	/**
	 * 0 leaves the page's own background; the content style falls back to its default then.
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setLinkColor(int linkColor) {
		this.linkColor = linkColor;
	}

	/** 文字サイズ (%)。textScale が負のときに使われます。 */
	public float getFontSizePercent() {
		return fontSizePercent;
	}

	public void setFontSizePercent(float fontSizePercent) {
		this.fontSizePercent = fontSizePercent;
	}

	public float getLetterSpacing() {
		return letterSpacing;
	}

	public float getWordSpacing() {
		return wordSpacing;
	}

	public int getHorizontalPadding() {
		return horizontalPadding;
	}

	public int getVerticalPadding() {
		return verticalPadding;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public int getFontWeight() {
		return fontWeight;
	}

	/** 本文のスタイルシートの後ろに加えるスタイルシート。 */
	public String getExtraCss() {
		return extraCss;
	}

	public void setExtraCss(String extraCss) {
		this.extraCss = extraCss;
	}

	public boolean isJustifyEnabled() {
		return justifyEnabled;
	}

	public boolean isHyphenateEnabled() {
		return hyphenateEnabled;
	}

	public void setJustifyEnabled(boolean justifyEnabled) {
		this.justifyEnabled = justifyEnabled;
	}

	public void setHyphenateEnabled(boolean hyphenateEnabled) {
		this.hyphenateEnabled = hyphenateEnabled;
	}

	/** フォント名が空のときに使うフォント名。 */
	public String getDefaultFontName() {
		return defaultFontName;
	}

}
