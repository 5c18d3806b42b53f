/*
 * Feeds a ViewPager an endless, repeating run of pages by reporting Integer.MAX_VALUE items and
 * mapping each position onto the id list with modulo. Each page view is built by the
 * PageViewProvider, tagged with its pager position and added to the container, and destroyItem
 * removes it again. isViewFromObject pairs a view with its item by tag.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pager implementation which "cycles" pages
 */
public class BookPagerAdapter extends PagerAdapter {

    private PageViewProvider pageViewProvider;
    private List pageIds;

    public BookPagerAdapter(PageViewProvider _pageViewProvider, List _pageIds) {
        pageViewProvider = _pageViewProvider;
        pageIds = _pageIds;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        Object tag1 = view.getTag();
        if (tag1 == null) {
            return false;
        }

        View v = (View) object;
        Object tag2 = v.getTag();
        if (tag2 == null) {
            return false;
        }

        // instantiateItem returns the view itself as the item object, so for a matching pair both
        // tags are the same boxed position object and the reference comparison succeeds.
        if (view.getTag() == ((View) object).getTag()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Pages repeat through the id list: with 3 ids, position 7 maps to index 1. pageIds must
        // not be empty, because modulo by zero throws.
        int pageIndex = position % pageIds.size();
        // Elements must be Long; any other type fails this cast.
        long pageId = (Long) pageIds.get(pageIndex);
        View v = pageViewProvider.createPageView(pageId);

        v.setTag(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    /**
     * Need to provide view of a page with the specified id
     */
    public interface PageViewProvider {
        public View createPageView(long pageId);
    }

}
