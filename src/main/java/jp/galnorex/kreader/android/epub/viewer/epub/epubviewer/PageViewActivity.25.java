package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;
import app.reader.view.ReadingDirection;
import app.reader.view.ResultConsumer;

import app.bookshelf.ui.BookInfoSource;

import app.sync.ReadingNotesSyncTask;
import app.sync.MemoUpdateTask;
import app.sync.LoginTask;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.PageFrame;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

// Excerpt: this part of the activity holds the search, selection and sharing handling.
// Members used here but declared in other parts:
//   SelectionView selectionView
//   final void showToast(Integer, String, boolean)
//   private void setCopyright(String)
//   private void onContentLayoutChanged()
//   private void showModeChoiceDialog(Map)
//   final void shareBook()
//   private void createPopup()
//   private void buildUi()
//   private void showMessage()
//   private Paint getCursorPaintState()
//   private class SelectionMenuLayout extends LinearLayout
public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback
{
    private LinearLayout toolbarLayout;
    private String bookTitle;
    private String bookId;

    private View contentView2;
    private EpubViewerMenu menu;

    private PropertyChangeListener propertyListener = null;
    private boolean analysisFinished = false;
    private boolean isCopyAllowed = false;
    private int pageIndex = 0;
    private boolean isLoading = false;
    private boolean finishing = false;

    private String pendingPath = null;
    boolean flag = false;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            PageViewActivity.this.onContentLayoutChanged();
        }
    };

    private boolean pendingFlag;
    BookPageView pageView;
    private String bookName;
    private String bookId3;
    BookInfoSource book;
    String bookId4;

    public void shareImage() {
        // Image sharing runs only when isHidden() is true and isCompleted() is false. Every other
        // book goes straight to shareBook(), and the toast appears only when logging is enabled.
        if (!book.isHidden() || book.isCompleted()) {
            if (KReaderLog.enabled) showToast(null, "この本はリフローコンテンツであり、画像共有できません。", false);
            shareBook();
            return;
        }
        pageView.getCurrentPageUris(new ResultConsumer<Uri[]>() {
            @Override
            public void accept(Uri[] uries) {
                ArrayList<String> result = new ArrayList<>();
                for (int i = 0; i < uries.length; i++) {
                    String path = uries[i].getPath();
                    result.add(path);
                }
                int[] pageNum = PageViewActivity.this.pageView.getCurrentPageNumbers();
                Map<String, Object> parameters = new HashMap<>();
                // Paths keep the order of the URIs returned for the current pages.
                parameters.put("xhtml",result.toArray(new String[result.size()]));
                parameters.put("pageNum",pageNum);
                parameters.put("pageScale", PageViewActivity.this.pageView.getScale());
                // The flag is stored as the string "true" or "false", not as a Boolean.
                parameters.put("omfFlag",String.valueOf(PageViewActivity.this.book.isLoaded()));

                // Every failure callback falls back to plain shareBook(), so the user always gets
                // some share path unless the success branch below stops early.
                new LoginTask(PageViewActivity.this, PageViewActivity.this.bookId4, new LoginTask.LoginCallback() {
                    @Override
                    public void onNetworkError() {
                        PageViewActivity.this.shareBook();
                    }

                    @Override
                    public void onLoginFailed() {
                        PageViewActivity.this.shareBook();
                    }

                    @Override
                    public void onServerMaintenance() {
                        PageViewActivity.this.shareBook();
                    }

                    @Override
                    public void onUnexpectedError() {
                        if (KReaderLog.enabled) KReaderLog.debug("SNS投稿可否配信API取得失敗");
                        PageViewActivity.this.shareBook();
                    }

                    @Override
                    public void onSuccess(Context context, boolean snsShareFlag, String copyRightString) {
                        if (KReaderLog.enabled) KReaderLog.debug("copyRightString:"+copyRightString);
                        PageViewActivity.this.setCopyright(copyRightString);
                        if (snsShareFlag) {
                            // SNS投稿可否配信API
                            if (!PageViewActivity.this.isCopyAllowed) {
                                return;
                            }
                            // If analysis has not finished, nothing happens; the mode dialog is
                            // never queued for later.
                            if (PageViewActivity.this.analysisFinished) {
                                PageViewActivity.this.showModeChoiceDialog(parameters);
                            }
                        } else {
                            if (KReaderLog.enabled) KReaderLog.debug("この本はSNS投稿許可されていない書籍です");
                            PageViewActivity.this.shareBook();
                        }
                    }

                }).login(new Void[0]);
            }
        });
    }

    private enum SearchState
    {
        INIT, SELECT_RANGE, SEARCH_MODE, BOOK_RESULT, INTERUPPTING
    }

public class SelectionView extends View {


    class CursorPosition {
        public int x;

        public int y;

    }

    private class HandleLayout extends LinearLayout {
        public HandleLayout(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Keeps the selection menu at the current drag offset
            SelectionView.this.dialogLayout.layout(PageViewActivity.this.selectionView.dragOffset.x,
                    PageViewActivity.this.selectionView.dragOffset.y,
                    PageViewActivity.this.selectionView.dragOffset.x + SelectionView.this.dialogLayout.getWidth(),
                    PageViewActivity.this.selectionView.dragOffset.y + SelectionView.this.dialogLayout.getHeight());
        }
    }

    private final float handleSize;
    private final float quarterHandleSize;
    private final float handleRadius;
    private PopupWindow popupWindow;
    private final Set searchOptions;
    private final HandleLayout container;
    private final SelectionMenuLayout dialogLayout;

    private LinearLayout menuLayout = new LinearLayout(PageViewActivity.this);

    private Paint cursorPaint;
    private final CursorPosition dragOffset;
    private final CursorPosition endPoint;

    SearchState state = SearchState.INIT;
    private EditText searchEditText = null;
    private TextView leftButton = null;
    private TextView bottomButton = null;
    private String lastSearchText = "";

    public SelectionView() {
        super(PageViewActivity.this);
        searchOptions = EnumSet.noneOf(BookPageView.SearchOption.class);
        container = new HandleLayout(PageViewActivity.this);
        dialogLayout = new SelectionMenuLayout(PageViewActivity.this);
        dragOffset = new CursorPosition();
        endPoint = new CursorPosition();
        // The handle is 40 dp converted to pixels. At density 2.0 it is 80 px, the quarter size is
        // 20 px and the radius is 10 px.
        handleSize = 40 * getResources().getDisplayMetrics().density;
        // Both derived sizes need handleSize, so they must be computed after it.
        quarterHandleSize = handleSize / (float) 4;
        handleRadius = handleSize / (float) 8;
        cursorPaint = getCursorPaintState();
        createPopup();
        buildUi();
        showMessage();
    }

    /**
     * A null input yields "" rather than throwing. URLEncoder applies form encoding, so "a b"
     * becomes "a+b".
     */
    final String urlEncode(String encoded)
    {
        if (encoded == null)
            return "";
        else
            try
            {
                return URLEncoder.encode(encoded, "UTF-8");
            }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
    }

    /**
     * Builds one selection handle as a bar along an edge of the frame bounds, with a circle of
     * handleRadius at each end.
     */
    private Path buildCursorPath(PageFrame pageFrame, boolean isLeft) {
        Path path = new Path();
        RectF cursorPath = pageFrame.getBounds();
        ReadingDirection direction = pageFrame.getOrientation();
        path.reset();
        // For horizontal text layouts the bar is vertical, on the left or right edge, and the
        // circles are centred on its ends.
        if (direction != ReadingDirection.TOP_TO_BOTTOM) {
            float x = isLeft ? cursorPath.left : cursorPath.right;
            float startY = cursorPath.top;
            float stopY = cursorPath.bottom;
            path.moveTo(x, startY);
            path.lineTo(x, stopY);
            path.addCircle(x, startY, handleRadius, Path.Direction.CW);
            path.addCircle(x, stopY, handleRadius, Path.Direction.CW);
            path.close();
        } else {
            float x = cursorPath.left;
            float pointRight = cursorPath.right;
            float stopY = isLeft ? cursorPath.top : cursorPath.bottom;
            path.moveTo(x, stopY);
            path.lineTo(pointRight, stopY);
            path.addCircle(x - handleRadius, stopY, handleRadius, Path.Direction.CW);
            path.addCircle(pointRight + handleRadius, stopY, handleRadius, Path.Direction.CW);
            path.close();
        }
        return path;
    }

    private void hideAllPopups() {
        // A paused animation is resumed only once the content is ready.
        if ((pageView != null) && pageView.isContentReady()) {
            pageView.resumePausedAnimation();
        }
        if (popupWindow != null)
            popupWindow.dismiss();
        // cancelSearch runs once for each visible layout, so it can be called twice in one hide.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            PageViewActivity.this.pageView.cancelSearch();
            menuLayout.setVisibility(View.GONE);
        }
        if (dialogLayout.getVisibility() == View.VISIBLE) {
            PageViewActivity.this.pageView.cancelSearch();
            dialogLayout.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) PageViewActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS, so the keyboard stays up if the user
        // opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 2);
    }

    private boolean isPopupShowing() {
        return (popupWindow != null) && popupWindow.isShowing();
    }

    /**
     * True when either layout is visible or the popup is showing.
     */
    private boolean isAnyCursorVisible() {
        if (isHandleOneVisible()) return true;
        if (isHandleTwoVisible()) return true;
        if (isPopupShowing()) return true;
        return false;
    }

    private boolean isHandleOneVisible() {
        return (dialogLayout != null) && (dialogLayout.getVisibility() == View.VISIBLE);
    }

    private boolean isHandleTwoVisible() {
        return (menuLayout != null) && (menuLayout.getVisibility() == View.VISIBLE);
    }
    // DIY Selection View End.
}

}
