package jp.galnorex.kreader.android.epub.bookshelf;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import app.db.SkinDao2;

    public abstract class BookshelfBaseActivity extends KreaderBaseActivity implements BookListAdapter.ListHost
    {
        protected SkinDao2.SkinDetail[] allBooks = new SkinDao2.SkinDetail[0];
        protected SkinDao2.SkinDetail[] visibleBooks = new SkinDao2.SkinDetail[0];
        private String bookshelfId;
        /**
         * The array order must match SortOrder's declaration order. Comparators find the title
         * tie-breaker through SortOrder.ORDER_BY_TITLE.ordinal() (index 3), so reordering either
         * list sends ties to a different comparator.
         */
        private final Comparator[] sortComparators = {
                new DateComparator(), new CapacityComparator(),new UseCountComparator(),
                new TitleComparator(), new SeriesComparator()
        };

        private LinkedHashMap selectedBooks;

        protected void setSortTitle(String title)
        {
            bookshelfId = title;

        }

        protected SkinDao2.SkinDetail[] getDisplayedBooks()
        {
            // Search text or descending order selects visibleBooks; otherwise allBooks is
            // returned. Both arrays must stay non-null.
            return hasSearchText() || isSortDescending() ? visibleBooks : allBooks;
        }

        public void switchToList()
        {
            // The selection is emptied on every call, even when the sections are not swapped.
            selectedBooks.clear();

            View listView = findViewById(R.id.list_section);
            // Sections change only when the list section is currently visible; otherwise the only
            // effect is the cleared selection.
            if(listView.getVisibility() == listView.VISIBLE)
            {
                findViewById(R.id.grid_section).setVisibility(View.VISIBLE);
                findViewById(R.id.list_section).setVisibility(View.GONE);
            }
        }


        public enum SortOrder
        {
            ORDER_BY_BUY_TIME("購入日順", 2131755169),
            ORDER_BY_CAPACITY("冊数順", 2131755170),
            ORDER_BY_USE("利用数順",2131755173),
            ORDER_BY_TITLE("タイトル順", 2131755172),
            ORDER_BY_SERIES("シリーズ順", 2131755171);

            private final String label;
            private final int code;

            private SortOrder(String labelText, int codeValue)
            {
                label = labelText;
                code = codeValue;
            }

            /**
             * Matches on the display label returned by toString(), not the constant name. Unknown
             * or null text falls back to ORDER_BY_BUY_TIME, so the result is never null.
             */
            public static SortOrder fromLabel(String labelText)
            {
                SortOrder as[] = values();
                int i = as.length;
                for(int j = 0; j < i; j++)
                {
                    SortOrder sortOrder = as[j];
                    if(!sortOrder.toString().equals(labelText))
                        continue;
                    return sortOrder;
                }

                return ORDER_BY_BUY_TIME;
            }

            /**
             * Returns the label of the constant carrying this code, or null when no constant
             * carries it.
             */
            public static String labelForCode(int code)
            {
                SortOrder as[] = values();
                int i = as.length;
                for(int j = 0; j < i; j++)
                {
                    SortOrder sortOrder = as[j];
                    if(code != sortOrder.getCode())
                        continue;
                    return sortOrder.toString();
                }

                return null;
            }

            public int getCode()
            {
                return code;
            }

            public String toString()
            {
                return label;
            }
        }

        public interface ItemCallback
        {

            void onResult(String s);
        }

        // Orders by series name, then series index, then priority; missing values sort first.
        private class SeriesComparator
            implements Comparator
        {

            public int compareBySeries(SkinDao2.SkinDetail left, SkinDao2.SkinDetail right)
            {
                // Series names compare case-insensitively by uppercasing in the default locale.
                String leftSeriesName = left.e() != null ? left.e().toUpperCase() : null;
                String rightSeriesName = right.e() != null ? right.e().toUpperCase() : null;
                if(leftSeriesName != null && rightSeriesName != null)
                {
                    int sp = leftSeriesName.compareTo(rightSeriesName);
                    if(sp != 0)
                        return leftSeriesName.compareTo(rightSeriesName);
                    // With equal series names, the lower index comes first, then the lower
                    // priority, then title order. At each level a missing value sorts before a
                    // present one.
                    Integer leftSeriesIndex = left.c();
                    Integer rightSeriesIndex = right.c();
                    if(leftSeriesIndex != null && rightSeriesIndex != null)
                    {
                        int ip = leftSeriesIndex.compareTo(rightSeriesIndex);
                        if(ip != 0)
                            return leftSeriesIndex.compareTo(rightSeriesIndex);
                        Double leftPriority = left.f();
                        Double rightPriority = right.f();
                        if(leftPriority != null && rightPriority != null)
                        {
                            int pp = leftPriority.compareTo(rightPriority);
                            if(pp != 0)
                                return leftPriority.compareTo(rightPriority);
                            else
                                return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                        }
                        if(leftPriority == null && rightPriority == null)
                            return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                        if(leftPriority == null)
                            return -1;
                        else
                            return 1;
                    }
                    if(leftSeriesIndex == null && rightSeriesIndex == null)
                        return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                    if(leftSeriesIndex == null)
                        return -1;
                    else
                        return 1;
                }
                if(leftSeriesName == null && rightSeriesName == null)
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                if(leftSeriesName == null)
                    return -1;
                else
                    return 1;
            }

            /**
             * Both arguments must be SkinDao2.SkinDetail; the cast throws ClassCastException for
             * anything else. The same holds for every comparator here.
             */
            public int compare(Object obj, Object obj1)
            {
                return compareBySeries((SkinDao2.SkinDetail)obj, (SkinDao2.SkinDetail)obj1);
            }

            private SeriesComparator()
            {
            }
        }

        class TextViewAdapter extends BaseAdapter {
            private TextView views[];

            public TextView getTextView(int i)
            {
                return views[i];
            }

            public TextViewAdapter(TextView atextview[])
            {
                views = atextview;
            }

            public int getCount()
            {
                return views.length;
            }

            public Object getItem(int i)
            {
                return getTextView(i);
            }

            /**
             * The item id is simply the position.
             */
            public long getItemId(int i)
            {
                return (long)i;
            }

            /**
             * Rows reuse convertView when one is given. A null TextView entry returns the row
             * untouched, so a recycled row keeps the header it last showed.
             */
            public View getView(int i, View convertView, ViewGroup viewgroup)
            {
                View view = convertView;
                if(view == null)
                    view = getLayoutInflater().inflate(R.layout.list_header, null);
                TextView textview = getTextView(i);
                if(textview == null)
                    return view;
                TextView textview2 = (TextView)view.findViewById(R.id.header);
                textview2.setText(textview.getText());
                textview2.setTextColor(textview.getTextColors());
                // Only the left padding is copied; top, right and bottom are set to 0.
                textview2.setPadding(textview.getPaddingLeft(), 0, 0, 0);
                textview2.setTypeface(textview.getTypeface());
                return view;
            }
        }

        private class TitleComparator
            implements Comparator
        {

            public int compare(Object obj, Object obj1)
            {
                return compareBooks((SkinDao2.SkinDetail)obj, (SkinDao2.SkinDetail)obj1);
            }

            /**
             * Compares h() case-insensitively, then g() on a tie. Every other comparator ends here
             * on ties, so h() and g() must be non-null on every book, since they are dereferenced
             * without checks.
             */
            public int compareBooks(SkinDao2.SkinDetail left, SkinDao2.SkinDetail right)
            {
                int tp = left.h().toUpperCase().compareTo(right.h().toUpperCase());
                if(tp != 0)
                {
                    return left.h().toUpperCase().compareTo(right.h().toUpperCase());
                }
                else
                {
                    int np = left.g().toUpperCase().compareTo(right.g().toUpperCase());
                    return np;
                }
            }

            private TitleComparator()
            {
            }
        }


        // Larger values first; missing values sort first.
        private class CapacityComparator
            implements Comparator
        {

            public int compare(Object obj, Object obj1)
            {
                return compareByCapacity((SkinDao2.SkinDetail)obj, (SkinDao2.SkinDetail)obj1);
            }

            public int compareByCapacity(SkinDao2.SkinDetail left, SkinDao2.SkinDetail right)
            {
                Integer leftMaxbooks = left.b();
                if(leftMaxbooks == null && right.b() == null)
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                if(left.b() == null)
                    return -1;
                Integer rightMaxBooks = right.b();
                if(rightMaxBooks == null)
                    return 1;
                // Arguments are swapped so larger values come first, e.g. 10 sorts before 3.
                int cp = right.b().compareTo(left.b());
                if(cp != 0)
                    return cp;
                else
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
            }

            private CapacityComparator()
            {
            }
        }


        // Larger values first; missing values sort first.
        private class UseCountComparator
                implements Comparator
        {

            public int compare(Object obj, Object obj1)
            {
                return compareByUseCount((SkinDao2.SkinDetail)obj, (SkinDao2.SkinDetail)obj1);
            }

            public int compareByUseCount(SkinDao2.SkinDetail left, SkinDao2.SkinDetail right)
            {
                Integer leftMaxbooks = left.i();
                if(leftMaxbooks == null && right.i() == null)
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                if(left.i() == null)
                    return -1;
                Integer rightMaxBooks = right.i();
                if(rightMaxBooks == null)
                    return 1;
                // Swapped as in capacity order, so higher counts come first.
                int cp = right.i().compareTo(left.i());
                if(cp != 0)
                    return cp;
                else
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
            }

            private UseCountComparator()
            {
            }
        }

        // Newest first; missing dates sort first.
        private class DateComparator
            implements Comparator
        {

            public int compare(Object obj, Object obj1)
            {
                return compareByDate((SkinDao2.SkinDetail)obj, (SkinDao2.SkinDetail)obj1);
            }

            public int compareByDate(SkinDao2.SkinDetail left, SkinDao2.SkinDetail right)
            {
                Date leftCreatedAt = left.a();
                if(leftCreatedAt == null && right.a() == null)
                    return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                if(left.a() == null)
                    return -1;
                if(right.a() == null)
                {
                    return 1;
                } else
                {
                    // Comparing right to left puts the later date first.
                    int dp = right.a().compareTo(left.a());
                    if(dp != 0)
                        return dp;
                    else
                        return sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(left, right);
                }
            }

            private DateComparator()
            {
            }
        }
    }
