package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;
import app.reader.view.ResultConsumer;

import app.sync.ReadingNotesSyncTask;
import app.sync.MemoUpdateTask;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.talbeza.bookreader.BookPageView;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import jp.galnorex.kreader.android.epub.support.ShareHelper;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.ShareIntentHelper;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

// The selection popup (SelectionView) and its click handling. The members below are
// declared elsewhere in this class and are used here:
//   private String removeReplacementChars(String text)
//   public void shareToSns(String text, Map values)
//   private View.OnClickListener createHighlightClickListener(int color)
//   private Paint getCursorPaintState()
//   public void dismiss()
//   private class HandleContainer extends LinearLayout
public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback,
        ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    BookPageView pageView;
    private View contentView2;
    private String baseUrl;
    private int pageIndex = 0;
    private boolean isLoading = false;
    private boolean finishing = false;

    boolean flag = false;
    private String shelfId;
    private String bookName;
    String bookId4;
    boolean isFirstLayout = true;
    private boolean pendingFlag;

    public class SelectionView extends View {

        private final Set searchOptions = EnumSet
                .noneOf(BookPageView.E_2.class);
        private final HandleContainer container;
        private Paint cursorPaint;
        private PopupWindow popupWindow;

        /**
         * Both the handle container and the cursor paint are created once per SelectionView and
         * bound to this activity.
         */
        SelectionView() {
            super(PageViewActivity.this);
            container = new HandleContainer(PageViewActivity.this);
            cursorPaint = getCursorPaintState();
        }

        /**
         * Builds the popup from R.layout.view_popup and wires each button; popupWindow is assigned
         * here, and the tweet handler relies on it.
         */
        private void createPopup() {
            View view = View.inflate(getContext(),R.layout.view_popup,null);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView tweet = view.findViewById(R.id.tweet);
            TextView line = view.findViewById(R.id.line);
            TextView copy = view.findViewById(R.id.copy);
            // Hides the tweet and line buttons unless this is the first layout; the copy and
            // highlight buttons always stay visible.
            if (!isFirstLayout) {
                tweet.setVisibility(GONE);
                line.setVisibility(GONE);
            }
            ((TextView) view.findViewById(R.id.search)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = pageView.getSelectionRange();
                    // Without a selection range no text is requested and pageView.q0() runs
                    // instead; an empty result leads to the same call.
                    if (uri != null) {
                        // Set as soon as a range exists, before the text arrives, so it stays true
                        // even if the text comes back empty.
                        flag = true;
                        pageView.m1(uri, new ResultConsumer<String>() {
                            @Override
                            public void accept(final String str) {
                                if (!EpubTextUtils.isNullOrEmpty(str)) {
                                    ShareIntentHelper.showTextChooser(PageViewActivity.this,
                                            removeReplacementChars(str), 17);
                                } else {
                                    pageView.q0();
                                }
                            }
                        });
                    }
                    else
                        pageView.q0();
                }
            });
            tweet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is closed before the text is fetched, so it is gone whether or not
                    // sharing goes ahead.
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    Uri selectionRange = pageView.getSelectionRange();
                    if (selectionRange != null) {
                        pageView.m1(selectionRange, new ResultConsumer<String>() {
                            @Override
                            public void accept(final String text) {
                                if (!EpubTextUtils.isNullOrEmpty(text)) {
                                    String mText = removeReplacementChars(text);
                                    // The limit of 100 goes to ShareHelper.truncate; this
                                    // shortened text is both the share body and the "text" entry
                                    // below.
                                    final String selectedText =
                                            ShareHelper.truncate(mText, 100);
                                    // The text is final and captured here, because the page URIs
                                    // arrive in a later callback.
                                    pageView.g1(new ResultConsumer<Uri[]>() {
                                        @Override
                                        public void accept(Uri[] uris) {
                                            ArrayList temp = new ArrayList<String>();
                                            // Keeps only each URI's path, in order; an empty array
                                            // yields an empty "xhtml" entry.
                                            for(int i = 0; i < uris.length; i++) {
                                                temp.add(uris[i].getPath());
                                            }
                                            String[] xhtml =
                                                    (String[]) temp.toArray(
                                                            new String[temp.size()]);
                                            int[] pageNum = pageView.getCurrentPageNumbers();
                                            Resources res = getResources();
                                            Map<String, Object> data = new HashMap<>();
                                            data.put("action1", res.getString(R.string.go_reading));
                                            data.put("action2", res.getString(R.string.share));
                                            data.put("action3", res.getString(R.string.copy_string));
                                            data.put("uuid", bookId4);
                                            data.put("xhtml", xhtml);
                                            data.put("pageNum", pageNum);
                                            data.put("text", selectedText);
                                            // The "solnevex" key is present with a null value;
                                            // HashMap accepts null values, so
                                            // containsKey("solnevex") is true.
                                            data.put("solnevex", null);
                                            shareToSns(selectedText, data);
                                        }
                                    });
                                } else {
                                    pageView.q0();
                                }
                            }
                        });
                    } else {
                        pageView.q0();
                    }
                }
            });
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();
                }
            });
            // Alpha 150 of 255 makes each highlight about 59% opaque, so the text under it stays
            // readable; only the RGB differs between the four buttons.
            view.findViewById(R.id.select_highlight_pink).setOnClickListener(
                    createHighlightClickListener(Color.argb(150, 255, 150, 200)));
            view.findViewById(R.id.select_highlight_yellow).setOnClickListener(
                    createHighlightClickListener(Color.argb(150, 255, 255, 35)));
            view.findViewById(R.id.select_highlight_green).setOnClickListener(
                    createHighlightClickListener(Color.argb(150, 140, 255, 35)));
            view.findViewById(R.id.select_highlight_blue).setOnClickListener(
                    createHighlightClickListener(Color.argb(150, 150, 200, 255)));
        }
    }
}
