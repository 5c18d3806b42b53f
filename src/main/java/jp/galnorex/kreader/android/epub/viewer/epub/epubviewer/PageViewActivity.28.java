package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.db.ShelfDataStore;
import app.db.SkinRepository;
import app.license.NamedNumber;
import app.reader.view.BookPageKey;
import app.reader.view.ResultConsumer;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.talbeza.bookreader.BookPageView;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.Set;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class PageViewActivity extends KreaderBaseActivity implements ChangePropertyTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    public class SelectionView extends View {
        private PopupWindow popupWindow;
        /** 検索オプション設定 */
        private final Set<BookPageView.E_2> searchOptions = EnumSet.noneOf(BookPageView.E_2.class);
        private final HandleContainer container = new HandleContainer(PageViewActivity.this);
        private LinearLayout menuLayout = new LinearLayout(PageViewActivity.this);
        SearchState mSearchPhase = SearchState.INIT;
        private String lastSearchText = "";
        /**
         * The size is 40 dp in pixels; for example, a density of 2.0 gives 80 px.
         */
        private final float handleSize = getResources().getDisplayMetrics().density * 40.0F;

        private void showMessage() {

            TextView toastTextView = new TextView(PageViewActivity.this);
            toastTextView.setText(getString(R.string.slection_lending_book));
            toastTextView.setPadding(20, 20, 20, 20);
            toastTextView.setTextColor(getResources().getColor(R.color.popup_text));
            toastTextView.setBackgroundColor(getResources().getColor(R.color.discount));

            menuLayout.setOrientation(LinearLayout.HORIZONTAL);
            menuLayout.setBackgroundColor(getResources().getColor(R.color.tool_bar));
            menuLayout.addView(toastTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            FrameLayout.LayoutParams fl_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            Display display = getWindowManager().getDefaultDisplay();
            Point app_size = new Point(0, 0);
            Point real_size = new Point(0, 0);

            display.getRealSize(real_size);
            display.getSize(app_size);

            // The bottom margin adds the height the display reserves outside the app window, so
            // the bar sits above the system bars; for example, a real height of 2400 and an app
            // height of 2280 give 20 + 120 = 140 px.
            fl_params.setMargins(20, 20, 20, 20 + (real_size.y - app_size.y));
            fl_params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            // menuLayout is a single instance, so calling this a second time adds a view that
            // already has a parent, which Android rejects with IllegalStateException.
            addContentView(menuLayout, fl_params);
            // INVISIBLE keeps the bar in the layout, unlike GONE, so it keeps its size and
            // position while hidden.
            menuLayout.setVisibility(INVISIBLE);
        }

        /**
         * Gives unweighted params with the same margin rule.
         */
        private LinearLayout.LayoutParams createParams(int width, int height, final int left, final int top, final int right, final int bottom) {
            return createLayoutParams(width, height, 0, left, top, right, bottom);
        }

        /**
         * Weight is applied only when positive. Margins are set only if at least one of left, top,
         * right or bottom is positive; otherwise the default zero margins stay.
         */
        private LinearLayout.LayoutParams createLayoutParams(int width, int height, float weight, final int left, final int top, final int right, final int bottom) {
            final LinearLayout.LayoutParams layoutParams;
            if (weight > 0) {
                layoutParams = new LinearLayout.LayoutParams(width, height, weight);
            } else {
                layoutParams = new LinearLayout.LayoutParams(width, height);
            }
            if (left > 0) {
                layoutParams.setMargins(left, top, right, bottom);
            } else if (top > 0) {
                layoutParams.setMargins(left, top, right, bottom);
            } else if (right > 0) {
                layoutParams.setMargins(left, top, right, bottom);
            } else if (bottom > 0) {
                layoutParams.setMargins(left, top, right, bottom);
            }
            return layoutParams;
        }

        final void openUrl(final String link) {
            Uri uri = Uri.parse(link);
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // When no app can open the link, the ActivityNotFoundException is caught and the
                // tap has no effect.
                try {
                    PageViewActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }

        private ResultConsumer createSearchCallback() {
            return new ResultConsumer() {
                public void onResult(com.talbeza.bookreader.G_2 param) {
                    Context context = PageViewActivity.this;
                    KReaderLog.debug("onSearchFinished searchStatus : " + param.b().name());
                    KReaderLog.debug("onSearchFinished mSearchPhase : " + mSearchPhase);
                    if (isHandleTwoVisible()) {
                        hideSearchPanel();
                    }
                    if (isHandleTwoVisible()) {
                        hideSearchPanel();
                    }

                    // The branch is chosen by the ordinal of the status from param.b(), so it
                    // depends on the declaration order of that enum; reordering its constants
                    // changes which case runs.
                    switch (param.b().ordinal()) {
                        case 0: {
                            KReaderLog.debug("onSearchFinished FOUND pageNo : " + param.a());
                            pageView.w0(param.a(), null);

                            if (pageView.D0()) {
                                showToast(R.string.msg_search_continue, null, false);
                            }

                            SearchState sp = SearchState.BOOK_RESULT;
                            // The first result after any other phase only switches to BOOK_RESULT
                            // and hands this same callback to o1; the page-count toast appears
                            // only when the phase already is BOOK_RESULT.
                            if (sp != mSearchPhase) {
                                pageView.o1(this);
                                mSearchPhase = sp;
                                break;
                            }

                            int index = param.a();
                            // An index of -1 restarts the search from 0 with lastSearchText and a
                            // new callback, and the phase goes back to SELECT_RANGE.
                            if (-1 != index) {
                                showToast(null, context.getString(R.string.msg_search_all_over
                                        , String.valueOf(param.a())
                                        , String.valueOf(pageView.getTotalPageCount())
                                ), false);
                                mSearchPhase = sp;
                            } else {
                                KReaderLog.debug("try search again : " + lastSearchText);
                                pageView.p0();
                                mSearchPhase = SearchState.SELECT_RANGE;
                                pageView.s1(lastSearchText, 0, searchOptions, createSearchCallback());
                            }
                            break;
                        }
                        case 1:
                            showToast(R.string.msg_cant_continue_search, null, false);
                            mSearchPhase = SearchState.BOOK_RESULT;
                            break;
                        case 2:
                            // When the phase already is INTERUPPTING, range selection resumes
                            // without a message; any other stop shows a toast and resets the phase
                            // to INIT.
                            SearchState sp0 = SearchState.INTERUPPTING;
                            if (sp0 != mSearchPhase) {
                                showToast(R.string.msg_search_stop, null, false);
                                mSearchPhase = SearchState.INIT;
                            } else {
                                mSearchPhase = SearchState.SELECT_RANGE;
                            }
                            break;
                    }
                }
                // A param that is not a G_2 throws ClassCastException.
                @Override
                public void accept(Object param) {
                    final com.talbeza.bookreader.G_2 result = (com.talbeza.bookreader.G_2) param;
                    onResult(result);
                }
            };
        }

        private android.view.View.OnClickListener createHighlightClickListener(final int colorId) {
            return new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final android.net.Uri uri0 = pageView.getSelectionRange();
                    if (uri0 != null) {
                        // If the store already has an entry for bookId, no highlight is made and
                        // only an OK dialog is shown.
                        if (!highlightStore.exists(bookId)) {
                            pageView.m1(uri0, new ResultConsumer() {
                                public void onResult(String param) {
                                    String str = removeReplacementChars(param);
                                    KReaderLog.warn("setHighlight : \"" + str + "\"");
                                    if (!EpubTextUtils.isNullOrEmpty(str)) {
                                        // The range is read again when the text arrives rather
                                        // than reusing uri0.
                                        String updateText = pageView.getSelectionRange().toString();
                                        // strip the leading prefix character
                                        if (updateText.startsWith(AppStrings.rangePrefix)) {
                                            updateText = updateText.substring(1);
                                        }
                                        final BookPageKey[] bookPageKeys = new BookPageKey[1];
                                        // Each highlight gets a fresh UUID, so the lookup in the
                                        // c0 callback finds only the entry made here.
                                        final String uuid = java.util.UUID.randomUUID().toString();
                                        bookPageKeys[0] = new BookPageKey(uuid, updateText, "normal", colorId);
                                        pageView.c0(bookPageKeys, new ResultConsumer() {
                                            public void onResult(Boolean param) {
                                                // The Boolean result is not checked; matchRange runs
                                                // whenever a highlight with this id is found.
                                                JSONObject highQuery = findHighlightById(uuid);
                                                if (highQuery != null) {
                                                    highlightStore.matchRange(bookId, removeReplacementChars(findHighlightById(uuid).toString()), PageViewActivity.this.getCurrentPageIndex(), pageView.getTotalPageCount());
                                                }
                                            }
                                            @Override
                                            public void accept(Object param) {
                                                final Boolean result = (Boolean) param;
                                                onResult(result);
                                            }
                                        });

                                        // q0 and the popup dismissal run as soon as c0 is called,
                                        // without waiting for its result.
                                        pageView.q0();

                                        popupWindow.dismiss();
                                        return;
                                    }
                                    // Empty selected text after cleaning leaves the popup open and
                                    // only calls q0.
                                    pageView.q0();
                                }
                                @Override
                                public void accept(Object param) {
                                    final String result = (String) param;
                                    onResult(result);
                                }
                            });
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PageViewActivity.this, R.style.Theme_AlertDialog));
                            builder.setTitle(R.string.title_delete);
                            builder.setMessage(R.string.config_shelf_empty_message);
                            builder.setPositiveButton(R.string.dialog_ok, null);
                            builder.show();
                        }
                        return;
                    }
                    pageView.q0();
                }
            };
        }

    }

    private static enum SearchState {
        INIT,
        SELECT_RANGE,
        SEARCH_MODE,
        BOOK_RESULT, INTERUPPTING
    }

    private ShelfDataStore viewerSettings;
    String bookId;
    private String bookName;
    BookPageView pageView;
    private LinearLayout toolbarLayout;
    private PropertyChangeListener propertyListener = null;
    boolean isReady = false;
    SkinRepository highlightStore;
    private NamedNumber bookmarkRepository;
    /**
     * Starts at 0.
     */
    private int pageIndex = -1 + 1;
    private boolean isLoading = false;
    private boolean finishing = false;
    private String baseUrl;
    private View contentView2;
    private View bottomBar2;
    private String bookId3;
    private String bookId4;
    private boolean isVisible = true;
    private boolean isDirty = false;
    /**
     * Kept as one instance in a field, since removing a listener from a ViewTreeObserver needs the
     * same object; every global layout pass calls onLayoutChanged.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            onLayoutChanged();
        }
    };
}
