/*
 * Holds the reader's display, navigation, sync and font preferences in memory, copies them to and
 * from a PrefsStore, and tells registered listeners whenever one changes. loadSettings first
 * compares the stored serializer version with SERIALIZER_VERSION and clears the store on a
 * mismatch. It then reads each key, using a default whenever a string is null or empty or a
 * boolean is absent. saveSettings writes the same keys back, numbers as decimal strings and enums
 * by name, stamps the version, and returns the store's commit result. Every setter records the old
 * value and fires a PropertyChangeEvent named after its property through one shared
 * PropertyChangeSupport.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.DisplaySettings;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import app.font.FontNames;
import app.reader.view.Orientation;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.PrefsStore;

/**
 * Until loadSettings fills it, an instance holds Java defaults (false, 0, null), except
 * isTapSettingEnabledComic, which starts as true.
 */
public class EpubViewerSettings {

    /**
     * Constants are stored by name() and read back with valueOf, so renaming one makes a
     * previously saved value fail to parse on the next load.
     */
    public enum PageAnimationType {
        NONE, CURL, SLIDE, SCROLL
    }

    // 画面自動回転ON/OFF
    private boolean rotationModeOfScreen;

    //画面固定時の画面向き
    private int screenMode;

    //テキスト中央揃え
    private boolean centerLineType;

    // 通常のページアニメーション
    private PageAnimationType pageAnimationType;
    // 漫画のページアニメーション
    private PageAnimationType comicPageAnimationType;
    // 漫画ビューアのページアニメーション
    private PageAnimationType comicViewerPageAnimationType;

    //スクロール方向
    private Orientation scrollDirectionType;

    // アニメーションの時間
    private int animationDuration;

    // ページ描画時にインジケータを表示するか
    private boolean showIndicatorOnPageDrawing;

    // タップ範囲
    private String tapRange;

    //テキスト サイズ
    private int fontSize;

    // テキストの拡大縮小を有効にするか
    private boolean enableTextScale;

    //カラーID
    private int colorId;

    //画面明るさ
    private int screenBrightness;

    private boolean deviceBrightnessActivation;

    private boolean syncBookmark;// 同期 しおり
    private boolean syncSticky;// 同期 付箋
    private boolean syncMarking;// 同期マーキング

    // Set when the device is registered again after being ignored, cleared once the server's
    // markings are all deleted. Neither saved nor loaded.
    private boolean bookmarkRestoreNeeded;

    //ステータスバー
    private boolean statusbar;

    //ナビゲーションバー
    private boolean navigationbar;

    //音量ボタンによるページ遷移の有効化
    private boolean movePageVolumeButton;

    //行間
    private boolean lineHeightEnabled;
    /**
     * Saved and loaded independently of lineHeightEnabled, so a value is kept even while the
     * switch is off.
     */
    private int lineHeight;

    //マージン(上下左右)
    private int marginTop, marginBottom, marginLeftRight;
    private boolean textAlign; // 均等割り付け
    private boolean expandFooterMenu; // フッタメニュー 開いた開いてない

    private boolean headline; // ヘッドラインを表示する

    /**
     * One tap switch per content kind, picked by isTapSettingEnabled(boolean). Only the non-comic
     * one is written and read by save/load; the comic one keeps its initializer unless
     * setTapSettingEnabled(..., true) changes it.
     */
    private boolean isTapSettingEnabledTxt;
    private boolean isTapSettingEnabledComic = true;
    private boolean reverseTapRange;
    //ロングタップ時に検索開始
    private boolean onLongtapStartSearch;

    private boolean reflowable;

    //OMF
    private boolean omf = false;

    //しおり保存の確認
    private boolean bookMarkSaveChk;

    //フォント
    private String fontSelect;
    /**
     * A null or empty value here makes the getter report FontNames.serifFontName instead; the
     * sans-serif field below works the same way with FontNames.sansFontName.
     */
    private String customFontFamilySerif;
    private String customFontFamilySansSerif;

    private String customCss;

    //音声再生タイプ
    private DisplaySettings.ImageSource audioPlayingType;

    //プロパティ変更通知
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Written on every save and compared on every load; changing this constant makes the next load
     * clear the whole store and fall back to defaults.
     */
    private static final long SERIALIZER_VERSION = 1L;

    /**
     * Adds unconditionally; addChangeListener does the duplicate check before calling this.
     */
    private void registerListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Reads every value through data's getters, so data must be non-null; a null prefs returns
     * false without touching anything.
     */
    public static boolean saveSettings(PrefsStore prefs, final EpubViewerSettings data) {
        if (null == prefs) {
            return false;
        }

        prefs.putBoolean("rotationModeOfScreen", data.isRotationModeOfScreen());
        prefs.putInt("screenMode", data.getScreenMode());
        prefs.putBoolean("centerLineType", data.isCenterLineType());
        // The three animation slots are read with the same flag pairs loadSettings passes to
        // setPageAnimationType: (false,false) text, (false,true) comic, (true,true) comic viewer.
        prefs.putString("pageAnimationType", data.selectPageAnimationType(false, false).name());
        prefs.putString("comicPageAnimationType", data.selectPageAnimationType(false, true).name());
        prefs.putString("comicViewerPageAnimationType", data.selectPageAnimationType(true, true).name());
        // name() needs a non-null scroll direction, so this expects loadSettings or
        // setScrollDirectionType to have run first.
        prefs.putString("scrollDirectionType", data.getScrollDirectionType().name());
        // Numbers go in as strings so that loadSettings can treat a null or empty string as
        // "missing" before calling Integer.parseInt.
        prefs.putString("animationDuration", String.valueOf(data.getAnimationDuration()));
        prefs.putBoolean("showIndicatorOnPageDrawing", data.isShowIndicatorOnPageDrawing());
        prefs.putString("tapRange", data.getTapRange());
        prefs.putString("fontSize", String.valueOf(data.getFontSize()));
        prefs.putBoolean("enableTextScale", data.isEnableTextScale());
        prefs.putString("colorId", String.valueOf(data.getColorId()));
        prefs.putString("screenBrightness", String.valueOf(data.getScreenBrightness()));
        prefs.putBoolean("deviceBrightnessActivation", data.isDeviceBrightnessActivation());
        prefs.putBoolean("syncBookmark", data.isSyncBookmark());
        prefs.putBoolean("syncSticky", data.isSyncSticky());
        prefs.putBoolean("syncMarking", data.isSyncMarking());
        prefs.putBoolean("statusbar", data.isStatusbar());
        prefs.putBoolean("navigationbar", data.isNavigationbar());
        prefs.putBoolean("movePageVolumeButton", data.isMovePageVolumeButton());
        prefs.putBoolean("lineHeightEnabled", data.isLineHeightEnabled());
        prefs.putString("lineHeight", String.valueOf(data.getLineHeight()));
        prefs.putString("marginTop", String.valueOf(data.getMarginTop()));
        prefs.putString("marginBottom", String.valueOf(data.getMarginBottom()));
        prefs.putString("marginLeftRight", String.valueOf(data.getMarginLeftRight()));
        prefs.putBoolean("textAlign", data.isTextAlign());
        prefs.putBoolean("expandFooterMenu", data.isExpandFooterMenu());
        prefs.putBoolean("headline", data.isHeadline());
        // Only the non-comic tap switch is persisted, under the shared key "tapSettingEnabled".
        prefs.putBoolean("tapSettingEnabled", data.isTapSettingEnabled(false));
        prefs.putBoolean("reverseTapRange", data.isReverseTapRange());
        prefs.putBoolean("onLongtapStartSearch", data.isOnLongtapStartSearch());
        prefs.putBoolean("reflowable", data.isReflowable());
        prefs.putBoolean("omf", data.isOmf());
        prefs.putBoolean("bookMarkSaveChk", data.isBookMarkSaveChk());
        prefs.putString("customCss", String.valueOf(data.getCustomCss()));
        // A null audio type is stored as an empty string, which loadSettings turns back into
        // EXTERNAL_ALWAYS.
        prefs.putString("audioPlayingType", null == data.getAudioPlayingType() ? "" : data.getAudioPlayingType().name());

        // Version stamp checked by loadSettings before any other key is read.
        prefs.putLong("serializer_version", SERIALIZER_VERSION);

        prefs.putString("fontSelect", String.valueOf(data.getFontSelect()));
        prefs.putString("customFontFamilySerif", String.valueOf(data.getCustomFontFamilySerif()));
        prefs.putString("customFontFamilySansSerif", String.valueOf(data.getCustomFontFamilySansSerif()));

        // The caller learns through this result whether the store accepted the batch of writes.
        return prefs.commit();
    }

    /**
     * Fills data through its setters, so listeners already registered get an event for each value
     * that differs. A null prefs leaves data untouched.
     */
    public static void loadSettings(PrefsStore prefs, EpubViewerSettings data) {
        if (null == prefs) {
            return;
        }

        long version = prefs.getLong("serializer_version");
        // On a mismatch every key is gone, so each read below takes its default. For example, a
        // stored version 0 against the constant 1 clears the store and the settings come back as
        // defaults.
        if (SERIALIZER_VERSION != version) {
            prefs.clear();
        }

        data.setRotationModeOfScreen(prefs.getBoolean("rotationModeOfScreen", true));

        // screenMode is read only when auto-rotation is off; otherwise it is forced to -1 and any
        // stored value is ignored. With rotationModeOfScreen true, the result is -1 whatever
        // screenMode holds.
        int mode = -1;
        if (prefs.getBoolean("rotationModeOfScreen", true) == false) {
            mode = prefs.getInt("screenMode");
        }
        data.setScreenMode(mode);

        data.setCenterLineType(prefs.getBoolean("centerLineType", false));

        String animationStr = prefs.getString("pageAnimationType");
        // An empty string gives SLIDE, while an unknown name makes valueOf throw
        // IllegalArgumentException, leaving the fields set so far in place and the rest unset.
        data.setPageAnimationType(EpubTextUtils.isNullOrEmpty(animationStr) ? PageAnimationType.SLIDE : PageAnimationType.valueOf(animationStr), false, false);

        animationStr = prefs.getString("comicPageAnimationType");
        data.setPageAnimationType(EpubTextUtils.isNullOrEmpty(animationStr) ? PageAnimationType.SLIDE : PageAnimationType.valueOf(animationStr), false, true);

        animationStr = prefs.getString("comicViewerPageAnimationType");
        data.setPageAnimationType(EpubTextUtils.isNullOrEmpty(animationStr) ? PageAnimationType.SLIDE : PageAnimationType.valueOf(animationStr), true, true);

        String scrollParamStr = prefs.getString("scrollDirectionType");
        data.setScrollDirectionType(EpubTextUtils.isNullOrEmpty(scrollParamStr) ? Orientation.HORIZONTAL : Orientation.valueOf(scrollParamStr));

        String animationDuration = prefs.getString("animationDuration");
        // Integer.parseInt throws NumberFormatException for text that is not a decimal integer,
        // which ends the load at this point.
        data.setAnimationDuration(EpubTextUtils.isNullOrEmpty(animationDuration) ? 150 : Integer.parseInt(animationDuration));

        data.setShowIndicatorOnPageDrawing(prefs.getBoolean("showIndicatorOnPageDrawing", false));
        // The tap range stays a string; when missing it becomes the text form of 50.
        data.setTapRange(EpubTextUtils.isNullOrEmpty(prefs.getString("tapRange")) ? Integer.toString(50) : prefs.getString("tapRange"));

        String fontSize = prefs.getString("fontSize");
        // The stored number is not set directly: it goes through
        // FontSizeControlActivity.presetToSize, while a missing value uses
        // FontSizeControlActivity.defaultPercent as is.
        data.setFontSize(EpubTextUtils.isNullOrEmpty(fontSize) ? FontSizeControlActivity.defaultPercent : FontSizeControlActivity.presetToSize(Integer.parseInt(fontSize)));
        data.setEnableTextScale(prefs.getBoolean("enableTextScale", false));
        String colorId = prefs.getString("colorId");
        data.setColorId(EpubTextUtils.isNullOrEmpty(colorId) ? 1 : Integer.parseInt(colorId));
        String screenBrightness = prefs.getString("screenBrightness");
        data.setScreenBrightness(EpubTextUtils.isNullOrEmpty(screenBrightness) ? 100 : Integer.parseInt(screenBrightness));
        data.setDeviceBrightnessActivation(prefs.getBoolean("deviceBrightnessActivation", true));
        data.setSyncBookmark(prefs.getBoolean("syncBookmark", true));
        data.setSyncSticky(prefs.getBoolean("syncSticky", true));
        data.setSyncMarking(prefs.getBoolean("syncMarking", true));
        data.setStatusbar(prefs.getBoolean("statusbar", false));
        data.setNavigationbar(prefs.getBoolean("navigationbar", true));
        data.setMovePageVolumeButton(prefs.getBoolean("movePageVolumeButton", false));
        data.setLineHeightEnabled(prefs.getBoolean("lineHeightEnabled", false));
        String lineHeight = prefs.getString("lineHeight");
        data.setLineHeight(EpubTextUtils.isNullOrEmpty(lineHeight) ? 100 : Integer.parseInt(lineHeight));
        String marginTop = prefs.getString("marginTop");
        // Missing margins take the matching MarginControlActivity constants, one per side group.
        data.setMarginTop(EpubTextUtils.isNullOrEmpty(marginTop) ? MarginControlActivity.maxMarginOne : Integer.parseInt(marginTop));
        String marginBottom = prefs.getString("marginBottom");
        data.setMarginBottom(EpubTextUtils.isNullOrEmpty(marginBottom) ? MarginControlActivity.maxMarginTwo : Integer.parseInt(marginBottom));
        String marginLeftRight = prefs.getString("marginLeftRight");
        data.setMarginLeftRight(EpubTextUtils.isNullOrEmpty(marginLeftRight) ? MarginControlActivity.maxMarginThree : Integer.parseInt(marginLeftRight));
        data.setTextAlign(prefs.getBoolean("textAlign", true));
        data.setExpandFooterMenu(prefs.getBoolean("expandFooterMenu", false));
        data.setHeadline(prefs.getBoolean("headline", true));
        // Restores only the non-comic tap switch, matching what saveSettings writes.
        data.setTapSettingEnabled(prefs.getBoolean("tapSettingEnabled", true), false);
        data.setReverseTapRange(prefs.getBoolean("reverseTapRange", false));
        data.setOnLongtapStartSearch(prefs.getBoolean("onLongtapStartSearch", true));
        data.setReflowable(prefs.getBoolean("reflowable", true));
        data.setOmf(prefs.getBoolean("omf", false));
        data.setBookMarkSaveChk(prefs.getBoolean("bookMarkSaveChk", true));

        String audioPlayingType = prefs.getString("audioPlayingType");
        // A missing value defaults to EXTERNAL_ALWAYS, which is the case isAudioPlayingExternal
        // reports as true.
        data.setAudioPlayingType(EpubTextUtils.isNullOrEmpty(audioPlayingType) ?
                DisplaySettings.ImageSource.EXTERNAL_ALWAYS :
                DisplaySettings.ImageSource.valueOf(audioPlayingType));

        //フォント
        String fontSelect = prefs.getString("fontSelect");
        // Missing font choice falls back to the literal "serif".
        data.setFontSelect(EpubTextUtils.isNullOrEmpty(fontSelect) ? "serif" : fontSelect);

        String serifStr = prefs.getString("customFontFamilySerif");
        // Missing custom family names fall back to the FontNames constants, the same defaults the
        // getters apply.
        data.setCustomFontFamilySerif(EpubTextUtils.isNullOrEmpty(serifStr) ? FontNames.serifFontName : serifStr);
        String sansStr = prefs.getString("customFontFamilySansSerif");
        data.setCustomFontFamilySansSerif(EpubTextUtils.isNullOrEmpty(sansStr) ? FontNames.sansFontName : sansStr);
    }

    public boolean isOmf() {
        return omf;
    }

    /**
     * Private, so within this class it is set only by loadSettings.
     */
    private void setOmf(boolean omf) {
        boolean old = this.omf;
        this.omf = omf;
        changeSupport.firePropertyChange("omf", old, omf);
    }

    /**
     * NONE has no case of its own and maps to SLIDE through default. A null argument throws
     * NullPointerException at the switch.
     */
    BookPageView.PageAnimationType toViewerAnimation(final PageAnimationType animationType) {
        switch (animationType) {
            case CURL:
                return BookPageView.PageAnimationType.CURL;
            case SCROLL:
                return BookPageView.PageAnimationType.SCROLL;
            case SLIDE:
            default:
                return BookPageView.PageAnimationType.SLIDE;
        }
    }

    void setOnLongtapStartSearch(boolean onLongtapStartSearch) {
        boolean old = this.onLongtapStartSearch;
        this.onLongtapStartSearch = onLongtapStartSearch;
        changeSupport.firePropertyChange("onLongtapStartSearch", old, onLongtapStartSearch);
    }

    boolean isOnLongtapStartSearch() {
        return onLongtapStartSearch;
    }

    public int getScreenBrightness() {
        return screenBrightness;
    }

    /**
     * PropertyChangeSupport skips the event when old and new values are equal, so setting the
     * current value notifies nobody; the other setters here behave the same way.
     */
    public void setScreenBrightness(int screenBrightness) {
        int old = this.screenBrightness;
        this.screenBrightness = screenBrightness;
        changeSupport.firePropertyChange("screenBrightness", old, screenBrightness);
    }

    public int getScreenMode() {
        return screenMode;
    }

    /**
     * loadSettings sets -1 here whenever auto-rotation is on.
     */
    public void setScreenMode(int screenMode) {
        int old = this.screenMode;
        this.screenMode = screenMode;
        changeSupport.firePropertyChange("screenMode", old, screenMode);
    }

    public boolean isDeviceBrightnessActivation() {
        return deviceBrightnessActivation;
    }

    void setDeviceBrightnessActivation(boolean deviceBrightnessActivation) {
        boolean old = this.deviceBrightnessActivation;
        this.deviceBrightnessActivation = deviceBrightnessActivation;
        changeSupport.firePropertyChange("deviceBrightnessActivation", old, deviceBrightnessActivation);
    }

    Orientation getScrollDirectionType() {
        return scrollDirectionType;
    }

    /**
     * Saved by name(), so a null value here makes saveSettings throw.
     */
    public void setScrollDirectionType(Orientation scrollDirectionType) {
        Orientation old = this.scrollDirectionType;
        this.scrollDirectionType = scrollDirectionType;
        changeSupport.firePropertyChange("scrollDirectionType", old, scrollDirectionType);
    }

    public boolean isEnableTextScale() {
        return enableTextScale;
    }

    void setEnableTextScale(boolean enableTextScale) {
        boolean old = this.enableTextScale;
        this.enableTextScale = enableTextScale;
        changeSupport.firePropertyChange("enableTextScale", old, enableTextScale);
    }

    int getAnimationDuration() {
        return animationDuration;
    }

    void setAnimationDuration(int animationDuration) {
        int old = this.animationDuration;
        this.animationDuration = animationDuration;
        changeSupport.firePropertyChange("animationDuration", old, animationDuration);
    }

    boolean isShowIndicatorOnPageDrawing() {
        return showIndicatorOnPageDrawing;
    }

    void setShowIndicatorOnPageDrawing(boolean showIndicatorOnPageDrawing) {
        boolean old = this.showIndicatorOnPageDrawing;
        this.showIndicatorOnPageDrawing = showIndicatorOnPageDrawing;
        changeSupport.firePropertyChange("showIndicatorOnPageDrawing", old, showIndicatorOnPageDrawing);
    }

    public boolean isSyncBookmark() {
        return syncBookmark;
    }

    /**
     * This one switch also answers isPageViewEnabled and isShowNewBadge, so a "syncBookmark" event
     * is the only notice listeners get when those change.
     */
    public void setSyncBookmark(boolean syncBookmark) {
        boolean old = this.syncBookmark;
        this.syncBookmark = syncBookmark;
        changeSupport.firePropertyChange("syncBookmark", old, syncBookmark);
    }

    public boolean isSyncSticky() {
        return syncSticky;
    }

    public void setSyncSticky(boolean syncSticky) {
        boolean old = this.syncSticky;
        this.syncSticky = syncSticky;
        changeSupport.firePropertyChange("syncSticky", old, syncSticky);
    }

    public boolean isSyncMarking() {
        return syncMarking;
    }

    public void setSyncMarking(boolean syncMarking) {
        boolean old = this.syncMarking;
        this.syncMarking = syncMarking;
        changeSupport.firePropertyChange("syncMarking", old, syncMarking);
    }

    /**
     * The reading-point sync switch under the names the book lists read it by: the reading points
     * are sent (LastReadingPointUpdateTask, ShelfUploadTask's background sync) only while it is on.
     */
    public boolean isPageViewEnabled() {
        return isSyncBookmark();
    }

    /**
     * Has no field of its own; it reports the same switch as isPageViewEnabled.
     */
    public boolean isShowNewBadge() {
        return isSyncBookmark();
    }

    /**
     * Fires "bookmarkRestoreNeeded" on change.
     */
    public void setBookmarkRestoreNeeded(boolean bookmarkRestoreNeeded) {
        boolean old = this.bookmarkRestoreNeeded;
        this.bookmarkRestoreNeeded = bookmarkRestoreNeeded;
        changeSupport.firePropertyChange("bookmarkRestoreNeeded", old, bookmarkRestoreNeeded);
    }

    /**
     * Plain alias with the same effect and the same event as setBookmarkRestoreNeeded.
     */
    public void setFlag(boolean flag) {
        setBookmarkRestoreNeeded(flag);
    }

    public boolean isStatusbar() {
        return statusbar;
    }

    void setStatusbar(boolean statusbar) {
        boolean old = this.statusbar;
        this.statusbar = statusbar;
        changeSupport.firePropertyChange("statusbar", old, statusbar);
    }

    public boolean isNavigationbar() {
        return navigationbar;
    }

    void setNavigationbar(boolean navigationbar) {
        boolean old = this.navigationbar;
        this.navigationbar = navigationbar;
        changeSupport.firePropertyChange("navigationbar", old, navigationbar);
    }

    public boolean isMovePageVolumeButton() {
        return movePageVolumeButton;
    }

    void setMovePageVolumeButton(boolean movePageVolumeButton) {
        boolean old = this.movePageVolumeButton;
        this.movePageVolumeButton = movePageVolumeButton;
        changeSupport.firePropertyChange("movePageVolumeButton", old, movePageVolumeButton);
    }

    boolean isLineHeightEnabled() {
        return lineHeightEnabled;
    }

    void setLineHeightEnabled(boolean lineHeightEnabled) {
        boolean old = this.lineHeightEnabled;
        this.lineHeightEnabled = lineHeightEnabled;
        changeSupport.firePropertyChange("lineHeightEnabled", old, lineHeightEnabled);
    }

    int getLineHeight() {
        return lineHeight;
    }

    void setLineHeight(int lineHeight) {
        int old = this.lineHeight;
        this.lineHeight = lineHeight;
        changeSupport.firePropertyChange("lineHeight", old, lineHeight);
    }

    /**
     * Margins are plain ints with no range check; saveSettings writes them as decimal strings.
     */
    void setMarginTop(int marginTop) {
        int old = this.marginTop;
        this.marginTop = marginTop;
        changeSupport.firePropertyChange("marginTop", old, marginTop);
    }

    int getMarginTop() {
        return this.marginTop;
    }

    void setMarginBottom(int marginBottom) {
        int old = this.marginBottom;
        this.marginBottom = marginBottom;
        changeSupport.firePropertyChange("marginBottom", old, marginBottom);
    }

    int getMarginBottom() {
        return this.marginBottom;
    }

    void setMarginLeftRight(int marginLeftRight) {
        int old = this.marginLeftRight;
        this.marginLeftRight = marginLeftRight;
        changeSupport.firePropertyChange("marginLeftRight", old, marginLeftRight);
    }

    int getMarginLeftRight() {
        return this.marginLeftRight;
    }

    public void setTextAlign(boolean textAlign) {
        boolean old = this.textAlign;
        this.textAlign = textAlign;
        changeSupport.firePropertyChange("textAlign", old, textAlign);
    }

    public boolean isTextAlign() {
        return textAlign;
    }

    boolean isExpandFooterMenu() {
        return expandFooterMenu;
    }

    void setExpandFooterMenu(boolean expandFooterMenu) {
        boolean old = this.expandFooterMenu;
        this.expandFooterMenu = expandFooterMenu;
        changeSupport.firePropertyChange("expandFooterMenu", old, expandFooterMenu);
    }

    boolean isHeadline() {
        return headline;
    }

    void setHeadline(boolean headline) {
        boolean old = this.headline;
        this.headline = headline;
        changeSupport.firePropertyChange("headline", old, headline);
    }

    /**
     * isComic true reads the comic switch, false the text switch.
     */
    public boolean isTapSettingEnabled(boolean isComic) {
        if (isComic) {
            return this.isTapSettingEnabledComic;
        }
        return this.isTapSettingEnabledTxt;
    }

    /**
     * The old value comes from the same slot being written. Both branches fire the same
     * "tapSettingEnabled" name, so a listener cannot tell from the event which content kind
     * changed.
     */
    void setTapSettingEnabled(boolean isEnabled, boolean isComic) {
        boolean old = this.isTapSettingEnabled(isComic);
        if (isComic) {
            this.isTapSettingEnabledComic = isEnabled;
            changeSupport.firePropertyChange("tapSettingEnabled", old, isEnabled);
        } else {
            this.isTapSettingEnabledTxt = isEnabled;
            changeSupport.firePropertyChange("tapSettingEnabled", old, isEnabled);
        }
    }

    public boolean isReverseTapRange() {
        return this.reverseTapRange;
    }

    void setReverseTapRange(boolean isReverse) {
        boolean old = this.reverseTapRange;
        this.reverseTapRange = isReverse;
        changeSupport.firePropertyChange("reverseTapRange", old, isReverse);
    }

    boolean isCenterLineType() {
        return centerLineType;
    }

    void setCenterLineType(boolean centerLineType) {
        boolean old = this.centerLineType;
        this.centerLineType = centerLineType;
        changeSupport.firePropertyChange("centerLineType", old, centerLineType);
    }

    /**
     * viewerType true wins whatever contentType is. (true, any) gives the comic-viewer slot,
     * (false, true) the comic slot, and (false, false) the text slot.
     */
    public PageAnimationType selectPageAnimationType(boolean viewerType, boolean contentType) {
        if (viewerType) {
            return this.comicViewerPageAnimationType;
        }
        return contentType ? this.comicPageAnimationType : this.pageAnimationType;
    }

    /**
     * Uses the same flag priority as selectPageAnimationType, so the old value always comes from
     * the slot being replaced. Each slot fires under its own property name.
     */
    public void setPageAnimationType(PageAnimationType animationType, boolean viewerType, boolean contentType) {
        PageAnimationType old = selectPageAnimationType(viewerType, contentType);
        if (viewerType) {
            this.comicViewerPageAnimationType = animationType;
            changeSupport.firePropertyChange("comicViewerPageAnimationType", old, animationType);
        } else if (contentType) {
            this.comicPageAnimationType = animationType;
            changeSupport.firePropertyChange("comicPageAnimationType", old, animationType);
        } else {
            this.pageAnimationType = animationType;
            changeSupport.firePropertyChange("pageAnimationType", old, animationType);
        }
    }

    /**
     * Kept as text; loadSettings supplies "50" when nothing is stored.
     */
    void setTapRange(String tapRange) {
        String old = this.tapRange;
        this.tapRange = tapRange;
        changeSupport.firePropertyChange("tapRange", old, tapRange);
    }

    public String getTapRange() {
        return this.tapRange;
    }

    /**
     * The old value is boxed, so firePropertyChange compares two Integer objects with equals and
     * still skips equal values.
     */
    void setFontSize(int fontSize) {
        Integer old = this.fontSize;
        this.fontSize = fontSize;
        changeSupport.firePropertyChange("fontSize", old, Integer.valueOf(fontSize));
    }

    int getFontSize() {
        return this.fontSize;
    }

    /**
     * Boxed the same way as setFontSize; an equal id fires no event.
     */
    void setColorId(int colorId) {
        Integer old = this.colorId;
        this.colorId = colorId;
        changeSupport.firePropertyChange("colorId", old, Integer.valueOf(colorId));
    }

    int getColorId() {
        return colorId;
    }

    public boolean isRotationModeOfScreen() {
        return rotationModeOfScreen;
    }

    public void setRotationModeOfScreen(boolean rotationModeOfScreen) {
        boolean old = this.rotationModeOfScreen;
        this.rotationModeOfScreen = rotationModeOfScreen;
        changeSupport.firePropertyChange("rotationModeOfScreen", old, rotationModeOfScreen);
    }

    private boolean isReflowable() {
        return reflowable;
    }

    /**
     * PropertyChangeSupport drops events whose old and new values are equal, which is why the old
     * value is computed rather than read from the field.
     */
    private void setReflowable(boolean reflowable) {
        // 旧値に新値の否定を渡し、常に変更を通知する
        boolean old = !reflowable;
        this.reflowable = reflowable;
        changeSupport.firePropertyChange("reflowable", old, reflowable);
    }

    public boolean isBookMarkSaveChk() {
        return bookMarkSaveChk;
    }

    public void setBookMarkSaveChk(boolean bookMarkSaveChk) {
        boolean old = this.bookMarkSaveChk;
        this.bookMarkSaveChk = bookMarkSaveChk;
        changeSupport.firePropertyChange("bookMarkSaveChk", old, bookMarkSaveChk);
    }

    String getCustomCss() {
        return customCss;
    }

    void setCustomCss(String customCss) {
        String old = this.customCss;
        this.customCss = customCss;
        changeSupport.firePropertyChange("customCss", old, customCss);
    }

    /**
     * True only for EXTERNAL_ALWAYS; any other value, or null, gives false.
     */
    public boolean isAudioPlayingExternal() {
        return (this.audioPlayingType == DisplaySettings.ImageSource.EXTERNAL_ALWAYS);
    }

    public DisplaySettings.ImageSource getAudioPlayingType() {
        return this.audioPlayingType;
    }

    public void setAudioPlayingType(DisplaySettings.ImageSource audioPlayingType) {
        DisplaySettings.ImageSource old = this.audioPlayingType;
        this.audioPlayingType = audioPlayingType;
        changeSupport.firePropertyChange("audioPlayingType", old, audioPlayingType);
    }

    /**
     * Matches by reference (==), not equals. A null propertyName searches the full listener list,
     * otherwise only the listeners for that name.
     */
    private boolean containsListener(String propertyName, PropertyChangeListener listener) {
        PropertyChangeListener[] propertyChangeListeners = null;

        if (null == propertyName) {
            propertyChangeListeners = changeSupport.getPropertyChangeListeners();
        } else {
            propertyChangeListeners = changeSupport.getPropertyChangeListeners(propertyName);
        }

        boolean isContinue = false;
        int length = propertyChangeListeners.length;
        for (int i = 0; i < length; ++i) {
            if (listener == propertyChangeListeners[i]) {
                isContinue = true;
                break;
            }
        }
        return isContinue;
    }

    /**
     * Removes one registration of the listener; addChangeListener keeps each listener object to a
     * single registration.
     */
    public void removeChangeListener(PropertyChangeListener listener) {
        this.changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Skips registration when this exact object is already in the full list. Adding the same
     * listener twice therefore leaves one entry, and each change reaches it once.
     */
    public void addChangeListener(PropertyChangeListener listener) {
        if (this.containsListener(null, listener)) {
            return;
        }
        this.registerListener(listener);
    }

    public String getFontSelect() {
        return fontSelect;
    }

    public void setFontSelect(String fontSelect) {
        String old = this.fontSelect;
        this.fontSelect = fontSelect;
        changeSupport.firePropertyChange("fontSelect", old, fontSelect);
    }

    public String getCustomFontFamilySerif() {
        // Returns the default family when the field is null or empty, so callers never see an
        // empty value here.
        return EpubTextUtils.isNullOrEmpty(this.customFontFamilySerif) ? FontNames.serifFontName : this.customFontFamilySerif;
    }

    public void setCustomFontFamilySerif(String customFontFamilySerif) {
        // The old value comes from the getter, so the default counts as the current value. With
        // the field null, setting FontNames.serifFontName compares equal and fires nothing.
        String old = getCustomFontFamilySerif();
        this.customFontFamilySerif = customFontFamilySerif;
        changeSupport.firePropertyChange("customFontFamilySerif", old, customFontFamilySerif);
    }

    public String getCustomFontFamilySansSerif() {
        return EpubTextUtils.isNullOrEmpty(this.customFontFamilySansSerif) ? FontNames.sansFontName : this.customFontFamilySansSerif;
    }

    public void setCustomFontFamilySansSerif(String customFontFamilySansSerif) {
        // Same as the serif setter, except that an empty or null field compares as
        // FontNames.sansFontName.
        String old = getCustomFontFamilySansSerif();
        this.customFontFamilySansSerif = customFontFamilySansSerif;
        changeSupport.firePropertyChange("customFontFamilySansSerif", old, customFontFamilySansSerif);
    }

}
