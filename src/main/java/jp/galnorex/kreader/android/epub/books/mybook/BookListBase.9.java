package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookshelfSortOrder;
import app.db.BookshelfDao2;
import app.db.UnpurchasedBookDao;
import app.sync.DatabaseTask;
import app.sync.ProductInfo;
import app.sync.UnpurchasedBookListService;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItem;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BookListBase extends KreaderBaseActivity {
	protected SQLiteDatabase database;
	protected BookshelfDao2 bookDao;
	protected BookListBase activity;
	/**
	 * Empty until loadShelves runs; after that, index 0 is the "all" entry with id -1.
	 */
	protected BookshelfDao2.ShelfSummary[] fieldValues = new BookshelfDao2.ShelfSummary[0];
	protected final List items = new CopyOnWriteArrayList();
	protected BookListAdapter.DisplayStyle coverMode = BookListAdapter.DisplayStyle.TILE_COVER;
	protected LinearLayout filterLayout;
	protected RelativeLayout searchLayout;
	protected RadioButton titleRadio;
	protected SuspendedSearchFilterCell searchFilterCell2;
	protected RadioButton sortRadioButton;
	protected RadioButton authorSortRadio;

	protected RadioButton filterRadioTwo;
	
	protected LinearLayout contentLayout;
	protected LinearLayout listLayout;
	protected TextView countTextView;
	protected BookListAdapter adapter;
	protected UnpurchasedBookDao bookStateStore;
	
	/**
	 * Each branch highlights the chosen radio button and resets the others to the default typeface
	 * and colour. sortRadioButton may be absent from the layout, hence the null checks. Any id
	 * other than the three handled falls through to COVER.
	 */
	protected void changeViewMode(int viewId) {
		  if (viewId != 2131297670) {
		      if (viewId != 2131297671) {
		        if (viewId != 2131297672) {
		          coverMode = BookListAdapter.DisplayStyle.COVER;
		          this.filterRadioTwo.setTextColor(getResources().getColor(2131099954));
		          this.titleRadio.setTypeface(Typeface.DEFAULT);
		          this.titleRadio.setTextColor(getResources().getColor(2131099980));
		          this.authorSortRadio.setTypeface(Typeface.DEFAULT);
		          this.authorSortRadio.setTextColor(getResources().getColor(2131099980));
		          if (this.sortRadioButton != null) {
		            this.sortRadioButton.setTypeface(Typeface.DEFAULT);
		            this.sortRadioButton.setTextColor(getResources().getColor(2131099980));
		          }
		          calculateLayout();
		          this.adapter.setDisplayStyle(coverMode);
		          this.adapter = new BookListGridAdapter(this.activity, this.items);
		        } else {
		          coverMode = BookListAdapter.DisplayStyle.TILE_COVER_LIST;
		          if (this.sortRadioButton != null)
		            this.sortRadioButton.setTextColor(getResources().getColor(2131099954));
		          this.titleRadio.setTypeface(Typeface.DEFAULT);
		          this.titleRadio.setTextColor(getResources().getColor(2131099980));
		          this.authorSortRadio.setTypeface(Typeface.DEFAULT);
		          this.authorSortRadio.setTextColor(getResources().getColor(2131099980));
		          this.filterRadioTwo.setTypeface(Typeface.DEFAULT);
		          this.filterRadioTwo.setTextColor(getResources().getColor(2131099980));
		          calculateLayout();
		          this.adapter.setDisplayStyle(coverMode);
		          this.adapter = new MyBookSimpleGridAdapter(this.activity, this.items);
		        }
		      } else {
		        coverMode = BookListAdapter.DisplayStyle.TILE_COVER;
		        this.authorSortRadio.setTextColor(getResources().getColor(2131099954));
		        this.titleRadio.setTypeface(Typeface.DEFAULT);
		        this.titleRadio.setTextColor(getResources().getColor(2131099980));
		        if (this.sortRadioButton != null) {
		          this.sortRadioButton.setTypeface(Typeface.DEFAULT);
		          this.sortRadioButton.setTextColor(getResources().getColor(2131099980));
		        }
		        this.filterRadioTwo.setTypeface(Typeface.DEFAULT);
		        this.filterRadioTwo.setTextColor(getResources().getColor(2131099980));
		        calculateLayout();
		        this.adapter.setDisplayStyle(coverMode);
		        this.adapter = new MyBookLagerGridAdapter(this.activity, this.items);
		      }
		    } else {
		    coverMode = BookListAdapter.DisplayStyle.TITLE;
		    this.titleRadio.setTextColor(getResources().getColor(2131099954));
		    this.authorSortRadio.setTypeface(Typeface.DEFAULT);
		    this.authorSortRadio.setTextColor(getResources().getColor(2131099980));
		    if (this.sortRadioButton != null) {
		      this.sortRadioButton.setTypeface(Typeface.DEFAULT);
		      this.sortRadioButton.setTextColor(getResources().getColor(2131099980));
		    }
		    this.filterRadioTwo.setTypeface(Typeface.DEFAULT);
		    this.filterRadioTwo.setTextColor(getResources().getColor(2131099980));
		    calculateLayout();
		    this.adapter.setDisplayStyle(coverMode);
		    this.adapter = new MyBookHeaderGridAdapter(this.activity, this.items);
		  }
		}
	
	
		/**
		 * Serialises database loads: one DatabaseTask runs at a time, and each entry is a
		 * single-key map of book id to its shelf item.
		 */
		class PendingLoadQueue
		  {
		    final ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();
		  		  
		    private void enqueue(int bookId, BookshelfItem item)
		    {
		      HashMap map = new HashMap();
		      map.put(Integer.valueOf(bookId), item);
		      this.pendingQueue.offer(map);
		      /* Start processing only when the queue was idle */
		      if (1 == this.pendingQueue.size())
		        dispatchNext();
		    }

		    /**
		     * The book id comes from the first entry of item.getItems(), so that list must not be
		     * empty. Nothing is queued while offline or when the id is already queued.
		     */
		    private void processEntry(BookshelfItem item) {
			    int bookId = ((BookInfoSource)item.getItems().get(0)).getDefaultId();
			    long lastAccess = bookStateStore.getLastAccessDate(bookId);
			    long now = System.currentTimeMillis();
			    boolean networkAvailable = NetworkUtils.isNetworkAvailable(activity);
			
			    if (!networkAvailable)
			      return;
			
			    int position = findPosition(bookId);
			    if (-1 != position)
			      return;
			
			    boolean hasSeries = bookStateStore.hasSeries(bookId);
			    // A book with no series record is recorded and queued at once. A recorded one is
			    // queued only when more than refreshInterval has passed since its last access; an
			    // elapsed time exactly equal to the interval is still skipped.
			    if (hasSeries != false) {
			      /* Skip books refreshed within the refresh interval */
			      long elapsed = now - lastAccess;
			      if (elapsed <= UnpurchasedBookListService.refreshInterval)
			        return;
			      enqueue(bookId, item);
			    } else {
			      bookStateStore.insertSeries(bookId);
			      enqueue(bookId, item);
			    }
		    }
		    
		    /**
		     * The head is read with element(), not polled, so it stays queued while its task runs.
		     * findPosition still sees it, which stops processEntry from queueing the same book
		     * twice. The head leaves only when removeEntry is called with that same map.
		     */
		    private void dispatchNext()
		    {
		      boolean empty = this.pendingQueue.isEmpty();
		      if (empty) {
		        return;
		      }
		      
		      HashMap head = (HashMap)this.pendingQueue.element();
		      Set entries = head.entrySet();
		      Iterator iterator = entries.iterator();
		      Integer integer = (Integer)((Map.Entry)iterator.next()).getKey();
		      
		      BookMapCompleteListener completionListener = 
		          new BookMapCompleteListener(this, head);
		      
		      DatabaseTask task = new DatabaseTask(
		          activity, database, integer.intValue(), completionListener);
		      task.executeOnThreadPool(new Void[0]);
		    }
		    
		    /**
		     * Removing the finished map starts the next load; when the queue is then empty,
		     * dispatchNext returns without doing anything.
		     */
		    private void removeEntry(HashMap map)
		    {
		      this.pendingQueue.remove(map);
		      dispatchNext();
		    }

		    /* Returns the 1-based position of the book in the queue, or -1 if absent */
		    private int findPosition(int bookId)
		    {
		      // Only the -1 result is tested by callers; the position itself is not used here.
		      synchronized (this.pendingQueue)
		      {
		        Iterator iterator = this.pendingQueue.iterator();
		        int position = 0;
		        while (iterator.hasNext())
		        {
		          HashMap map = (HashMap)iterator.next();
		          position++;
		          boolean found = map.containsKey(Integer.valueOf(bookId));
		          if (found)
		            return position;
		        }
		        return -1;
		      }
		    }

		    
					    
		    public static void removeFrom(PendingLoadQueue queue, HashMap map) {
		    	queue.removeEntry(map);
		    }
		  }
		  
		  protected void openBook(BookInfoSource item)
		  {
		    String version = item.getVersion();
		    boolean locked = item.isLocked();

		    ProductInfo.ProductType type;
		    // A locked item is handled as a sample, any other as a normal book.
		    if (!locked) {
		      type = ProductInfo.ProductType.PRODUCT_NORMAL_BOOK;
		    } else {
		      type = ProductInfo.ProductType.PRODUCT_SAMPLE_BOOK;
		    }
		    BookDownloadManager.cancelWithListener(version, type, this);
		  }
		  
		  
		  /**
		   * Pref "_order": 0 sorts by name, 1 by creation time, 2 by last book added; any other
		   * value uses display order. The default is CREATE_AT's value.
		   */
		  protected void loadShelves()
		  {
		    BookshelfDao2.ShelfSummary all = new BookshelfDao2.ShelfSummary();
		    all.id = -1L;
		    all.name = getString(2131755290);

		    BookshelfDao2.ShelfSummary[] shelves;
		    SharedPreferences prefs = getSharedPreferences("bookshelvesSetting", 0);
		    int sortOrder = prefs.getInt("_order", BookshelfSortOrder.CREATE_AT.getValue());
		    switch (sortOrder) {
		      case 0: shelves = this.bookDao.loadShelvesBy("_name");
		              break;
		      case 1: shelves = this.bookDao.loadShelvesBy("_create_at"); 
		    	      break;
		      case 2: shelves = this.bookDao.loadShelvesBy("_last_add_book_at"); 
	                  break;
		      default:
		    	      shelves = bookDao.loadShelvesBy("_display_order");
		    	      break;
		    } 

		    // One extra slot for the "all" entry, e.g. 3 stored shelves give 4 entries with "all"
		    // at index 0.
		    BookshelfDao2.ShelfSummary[] combined = new BookshelfDao2.ShelfSummary[shelves.length +1];
		    this.fieldValues = combined;
		    combined[0] = all;
		    System.arraycopy(shelves, 0, this.fieldValues, 1, shelves.length);
		  }
		  

		  /**
		   * Order: titles whose first character is one byte under the default charset (UTF-8 on
		   * Android) and that have no section number come first, compared by their uppercase form.
		   * Next come titles with a section number, by number and then by compareTitlesChinese.
		   * All remaining titles go last, by compareTitlesChinese. Example: "Book" < section 2 <
		   * section 10 < a title starting with "あ" (3 bytes) and no section.
		   */
		  private class TitleOrderComparator implements Comparator<BookInfoSource> {
		    public int compareByTitle(BookInfoSource local, BookInfoSource other)
		    {
		      Integer localSection = parseSectionNumber(local);
		      Integer otherSection = parseSectionNumber(other);

		      boolean localHasSection = localSection != null;
		      boolean otherHasSection = otherSection != null;

		      String localTitle = local.getTitle().toUpperCase();
		      String otherTitle = other.getTitle().toUpperCase();

		      // substring(0, 1) throws on an empty title, so every title must have at least one
		      // character.
		      boolean localTitleIsSingleByte = 1 == localTitle.substring(0, 1).getBytes().length;
		      if (localTitleIsSingleByte)
		    	  localTitleIsSingleByte = !localHasSection;

		      boolean otherTitleIsSingleByte = 1 == otherTitle.substring(0, 1).getBytes().length;
		      if (otherTitleIsSingleByte)
		    	  otherTitleIsSingleByte = !otherHasSection;

		      if ((localTitleIsSingleByte != false) && (otherTitleIsSingleByte == false))
		        return -1;
		     
		      if ((localTitleIsSingleByte == false) && (otherTitleIsSingleByte != false))
		        return 1;

		      /* Both are single-byte */
		      if ((localTitleIsSingleByte != false) && (otherTitleIsSingleByte != false))
		        return localTitle.compareTo(otherTitle);

		      /* Neither title is single-byte without a section */
		      if ((localTitleIsSingleByte == false) && (localHasSection != false) && (otherHasSection == false))
		        return -1;
		      
		      if ((localTitleIsSingleByte == false) && (localHasSection == false) && (otherHasSection != false))
		        return 1;

		      if ((localTitleIsSingleByte != false) || (localHasSection == false) || (otherTitleIsSingleByte != false) || (otherHasSection == false))
		    	return compareTitlesChinese(localTitle, otherTitle);
		      /* Both have sections */
		      if (localSection > otherSection)
		        return 1;
		      
		      if (localSection < otherSection)
		        return -1;

		      return compareTitlesChinese(localTitle, otherTitle);
		    }

		    @Override
		    public int compare(BookInfoSource local, BookInfoSource other)
		    {
		      return compareByTitle(local, other);
		    }
		}
		  
		  /**
		   * A timestamp of -1 means none. Items without a timestamp sort before those with one.
		   */
		  private class DateOrderComparator implements Comparator<BookInfoSource> {
		    public int compareByDate(BookInfoSource b1, BookInfoSource b2)
		    {
		      long localTimestamp = b1.getTimestamp();
		      long otherTimestamp = b2.getTimestamp();


		      boolean localHasTimestamp = -1 != localTimestamp;
		      boolean otherHasTimestamp = -1 != otherTimestamp;

		      if ((localHasTimestamp != false) && (otherHasTimestamp == false))
		        return 1;
		      
		      if ((localHasTimestamp == false) && (otherHasTimestamp != false))
		        return -1;
		      

		      // With no timestamps, newer created dates come first and a null date sorts last.
		      if ((localHasTimestamp == false) && (otherHasTimestamp == false)) {
		        Date localDate = b1.getCreatedDate();
		        Date otherDate = b2.getCreatedDate();

		        boolean localHasDate = null != localDate;
		        boolean otherHasDate = null != otherDate;

		        if ((localHasDate == false) && (otherHasDate == false))
		          return 0;
		        if ((localHasDate == false) && (otherHasDate != false))
		          return 1;
		        if ((localHasDate != false) && (otherHasDate == false))
		          return -1;
		        return otherDate.compareTo(localDate);
		      }

		      // When both have timestamps, the timestamp values are not compared; only the
		      // revision decides, ascending, with a missing revision first.
		      Integer localRevision = b1.getRevision();
		      Integer otherRevision = b2.getRevision();

		      boolean localHasRevision = null != localRevision;
		      boolean otherHasRevision = null != otherRevision;

		      if ((localHasRevision == false) && (otherHasRevision == false))
		        return 0;
		      
		      if ((localHasRevision != false) && (otherHasRevision == false))
		        return 1;
		      
		      if ((localHasRevision == false) && (otherHasRevision != false))
		        return -1;
		      

		      return localRevision.compareTo(otherRevision);
		    }

		    @Override
		    public int compare(BookInfoSource local, BookInfoSource other)
		    {
		      return compareByDate(local, other);
		    }
		  }
}
