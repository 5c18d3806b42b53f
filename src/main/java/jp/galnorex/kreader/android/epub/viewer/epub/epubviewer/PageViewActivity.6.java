package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.reader.view.Orientation;
import app.reader.view.SwipeDirection;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.view.View;
import android.widget.Button;
import com.talbeza.bookreader.BookPageView;
import epub.PageDirection;
import epub.Rendition2;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

    BookPageView pageView;
    protected Rendition2 bookPackage;
    private int lastOrientation;

    int savedValue;

    private String text;

    private boolean isLoading = false;

    private boolean isVisible = true;

    /**
     * Wires the previous and next buttons to swipe directions on the page view. Each next-button
     * direction is the opposite of the matching previous-button direction, so changing one handler
     * means changing the other to match.
     */
    private void setupPageButtons() {
        Button previousButton = (Button) findViewById(R.id.left_btn);
        Button nextButton = (Button) findViewById(R.id.right_btn);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPagingBook = isPagingSupported();

                if(isPagingBook)
                {
                    Orientation mode = getViewerSettings().getOrientation();
                    // In vertical orientation the page-flip setting is not checked, so the buttons
                    // always move up or down there.
                    if (mode == Orientation.VERTICAL)
                    {
                        // Right-to-left reading swaps the vertical directions: previous is UP
                        // here, while next is DOWN.
                        if (isRightToLeft())
                            pageView.u0(SwipeDirection.UP, null);
                        else
                            pageView.u0(SwipeDirection.DOWN, null);
                    }else{
                        if (isPageFlipDisabled())
                        {
                            if (isRightToLeft())
                                pageView.u0(SwipeDirection.UP, null);
                            else
                                pageView.u0(SwipeDirection.DOWN, null);
                        } else
                        {
                            // The swipe runs opposite to travel: previous sends RIGHT and next
                            // sends LEFT.
                            pageView.u0(SwipeDirection.RIGHT, null);
                        }
                    }

                }else {
                    // Non-paging books get the same mapping as the horizontal branch above, and
                    // orientation is never read.
                    if (isPageFlipDisabled()) {
                        if (isRightToLeft())
                            pageView.u0(SwipeDirection.UP, null);
                        else
                            pageView.u0(SwipeDirection.DOWN, null);
                    } else {
                        pageView.u0(SwipeDirection.RIGHT, null);
                    }
                }

            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPagingBook = isPagingSupported();

                if(isPagingBook)
                {
                    Orientation mode = getViewerSettings().getOrientation();
                    if (mode == Orientation.VERTICAL)
                    {
                        if (isRightToLeft())
                            pageView.u0(SwipeDirection.DOWN, null);
                        else
                            pageView.u0(SwipeDirection.UP, null);
                    }else {
                        if (isPageFlipDisabled())
                        {
                            if (isRightToLeft())
                                pageView.u0(SwipeDirection.DOWN, null);
                            else
                                pageView.u0(SwipeDirection.UP, null);
                        } else
                        {
                            pageView.u0(SwipeDirection.LEFT, null);
                        }
                    }

                }else {

                    if (isPageFlipDisabled()) {
                        if (isRightToLeft())
                            pageView.u0(SwipeDirection.DOWN, null);
                        else
                            pageView.u0(SwipeDirection.UP, null);
                    } else {
                        pageView.u0(SwipeDirection.LEFT, null);
                    }
                }
            }
        });
    }

    /**
     * Returns an enum ordinal, so callers depend on the declaration order of PageDirection.
     */
    private int getReadingDirection()
    {
        if (isVerticalMode())
        {
            return PageDirection.TOP_TO_BOTTOM.ordinal();
        } else
        {
            // With no package or no declared direction, horizontal mode falls back to
            // LEFT_TO_RIGHT.
            if (bookPackage == null || bookPackage.getPageDirection() == null)
                return PageDirection.LEFT_TO_RIGHT.ordinal();

            return bookPackage.getPageDirection().ordinal();
        }
    }
    /**
     * Stores the raw Configuration orientation value, not a reader Orientation.
     */
    private void updateOrientation() {
        lastOrientation = getResources().getConfiguration().orientation;
    }
}
