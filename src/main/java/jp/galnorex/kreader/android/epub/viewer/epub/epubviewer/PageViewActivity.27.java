package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;
import app.reader.view.ResultConsumer;

import app.sync.ReadingNotesSyncTask;
import app.sync.MemoUpdateTask;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.talbeza.bookreader.BookPageView;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.book.storage.DrawableTouchListener;

/**
 * EPUB表示画面Activity
 */
public class PageViewActivity extends KreaderBaseActivity
        implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {
    BookPageView pageView;
    private String pendingPath = null;
    private String bookId;
    private String bookId3;
    private String baseUrl;
    private String bookName;
    private View bottomBar2;
    private View contentView2;
    private Map highlightMap;
    private LinearLayout toolbarLayout;
    private EpubViewerMenu menu;

    private int pageIndex = 0;

    private boolean isLoading = false;

    private boolean finishing = false;

    private PropertyChangeListener propertyListener = null;


    /**
     * 検索パネルの状態
     */
    private enum SearchState {
        INIT,
        SELECT_RANGE,
        SEARCH_MODE,
        BOOK_RESULT, INTERUPPTING
    }

    /**
     * 検索パネル
     */
    public class SelectionView extends View {
        private final Set searchOptions = EnumSet.noneOf(BookPageView.E_2.class);
        private final HandleContainer container = new HandleContainer(PageViewActivity.this);
        private final DragHandleLayout dialogLayout = new DragHandleLayout(PageViewActivity.this);


        SearchState state = SearchState.INIT;

        private EditText searchEditText = null;
        private TextView leftButton = null;
        private TextView bottomButton = null;
        private String lastSearchText = "";

        private class PreImeEditText extends EditText {
            public PreImeEditText(Context context) {
                super(context);
            }


            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                return super.onKeyPreIme(keyCode, event);
            }
        }

        /**
         * パネルの初期化処理
         */
        private void buildUi() {
            // The field is assigned before any listener is attached because every listener below
            // reads it through the enclosing panel.
            searchEditText = new PreImeEditText(PageViewActivity.this);

            searchEditText.setTextSize(20);
            searchEditText.setHint(R.string.search_message);
            searchEditText.setHintTextColor(getResources().getColor(R.color.kreader_color8));
            searchEditText.setTextColor(getResources().getColor(R.color.kreader_color1));
            // The search action key pairs with the editor-action listener below, and the
            // single-line setting makes Enter send that action instead of inserting a newline.
            searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            Editable.Factory factory = new Editable.Factory();
            searchEditText.setEditableFactory(factory);
            searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            searchEditText.setMaxLines(1);
            searchEditText.setSingleLine(true);
            searchEditText.setEllipsize(TextUtils.TruncateAt.END);
            searchEditText.setEnabled(true);
            searchEditText.setFocusable(true);
            searchEditText.setFocusableInTouchMode(true);


            // The field is pre-filled only when a selection range exists, and the word passes
            // through removeReplacementChars before it is shown.
            Uri uri = pageView.getSelectionRange();
            if (uri != null) {
                pageView.m1(uri, new ResultConsumer() {

                    public void handleResult(String searchWord) {
                        searchEditText.setText(removeReplacementChars(searchWord));
                    }

                    @Override
                    public void accept(Object t) {
                        // The result is cast to String, so a result of any other type throws
                        // ClassCastException here.
                        handleResult((String) t);
                    }
                });
            }

            final Drawable clearIcon = getResources().getDrawable(
                    R.drawable.kreader_seek_clear_bt);
            // Bounds must be set first because setCompoundDrawables draws with the drawable's
            // existing bounds and does not size it.
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),
                    clearIcon.getIntrinsicHeight());

            searchEditText.setCompoundDrawables(null, null, clearIcon, null);
            searchEditText.setOnTouchListener(new DrawableTouchListener(
                    searchEditText) {


                @Override
                public boolean handleOtherTouch(MotionEvent event) {
                    if (state == SearchState.BOOK_RESULT) {
                        pageView.p0();
                    }
                    // State changes only after this call, so the text watcher still sees
                    // BOOK_RESULT while the text is being cleared.
                    searchEditText.setText(null);
                    if (pageView.G0()) {
                        pageView.q0();
                    }
                    state = SearchState.SELECT_RANGE;
                    return false;
                }

                @Override
                public boolean handleDrawableTouch(View v, MotionEvent event) {
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("mEditTextSearchWord onTouch");
                    }
                    // This puts the cursor at the end of the text and does not consume the touch.
                    searchEditText.setSelection(searchEditText.getText().length());
                    return false;
                }
            });
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("mEditTextSearchWord onEditorAction");
                    }
                    if (searchEditText.equals(v)) {
                        // The mask removes the flag bits, so only the action itself is compared;
                        // an action of IME_NULL is ignored.
                        final int action = actionId & EditorInfo.IME_MASK_ACTION;
                        if (action == EditorInfo.IME_NULL) {
                            return false;
                        }

                        // An empty query never starts a search.
                        boolean isEmptySearch = v.getText().toString().isEmpty();
                        if (isEmptySearch) {
                            return false;
                        }

                        // The search restarts even without a page view; q0 is called only when one
                        // exists.
                        if (pageView == null) {
                            restartSearch();
                            return false;
                        }
                        pageView.q0();
                        restartSearch();
                        // Every branch returns false, so the default handling of the action also
                        // runs.
                        return false;
                    }
                    return false;
                }
            });
            searchEditText.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Consuming the long press keeps the field's default long-press behaviour from
                    // running.
                    return true;
                }
            });
            // The field starts with no clear icon, and the text watcher adds it back once text is
            // entered.
            searchEditText.setCompoundDrawables(null, null, null, null);

            searchEditText
                    .addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            // Nothing was inserted at the start. Clearing "abc" gives start 0 and
                            // count 0 with length 0, so the icon is removed. Deleting only the
                            // first letter leaves length 2 and changes nothing.
                            if (start == 0 && count == 0) {
                                int textLength = s.length();
                                if (textLength == 0) {
                                    // テキストが空になったらクリアアイコンを外す
                                    searchEditText.setCompoundDrawables(null, null, null, null);
                                }
                                return;
                            }

                            Drawable[] leftRight = searchEditText
                                    .getCompoundDrawables();
                            if (leftRight == null) {
                                searchEditText.setCompoundDrawables(null, null, clearIcon, null);
                                return;
                            }

                            // Index 2 is the right-hand slot in the left, top, right, bottom
                            // array, which is where the clear icon goes.
                            Drawable left = leftRight[2];
                            if (left != null) {
                                return;
                            }
                            searchEditText.setCompoundDrawables(null, null, clearIcon, null);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Editing leaves a result only when a previous search word exists, the
                            // text now differs from it, and a result is showing.
                            if (EpubTextUtils.isNullOrEmpty(lastSearchText)) {
                                return;
                            }
                            // 同じ文字のままなら何もしない
                            if (lastSearchText.equals(s.toString())) {
                                return;
                            }
                            if (state != SearchState.BOOK_RESULT) {
                                return;
                            }
                            pageView.p0();
                            // 選択状態に移行する
                            state = SearchState.SELECT_RANGE;
                        }
                    });
            SearchWordTask searchWordTask = new SearchWordTask(this, PageViewActivity.this, getString(R.string.search_word_change_title));
            SearchSwapTask swapButton = new SearchSwapTask(this, PageViewActivity.this,
                    getString(R.string.swich_word_side_title));
            leftButton = new TextView(PageViewActivity.this);
            leftButton.setBackgroundResource(R.drawable.dialog_white_selctor);
            final Drawable clearIconLeft = getResources().getDrawable(
                    R.drawable.kreader_search_icon_before_bt);
            clearIconLeft.setBounds(0, 0, clearIconLeft.getIntrinsicWidth(),
                    clearIconLeft.getIntrinsicHeight());
            leftButton.setCompoundDrawables(clearIconLeft, null, null, null);
            leftButton.setTextSize(20);
            leftButton.setTextColor(getResources().getColor(R.color.kreader_color1));
            leftButton.setText(getString(R.string.search_before_word));
            // Padding is in raw pixels, while the row heights below are scaled by density.
            leftButton.setPadding(10, 0, 0, 0);
            leftButton.setGravity(Gravity.CENTER);

            leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (KReaderLog.enabled) {
                        KReaderLog.debug("imageViewLeft onClick : " + state.name());
                    }
                    // The keyboard is hidden before the empty check, so a tap with no text still
                    // closes it.
                    hideKeyboard(v);

                    if (getTextViewSearchWord().isEmpty()) {
                        return;
                    }
                    if (!(pageView == null)) {
                        pageView.q0();
                    }
                    // In SELECT_RANGE a tap starts a new search instead of stepping. In INIT only
                    // q0 runs.
                    if (state == SearchState.SELECT_RANGE) {
                        restartSearch();
                        return;
                    }
                    if (state == SearchState.BOOK_RESULT) {
                        showSearchPanel();
                        // The step taken depends on reading direction. If neither direction
                        // matches, the panel is shown but nothing moves.
                        if (isRightToLeft()) {
                            pageView.o1(createSearchCallback());
                            return;
                        }
                        if (isLeftToRight()) {
                            pageView.p1(createSearchCallback());
                            return;
                        }
                    }
                }
            });
            leftButton.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // This button mirrors the left button, with the two steps swapped for each direction.
            bottomButton = new TextView(PageViewActivity.this);
            bottomButton.setBackgroundResource(R.drawable.dialog_white_selctor);
            final Drawable clearIconRight = getResources().getDrawable(
                    R.drawable.kreader_search_icon_next_bt);
            clearIconRight.setBounds(0, 0, clearIconRight.getIntrinsicWidth(),
                    clearIconRight.getIntrinsicHeight());
            bottomButton.setCompoundDrawables(null, null, clearIconRight, null);
            bottomButton.setTextSize(20);
            bottomButton.setTextColor(getResources().getColor(R.color.kreader_color1));
            bottomButton.setText(getString(R.string.search_next_word));
            bottomButton.setPadding(0, 0, 10, 0);
            bottomButton.setGravity(Gravity.CENTER);
            bottomButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("imageViewRight onClick : " + state.name());
                    }
                    hideKeyboard(v);
                    if (getTextViewSearchWord().isEmpty()) {
                        return;
                    }
                    if (!(pageView == null)) {
                        pageView.q0();
                    }
                    if (state == SearchState.SELECT_RANGE) {
                        restartSearch();
                        return;
                    }
                    // 左ボタンとは方向ごとの移動先が逆になる
                    if (state == SearchState.BOOK_RESULT) {
                        showSearchPanel();
                        if (isRightToLeft()) {
                            pageView.p1(createSearchCallback());
                            return;
                        }
                        if (isLeftToRight()) {
                            pageView.o1(createSearchCallback());
                            return;
                        }
                    }
                }
            });
            bottomButton.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            ImageView imageView = new ImageView(PageViewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            final Drawable image = getResources().getDrawable(
                    R.drawable.search_panel_close);
            imageView.setImageDrawable(image);
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing calls p0 whatever the current state is.
                    reset();
                    pageView.p0();
                    hideKeyboard(v);
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            container.setBackgroundColor(getResources().getColor(R.color.quote_color));
            container.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            dialogLayout.setOrientation(LinearLayout.VERTICAL);

            dialogLayout.setLayoutParams(createParams(
                    getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT,
                    20, 20, 20, 5));


            LinearLayout searchConditionTopWaku3 = new LinearLayout(PageViewActivity.this);
            // With weights out of 10 and zero widths, the close icon takes one tenth and the field
            // nine tenths. On a 1000 px row that is 100 px and 900 px before margins.
            searchConditionTopWaku3.setWeightSum(10);
            searchConditionTopWaku3.addView(imageView, createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1, 10, 0, 10, 0));
            searchConditionTopWaku3.addView(searchEditText, createLayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 9, 0, 0, 10, 0));


            // Heights are 50 dp converted to pixels and truncated. A density of 2.0 gives 100 px,
            // and a density of 2.625 gives 131.25, which becomes 131.
            float density = getContext().getResources().getDisplayMetrics().density;
            LinearLayout searchFdbkConditionTopWaku3 = new LinearLayout(PageViewActivity.this);
            // The two task views share this row equally.
            searchFdbkConditionTopWaku3.setWeightSum(2);
            searchFdbkConditionTopWaku3.setOrientation(LinearLayout.HORIZONTAL);
            searchFdbkConditionTopWaku3.addView(searchWordTask, createWeightedLayoutParams(0,
                    (int) (50.0f * density), 1));
            searchFdbkConditionTopWaku3.addView(swapButton, createWeightedLayoutParams(0,
                    (int) (50.0f * density), 1));

            LinearLayout searchFdbkConditionMiddleWaku3 = new LinearLayout(PageViewActivity.this);
            searchFdbkConditionMiddleWaku3.setOrientation(LinearLayout.HORIZONTAL);
            // Weights of 5 and 5 out of 10 split the previous and next buttons evenly.
            searchFdbkConditionMiddleWaku3.setWeightSum(10);
            searchFdbkConditionMiddleWaku3.setLayoutParams(createParams(
                    getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT,
                    20, 20, 20, 5));
            searchFdbkConditionMiddleWaku3.addView(leftButton, createWeightedLayoutParams(0,
                    (int) (50.0f * density), 5));
            searchFdbkConditionMiddleWaku3.addView(bottomButton, createWeightedLayoutParams(0,
                    (int) (50.0f * density), 5));
            dialogLayout.setBackgroundResource(2131099861);
            // In the vertical layout the panel reads, from top to bottom, as the search field row,
            // the previous and next row, and then the task row.
            dialogLayout.addView(searchConditionTopWaku3);
            dialogLayout.addView(searchFdbkConditionMiddleWaku3, createSizeLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialogLayout.addView(searchFdbkConditionTopWaku3, createSizeLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            container.addView(dialogLayout);
            // addContentView places the panel on top of the activity's existing content instead of
            // replacing it.
            addContentView(container,
                    new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only the dialog is hidden, so building the panel does not show it.
            dialogLayout.setVisibility(View.INVISIBLE);
        }
    }
}
