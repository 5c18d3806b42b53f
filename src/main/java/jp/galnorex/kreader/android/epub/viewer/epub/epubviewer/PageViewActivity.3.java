package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.db.SkinRepository;
import app.reader.view.BookPageKey;
import app.books.api.Annotation;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import com.talbeza.bookreader.BookPageView;
import java.util.ArrayList;
import java.util.List;
import jp.galnorex.kreader.android.epub.support.BarcodeBitmaps;
import jp.galnorex.kreader.android.epub.support.StringUtil;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    private final static int END_OVERLAY_OPACITY = 85;

    BookPageView pageView;
    private View contentView2;
    private String cachedKey;
    private int lastLayoutWidth = Integer.MIN_VALUE;
    private int pageIndex = 0;
    String bookId4;
    private boolean isLoading = false;
    private boolean isVisible = true;
    SkinRepository highlightStore;
    int selectedIndex = -1;


    private void showOverlayImage(String url, boolean isBookSkinBlack) {
        ImageView imageView = findViewById(R.id.iv_end_overlay);
        imageView.setImageDrawable(null);
        Bitmap image = BarcodeBitmaps.createCode128Bitmap(url, isBookSkinBlack);
        imageView.setImageBitmap(image);
        // Alpha runs from 0 to 255, so 85 is about one third opacity.
        imageView.setImageAlpha(END_OVERLAY_OPACITY);
    }

    /**
     * Restores the stored highlights on the page view.
     **/
    private void restoreHighlights() {

        // Get the span content.
        String spans = pageView.getTextHighlightData();

        // Store the unlisted items temporarily.
        ArrayList<String> unlistedItems = new ArrayList<>();

        if (!StringUtil.isNullOrEmpty(spans)) {

            // If parsing fails partway, ids collected before the failure stay in the list and
            // still reach the comparison with stored marks below, but the hidden-view step is
            // skipped.
            try {

                JSONArray jsonSpans = new JSONArray(spans);
                for (int i = 0; i < jsonSpans.length(); i++) {

                    JSONObject span = jsonSpans.getJSONObject(i);
                    String spanId = span.optString("id");
                    // Skips blank ids and the literal "id".
                    if (!StringUtil.isNullOrEmpty(spanId) && !spanId.equals("id")) {
                        unlistedItems.add(spanId);
                    }
                }
                if (!unlistedItems.isEmpty()) {

                    // Only when the activity is not visible.
                    if (!isVisible) {
                        pageView.e1(unlistedItems.toArray(new String[unlistedItems.size()]), null);
                    }
                }

            } catch (JSONException e) {
                // Malformed highlight data is skipped.
            }

        }
        List<Annotation> annot = highlightStore.queryList(bookId4);

        // When the query returns null, nothing is applied and leftover ids are never matched.
        if (annot != null) {

            ArrayList<BookPageKey> highlights = new ArrayList<>();
            for (Annotation info : annot) {
                BookPageKey key = new BookPageKey(info.getMarkId(), info.getRanges(), "normal", info.getColorArgb());
                highlights.add(key);
                // What remains are ids found on the page but not among the stored marks.
                unlistedItems.remove(info.getMarkId());
            }

            BookPageKey[] pageKeys = highlights.toArray(new BookPageKey[0]);
            // Runs even when the store returns an empty list.
            pageView.c0(pageKeys, null);
            if (!unlistedItems.isEmpty()) {

                // Leftover ids are matched against the current page index and total page count
                // only while visible.
                if (isVisible) {

                    for (String markId : unlistedItems) {

                        final JSONObject excerptData = findHighlightById(markId);
                        highlightStore.matchRange(bookId4, removeReplacementChars(excerptData.toString()), getPageIndex(), pageView.getTotalPageCount());
                    }
                }
            }
        }
    }
}
