package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;


import app.reader.view.Orientation;
import reader.ValueConsumer;

import model.Session;
import data.BookRepository;
import data.HighlightStore;

import ui.ViewerPanel;
import ui.ViewerDialog;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.L_2;
import java.beans.PropertyChangeListener;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.StringUtils;
import jp.galnorex.kreader.android.epub.support.DebugLog;
import jp.galnorex.kreader.android.epub.widget.BaseActivity;
import app.books.api.Annotation;
import util.ReaderHelper;

/**
 * Receives results of every screen it launches, keeps ReloadNotifier and ArgsCallbackHolder
 * informed, and repositions pages when the orientation changes.
 */
public class PageViewActivity extends BaseActivity implements PageController.Listener, ViewerPanel.Listener, ViewerDialog.Listener {

    private enum SearchState
    {
        INIT,
        SELECT_RANGE,
        SEARCH_MODE,
        BOOK_RESULT,
        INTERUPPTING
    }

    private SQLiteDatabase database;
    BookRepository bookRepository;
    HighlightStore highlightStore;
    PopupWindow popupWindow;
    private int lastOrientation;
    AlertDialog alertDialog;
    private String bookUrl;
    int pageMode;
    private String progressKey;
    private String pendingPositionKey;
    private boolean pendingReload;
    BookPageView pageView;
    private String lastPageUri;
    private String openedUri;
    Session book;
    String bookId;
    private View guideView;
    private ReaderHelper readerHelper;
    private LinearLayout menuLayout;
    private boolean reloadRequested = false;
    boolean backFromFinishReading = false;
    public L_2 readerEngine = null;
    private PropertyChangeListener propertyChangeListener = null;
    SelectionView selectionView = null;
    private boolean finishRequested = false;
    private boolean forceRefresh = false;
    private boolean hasSelectPageUri = false;
    private boolean pageLoaded = false;
    private boolean menuVisible = false;
    private boolean firstLayout = true;
    private boolean needsRefresh = true;
    boolean isCanceled = false;
    private boolean pendingJump = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DebugLog.isDebug) {
            DebugLog.debug("onActivityResult");
            DebugLog.debug(String.format("\u2605 %s#onActivityResult  requestCode=%s  resultCode=%s", this.getClass().getSimpleName(), requestCode, resultCode));
        }
        // Once canceled, results are only passed to the base class and no reader state is touched.
        if (this.isCanceled) {
            DebugLog.debug("onActivityResult Canceled");
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Requests 901 and 902 never reach the base class; 902 is ignored entirely and 901 only
        // reacts to a result code of 0.
        if (requestCode != 901) {
            if (requestCode != 902) {
                ((ApplicationStatus)this.getApplication()).setPendingAction(null);
                // Silent requests leave needsRefresh as it was, so returning from them does not
                // force a refresh.
                boolean silentRequest = this.isSilentRequest(requestCode);
                if (!silentRequest) {
                    this.needsRefresh = true;
                }

                switch (requestCode) {
                    case 13: {
                        // -1 is Activity.RESULT_OK, used for every success check in this method.
                        if(-1 == resultCode) {
                            boolean tapSettingOff = data.getBooleanExtra("tapSettingOff", false);
                            if(tapSettingOff) {
                                this.hideMenus();
                                this.positionBottomBar();
                                this.setNavigationEnabled(false);
                                this.applyFullscreen();

                                // The guide plays in sequence: the image slides up three times
                                // (one run plus two repeats, 1 s each), is hidden, and then the
                                // background fades out over 1 s and is cleared.
                                View guideBackground = this.findViewById(2131297947);
                                guideBackground.setBackgroundResource(2131231529);
                                AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                                fadeOut.setDuration(1000L);
                                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationEnd(Animation animation) {
                                        guideBackground.setBackgroundResource(0);
                                    }

                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationStart(Animation animation) {
                                    }
                                });
                                ImageView guideImage = (ImageView)this.findViewById(2131297912);
                                float density = this.getResources().getDisplayMetrics().density;
                                // Offsets are in dp scaled by density, e.g. at density 2.0 the
                                // image moves from -40 px to -120 px.
                                Animation slideUp = new TranslateAnimation(0f, 0f, density * -20f, -60f * density);
                                slideUp.setDuration(1000L);
                                slideUp.setRepeatCount(2);
                                slideUp.setAnimationListener(new Animation.AnimationListener() {
                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationEnd(Animation animation) {
                                        // 8 is View.GONE, so the image stops taking layout space
                                        // once the slide finishes.
                                        guideImage.setVisibility(8);
                                        guideBackground.startAnimation(fadeOut);
                                    }

                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override  // android.view.animation.Animation$AnimationListener
                                    public void onAnimationStart(Animation animation) {
                                    }
                                });
                                guideImage.setVisibility(0);
                                guideImage.startAnimation(slideUp);
                            }

                            if(this.readerEngine != null) {
                                // Hiding is deferred by 100 ms so it runs after this callback
                                // returns.
                                Handler handler = new Handler();
                                Runnable hideTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        PageViewActivity.this.hideMenus();
                                        PageViewActivity.this.setNavigationEnabled(false);
                                        PageViewActivity.this.applyFullscreen();
                                    }
                                };
                                handler.postDelayed(hideTask, 100L);
                            }
                        }

                        // The reload is announced whatever the result code, then the flag is
                        // cleared so it fires at most once per request.
                        if(this.reloadRequested) {
                            ReloadNotifier.dispatch();
                            this.reloadRequested = false;
                        }

                        break;
                    }
                    case 14: {
                        break;
                    }
                    case 15: {
                        if(-1 == resultCode) {
                            // The consumer ignores a null or empty uri; otherwise the cfi-prefixed
                            // uri becomes the pending url.
                            this.pageView.k1(new ValueConsumer() {
                                public void handleUri(Uri uri) {
                                    if(uri != null) {
                                        String pageUri = PageViewActivity.this.withCfiPrefix(uri.toString());
                                        DebugLog.info("TAB_MENU before bookmark : " + pageUri);
                                        boolean emptyUri = StringUtils.isEmpty(pageUri);
                                        if(emptyUri) {
                                            return;
                                        }

                                        PageViewActivity.this.setPendingUrl(pageUri);
                                    }
                                }

                                @Override
                                public void accept(Object value) {
                                    handleUri((Uri) value);
                                }
                            });
                            String selectPageUri = data.getStringExtra("selectPageUri");
                            boolean emptyPageUri = StringUtils.isEmpty(selectPageUri);
                            // Only a non-empty target causes a jump; an empty one leaves the page
                            // where it is.
                            if(!emptyPageUri) {
                                DebugLog.info("Page Jump to : " + Uri.parse(this.withCfiPrefix(selectPageUri)));

                                this.pageView.x0(Uri.parse(this.withCfiPrefix(selectPageUri)), null);
                            }

                            boolean transitionSticky = data.getBooleanExtra("transitionSticky", false);
                            if(transitionSticky) {
                                this.hasSelectPageUri = true;
                                // This stores the raw extra, without the cfi prefix used for the
                                // jump above.
                                this.progressKey = data.getStringExtra("selectPageUri");
                            }
                            else {
                                // A mark id is only taken when the transition is not sticky, so
                                // the two keys are never set by the same result.
                                boolean hasMarkId = data.hasExtra("selectMarkId");
                                if(hasMarkId) {
                                    this.pendingPositionKey = data.getStringExtra("selectMarkId");
                                }
                            }
                        }

                        // Menus are refreshed even when the result is not OK.
                        this.refreshBookmarkMenu();
                        this.updateMenuState();
                        break;
                    }
                    case 16: {
                        if(-1 == resultCode) {
                            Annotation mark = (Annotation)data.getSerializableExtra("mark");
                            boolean hasMemo = data.hasExtra("memo");
                            // A memo extra means edit: a null memo changes nothing. No memo extra
                            // means the highlight is deleted and its id is broadcast.
                            if(hasMemo) {
                                String memo = data.getStringExtra("memo");
                                if(memo != null) {
                                    this.highlightStore.rename(mark.getMarkId(), memo);
                                }
                            }
                            else {
                                this.highlightStore.remove(mark.getMarkId());
                                ArgsCallbackHolder.dispatch(new String[]{mark.getMarkId()});
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Only these requests bring back a reading position and reading state
                if(requestCode == 14 || requestCode == 20) {
                    if(-1 == resultCode) {
                        String currentUri = data.getStringExtra("currentUri");
                        boolean emptyUri = StringUtils.isEmpty(currentUri);
                        if(!emptyUri) {
                            this.pageView.x0(Uri.parse(this.withCfiPrefix(currentUri)), null);
                        }

                        this.pendingJump = false;
                    }
                    else if(10001 == resultCode) {
                        boolean isBackFromFinishReading = data.getBooleanExtra("isBackFromFinishReading", false);
                        if(isBackFromFinishReading) {
                            this.backFromFinishReading = true;
                        }

                        boolean hasContinuedBook = data.hasExtra("continuedBookUuid");
                        if(hasContinuedBook) {
                            this.bookUrl = data.getStringExtra("continuedBookUuid");
                        }

                        this.forceRefresh = true;
                        this.finishRequested = true;
                        // finish() is posted so it runs after onActivityResult and the book update
                        // below have completed.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                PageViewActivity.this.finish();
                            }
                        });
                    }

                    // This update runs for every result code of requests 14 and 20, including
                    // canceled ones.
                    Session currentBook = this.book;
                    currentBook.setSample(true);
                    this.bookRepository.existsWithStatus(this.bookId, currentBook.getFontSize(), currentBook.isDownloadComplete());
                    if(DebugLog.isDebug) {
                        DebugLog.debug("onActivityResult book.setFinishedReading() val:" + currentBook.isDownloadComplete());
                    }
                }

                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        else if(0 == resultCode) {
            if(DebugLog.isDebug) {
                String message = String.format("トリミングがキャンセルされました　resultCode=%s", resultCode);
                this.showToast(null, message, false);
                DebugLog.debug(message);
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        DebugLog.info("onConfigurationChanged");
        super.onConfigurationChanged(config);
        // Nothing is adjusted unless the orientation value differs from lastOrientation.
        if(this.lastOrientation != config.orientation) {
            // Dialogs, popups and the selection popup are closed because their positions are tied
            // to the old layout.
            if(this.alertDialog != null && this.alertDialog.isShowing()) {
                this.alertDialog.dismiss();
            }

            if(this.popupWindow != null && this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
            }

            if(this.selectionView != null) {
                this.selectionView.dismissPopup();
            }

            if(this.selectionView != null && this.selectionView.isHandleOneVisible()) {
                // Re-layout waits 200 ms and checks the handle again, since the selection may have
                // been closed by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(PageViewActivity.this.selectionView.isHandleOneVisible()) {
                            PageViewActivity.this.selectionView.layoutForOrientation();
                        }
                    }
                }, 200L);

                this.pageView.p0();
                SelectionView view = this.selectionView;
                // The selection view is put back into range selection with its search panel
                // hidden.
                view.state = SearchState.SELECT_RANGE;
                view.hideSearchPanel();
            }

            // 0 is View.VISIBLE; overlays are hidden only in vertical paging or with page flip
            // disabled, and only when one of the two views is currently shown.
            if(((this.isPagingSupported() && this.getViewerSettings().getOrientation() == Orientation.VERTICAL) || this.isPageFlipDisabled()) && ((this.findViewById(2131297994).getVisibility() == 0) || (this.findViewById(2131297430).getVisibility() == 0))) {
                this.hideOverlayViews();
                this.applyViewVisibility();
                this.updatePageVisibility();
            }

            this.restorePageAfterDelay(0L);
            this.updateOrientation();
            if(this.isPagingSupported()) {
                // Paging layouts are marked for reload after the rotation instead of being
                // reloaded here.
                this.pendingReload = true;
            }

            this.updateHeader();
            this.updateSideMenu();
            this.positionBottomBar();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.debug("PageViewActivity onCreate");

        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // Without a window or intent the viewer cannot start, so the activity closes before
        // initViewer runs.
        if(window == null) {
            this.closeActivity();
            return;
        }

        Intent intent = this.getIntent();
        if(intent == null) {
            this.closeActivity();
            return;
        }

        this.initViewer(savedInstanceState);
    }

    /**
     * Holds one static listener; setting a new one replaces the previous one, and null removes it.
     */
    public static abstract class ReloadNotifier {
        public interface Listener {
            void onReload();
        }

        private static Listener listener;

        public static void dispatch() {
            // Dispatch does nothing when no listener is set.
            if(listener == null) {
                return;
            }

            listener.onReload();
        }

        public static void setListener(Listener newListener) {
            ReloadNotifier.listener = newListener;
        }
    }

    /**
     * Holds one static listener that receives the given string array as passed; setting a new one
     * replaces the previous one.
     */
    public static abstract class ArgsCallbackHolder {
        public interface Listener {
            void onDispatch(String[] values);
        }

        private static Listener listener;

        public static void dispatch(String[] values) {
            // Dispatch does nothing when no listener is set, and the values are then dropped.
            if(ArgsCallbackHolder.listener == null) {
                return;
            }

            ArgsCallbackHolder.listener.onDispatch(values);
        }

        public static void setListener(Listener newListener) {
            ArgsCallbackHolder.listener = newListener;
        }
    }

}
