package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.I_2;
import androidx.appcompat.widget.J_2;
import androidx.appcompat.widget.K_2;
import androidx.appcompat.widget.L_2;
import androidx.core.view.r0_2;
import androidx.core.view.s0_2;
import androidx.core.view.y0_2;
import androidx.window.layout.c_2;
import com.talbeza.bookreader.BookPageView;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.WindowInsetsUtils;
import jp.galnorex.kreader.android.epub.support.InsetsUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {
    int currentPage;
    private boolean flag;
    BookPageView pageView;
    private EpubViewerHeaderMenu headerMenu;
    private EpubViewerMenu menu;
    AlertDialog alertDialog;
    private TextView headerLeftLabel, headerRightLabel, bottomLeftLabel, bottomRightLabel;
    private View headerView, contentView2, contentView, bottomBar2;
    private LinearLayout footerView, toolbarLayout, contentLayout, bottomLayout;
    private String bookId;
    boolean isReady = false;
    private String bookTitle;
    private String bookId2;
    private boolean isLoading = false;
    boolean pendingReload = false;

    // ページ移動操作の為の通知用タイマをセットする。
    private void restorePageAfterDelay(long delayMs) {
        try {
            int moveToPage = Integer.parseInt(getViewerSettings().getPagePosition());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PageViewActivity.this.computeScreenSize();
                    PageViewActivity.this.jumpToPage(moveToPage);
                }
            }, delayMs);
        } catch (NumberFormatException e) {
            // 数値でなければページ移動しない
        }
    }

    private void bindViews() {
        headerView = findViewById(2131297949);
        contentView2 = findViewById(2131297950);
        contentView = findViewById(2131297951);
        bottomBar2 = findViewById(2131297948);
        footerView = (LinearLayout) findViewById(2131297430);
        headerLeftLabel = (TextView) findViewById(2131297431);
        toolbarLayout = (LinearLayout) findViewById(2131297716);
        headerRightLabel = (TextView) findViewById(2131297717);
        contentLayout = (LinearLayout) findViewById(2131297994);
        bottomRightLabel = (TextView) findViewById(2131297995);
        bottomLayout = (LinearLayout) findViewById(2131296900);
        bottomLeftLabel = (TextView) findViewById(2131296901);
    }

    /**
     * Outside multi-window, top margins are always kept as they are and only left, right and
     * bottom change. In multi-window all four margins of all four views are zeroed, including the
     * top.
     */
    private void applyInsetMargins(boolean showHeader, boolean showFooter) {
        LinearLayout activityLayout = (LinearLayout) findViewById(2131296410);

        ViewGroup.MarginLayoutParams headerLp = (ViewGroup.MarginLayoutParams) this.headerMenu.getLayoutParams();
        ViewGroup.MarginLayoutParams menuLp = (ViewGroup.MarginLayoutParams) this.menu.getLayoutParams();
        ViewGroup.MarginLayoutParams pageLp = (ViewGroup.MarginLayoutParams) this.pageView.getLayoutParams();
        ViewGroup.MarginLayoutParams contentLp = (ViewGroup.MarginLayoutParams) activityLayout.getLayoutParams();

        boolean isInMultiWindow = isInMultiWindow();
        if (isInMultiWindow) {
            int l = 0, t = 0, r = 0, b = 0;
            headerLp.setMargins(l, t, r, b);
            menuLp.setMargins(l, t, r, b);
            pageLp.setMargins(l, t, r, b);
            contentLp.setMargins(l, t, r, b);

        } else {
            WindowInsets windowInsets = WindowInsetsUtils.getWindowInsets(c_2.a(getWindowManager()));

            Insets systemBarsInsets = InsetsUtils.getInsetsIgnoringVisibility(windowInsets, s0_2.a());
            Insets imeInsets = InsetsUtils.getInsetsIgnoringVisibility(windowInsets, y0_2.a());

            int right = K_2.a(systemBarsInsets);
            int left = I_2.a(systemBarsInsets);
            int bottom = L_2.a(systemBarsInsets);
            headerLp.setMargins(left, headerLp.topMargin, right, headerLp.bottomMargin);
            menuLp.setMargins(left, menuLp.topMargin, right, bottom);

            // With the footer shown, the page gets the same side and bottom margins as the menu.
            if (showFooter) {
                pageLp.setMargins(left, pageLp.topMargin, right, bottom);

            } else if (showHeader) {
                // 各辺のうちシステムバーがある辺だけ余白を取る
                if (I_2.a(systemBarsInsets) > 0) {
                    int left3 = I_2.a(imeInsets);
                    pageLp.setMargins(left3, pageLp.topMargin, 0, 0);
                }
                if (K_2.a(systemBarsInsets) > 0) {
                    int right3 = K_2.a(imeInsets);
                    pageLp.setMargins(0, pageLp.topMargin, right3, 0);
                }
                if (L_2.a(systemBarsInsets) > 0) {
                    int bottom3 = L_2.a(imeInsets);
                    pageLp.setMargins(0, pageLp.topMargin, 0, bottom3);
                }
            } else {
                pageLp.setMargins(0, pageLp.topMargin, 0, 0);
            }

            // Without the header, the content layout keeps its side margins but drops the bottom
            // one.
            if (showHeader) {
                contentLp.setMargins(left, contentLp.topMargin, right, bottom);
            } else {
                int left5 = I_2.a(systemBarsInsets);
                contentLp.setMargins(left5, contentLp.topMargin, K_2.a(systemBarsInsets), 0);
            }
        }
    }

    /**
     * The three other background views are only touched when headerView is bound, so they are
     * assumed to be bound together with it.
     */
    private void hideOverlayViews() {
        View view = this.headerView;
        if (view != null) {
            view.setBackgroundResource(2131231528);
            this.contentView2.setBackgroundResource(2131231528);
            this.contentView.setBackgroundResource(2131231528);
            this.bottomBar2.setBackgroundResource(2131231528);
        }
        LinearLayout footerView = this.footerView;
        if (footerView != null) {
            footerView.setVisibility(View.INVISIBLE);
        }
        View toolbar = this.toolbarLayout;
        // Both branches hide the same two views, which are looked up by the IDs bound to
        // contentLayout and bottomLayout. Only the toolbar needs the null check.
        if (toolbar == null) {
            findViewById(2131297994).setVisibility(View.INVISIBLE);
            findViewById(2131296900).setVisibility(View.INVISIBLE);
        } else {
            toolbar.setVisibility(View.INVISIBLE);
            findViewById(2131297994).setVisibility(View.INVISIBLE);
            findViewById(2131296900).setVisibility(View.INVISIBLE);
        }
    }

    private void showModeChoiceDialog(final Map originalMap) {
        Resources res = getResources();
        CharSequence[] cs = {
                res.getString(2131756377),
                res.getString(2131756378)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, 2131820813));
        builder.setCancelable(false);
        // -1 starts with no item checked.
        builder.setSingleChoiceItems(cs, -1, null);
        builder.setPositiveButton(2131756185, null);
        builder.setNegativeButton(
                2131755423,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button dismisses the dialog by default, so only the
                        // reference needs clearing here.
                        alertDialog = null;
                    }

                });
        alertDialog = builder.create();
        alertDialog.show();

        // The listener is set on the button after show() because getButton returns null before
        // then. A listener set this way also replaces the automatic dismiss, so a tap leaves the
        // dialog open unless the listener closes it.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ShareMenuClickListener(this, originalMap));
    }

    private void applySystemBarLayout(boolean showHeader, boolean showFooter) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Above level 34 the layout uses inset-based top margins. Older levels use the status bar
        // height and display cutout values instead.
        if (sdkInt > 34) {
            applyMarginsForSystemBars(showHeader, showFooter);
        } else {
            int height = AppPreferences.getStatusbarHeight(getApplicationContext());
            int statusBarHeight = DisplayCutoutHelper.getStatusBarHeight(getWindow());
            // The stored height is written only when it differs from the current one.
            if (height != statusBarHeight) {
                AppPreferences.setStatusbarHeight(getApplicationContext(), statusBarHeight);
            }
            int margin = DisplayCutoutHelper.getDisplayValue(this);
            boolean hasNotch = DisplayCutoutHelper.NotchInfo.hasNotch;
            // On a notched screen in portrait outside multi-window, the header is offset even when
            // it is hidden.
            if (hasNotch && !ScreenUtils.isLandscape(getApplicationContext()) && !isInMultiWindow()) {
                this.headerMenu.setY((float) DisplayCutoutHelper.getDisplayValue(this));
            } else if (showHeader && !isInMultiWindow()) {
                this.headerMenu.setY((float) margin);
            } else {
                this.headerMenu.setY(0.0F);
            }

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.pageView.getLayoutParams();
            boolean isInMultiWindow = isInMultiWindow();
            // The page gets a top margin only outside multi-window, and only with a notch and a
            // visible header, or with a visible footer.
            if (!isInMultiWindow && ((DisplayCutoutHelper.NotchInfo.hasNotch && showHeader) || showFooter)) {
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, margin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            } else {
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, 0, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            }

            if (sdkInt == 29) {
                LinearLayout linearLayout = (LinearLayout) findViewById(2131296410);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                // On level 29 in reverse landscape, the layout is pinned to the top. Its top
                // margin is dropped unless the footer is shown.
                if (DisplayCutoutHelper.isReverseLandscape(getWindow())) {
                    layoutParams.gravity = Gravity.TOP;
                    if (!showFooter) {
                        margin = 0;
                    }
                    lp.setMargins(0, margin, 0, 0);
                    return;
                }
                layoutParams.gravity = 80;
            }
        }
    }

    private void applyMarginsForSystemBars(boolean showHeader, boolean showFooter) {
        ViewGroup.MarginLayoutParams headerLp = (ViewGroup.MarginLayoutParams) this.headerMenu.getLayoutParams();
        ViewGroup.MarginLayoutParams pageLp = (ViewGroup.MarginLayoutParams) this.pageView.getLayoutParams();

        boolean isInMultiWindow = isInMultiWindow();
        if (isInMultiWindow) {
            headerLp.setMargins(0, 0, 0, 0);
            pageLp.setMargins(0, 0, 0, 0);

        } else {
            WindowInsets windowInsets = WindowInsetsUtils.getWindowInsets(c_2.a(getWindowManager()));
            Insets barInsets = InsetsUtils.getInsetsIgnoringVisibility(windowInsets, r0_2.a());
            Insets imeInsets = InsetsUtils.getInsetsIgnoringVisibility(windowInsets, y0_2.a());

            // The header's bottom margin is always reset to 0 here, while its sides are kept.
            headerLp.setMargins(headerLp.leftMargin, J_2.a(barInsets), headerLp.rightMargin, 0);
            // The page top follows the header top when the footer shows, uses imeInsets with only
            // the header, and is 0 with neither.
            if (!showFooter) {
                if (showHeader) {
                    pageLp.setMargins(pageLp.leftMargin, J_2.a(imeInsets), pageLp.rightMargin, pageLp.bottomMargin);
                } else {
                    int left = pageLp.leftMargin;
                    int right = pageLp.rightMargin;
                    int bottom = pageLp.bottomMargin;
                    pageLp.setMargins(left, 0, right, bottom);
                }
            } else {
                pageLp.setMargins(pageLp.leftMargin, J_2.a(barInsets), pageLp.rightMargin, pageLp.bottomMargin);
            }
        }
    }

    private void showChoiceDialogWithActions(final String str, final Map originalMap) {
        final Resources res = getResources();
        CharSequence[] cs = {
                res.getString(2131756379),
                res.getString(2131756378)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, 2131820813));
        builder.setCancelable(false);
        builder.setSingleChoiceItems(cs, -1, null);
        builder.setPositiveButton(2131756185, null);
        builder.setNegativeButton(2131755423, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog = null;
            }
        });
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
        // Set after show() for the same reason as in showModeChoiceDialog. With no item checked
        // the position is -1, so neither branch runs and the dialog stays open until a choice is
        // made or it is cancelled.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbsListView listView = (AbsListView) alertDialog.getListView();
                KReaderLog.warn("getCheckedItemPosition : " + listView.getCheckedItemPosition());
                int position = listView.getCheckedItemPosition();

                if (position == 0) {
                    PageViewActivity.this.shareBookWithParams(str, originalMap);
                    alertDialog.dismiss();
                    // Clearing the field after dismiss keeps alertDialog from pointing at a closed
                    // dialog.
                    alertDialog = null;
                } else if (position == 1) {
                    PageViewActivity.this.shareBook();
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }

        });
    }

    /**
     * With a scrollable view only repeat counts 0, 5, 10 and so on run the action, so a key held
     * through repeats 0 to 12 fires three times instead of thirteen. Without scrolling every event
     * runs it.
     */
    private void runOnEveryFifthRepeat(KeyEvent event, Runnable action) {
        if (!isScrollable() || event.getRepeatCount() % 5 == 0) {
            action.run();
        }
    }
}
