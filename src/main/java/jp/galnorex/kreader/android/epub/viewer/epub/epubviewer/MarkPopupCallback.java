/*
 * Shows the action popup for an existing mark once the page view delivers an array of URIs.
 * handleUris updates the mark's score, fills the shared extras map, then builds the popup and
 * places it in the activity's popupWindow field, which every button listener later dismisses. Each
 * button listener holds this object and reads its markId, selectedText, epubCfi and extras. The
 * copy and share buttons pass extras on to shareToSns, so the map must be filled before the popup
 * can be tapped.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.reader.view.ResultConsumer;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import app.books.api.Annotation;

class MarkPopupCallback implements ResultConsumer
{
    final PageViewActivity activity;
    final String markId;
    /**
     * Mutable map owned by the caller; handleUris writes into it, and CopyMarkClickListener reads
     * it later.
     */
    final Map extras;
    final String selectedText;
    final String epubCfi;

    MarkPopupCallback(PageViewActivity activity, String markId, Map extras, String selectedText, String epubCfi)
    {
        this.activity = activity;
        this.markId = markId;
        this.extras = extras;
        this.selectedText = selectedText;
        this.epubCfi = epubCfi;
    }

    @Override
    public void accept(Object resultObj)
    {
        // The result must be a Uri array; any other type makes this cast throw ClassCastException.
        handleUris((Uri[]) resultObj);
    }

    public void handleUris(Uri[] uris)
    {
        // The score is only updated when the page count is known; otherwise the stored score is
        // left unchanged.
        boolean isBusy = this.activity.pageView.isPageCountUnknown();
        if (!isBusy)
        {
            // The percentage comes from the current page index and the total page count of the
            // page view.
            double percentage = Annotation.computePercent(this.activity.getPageIndex(), this.activity.pageView.getTotalPageCount());
            this.activity.highlightStore.setScore(this.markId, percentage);
        }

        ArrayList pathList = new ArrayList();
        int length = uris.length;
        // Each URI is reduced to its path, in the same order as the input, so paths[i] belongs to
        // uris[i].
        for (int i = 0; i < length; i++)
        {
            pathList.add(uris[i].getPath());
        }

        String[] paths = (String[]) pathList.toArray(new String[pathList.size()]);
        int[] currentPages = this.activity.pageView.getCurrentPageNumbers();

        Resources res = this.activity.getResources();
        // These keys overwrite any earlier values in the map, so a popup opened again for the same
        // map replaces them.
        this.extras.put("action1", res.getString(2131756387));
        this.extras.put("action2", res.getString(2131756388));
        this.extras.put("action3", res.getString(2131756389));
        this.extras.put("uuid", this.activity.bookUuid);
        this.extras.put("xhtml", paths);
        this.extras.put("pageNum", currentPages);
        this.extras.put("text", this.selectedText);
        this.extras.put("epubcfi", this.epubCfi);

        View contentView = View.inflate(this.activity, 2131493071, null);

        TextView btnCopy = (TextView) contentView.findViewById(2131297964);
        TextView btnShare = (TextView) contentView.findViewById(2131297965);
        TextView btnSearch = (TextView) contentView.findViewById(2131297966);
        TextView btnMemo = (TextView) contentView.findViewById(2131297967);
        TextView btnDelete = (TextView) contentView.findViewById(2131297968);

        TextView btnColor = (TextView) contentView.findViewById(2131297969);

        boolean firstLayout = this.activity.isFirstLayout;
        // When this is not the first layout, copy and share are hidden, and only search, memo,
        // delete and color stay visible.
        if (!firstLayout)
        {
            btnCopy.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
        }

        btnColor.setOnClickListener(new ColorMarkClickListener(this));

        // -2 is WRAP_CONTENT, so the popup sizes itself to the inflated layout.
        this.activity.popupWindow = new PopupWindow(contentView, -2, -2);
        this.activity.popupWindow.setOutsideTouchable(true);
        // Setting a background drawable lets the outside-touchable setting close the popup when
        // the user taps elsewhere.
        this.activity.popupWindow.setBackgroundDrawable(new ColorDrawable());

        btnCopy.setOnClickListener(new CopyMarkClickListener(this));
        btnShare.setOnClickListener(new CopyMarkClickListener(this));
        btnSearch.setOnClickListener(new SearchClickListener(this));
        btnMemo.setOnClickListener(new MemoClickListener(this));
        btnDelete.setOnClickListener(new DeleteClickListener(this));

        int popupX = (int) this.activity.pageScale;
        // The x position comes from pageScale, and the y position from the last touch.
        this.activity.popupWindow.showAtLocation(this.activity.pageView, 0, popupX, (int) this.activity.touchY);

        Display display = this.activity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point(0, 0);
        display.getSize(screenSize);

        // move the popup left when its buttons would run past the right edge of the screen
        int btnCopyW = btnDelete.getLayoutParams().width + btnMemo.getLayoutParams().width + btnSearch.getLayoutParams().width;
        // Example: with a screen width of 1080 and button widths summing to 300, the threshold is
        // 780; a popupX of 900 moves the popup to x = 780 at the same y.
        int threshold = screenSize.x - btnCopyW;
        if (popupX > threshold)
        {
            this.activity.popupWindow.update(screenSize.x - btnCopyW, (int) this.activity.touchY,
                    contentView.getLayoutParams().width, contentView.getLayoutParams().height);
        }
    }
}
