/*
 * Builds a footer navigation bar by inflating parts_footer into this frame and wiring its buttons
 * from the constructor. Each button click logs through Notifier, opens its screen and records a
 * startup index from 0 to 4. The build variant and locale decide whether the subscription store
 * area or the audiobook button is shown. After XML inflation, onFinishInflate moves any child
 * views declared inside the footer element into the button row, and every layout pass resizes all
 * button and label text by screen width. setEnabled dims all buttons recursively, while the
 * per-button setters change only the enabled flag of one view.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.NonDrmBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.ApplicationPreferenceActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.store.StoreLauncher;
import jp.galnorex.kreader.android.epub.store.WebBrowserStoreActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.support.LoginState;
import jp.galnorex.kreader.android.epub.viewer.audiobook.AudioBookListViewActivity;
import web.BaseWebViewClient;

public class FooterView extends FrameLayout implements BaseWebViewClient.UrlOpener {

    private Dialog dialog;
    public FooterView(Context context, AttributeSet attr) {
        super(context, attr);
        initViews();
    }

    /**
     * Collects Button and TextView children in depth-first order and descends only into groups
     * that are neither. onLayout resizes the text of each collected view.
     */
    private void collectLeafViews(ViewGroup parent, List<View> dest) {
        for (int i = 0, n = parent.getChildCount(); i < n; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof Button || child instanceof TextView) {
                dest.add(child);
            } else if (child instanceof ViewGroup) {
                collectLeafViews((ViewGroup) child, dest);
            }
        }
    }

    /**
     * Only Buttons change. They lose click and long-click and are dimmed to half opacity, but
     * their enabled flag is left alone, so isStoreButtonEnabled does not reflect this call.
     */
    static void applyEnabledState(View view, boolean enabled) {
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0, n = group.getChildCount(); i < n; i++) {
                applyEnabledState(group.getChildAt(i), enabled);
            }
        } else if (view instanceof Button) {
            view.setClickable(enabled);
            view.setLongClickable(enabled);
            if (!enabled) {
                view.setAlpha(0.5f);
            } else {
                view.setAlpha(1.0f);
            }
        }
    }

    /**
     * Disables the view for 500 ms so that rapid repeat taps are ignored. new Handler() binds to
     * the calling thread's looper, which here is the UI thread of the click listener.
     */
    private void setDelayButtonEnable(final View view) {
        view.setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    @Override
    public void openUrl(String url){
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        WebBrowserStoreActivity.openBrowser(url, getContext(), true);
    }

    protected void initViews() {
        final Context appContext = getContext();
        // The inflated footer becomes child 0 of this frame, and onFinishInflate and onLayout both
        // rely on that position.
        addView(inflate(appContext, R.layout.parts_footer, null));
        findViewById(R.id.footer_btn_store).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Notifier.show(appContext, appContext.getText(R.string.log_category_Footer_Button),
                        appContext.getText(R.string.log_msg_Footer_Button_Store), appContext.getClass()
                                .getName());
                StoreLauncher.transitToStore(appContext);
                // Startup indices by button: store 0, subscription store or audiobook 1, bookshelf
                // 2, book list 3, preferences 4.
                AppPreferences.setStartupIndex(appContext, 0);
            }
        });
        View subscriptionStoreArea = findViewById(R.id.footer_subscription_store_area);
        View btnSubscriptionStore = findViewById(R.id.footer_btn_subscription_store);
        View btnAudiobookStore = findViewById(R.id.footer_btn_audiobook);
        // In the Bw build, Japanese locales show the subscription store and non-Japanese locales
        // show audiobooks. Other builds hide both.
        if (BuildVariant.isBwBuild()) {
            if (LocaleUtils.isJapanese()) {
                subscriptionStoreArea.setVisibility(View.VISIBLE);
                btnAudiobookStore.setVisibility(View.GONE);
                btnSubscriptionStore.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Notifier.show(appContext, appContext.getText(R.string.log_category_Footer_Button),
                                appContext.getText(R.string.log_msg_Footer_Button_SubscriptionStore), appContext.getClass()
                                                                                                                .getName());
                        StoreLauncher.loginAndOpenSubscription(appContext);
                        AppPreferences.setStartupIndex(appContext, 1);
                    }
                });
            } else {
                subscriptionStoreArea.setVisibility(View.GONE);
                btnAudiobookStore.setVisibility(View.VISIBLE);
                btnAudiobookStore.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Notifier.show(appContext, appContext.getText(R.string.log_category_Footer_Button),
                                appContext.getText(R.string.log_msg_Footer_Button_Audiobook), appContext.getClass()
                                                                                                        .getName());
                        Intent intent = new Intent(appContext, AudioBookListViewActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        appContext.startActivity(intent);
                        AppPreferences.setStartupIndex(appContext, 1);
                    }
                });
            }
        } else {
            subscriptionStoreArea.setVisibility(View.GONE);
            btnAudiobookStore.setVisibility(View.GONE);
        }

        // 本棚
        final View bookShelfBtn = findViewById(R.id.footer_btn_bookshelf);
        bookShelfBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Notifier.show(appContext, appContext.getText(R.string.log_category_Footer_Button),
                        appContext.getText(R.string.log_msg_Footer_Button_Bookshelf), appContext.getClass()
                                .getName());
                setDelayButtonEnable(bookShelfBtn);
                // Navigation happens only from an Activity context, whose application must be an
                // ApplicationStatus. From any other context only the startup index is saved.
                if (appContext instanceof Activity) {
                    Activity activity = (Activity) appContext;
                    ApplicationStatus status = (ApplicationStatus) activity.getApplication();

                    // When the bookshelf pager already exists, the confirmation is shown instead
                    // of starting a new bookshelf, and index 2 is still saved before returning.
                    if (status.hasActivity(BookshelfViewPagerActivity.class)) {
                        BookshelfViewPagerActivity.showSubscriptionConfirm(appContext);
                        AppPreferences.setStartupIndex(appContext, 2);
                        return;
                    }
                    AppPreferences.clearUncaughtExceptionClass(appContext, false);
                    BookshelfListActivity.startDefault(appContext);
                }
                AppPreferences.setStartupIndex(appContext, 2);
            }
        });

        // 購入した本
        final View bookListBtn = findViewById(R.id.footer_btn_booklist);
        bookListBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Notifier.show(appContext, appContext.getText(R.string.log_category_Footer_Button),
                        appContext.getText(R.string.log_msg_Footer_Button_BooklistUnshelved), appContext.getClass()
                                .getName());
                setDelayButtonEnable(bookListBtn);
                BookListActivity.openMyBooks(appContext, false, null);
                AppPreferences.setStartupIndex(appContext, 3);
            }
        });
        bookListBtn.setOnLongClickListener(new View.OnLongClickListener() {
            /**
             * DRMフリー本一覧表示
             */
            @Override
            public boolean onLongClick(View v) {
                // The DRM-free list opens only when needsLogin reports true. Otherwise the long
                // press is consumed with no action.
                if (!LoginState.needsLogin(getContext())) {
                    return true;
                }
                Intent intent = new Intent(appContext, NonDrmBookListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                appContext.startActivity(intent);
                return true;
            }

        });

        // 設定
        final View preferenceBtn = findViewById(R.id.footer_btn_preference);
        preferenceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Notifier.show(appContext, appContext.getText(R.string.log_category_Footer_Button),
                        appContext.getText(R.string.log_msg_Footer_Button_Preference), appContext.getClass()
                                .getName());
                setDelayButtonEnable(preferenceBtn);
                Intent intent = new Intent(getContext(), ApplicationPreferenceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getContext().startActivity(intent);
                AppPreferences.setStartupIndex(appContext, 4);
            }
        });
        preferenceBtn.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Only the staging config opens the debug menu. In other configs a long press only
                // lets the click listener run.
                if (BuildVariant.isStgConfig()) {
                    setDelayButtonEnable(preferenceBtn);

                    // DebugMode
                    Intent intent = new Intent(getContext(), DebugMenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getContext().startActivity(intent);
                }
                return false; // OnClickListenerにイベントを通す
            }
        });

        // A hook that runs last in construction, once every footer button is found and wired.
        onViewsReady();
    }

    /**
     * A screen's own footer buttons, declared inside its FooterView element (where the screen looks them up), join
     * the inflated footer's row after its standard buttons, each an equal share of the row.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ViewGroup row = (ViewGroup) getChildAt(0);
        // Always takes index 1, because each removal shifts the later children down. With children
        // [footer, A, B], A moves first and then B, and each gets width 0 with weight 1.
        while (getChildCount() > 1) {
            View own = getChildAt(1);
            removeViewAt(1);
            row.addView(own, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * 必要な viewが生成された後に呼び出される。
     */
    public void onViewsReady(){
    }

    /** Lays the footer out again, so its texts take their sizes anew and it is redrawn. */
    public void refresh() {
        requestLayout();
    }

    public boolean isStoreButtonEnabled() {
        return findViewById(R.id.footer_btn_store).isEnabled();
    }

    public boolean isSubscriptionStoreButtonEnabled() {
        return findViewById(R.id.footer_btn_subscription_store).isEnabled();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The context must be an Activity, or this cast throws on every layout pass.
        Activity activity = (Activity) this.getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        float btnTxtSize;
        KReaderLog.debug("screenWidth:" + screenWidth);
        KReaderLog.debug("screenHeight:" + screenHeight);
        // widthPixels is in physical pixels, not dp. A width of 1080 gives 12, 720 gives 10.5 and
        // 480 gives 9, and the chosen size is then applied in dip.
        if (screenWidth >= 840) {
            btnTxtSize = 12;
        } else if (screenWidth >= 710) {
            btnTxtSize = 10.5f;
        } else {
            btnTxtSize = 9;
        }

        List<View> views = new ArrayList<View>();
        collectLeafViews(this, views);
        for (View v1 : views) {
            if (v1 instanceof Button) {
                ((Button) v1).setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnTxtSize);
            } else if (v1 instanceof TextView) {
                ((TextView) v1).setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnTxtSize);
            }
        }
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Buttons in all child groups are updated first, and then this view's own enabled flag is
        // set.
        applyEnabledState(this, enabled);
        super.setEnabled(enabled);
    }

    /**
     * The per-button setters toggle the real enabled flag of one view, which is the flag that
     * isStoreButtonEnabled and isSubscriptionStoreButtonEnabled read back.
     */
    public void setEnabledForStoreButton(boolean enabled) {
        findViewById(R.id.footer_btn_store).setEnabled(enabled);
    }

    public void setEnabledForSubscriptionStoreButton(boolean enabled) {
        findViewById(R.id.footer_btn_subscription_store).setEnabled(enabled);
    }

    public void setEnabledForBookshelfButton(boolean enabled) {
        findViewById(R.id.footer_btn_bookshelf).setEnabled(enabled);
    }

    public void setEnabledForBookListButton(boolean enabled) {
        findViewById(R.id.footer_btn_booklist).setEnabled(enabled);
    }

    public void setEnabledForPreferenceButton(boolean enabled) {
        findViewById(R.id.footer_btn_preference).setEnabled(enabled);
    }

    public void setEnabledForAudiobookButton(boolean enabled){
        findViewById(R.id.footer_btn_audiobook).setEnabled(enabled);
    }
}
