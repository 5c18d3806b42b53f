package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import app.books.api.EpubInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.BitmapCache;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import sync.SyncManager;

public class PreviousFlipperActivity extends KreaderBaseActivity
        implements BookInfoUpdateTask.UpdateCallback, SyncManager.SyncCallbacks, View.OnTouchListener {

    public static final String ACTION_NOTICE;
    public static final String BOOK_VERSION_UP_FLAG_KEY;
    private static int retainedValue;
    private ViewFlipper flipper;
    private PreviousMenu menu;
    private int lastOrientation = Integer.MAX_VALUE;
    private int firstPage;
    private int currentPage2;
    private int nextPage;
    private String bookId;
    private boolean loading;
    private ArrayList loadedPages  = new ArrayList();
    private View footerView;
    private PropertyChangeListener propertyListener = null;

    /**
     * Builds a three-slot window (previous, current, next) around pageNumber and records those
     * indices in firstPage, currentPage2 and nextPage. In portrait the slots are pages, so page 5
     * gives 4, 5 and 6. In landscape they are spreads, taken from the spread of the first page of
     * pageNumber.
     */
    private LinkedList buildPageWindow(int pageNumber) {
        LinkedList list = new LinkedList<>();
        if (!isLandscape()) {
            firstPage = pageNumber - 1;
            currentPage2 = pageNumber;
            nextPage = pageNumber + 1;
            list.addAll(getPagesOfPage(firstPage));
            list.addAll(getPagesOfPage(currentPage2));
            list.addAll(getPagesOfPage(nextPage));
            return list;
        }
        EpubInfo.PageStruct first = (EpubInfo.PageStruct) getPagesOfPage(pageNumber).getFirst();
        firstPage = first.getSpreadIndex() - 1;
        currentPage2 = first.getSpreadIndex();
        nextPage = first.getSpreadIndex() + 1;
        list.addAll(getPagesOfSpread(firstPage));
        list.addAll(getPagesOfSpread(currentPage2));
        list.addAll(getPagesOfSpread(nextPage));
        return list;
    }

    /**
     * In landscape this consumes the list with poll(), so the caller's list is empty afterwards.
     * Pages must arrive in spread order, because a spread that is not single-page takes the very
     * next page as its partner.
     */
    private void addPages(LinkedList pages, boolean prepend, boolean preloadOnly) {
        if (!isLandscape()) {
            Iterator iterator = pages.iterator();
            while (iterator.hasNext()) {
                addPageView((EpubInfo.PageStruct) iterator.next(), prepend, preloadOnly);
            }
        } else {
            while (pages.size() != 0) {
                EpubInfo.PageStruct page = (EpubInfo.PageStruct) pages.poll();
                // layout type 3 is always shown alone
                if (page.getLayoutType() == 3) {
                    addPageView(page, prepend, preloadOnly);
                    continue;
                }
                EpubInfo.PageStruct pairedPage;
                // A single-page spread gets a null partner instead of taking the next page, which
                // would belong to another spread.
                if (!isSinglePageSpread(page.getSpreadIndex())) {
                    pairedPage = (EpubInfo.PageStruct) pages.poll();
                } else {
                    pairedPage = null;
                }
                addPageViews(page, pairedPage, prepend, preloadOnly);
            }
        }
        // Read pages are recorded only when views are really added, not during a preload.
        if (!preloadOnly) {
            addReadPages();
        }
    }

    private void resetScreenBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system. The attributes have to be
        // set again for the change to take effect.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
    }

    /**
     * Each page id is stored once, so repeated visits to the same spread do not add duplicates. In
     * landscape both pages of the current spread count as loaded.
     */
    private void recordLoadedPages() {
        if(isLandscape()) {
            int leftBookId = getPageIdInSpread(currentPage2, true);
            if(!loadedPages.contains(leftBookId)) {
                loadedPages.add(leftBookId);
            }
            int rightBookId = getPageIdInSpread(currentPage2, false);
            if(!loadedPages.contains(rightBookId )) {
                loadedPages.add(rightBookId);
            }
        } else {
            int bookId = currentPage2;
            if(!loadedPages.contains(bookId)) {
                loadedPages.add(bookId);
            }
        }
    }

    /**
     * This listener is never removed, so it fires on every layout. The loading flag keeps the
     * system UI update to layouts after an orientation change.
     */
    private void observeLayoutChanges() {
        menu.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (!loading) {
                            return;
                        }
                        updateSystemUi();
                    }
                });
    }

    /**
     * A null page is skipped. Images are requested even for a preload, but no view is created in
     * that case.
     */
    private void addPageView(EpubInfo.PageStruct page, boolean prepend, boolean preloadOnly) {
        if (page == null) {
            return;
        }
        String pageId = String.valueOf(page.getPageId());
        String[] ids = {pageId};
        loadPageImages(bookId, ids, preloadOnly);
        if (preloadOnly) {
            return;
        }
        View view = View.inflate(this, 2131493133, null);
        ImageView image = (ImageView) view.findViewById(2131297356);
        Bitmap bitmap = getPageBitmap(page.getPageId());
        image.setImageBitmap(bitmap);
        // A missing bitmap shows the placeholder view instead of an empty image.
        if (bitmap == null) {
            view.findViewById(2131297498).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(2131297498).setVisibility(View.GONE);
            // The bitmap is already set on the ImageView, so the cache entry is no longer needed.
            BitmapCache.remove(String.valueOf(page.getPageId()));
            // in portrait, pages taller than wide are fitted to the view
            if (!isLandscape()) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (width < height) {
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        }
        FrameLayout container2 = (FrameLayout) image.getParent();
        // The container id is the spread index in landscape and the page id in portrait. Anything
        // that looks up or handles these views must use the same key for the current orientation.
        if (isLandscape()) {
            container2.setId(page.getSpreadIndex());
        } else {
            container2.setId(page.getPageId());
        }
        container2.setOnTouchListener(this);
        // Prepending puts the view at index 0, in front of the pages already in the flipper.
        if (prepend) {
            flipper.addView(view, 0);
        } else {
            flipper.addView(view);
        }
    }

    private void bindFlipButtons() {
        Button prevBtn = (Button) menu.findViewById(2131297718);
        Button nextBtn = (Button) menu.findViewById(2131297432);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // With right-to-left reading the buttons are mirrored, so the "previous" button
                // moves forward.
                boolean isRtl = getReadDirection().equals("rtl");
                if (isRtl) {
                    showNextPage(getReadDirection());
                } else {
                    showPreviousPage(getReadDirection());
                }
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean isRtl = getReadDirection().equals("rtl");
                if (isRtl) {
                    showPreviousPage(getReadDirection());
                } else {
                    showNextPage(getReadDirection());
                }
            }
        });
    }

    private void alignFooterToBottom() {
        // This is a one-shot listener that removes itself after the first layout. The nested posts
        // run the positioning after that layout pass has finished.
        footerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Handler handler = new Handler();
                        Runnable align = new Runnable() {
                            public void run() {
                                Display display = getWindowManager().getDefaultDisplay();
                                Point screenRealPoint = new Point(0, 0);
                                Point screenPoint = new Point(0, 0);
                                display.getRealSize(screenRealPoint);
                                display.getSize(screenPoint);
                                // The navigation bar height is the real height minus the usable
                                // height, for example 2400 - 2274 = 126.
                                int navigationBarHeight = screenRealPoint.y - screenPoint.y;
                                new Handler().post(new Runnable() {
                                    public void run() {
                                        // In multi-window mode the footer is aligned to the usable
                                        // window height, not the physical screen.
                                        if (isInMultiWindow()) {
                                            footerView.setY(screenPoint.y - footerView.getHeight());
                                        } else if (Build.VERSION.SDK_INT >= 30
                                                || getViewerSettings().isNavigationBarShown()) {
                                            footerView.setY(screenRealPoint.y - navigationBarHeight - footerView.getHeight());
                                        } else {
                                            footerView.setY(screenRealPoint.y - footerView.getHeight());
                                        }
                                    }
                                });
                            }
                        };
                        handler.post(align);
                        footerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    private void updateOrientationState() {
        // lastOrientation starts at Integer.MAX_VALUE, so the first call always sets loading to
        // true.
        int lastOrientation = this.lastOrientation;
        int orientation = getResources().getConfiguration().orientation;
        this.lastOrientation = orientation;
        loading = lastOrientation != orientation ? true : false;
    }

    private void registerPropertyListener() {
        propertyListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent event) {
                // The Handler binds to the looper of the thread that delivers the change event.
                final Handler handler = new Handler();

                KReaderLog.error("PreviousFlipperActivity" + " >> " + event.getPropertyName() +
                        "[" + event.getOldValue() +
                        " --> " + event.getNewValue() + "]");
                // These checks are independent ifs, and each event matches at most one property
                // name.
                CONDITION1 :
                if ("tapRange".equals(event.getPropertyName())) {
                    // tapRange is delivered as a String, and a non-numeric value throws
                    // NumberFormatException here.
                    final int rangePercent = Integer.parseInt((String) event.getNewValue());
                    setPageWidth(rangePercent);
                } // END CONDITION1

                CONDITION2 :
                if ("screenBrightness".equals(event.getPropertyName())) {
                    int rawBrightness = (Integer) event.getNewValue();
                    setScreenBrightness(rawBrightness);
                } // END CONDITION2

                CONDITION3 :
                if ("deviceBrightnessActivation".equals(event.getPropertyName())) {
                    boolean deviceActive = (Boolean) event.getNewValue();
                    if (deviceActive) {
                        resetScreenBrightness();
                    } else {
                        // Turning device brightness off reapplies the brightness stored in the
                        // viewer settings.
                        int customBrightness = getViewerSettings().getScreenBrightness();
                        setScreenBrightness(customBrightness);
                    }
                } // END CONDITION3

                CONDITION4 :
                if ("rotationModeOfScreen".equals(event.getPropertyName())) {
                    final boolean reverse = (Boolean) event.getNewValue();
                    // The orientation change is posted, so it runs after this listener returns.
                    // The checkbox update below runs first.
                    handler.post(new Runnable() {
                        public void run() {
                            if(reverse) {
                                try {
                                    // If the orientation request throws IllegalStateException, it
                                    // is ignored and the current orientation stays.
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                } catch (IllegalStateException e2) {
                                }
                            } else {
                                lockOrientation();
                            }

                        }});
                    menu.setupOrientationCheckBox();
                } // END CONDITION4

                CONDITION5 :
                if ("navigationbar".equals(event.getPropertyName())) {
                    DisplayCutoutHelper.setImmersiveMode(getViewerSettings().isImmersiveMode(), getViewerSettings().isNavigationBarShown(), getWindow().getDecorView(), isInMultiWindow());
                } // END CONDITION5

                CONDITION6 :
                if ("reverseTapRange".equals(event.getPropertyName())) {
                    updateReverseTapRange();
                } // END CONDITION6

                CONDITION7 :
                if ("expandFooterMenu".equals(event.getPropertyName())) {
                    menu.setExpandMenuVisibility((Boolean)event.getNewValue());
                } // END CONDITION7
            }
        };
        getViewerSettings().addPropertyChangeListener(propertyListener);
    }
}
