/*
 * Shows a window holding three tabs, and each tab runs its own activity. Each tab's activity gets
 * a copy of the incoming intent, so every tab sees the same extras. The window is sized to 90% of
 * the display, or to 90% of the configuration's screen size in multi-window mode. That size and
 * the multi-window flag are stored in static fields that other code reads. Intent extras can
 * disable tabs, add dot icons and pick the first tab. The header's rearrange button is shown only
 * while tab 1 or 2 is open.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.widget.HeaderView;

/**
 * ページジャンプ/しおり/マーキングなどの機能にアクセスするタブメニューを担っているクラス。
 * 各タブのUI、動作については、別途Activityクラスに定義してある。
 */
public class TabMenuActivity extends TabActivity {
    /**
     * Set only by a pause that is not finishing, so onResume sends the second callback only after
     * a matching first one.
     */
    private boolean paused = false;

    /**
     * 起動時に取得したマルチウィンドウ状態
     */
    private static boolean inMultiWindowMode = false;

    /**
     * このウィンドウのサイズ
     */
    private static Point windowSize;

    /**
     * The tag and label identify the tab, and the content is a copy of this activity's intent
     * pointed at the given activity class.
     */
    private void addTab2(String tag, int labelResId, Class<?> activity) {
        TabHost th = getTabHost();
        final TabHost.TabSpec tabSpec = th.newTabSpec(tag);
        tabSpec.setIndicator(getResources().getString(labelResId));
        // 受け取ったintentのExtraを引き継いだクローンを作る
        final Intent target = getIntent();
        // The copy keeps the action, data and extras, and setClass replaces only the target
        // component.
        final Intent i = new Intent(target).setClass(this, activity);
        tabSpec.setContent(i);
        th.addTab(tabSpec);
    }

    /**
     * Assumes the tab view is a ViewGroup whose child at index 1 is its TextView, otherwise the
     * casts throw ClassCastException.
     */
    private void disableTab(int index) {
        final View tabView = getTabHost().getTabWidget().getChildTabViewAt(index);
        tabView.setEnabled(false);
        // 手動でtextの色を変更する
        final View text = ((ViewGroup) tabView).getChildAt(1);
        final int color = getResources().getColor(R.color.tab_text_color_disabled_state);
        ((TextView) text).setTextColor(color);
    }

    /**
     * マルチウィンドウ状態を返す。
     */
    public static boolean isMultiWindowCached() {
        // Captured at the end of onCreate. It is not refreshed later, because a change in
        // multi-window mode finishes this activity.
        return inMultiWindowMode;
    }

    /**
     * Null until some instance has run resizeWindow. Being static, it holds the last size any
     * instance computed.
     */
    public static Point getWindowSize() {
        return windowSize;
    }

    private boolean checkMultiWindow() {
        return isInMultiWindowMode();
    }

    private void updateTabIcon(boolean result) {
        // Index 1 is the bookmark tab because of the order of addTab2 calls in setupTabs.
        final ViewGroup bookmarkTab = (ViewGroup) getTabHost().getTabWidget().getChildTabViewAt(1);
        final TextView bookmarkText = (TextView) bookmarkTab.getChildAt(1);
        // A resource id of 0 removes the end drawable, so false clears the dot.
        final int icRes = result? R.drawable.ic_yellow_dot : 0;
        bookmarkText.setCompoundDrawablesWithIntrinsicBounds(0, 0, icRes , 0);
    }

    private void updateMultiWindowState() {
        inMultiWindowMode = checkMultiWindow();
    }

    private void updateMarkTabIcon(boolean result) {
        // Index 2 is the marking tab.
        final ViewGroup markingTab = (ViewGroup) getTabHost().getTabWidget().getChildTabViewAt(2);
        final TextView markingText = (TextView) markingTab.getChildAt(1);
        final int icRes = result? R.drawable.ic_yellow_dot : 0;
        markingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, icRes, 0);
    }

    /**
     * Replaces the tab's default click handling so the header mode is set before switching. A
     * click on the tab that is already open returns early, which leaves any open rearrange state
     * untouched.
     */
    private void setTabClickListener(final int index, final boolean isMode) {
        final View tab = getTabHost().getTabWidget().getChildTabViewAt(index);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 既に開いているタブなら何もしない
                final int i = getTabHost().getCurrentTab();
                if (i == index) {
                    return;
                }
                setHeaderMode(isMode);
                getTabHost().setCurrentTab(index);
            }
        });
    }

    /**
     * Uses 90% of the default display size unless config is non-null and the activity is in
     * multi-window mode. In that case it converts the config's dp size to pixels, for example
     * 400dp at density 2.5 becomes 1000 px and then 900.
     */
    private void updateWindowSize(Configuration config) {
        windowSize = new Point();

        if (config == null) {
            getWindowManager().getDefaultDisplay().getSize(windowSize);
            windowSize.x = (int) (windowSize.x * 0.9);
            windowSize.y = (int) (windowSize.y * 0.9);
            return;
        }
        boolean mode = checkMultiWindow();
        if (!mode) {
            getWindowManager().getDefaultDisplay().getSize(windowSize);
            windowSize.x = (int) (windowSize.x * 0.9);
            windowSize.y = (int) (windowSize.y * 0.9);
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds a positive pixel value to the nearest integer.
        int wid = (int)(config.screenWidthDp * density + 0.5f);
        int hei = (int)(config.screenHeightDp * density + 0.5f);

        windowSize.x = (int) (wid * 0.9);
        windowSize.y = (int) (hei * 0.9);
    }

    /**
     * Always closes any rearrange in progress first, then shows the rearrange button only when
     * mode is true.
     */
    private void setHeaderMode(boolean mode){
        ((HeaderView) findViewById(R.id.header)).closeRearrange();
        if (!mode) {
            ((HeaderView) findViewById(R.id.header)).hideRearrangeButton();
        } else
            ((HeaderView) findViewById(R.id.header)).showRearrangeButton();
    }

    /**
     * 子画面モード変更に伴うwindowサイズの変更
     */
    private void resizeWindow(Configuration config) {
        // Picks the size the same way as updateWindowSize, applies 90% of it to the window, and
        // then refreshes the static size so the two agree.
        Display display = getWindowManager().getDefaultDisplay();
        Point wsize = new Point();
        display.getSize(wsize);
        int wid = wsize.x, hei = wsize.y;

        // 子画面モード以外(何も無い or false)の時は画面サイズをそのまま使う
        if (config == null) {
            // nop
        } else if (!checkMultiWindow()) {
            // nop
        } else {
            float density = getResources().getDisplayMetrics().density;
            wid = (int) (config.screenWidthDp * density + 0.5f);
            hei = (int) (config.screenHeightDp * density + 0.5f);
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (wid * 0.9);
        lp.height = (int) (hei * 0.9);
        getWindow().setAttributes(lp);
        updateWindowSize(config);
    }

    private void setupTabs() {
        // find/bookmark/marking
        addTab2("0", R.string.find_button, PageJumpActivity.class);
        addTab2("1", R.string.bookmark_button, BookMarkActivity.class);
        addTab2("2", R.string.marker_button, MarkingActivity.class);
        // Tab 0 hides the rearrange button, while tabs 1 and 2 show it.
        setTabClickListener(0, false);
        setTabClickListener(1, true);
        setTabClickListener(2, true);

        final TabWidget tw = getTabHost().getTabWidget();
        float density = getResources().getDisplayMetrics().density;
        // Converts 47dp to pixels, for example density 2.0 gives 94.5, which becomes 94.
        final int height = (int) (density * 47 + 0.5f);
        for (int j = 0, n = tw.getChildCount(); j < n; j++) {
            tw.getChildTabViewAt(j).getLayoutParams().height = height;
        }

        // This flag disables the bookmark tab at index 1.
        final boolean searchDisabled = getIntent().getBooleanExtra("sampleFlag", false);
        if (searchDisabled) {
            disableTab(1);
        }

        final boolean cb = getIntent().getBooleanExtra("comicFlag", false);
        if (cb) {
            disableTab(2);
        }

        // These two flags only add the yellow dot to the bookmark or marking tab, and they never
        // remove it.
        final boolean cancelBookmarkingConflict = getIntent().getBooleanExtra("stickyConflictFlag", false);
        if (cancelBookmarkingConflict) {
            updateTabIcon(true);
        }

        final boolean cancelMarkingConflict = getIntent().getBooleanExtra("markConflictFlag", false);
        if (cancelMarkingConflict) {
            updateMarkTabIcon(true);
        }

        final int initialTab = getIntent().getIntExtra("initialTab", 0);
        boolean result = false;
        // An initial tab of 1 or 2 shows the rearrange button. Any other value, including the
        // default 0, hides it.
        switch (initialTab) {
            case 1:
                result = true;
                break;
            case 2:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        setHeaderMode(result);
        getTabHost().setCurrentTab(initialTab);
    }

    private void setupHeader() {
        ((HeaderView) findViewById(R.id.header)).setTitle(R.string.tab_menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes with the new configuration so the window follows screen or multi-window size
        // changes.
        resizeWindow(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_menu);

        // A null configuration takes the full-display branch, since the multi-window flag is not
        // yet known.
        resizeWindow(null);
        setupHeader();
        setHeaderMode(false);
        // setupTabs sets the header mode again for the initial tab, which overrides the false set
        // just before.
        setupTabs();

        updateMultiWindowState();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // マルチウィンドウ状態が変わったらActivityを終了する
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        nop:
        {
            // A pause that ends in finishing sends no callback and leaves paused false, so no
            // second callback follows.
            boolean isFinishing = isFinishing();
            if (isFinishing) {
                break nop;
            }

            PageViewActivity.CallbackHolder.dispatchFirst();
            paused = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        nop:
        {
            // The first resume after creation skips the callback because no pause has set the
            // flag.
            if (!paused) {
                break nop;
            }

            PageViewActivity.CallbackHolder.dispatchSecond();
            paused = false;
        }
    }
}
