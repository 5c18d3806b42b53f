/*
 * Fills a row with cover thumbnails for a list of books, capped at 23 images plus one count label.
 * The view inflates its own layout into itself and keeps the inner container. Each setBookImageUrl
 * call clears that container and rebuilds it, so calls replace rather than append. Every image is
 * loaded through BookImageCache at a fixed pixel height taken from a dimension resource.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.bookshelf.ui.BookInfoSource;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.support.BookImageCache;

/**
 * Shows book cover thumbnails; items past the first 23 are summarized in one label.
 */
public class BookImageListScrollView extends LinearLayout {
    private LinearLayout imageContainer;

    private Context context;

    public BookImageListScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater.from(context).inflate(2131492910,this);
        imageContainer = findViewById(2131296769);
    }

    public void setBookImageUrl(List<BookInfoSource> sources) {
        int itemCount = sources.size();
        int height = context.getResources().getDimensionPixelSize(2131165291);
        // The label's width follows a 1:1.41 cover ratio, truncated by the int cast: a height of
        // 141 px gives 100 px.
        int width = (int)(height / 1.41);
        int margin = context.getResources().getDimensionPixelSize(2131165292);

        imageContainer.removeAllViews();

        // With 30 sources, indices 0 to 22 become images and index 23 adds a label for 30 - 23 = 7
        // more; with 23 or fewer, no label is made.
        for (int i = 0; i < itemCount; i++) {
            if (i < 23) {
                ImageView childItem = new ImageView(context);
                LinearLayout.LayoutParams layoutParam
                    = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);

                childItem.setAdjustViewBounds(true);
                childItem.setLayoutParams(layoutParam);

                // getLayoutParams returns the object just set, so the right margin lands on it and
                // spaces each item from the next.
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)childItem.getLayoutParams();
                params2.setMargins(0, 0, margin, 0);

                // Only ShelfBook sources get their stale cached thumbnail removed before the load
                // below; other BookInfoSource types go straight to loading.
                if (sources.get(i) instanceof ShelfBook) {
                    BookImageCache.deleteExpiredFile(
                            sources.get(i).getVersion(), 
                            sources.get(i).getThumbnailUrl(), 
                            context, 
                            false
                    );
                } 
                childItem.setImageBitmap(null);

                // The rect is read back from the layout params, so its right edge is the
                // WRAP_CONTENT constant (-2) and its bottom is the pixel height.
                Rect rect = new Rect(0, 0, childItem.getLayoutParams().width, childItem.getLayoutParams().height);
                BookImageCache.loadPermanentWithRect(sources.get(i).getVersion(), sources.get(i).getThumbnailUrl(), childItem, getContext(), null, rect, false);
                imageContainer.addView(childItem);

            } else {
                TextView moreBooks = new TextView(context);
                LinearLayout.LayoutParams layoutParam
                        = new LinearLayout.LayoutParams(width, height);
                moreBooks.setLayoutParams(layoutParam);

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)moreBooks.getLayoutParams();
                params2.setMargins(0, 0, margin, 0);

                int overplusItemCount = itemCount - 23;
                // A single remaining book selects the singular string; two or more select the
                // plural one, each formatted with the count.
                if (overplusItemCount == 1) {
                    moreBooks.setText(String.format(getContext().getResources().getString(2131755285), overplusItemCount));
                } else {
                    moreBooks.setText(String.format(getContext().getResources().getString(2131755286), overplusItemCount));
                }

                moreBooks.setBackgroundResource(2131099965);
                moreBooks.setGravity(Gravity.CENTER);
                moreBooks.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        context.getResources().getDimension(2131165293));
                moreBooks.setTextColor(context.getResources().getColor(2131099980));
                moreBooks.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                imageContainer.addView(moreBooks);
                // Leaving the loop here keeps the label to one, placed after the 23 images.
                break;
            }
        }
    }
}
