package jp.galnorex.kreader.android.epub.books.mybook;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import bookfilter.BookFilters;
import bookmodel.BookEntry;
import bookmodel.BookEntry2;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

/**
 * Base activity that groups the displayed books into a tree of sections by the chosen sort order
 * and hands the tree to the adapter.
 */
public abstract class BookListBase extends KreaderBaseActivity {
	protected static SortOrder defaultSortMode;
	protected SwipeRefreshLayout swipeRefresh; 
	protected BookListAdapter adapter; 
	protected BookTreeNode rootNode; 
	protected TextView countTextView;
	protected TextView countText;
	protected SortOrder currentSortMode; 

	/**
	 * 並び順のセット
	 */
	protected Comparator[] comparators; 

	protected RadioButton sortRadioButton;

	protected SuspendedSearchFilterCell searchFilterCell2;
	protected BookListBase activity; 
	protected SQLiteDatabase database; 

	/**
	 * 本棚フィルター群
	 */
	protected BookFilters.BookFilterOption[] fieldValues = new BookFilters.BookFilterOption[0]; 

	protected BookEntry2[] allBooks = new BookEntry2[0]; 

	protected final List<BookTreeNode> items = new CopyOnWriteArrayList<BookTreeNode>();

	/**
	 * 表示形式
	 */
	protected BookListAdapter.DisplayStyle coverMode = BookListAdapter.DisplayStyle.TILE_COVER;
	
	/**
	 * Created with the activity, so posted work runs on the looper of the thread that created it.
	 */
	public Handler handler = new Handler();

	public class EntryKeyComparator implements Comparator<Map.Entry<String, List<BookEntry2>>> {
		@Override
		public int compare(Entry<String, List<BookEntry2>> lhs, Entry<String, List<BookEntry2>> rhs) {
			// Natural String order of the keys; a null key throws.
			return lhs.getKey().compareTo(rhs.getKey());
		}
	}
	
	/**
	 * Rebuilds items for the given order from getDisplayBooks(), sorting that array in place,
	 * keeping the expanded state of sections that survive, then refreshes the adapter.
	 */
	protected void setOrderBy(final SortOrder order) {
		
		final BookEntry2[] books = getDisplayBooks();
		if( books == null ){
			KReaderLog.warn("getCurrentAllBooks is null. try again setOrderBy...");
			// No books yet: nothing is cleared, and this activity and the same order are posted
			// again after 1000 ms instead of building an empty tree.
			new Handler().postDelayed(new MyBookShelfRunnable(this,order), 1000);
			return;
		}
		
		List<BookTreeNode> cacheList;
		if(BookshelfListActivity.getBookListCache() == null){
			// Copy the previous tree before items is cleared below, so isVisibleSection can read
			// the old expanded state of each section while the new tree is built.
			cacheList = new CopyOnWriteArrayList<BookTreeNode>(items);
		}else{
			cacheList = new CopyOnWriteArrayList<BookTreeNode>(BookshelfListActivity.getBookListCache());
			// The bookshelf list is copied first and then setBookList(null) is called, so only
			// this call consumes it; a later call falls back to items.
			BookshelfListActivity.setBookList(null);
		}
		items.clear();

		// MyBookListActivity ではクラス共通のソートモードを使う
		if(activity instanceof MyBookListActivity) {
			// A different sort order empties cacheList and drops rootNode, so expansion state from
			// one grouping is never matched against sections of another grouping.
			if (defaultSortMode != order) {
				cacheList.clear();
				rootNode = null;
			}
			// defaultSortMode is static, so every MyBookListActivity instance shares one sort
			// order; other subclasses keep their own in currentSortMode.
			defaultSortMode = order;
		}else {
			if (this.currentSortMode != order) {
				cacheList.clear();
				rootNode = null;
			}
			this.currentSortMode = order;
		}

		DispatcherPool.getInstance().shutdown();
		updateLayout();
		final List<BookEntry2> tempList = new ArrayList<BookEntry2>();
		LinkedHashMap<String, Object> bookList 	= new LinkedHashMap<String,Object>();
		LinkedHashMap<String, Object> temp 		= new LinkedHashMap<String,Object>(); 

		// tempList ends up as the books in allBooks that are not in the displayed array (removeAll
		// matches by equals); these hidden books go into temp, not bookList.
		if( allBooks != null && books != null )
			tempList.addAll(Arrays.asList(allBooks));
		
		if( allBooks != null && books != null )
			tempList.removeAll(new ArrayList<BookEntry2>(Arrays.asList(books)));

		final String numberLabel = AppStrings.NUMBER_SECTION;

		switch(order){
		case ORDER_BY_BOOKSHELF: {
			// 本棚順でソート
			Arrays.sort(books, comparators[SortOrder.ORDER_BY_BOOKSHELF.ordinal()]);
			List<BookEntry2> tempList2 = new ArrayList<BookEntry2>(Arrays.asList(books));

			// フィールドごとにグルーピング
			for(BookFilters.BookFilterOption field : fieldValues) {
				BookEntry entry = createLabelItem(field.name);
				// The field id is stored as the label's timestamp; a book belongs to this field
				// when its timestamp equals the same id.
				entry.setTimestamp(field.id);
				// Across this method addItem is called with 0 for top-level sections, 1 for
				// folders and 2 for books.
				BookTreeNode folder = addItem(entry, 0, 1, true);
				folder.setOrder(SortOrder.ORDER_BY_BOOKSHELF);
				boolean expanded = isVisibleSection(cacheList, folder);
				folder.setExpanded(expanded);

				// 入れ物にフィールド値がIDの書籍をすべて入れる。
				final List<BookEntry2> subEntries = new ArrayList<BookEntry2>();
				int count = 0;
				for(BookEntry2 entry2 : tempList2) {
					if(entry2.getTimestamp() == field.id) {
						// Page index and total both count this folder's books, starting from the
						// values addItem set.
						folder.setPageIndex( folder.getPageIndex() + 1);
						folder.setTotal( folder.getTotal() + 1);
						BookTreeNode subItem = addItem(entry2, 0, 2, expanded);
						// count is the 0-based position of the book inside its folder.
						subItem.setCount(count++);
						subItem.setParent(folder);
						folder.getChildren().add(subItem);
						addVisibleEntry(bookList, entry2);
						subEntries.add(entry2);
					}
				}
				// 入れた本は大元から消す。
				tempList2.removeAll(subEntries);
			}

			// 非表示アイテム
			for(BookEntry2 entry2 : tempList) {
				addVisibleEntry(temp, entry2);
			}
			replaceVisibleEntries(bookList, temp);

			break;
		}
			// 購入日順
		case ORDER_BY_BUY_TIME: {
			Arrays.sort(books,comparators[SortOrder.ORDER_BY_BUY_TIME.ordinal()]);

			LinkedHashMap<Integer,Object> byYear	=	new LinkedHashMap<Integer,Object>();
			List<BookEntry2> other					=	new ArrayList<BookEntry2>();
			for(BookEntry2 book : books) {
				addVisibleEntry(bookList, book);
				// Books with no created date are grouped under label_other, after all months.
				if ( book.getCreatedDate() == null ) {
					other.add(book);
				} else {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(book.getCreatedDate());
					// Year and month are taken in the device's default time zone.
					int year	=	calendar.get(Calendar.YEAR);
					int month	=	calendar.get(Calendar.MONTH);

					// Books are sorted first, so LinkedHashMap keeps years and months in that
					// order.
					LinkedHashMap<Integer,List<BookEntry2>> byMonth	=	(LinkedHashMap<Integer,List<BookEntry2>>)byYear.get(year);
					if (null == byMonth) {
						byMonth	=	new LinkedHashMap<Integer,List<BookEntry2>>();
						byYear.put(year, byMonth);
					}
					List<BookEntry2> list	=	byMonth.get(month);
					if (null == list) {
						list	=	new ArrayList<BookEntry2>();
						byMonth.put(month, list);
					}
					list.add(book);
				}
			}

			for(BookEntry2 entry : tempList) {
				addVisibleEntry(temp, entry);
			}

			replaceVisibleEntries(bookList, temp);

			Set<Entry<Integer,Object>> yearcapsules = byYear.entrySet();
			for (Entry<Integer,Object> yearcapsule : yearcapsules) {
				int year	=	(Integer)yearcapsule.getKey();
				LinkedHashMap<Integer,List<BookEntry2>> byMonth = (LinkedHashMap<Integer,List<BookEntry2>>)yearcapsule.getValue();

				Set<Entry<Integer,List<BookEntry2>>> monthcapsules = byMonth.entrySet();
				for (Entry<Integer,List<BookEntry2>> monthcapsule : monthcapsules) {
					int capsulesize = monthcapsule.getValue().size();
					int month	=	(Integer)monthcapsule.getKey();

					// Calendar.MONTH is 0-based, so January is stored as 0 and shown as "1".
					BookTreeNode folder = addItem(createLabelItem(getString(
							R.string.format_year_month,
							String.valueOf(year),
							String.valueOf(month+1))),capsulesize, 1,true);
					folder.setTotal(capsulesize);

					boolean expanded = isVisibleSection(cacheList, folder);
					folder.setExpanded(expanded);

					for( BookEntry2 book: monthcapsule.getValue()){
						// For distinct books this equals the 0-based loop position.
						final int currentBookIndex = monthcapsule.getValue().indexOf(book);
						BookTreeNode item = addItem(book, 0, 2,expanded);
						item.setCount(currentBookIndex);
						item.setParent(folder);
						folder.getChildren().add(item);
					}
				}
			}

			if(other.size() > 0) 
			{
				int capsulesize = other.size();
				
				BookTreeNode folder = addItem(createLabelItem(getString(
						R.string.label_other)),capsulesize, 1,true);
				folder.setTotal(capsulesize);
				boolean expanded = isVisibleSection(cacheList, folder);
				folder.setExpanded(expanded);

				for( BookEntry2 book: other){
					final int currentBookIndex = other.indexOf(book);
					BookTreeNode item = addItem(book, 0, 2,expanded);
					item.setCount(currentBookIndex);
					item.setParent(folder);
					folder.getChildren().add(item);
				}
			}
			break;
		}
			// 最終閲覧順
		case ORDER_BY_OPENED_AT: {
			Arrays.sort(books,comparators[SortOrder.ORDER_BY_OPENED_AT.ordinal()]);

			LinkedHashMap<Integer,Object> byYear	=	new LinkedHashMap<Integer,Object>();
			List<BookEntry2> other					=	new ArrayList<BookEntry2>();
			for(BookEntry2 book : books) {
				addVisibleEntry(bookList, book);
				Date bookDate = getBookDate(book);
				// Books with no date from getBookDate are grouped under never_read, after all
				// months.
				if( bookDate == null ) {
					other.add(book);
				} else {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(bookDate);
					int year	=	calendar.get(Calendar.YEAR);
					int month	=	calendar.get(Calendar.MONTH);

					LinkedHashMap<Integer,List<BookEntry2>> byMonth	=	(LinkedHashMap<Integer,List<BookEntry2>>)byYear.get(year);
					if (null == byMonth) {
						byMonth	=	new LinkedHashMap<Integer,List<BookEntry2>>();
						byYear.put(year, byMonth);
					}
					List<BookEntry2> list	=	byMonth.get(month);
					if (null == list) {
						list	=	new ArrayList<BookEntry2>();
						byMonth.put(month, list);
					}
					list.add(book);
				}
			}

			for(BookEntry2 entry : tempList) {
				addVisibleEntry(temp, entry);
			}

			replaceVisibleEntries(bookList, temp);

			Set<Entry<Integer,Object>> yearcapsules = byYear.entrySet();
			for (Entry<Integer,Object> yearcapsule : yearcapsules) {
				int year	=	(Integer)yearcapsule.getKey();
				LinkedHashMap<Integer,List<BookEntry2>> byMonth = (LinkedHashMap<Integer,List<BookEntry2>>)yearcapsule.getValue();

				Set<Entry<Integer,List<BookEntry2>>> monthcapsules = byMonth.entrySet();
				for (Entry<Integer,List<BookEntry2>> monthcapsule : monthcapsules) {
					int capsulesize = monthcapsule.getValue().size();
					int month	=	(Integer)monthcapsule.getKey();

					BookTreeNode folder = addItem(createLabelItem(getString(
							R.string.format_year_month,
							String.valueOf(year),
							String.valueOf(month+1))),capsulesize, 1,true);
					folder.setTotal(capsulesize);

					boolean expanded = isVisibleSection(cacheList, folder);
					folder.setExpanded(expanded);

					for( BookEntry2 book: monthcapsule.getValue()){
						final int currentBookIndex = monthcapsule.getValue().indexOf(book);
						BookTreeNode item = addItem(book, 0, 2,expanded);
						item.setCount(currentBookIndex);
						item.setParent(folder);
						folder.getChildren().add(item);
					}
				}
			}
			if(other.size() > 0 ){
				int capsulesize = other.size();
				
				BookTreeNode folder = addItem(createLabelItem(getString(
						R.string.never_read)),capsulesize, 1,true);
				folder.setTotal(capsulesize);
				boolean expanded = isVisibleSection(cacheList, folder);
				folder.setExpanded(expanded);

				for( BookEntry2 book: other){
					final int currentBookIndex = other.indexOf(book);
					BookTreeNode item = addItem(book, 0, 2,expanded);
					item.setCount(currentBookIndex);
					item.setParent(folder);
					folder.getChildren().add(item);
				}
			}
			break;
		}
			// シリーズ順
		case ORDER_BY_SERIES: {
			if(BuildVariant.isTwBuild()) {
				Arrays.sort(getDisplayBooks(), comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);

				List<BookEntry2> other					=	new ArrayList<BookEntry2>();

				LinkedHashMap<Integer,List<BookEntry2>>		bySeriesidBooks = new LinkedHashMap<Integer,List<BookEntry2>>();
				Map<Integer,String> bySeriesidName = new HashMap<Integer,String>();

				for(BookEntry2 book : getDisplayBooks()) {
					// Books with no format or a series id of -1 are never grouped into a series;
					// they are shown last under label_other_serie.
					if(EpubTextUtils.isNullOrEmpty(book.getFormat()) || book.getSeriesId() == -1) {
						other.add(book);
					} else {
						Integer seriesId	=	book.getSeriesId();
						List<BookEntry2>	seriesBooks	=	bySeriesidBooks.get(seriesId);
						if (null==seriesBooks) {
							seriesBooks	=	new ArrayList<BookEntry2>();
							bySeriesidBooks.put(seriesId, seriesBooks);
						}
						seriesBooks.add(book);

						// The first non-empty format seen for a series id becomes its name, so the
						// sort order above decides which one is used.
						if (!bySeriesidName.containsKey(seriesId) && !EpubTextUtils.isNullOrEmpty(book.getFormat())) {
							bySeriesidName.put(seriesId, book.getFormat());
						}
					}
				}

				for(BookEntry2 entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				// シリーズ名の無いものは最後に表示する
				LinkedHashMap<String, List<SimpleEntry<String, List<BookEntry2>>>>		seriesBookss = new LinkedHashMap<String, List<SimpleEntry<String, List<BookEntry2>>>>();
				List<Integer> deleteSeriesId = new ArrayList<Integer>();
				List<SimpleEntry<String, List<BookEntry2>>> deleteSeries = new ArrayList<SimpleEntry<String, List<BookEntry2>>>();
				for (Entry<Integer,List<BookEntry2>> me : bySeriesidBooks.entrySet()) {
					String name = bySeriesidName.get(me.getKey());
					SimpleEntry<String,List<BookEntry2>> ss =  new SimpleEntry<String,List<BookEntry2>>(name,me.getValue());
					
					if (EpubTextUtils.isNullOrEmpty(name)) {
						deleteSeries.add(ss);
						continue;
					}
					List<SimpleEntry<String,List<BookEntry2>>> booklist = seriesBookss.get(name);
					if(!deleteSeriesId.contains(me.getKey())) {
						if (null == booklist) {
							booklist = new ArrayList<SimpleEntry<String,List<BookEntry2>>>();
							seriesBookss.put(name, booklist);
						}
					} else {
						deleteSeriesId.add(me.getKey());
					}
					booklist.add(ss);
				}
				
				Set<Entry<String, List<SimpleEntry<String, List<BookEntry2>>>>> et = seriesBookss.entrySet();
				List<Entry<String, List<SimpleEntry<String, List<BookEntry2>>>>> et2 = new ArrayList<Entry<String, List<SimpleEntry<String, List<BookEntry2>>>>>(et);
				
				// 外国語ソート
				Collections.sort(et2,new Comparator<Entry<String, List<SimpleEntry<String, List<BookEntry2>>>>>(){
					public int compare(Entry<String, List<SimpleEntry<String, List<BookEntry2>>>> entry1,Entry<String, List<SimpleEntry<String, List<BookEntry2>>>> entry2){
						return compareTitlesChinese(entry1.getKey(), entry2.getKey());
					}
				});
				
				LinkedHashMap<String, List<SimpleEntry<String, List<BookEntry2>>>>		seriesBooksss = new LinkedHashMap<String, List<SimpleEntry<String, List<BookEntry2>>>>();
				
				// Series ids sharing a name end up in one list, so they are built as one section
				// in compareTitlesChinese order.
				for (Entry<String, List<SimpleEntry<String, List<BookEntry2>>>> me : et2) {
					for (SimpleEntry<String, List<BookEntry2>> entry : me.getValue()) {
						String name = entry.getKey();
					
						List<SimpleEntry<String,List<BookEntry2>>> slist = seriesBooksss.get(name);
						if(null == slist) {
							slist = new ArrayList<SimpleEntry<String, List<BookEntry2>>>();
							seriesBooksss.put(name, slist);
						}
						slist.add(entry);
					}
				}
				
				for (Entry<String, List<SimpleEntry<String, List<BookEntry2>>>> me2 : seriesBooksss.entrySet()) {
					buildSections2(me2.getValue(), me2.getKey(), cacheList);
				}
				
				buildSections2(deleteSeries, getString(R.string.label_other), cacheList);
				buildGroups(getString(R.string.label_other_serie), other, cacheList,null);
			} else if (BuildVariant.isThBuild()) {
				Arrays.sort(books, comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);

				List<BookEntry2> other					=	new ArrayList<BookEntry2>();

				LinkedHashMap<Integer,List<BookEntry2>>		bySeriesidBooks = new LinkedHashMap<Integer,List<BookEntry2>>();
				Map<Integer,String> bySeriesidName = new HashMap<Integer,String>();

				for(BookEntry2 book : books) {
					addVisibleEntry(bookList, book);
					if(EpubTextUtils.isNullOrEmpty(book.getFormat()) || book.getSeriesId() == -1) {
						other.add(book);
					} else {
						Integer seriesId	=	book.getSeriesId();
						List<BookEntry2>	seriesBooks	=	bySeriesidBooks.get(seriesId);
						if (null==seriesBooks) {
							seriesBooks	=	new ArrayList<BookEntry2>();
							bySeriesidBooks.put(seriesId, seriesBooks);
						}
						seriesBooks.add(book);

						if (!bySeriesidName.containsKey(seriesId) && !EpubTextUtils.isNullOrEmpty(book.getFormat())) {
							bySeriesidName.put(seriesId, book.getFormat());
						}
					}
				}

				for(BookEntry2 entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				ThaiConsonantIndex t6 = new ThaiConsonantIndex();
				ThaiDigitIndex t5 = new ThaiDigitIndex();
				
				LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>		series = new LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>();
				LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>		seriesBookss = new LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>();
				LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>		seriesBooksLatin = new LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>();
				List<Entry<Integer, List<BookEntry2>>> seriesBooksNumber = new ArrayList<Entry<Integer, List<BookEntry2>>>();
				List<Entry<Integer, List<BookEntry2>>> seriesBooksThaiNumber = new ArrayList<Entry<Integer, List<BookEntry2>>>();
				List<Entry<Integer, List<BookEntry2>>> deleteSeries = new ArrayList<Entry<Integer, List<BookEntry2>>>();

				for (Entry<Integer,List<BookEntry2>> me : bySeriesidBooks.entrySet()) {
					String name = bySeriesidName.get(me.getKey());
					
					if (EpubTextUtils.isNullOrEmpty(name)) {
						deleteSeries.add(me);
						continue;
					}
					
					// The order of the checks matters: a name with a consonant key never reaches
					// the Latin, digit or symbol checks, and a Thai symbol start is sent to other
					// before the Latin check.
					String t10 = t6.toConsonantKey(name);
					
					if(!EpubTextUtils.isNullOrEmpty(t10)) {
						List<Entry<Integer, List<BookEntry2>>> booklist = seriesBookss.get(t10);
						if(booklist == null) {
							booklist = new ArrayList<Entry<Integer, List<BookEntry2>>>();
							KReaderLog.warn("sectionName : " + t10);
							seriesBookss.put(t10, booklist);
						}
						booklist.add(me);
					} else if (t6.isThaiSymbolStart(name)) {
						deleteSeries.add(me);
					} else if(t6.hasLatinKey(name)) {
						String sections = t6.toLatinKey(name);
						List<Entry<Integer, List<BookEntry2>>> slist = seriesBooksLatin.get(sections);
						if(slist == null) {
							slist = new ArrayList<Entry<Integer, List<BookEntry2>>>();
							seriesBooksLatin.put(sections, slist);
						}
						slist.add(me);
					} else if(t5.isDigitStart(name)) {
						seriesBooksNumber.add(me);
					} else if(t5.hasDigitKey(name)) {
						seriesBooksThaiNumber.add(me);
					} else {
						deleteSeries.add(me);
					}
				}

				// Regrouping by the same consonant key keeps the sections in order of first
				// appearance.
				for (Entry<String, List<Entry<Integer, List<BookEntry2>>>> me : seriesBookss.entrySet()) {
					for (Entry<Integer, List<BookEntry2>> slist : me.getValue()) {
						String sections = t6.toConsonantKey(bySeriesidName.get(slist.getKey()));
						List<Entry<Integer, List<BookEntry2>>> bookList2 = series.get(sections);
						if(bookList2 == null) {
							bookList2 = new ArrayList<Entry<Integer, List<BookEntry2>>>();
							series.put(sections, bookList2);
						} 
						bookList2.add(slist);
					}
				}

				for (Entry<String, List<Entry<Integer, List<BookEntry2>>>> entry : series.entrySet()) {
					buildSections(entry.getValue(), entry.getKey(), cacheList);
				}
				
				for (Entry<String, List<Entry<Integer, List<BookEntry2>>>> me : seriesBooksLatin.entrySet()) {
					buildSections(me.getValue(), me.getKey(), cacheList);
				}
				
				buildSections(seriesBooksNumber, numberLabel, cacheList);
				// This literal range label is used for names accepted by hasDigitKey but not by
				// isDigitStart.
				buildSections(seriesBooksThaiNumber, "\u0e50-\u0e59", cacheList);
				buildSections(deleteSeries, getString(R.string.label_other), cacheList);
				
				buildGroups(getString(R.string.label_other_serie), other, cacheList,null);
			} else {
				Arrays.sort(books, comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);

				List<BookEntry2> other					=	new ArrayList<BookEntry2>();

				LinkedHashMap<Integer,List<BookEntry2>>		bySeriesidBooks = new LinkedHashMap<Integer,List<BookEntry2>>();
				Map<Integer,String> bySeriesidName = new HashMap<Integer,String>();

				for(BookEntry2 book : books) {
					addVisibleEntry(bookList, book);
					if(EpubTextUtils.isNullOrEmpty(book.getFormat()) || book.getSeriesId() == -1) {
						other.add(book);
					} else {
						Integer seriesId	=	book.getSeriesId();
						List<BookEntry2>	seriesBooks	=	bySeriesidBooks.get(seriesId);
						if (null==seriesBooks) {
							seriesBooks	=	new ArrayList<BookEntry2>();
							bySeriesidBooks.put(seriesId, seriesBooks);
						}
						seriesBooks.add(book);

						// This branch takes the series name from getLanguage(); the first
						// non-empty value seen for a series id wins, in sorted book order.
						if (!bySeriesidName.containsKey(seriesId) && !EpubTextUtils.isNullOrEmpty(book.getLanguage())) {
							bySeriesidName.put(seriesId, book.getLanguage());
						}
					}
				}

				for(BookEntry2 entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				KanaIndex t7 = new KanaIndex();
				
				LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>		series = new LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>();
				LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>		seriesBookss = new LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>();
				LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>		seriesBooksLatin = new LinkedHashMap<String, List<Entry<Integer, List<BookEntry2>>>>();
				List<Entry<Integer, List<BookEntry2>>> seriesBooksNumber = new ArrayList<Entry<Integer, List<BookEntry2>>>();
				List<Entry<Integer, List<BookEntry2>>> deleteSeries = new ArrayList<Entry<Integer, List<BookEntry2>>>();

				for (Entry<Integer,List<BookEntry2>> me : bySeriesidBooks.entrySet()) {
					String name = bySeriesidName.get(me.getKey());
					
					if (EpubTextUtils.isNullOrEmpty(name)) {
						deleteSeries.add(me);
						continue;
					}
					
					// name is non-empty here because of the check above, so taking the first
					// character is in range.
					String sectionName = name.substring(0,1);
					String rowName = t7.toRowKey(sectionName);
					
					if(EpubTextUtils.isNullOrEmpty(rowName)) {
						if(sectionName.matches("[a-zA-Z]")) {
							String latinKey = name.substring(0,1).toUpperCase();
							List<Entry<Integer, List<BookEntry2>>> alphaList = seriesBooksLatin.get(latinKey);
							if (alphaList == null) {
								alphaList = new ArrayList<Entry<Integer, List<BookEntry2>>>();
								seriesBooksLatin.put(latinKey, alphaList);
							}
							alphaList.add(me);
						} else if(sectionName.matches("[0-9]")) {
							seriesBooksNumber.add(me);
						} else {
							deleteSeries.add(me);
						}
					} else {
						List<Entry<Integer, List<BookEntry2>>> booklist = seriesBookss.get(rowName);
						if(null == booklist) {
							booklist = new ArrayList<Entry<Integer, List<BookEntry2>>>();
							seriesBookss.put(rowName, booklist);
						}
						booklist.add(me);
					}
				}

				// 小書き仮名は通常の仮名に置き換えてまとめる
				HashMap<String,String> tnksmall = t7.getSmallKanaMap();
				
				for (Entry<String, List<Entry<Integer, List<BookEntry2>>>> me : seriesBookss.entrySet()) {
					for (Entry<Integer, List<BookEntry2>> slist : me.getValue()) {
						// Kana-row series are regrouped by their own upper-cased first character,
						// so each section label is a single leading character, not a whole row.
						String firstStr = bySeriesidName.get(slist.getKey()).substring(0,1).toUpperCase();
						String normalized = tnksmall.get(firstStr);
						if(normalized != null) {
							firstStr = normalized;
						}
						
						List<Entry<Integer, List<BookEntry2>>> bookList2 = series.get(firstStr);
						if(bookList2 == null) {
							bookList2 = new ArrayList<Entry<Integer, List<BookEntry2>>>();
							series.put(firstStr, bookList2);
						} 
						bookList2.add(slist);
					}
				}
				
				for (Entry<String, List<Entry<Integer, List<BookEntry2>>>> entry : series.entrySet()) {
					buildSections(entry.getValue(), entry.getKey(), cacheList);
				}
				
				for (Entry<String, List<Entry<Integer, List<BookEntry2>>>> me : seriesBooksLatin.entrySet()) {
					buildSections(me.getValue(), me.getKey(), cacheList);
				}
				
				buildSections(seriesBooksNumber, numberLabel, cacheList);
				buildSections(deleteSeries, getString(R.string.label_other), cacheList);
				
				buildGroups(getString(R.string.label_other_serie), other, cacheList,null);
			}
			break;
		}
			// 著者順
		case ORDER_BY_AUTHOR: {
			if(BuildVariant.isTwBuild()){
				Arrays.sort(books,comparators[SortOrder.ORDER_BY_AUTHOR.ordinal()]);

				List<BookEntry2> other					=	new ArrayList<BookEntry2>();

				TreeMap<String, List<BookEntry2>> byAuthor = new TreeMap<String, List<BookEntry2>>();
				for(BookEntry2 book : books) {
					// Books with fewer than three tags are grouped under label_other without
					// looking at their triples.
					if(book.getTags() == null || book.getTags().length < 3) { other.add(book); continue; }
					for(KeyTriple entry : KeyTriple.splitTriples(book)){
						if(EpubTextUtils.isNullOrEmpty(entry.second)){
							// A book is added to other once per triple with an empty second value,
							// so it can appear there more than once.
							other.add(book);
						}else{
							List<BookEntry2> bookList2 = byAuthor.get(entry.second);
							if(bookList2 == null){
								bookList2 = new ArrayList<BookEntry2>();
								byAuthor.put(entry.second, bookList2);
								bookList2.add(book);
							}else if(bookList2.get(bookList2.size() -1) != book) {
								bookList2.add(book);
							}
						}
					}
				}

				for (Entry<String, List<BookEntry2>> entry : byAuthor.entrySet()) {
					String key = entry.getKey();
				}

				for(BookEntry2 entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				Set<Entry<String,List<BookEntry2>>>		entries	=	byAuthor.entrySet();
				List<Entry<String,List<BookEntry2>>> entrylist = new ArrayList<Entry<String,List<BookEntry2>>>(entries);
				Collections.sort(entrylist,new Comparator<Entry<String,List<BookEntry2>>>(){
					public int compare(Entry<String,List<BookEntry2>> entry1,
							Entry<String,List<BookEntry2>> entry2){
						return compareTitlesChinese(entry1.getKey(), entry2.getKey());
					}

				});
				LinkedHashMap<String, List<Entry<String,List<BookEntry2>>>> byName	=	new LinkedHashMap<String, List<Entry<String,List<BookEntry2>>>>();
				LinkedHashMap<String, List<Entry<String,List<BookEntry2>>>> bySeries	=	new LinkedHashMap<String, List<Entry<String,List<BookEntry2>>>>();

				for(Entry<String, List<BookEntry2>> entry : entrylist) {
					String key = entry.getKey();
					List<Entry<String, List<BookEntry2>>> children = bySeries.get(key);
					if(children == null) {
						children = new ArrayList<Entry<String, List<BookEntry2>>>();
						bySeries.put(key, children);
					}
					children.add(entry);
				}

				for (Entry<String, List<Entry<String, List<BookEntry2>>>> group : bySeries.entrySet()) {
					for (Entry<String, List<BookEntry2>> entry : group.getValue()) {
						String key = entry.getKey();
						List<Entry<String, List<BookEntry2>>> children = byName.get(key);
						if(children == null) {
							children = new ArrayList<Entry<String, List<BookEntry2>>>();
							byName.put(key, children);
						}
						children.add(entry);
					}
				}

				for (Entry<String, List<Entry<String, List<BookEntry2>>>> entry : byName.entrySet()) {
					for (Entry<String, List<BookEntry2>> entry1 : entry.getValue()) {
						List<BookEntry2> value1 = entry1.getValue();
						// シリーズ順でソート
						Collections.sort(value1, comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);
						buildGroups(entry1.getKey(), value1, cacheList,null);
					}
				}

				if(other.size() > 0) {
					Collections.sort(other, comparators[SortOrder.ORDER_BY_SERIES.ordinal()]);
					buildGroups(getString(R.string.label_other), other, cacheList,null);
				}
			}else if (BuildVariant.isThBuild()) {

				Arrays.sort(books, new NameSortComparator());

				List<BookEntry2> other = new ArrayList<BookEntry2>();
				// 作者名 → 作品リスト
				LinkedHashMap<String, List<BookEntry2>> byAuthor = new LinkedHashMap<String, List<BookEntry2>>();
				HashMap<String, String> byAuthorName = new HashMap<String,String>();

				for (BookEntry2 book : books) {
					addVisibleEntry(bookList, book);
					// Unlike the other author branches, only null tags send a book to other; there
					// is no minimum tag count.
					if (book.getTags() == null) {
						other.add(book);
						continue;
					}
					for (KeyTriple triple : KeyTriple.splitTriples(book)) {
						if (EpubTextUtils.isNullOrEmpty(triple.second)) {
							other.add(book);
						} else {
							String key = triple.second;
							List<BookEntry2> value = byAuthor.get(key);
							if (null == value) {
								value = new ArrayList<BookEntry2>();
								byAuthor.put(triple.second, value);
							}
							if (!value.contains(book)) {
								value.add(book);
							}
							if (!byAuthorName.containsKey(triple.second)
									&& !EpubTextUtils.isNullOrEmpty(triple.second)) {
								// key equals triple.second here, so byAuthorName maps each author
								// to itself.
								byAuthorName.put(triple.second, key);
							}
						}
					}
				}

				for(BookEntry2 entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);
				
				ThaiConsonantIndex t6 = new ThaiConsonantIndex();
				ThaiDigitIndex t5 = new ThaiDigitIndex();

				LinkedHashMap<String, List<Entry<String, List<BookEntry2>>>> sections = new LinkedHashMap<String, List<Entry<String,List<BookEntry2>>>>();
				LinkedHashMap<String, List<SimpleEntry<String, List<BookEntry2>>>> sections2 = new LinkedHashMap<String, List<SimpleEntry<String,List<BookEntry2>>>>();
				LinkedHashMap<String, List<Entry<String, List<BookEntry2>>>> byLatin = new LinkedHashMap<String, List<Entry<String,List<BookEntry2>>>>();

				List<SimpleEntry<String,List<BookEntry2>>> sectionName2 = new ArrayList<SimpleEntry<String,List<BookEntry2>>>();
				List<SimpleEntry<String,List<BookEntry2>>> sectionName3 = new ArrayList<SimpleEntry<String,List<BookEntry2>>>();
				List<SimpleEntry<String,List<BookEntry2>>> sectionName = new ArrayList<SimpleEntry<String,List<BookEntry2>>>();

				// 頭文字をkeyに取って振り分ける
				for(Entry<String, List<BookEntry2>> es : byAuthor.entrySet()) {
					String key = es.getKey();
					String name = byAuthorName.get(key);
					SimpleEntry<String, List<BookEntry2>> es2 = new SimpleEntry<String, List<BookEntry2>>(name, es.getValue());
					String consonantKey = t6.toConsonantKey(key);

					if(EpubTextUtils.isNullOrEmpty(consonantKey)) {
						if(t6.hasLatinKey(key)) {
							String latinKey = t6.toLatinKey(key);
							List<Entry<String,List<BookEntry2>>> aph = byLatin.get(latinKey);
							if (aph == null) {
								aph = new ArrayList<Entry<String,List<BookEntry2>>>();
								byLatin.put(latinKey, aph);
							}
							aph.add(es);
						} else if(t5.isDigitStart(key)) {
							sectionName2.add(es2);
						} else if(t5.hasDigitKey(key)) {
							sectionName3.add(es2);
						} else {
							sectionName.add(es2);
						}
					} else {
						List<Entry<String, List<BookEntry2>>> morph = sections.get(consonantKey);
						if (morph == null) {
							morph = new ArrayList<Entry<String,List<BookEntry2>>>();
							sections.put(consonantKey, morph);
						}
						morph.add(es);
					}
				}

				for(Entry<String,List<Entry<String,List<BookEntry2>>>> es : sections.entrySet()) {
					for(Entry<String,List<BookEntry2>> para : es.getValue()) {
						String key = para.getKey();
						String name = byAuthorName.get(key);
						SimpleEntry<String, List<BookEntry2>> es2 = new SimpleEntry<String, List<BookEntry2>>(name,para.getValue());
						String consonantKey = t6.toConsonantKey(key);

						List<SimpleEntry<String,List<BookEntry2>>> morph3 = sections2.get(consonantKey);
						if(morph3 == null) {
							morph3 = new ArrayList<SimpleEntry<String,List<BookEntry2>>>();
							sections2.put(consonantKey, morph3);
						}
						morph3.add(es2);
					}
				}

				for(Entry<String,List<SimpleEntry<String,List<BookEntry2>>>> es : sections2.entrySet()) {
					BookTreeNode section = addItem(createLabelItem(es.getKey()), 0, 0, true);
					for(Entry<String, List<BookEntry2>> para : es.getValue()) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				for(Entry<String,List<Entry<String,List<BookEntry2>>>> es : byLatin.entrySet()) {
					BookTreeNode section = addItem(createLabelItem(es.getKey()), 0, 0, true);
					for(Entry<String, List<BookEntry2>> para : es.getValue()) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				if(sectionName2.size() > 0) {
					BookTreeNode section = addItem(createLabelItem(numberLabel), 0, 0, true);
					for(Entry<String, List<BookEntry2>> para : sectionName2) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				if(sectionName3.size() > 0) {
					BookTreeNode section = addItem(createLabelItem("\u0e50-\u0e59"), 0, 0, true);
					for(Entry<String, List<BookEntry2>> para : sectionName3) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}
				
				// The other section holds the unclassified authors sorted by compareTitlesThai,
				// followed by the books with no author, and is created only if either is
				// non-empty.
				if(sectionName.size() > 0 || other.size() > 0) {
					BookTreeNode section = addItem(createLabelItem(getString(R.string.label_other)), 0, 0, true); 
					Collections.sort(sectionName, new Comparator<Entry<String,List<BookEntry2>>>(){
						public int compare(Entry<String,List<BookEntry2>> entry1,
								Entry<String,List<BookEntry2>> entry2){
							return compareTitlesThai(entry1.getKey(), entry2.getKey());
						}

					});

					for(Entry<String, List<BookEntry2>> para : sectionName) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}

					buildGroups(getString(R.string.label_other), other, cacheList, section);
				}
			} else {
				Arrays.sort(books,comparators[SortOrder.ORDER_BY_AUTHOR.ordinal()]);

				List<BookEntry2> other					=	new ArrayList<BookEntry2>();

				LinkedHashMap<String, List<BookEntry2>> byAuthor			=	new LinkedHashMap<String, List<BookEntry2>>();
				HashMap<String, String> byAuthorName = new HashMap<String,String>();
				for(BookEntry2 book : books) {
					addVisibleEntry(bookList, book);
					if(book.getTags() == null || book.getTags().length < 3) { other.add(book); continue; }
					for(KeyTriple entry : KeyTriple.splitTriples(book)){
						if(EpubTextUtils.isNullOrEmpty(entry.third)){
							// A triple with no third value is keyed by its second value behind a
							// prefix, e.g. second "Smith" gives key "_|_Smith", so such authors
							// still group together and never share a key with a real third value.
							entry.third = "_|_" + entry.second;
						}
						
						String key = entry.second;
						List<BookEntry2> value = byAuthor.get(entry.third);
						if (null == value) {
							value = new ArrayList<BookEntry2>();
							byAuthor.put(entry.third, value);
						}
						if (!value.contains(book))
							value.add(book);

						if(!byAuthorName.containsKey(entry.third) && !EpubTextUtils.isNullOrEmpty(entry.third)) {
							// The section key is the third value but the visible group name is the
							// second value; the first name seen for a key wins.
							byAuthorName.put(entry.third, key);
						}
					}		
				}

				for(BookEntry2 entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				List<Entry<String,List<BookEntry2>>>		entries	=	new ArrayList<Entry<String,List<BookEntry2>>>(byAuthor.entrySet());
				// Plain String.compareTo orders keys by UTF-16 code unit, not by reading.
				Collections.sort(entries,new EntryKeyComparator());
				KanaIndex t7 = new KanaIndex();
				LinkedHashMap<String,List<Entry<String,List<BookEntry2>>>> byKana	=	new LinkedHashMap<String,List<Entry<String,List<BookEntry2>>>>();
				LinkedHashMap<String, List<SimpleEntry<String, List<BookEntry2>>>> byRows = new LinkedHashMap<String,List<SimpleEntry<String, List<BookEntry2>>>>();
				LinkedHashMap<String,List<Entry<String,List<BookEntry2>>>> byLatin = new LinkedHashMap<String,List<Entry<String,List<BookEntry2>>>>();
				List<SimpleEntry<String, List<BookEntry2>>> sectionNames2 = new ArrayList<SimpleEntry<String,List<BookEntry2>>>();
				List<SimpleEntry<String, List<BookEntry2>>> sectionNames3 = new ArrayList<SimpleEntry<String,List<BookEntry2>>>();

				for(Entry<String, List<BookEntry2>> es : entries) {
					String key = es.getKey();
					String name = byAuthorName.get(key);
					SimpleEntry<String, List<BookEntry2>> es2 = new SimpleEntry<String, List<BookEntry2>>(name,es.getValue());

					// A key starting with '_' matches neither the letter nor the digit pattern, so
					// unless toRowKey gives it a row it lands in the other section.
					String sectionName2example = key.substring(0,1);
					String rowName = t7.toRowKey(sectionName2example);

					if(EpubTextUtils.isNullOrEmpty(rowName)) {
						if(sectionName2example.matches("[a-zA-Z]")) {
							String latinKey = key.substring(0,1).toUpperCase();
							List<Entry<String,List<BookEntry2>>> morph = byLatin.get(latinKey);
							if (morph == null) {
								morph = new ArrayList<Entry<String,List<BookEntry2>>>();
								byLatin.put(latinKey, morph);
							}
							morph.add(es);
						} else if(sectionName2example.matches("[0-9]")) {
							sectionNames2.add(es2);
						} else {
							sectionNames3.add(es2);
						}
					} else {
						List<Entry<String,List<BookEntry2>>> morph2 = byKana.get(rowName);
						if (morph2 == null) {
							morph2 = new ArrayList<Entry<String,List<BookEntry2>>>();
							byKana.put(rowName, morph2);
						}
						morph2.add(es);
					}
				}

				// 小書き仮名は通常の仮名に置き換えてまとめる
				HashMap<String, String> t8 = t7.getSmallKanaMap();

				for(Entry<String,List<Entry<String,List<BookEntry2>>>> es : byKana.entrySet()) {
					for(Entry<String, List<BookEntry2>> para : es.getValue()) {
						String key = para.getKey();
						String name = byAuthorName.get(key);
						SimpleEntry<String, List<BookEntry2>> es2 = new SimpleEntry<String, List<BookEntry2>>(name,para.getValue());
						String sectionName2example = key.substring(0,1).toUpperCase();

						String normalized = t8.get(sectionName2example);
						if(normalized != null) {
							sectionName2example = normalized;
						}

						List<SimpleEntry<String, List<BookEntry2>>> morph3 = byRows.get(sectionName2example);
						if(morph3 == null) {
							morph3 = new ArrayList<SimpleEntry<String,List<BookEntry2>>>();
							byRows.put(sectionName2example, morph3);
						}
						morph3.add(es2);
					}
				}

				for(Entry<String,List<SimpleEntry<String,List<BookEntry2>>>> es : byRows.entrySet()) {
					BookTreeNode section = addItem(createLabelItem(es.getKey()), 0, 0, true);
					for(Entry<String, List<BookEntry2>> para : es.getValue()) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				for(Entry<String,List<Entry<String,List<BookEntry2>>>> es : byLatin.entrySet()) {
					BookTreeNode section = addItem(createLabelItem(es.getKey()), 0, 0, true);
					for(Entry<String, List<BookEntry2>> para : es.getValue()) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				if(sectionNames2.size() > 0) {
					BookTreeNode section = addItem(createLabelItem(numberLabel), 0, 0, true);  
					for(Entry<String, List<BookEntry2>> para : sectionNames2) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
				}

				if(sectionNames3.size() > 0 || other.size() > 0) {
					BookTreeNode section = addItem(createLabelItem(getString(R.string.label_other)), 0, 0, true);  
					for(Entry<String, List<BookEntry2>> para : sectionNames3) {
						buildGroups(para.getKey(), para.getValue(), cacheList, section);
					}
					buildGroups(getString(R.string.label_other), other, cacheList, section);
				}
			}
			break;
		}
			// タイトル順
		case ORDER_BY_TITLE: {
			Arrays.sort(books,comparators[SortOrder.ORDER_BY_TITLE.ordinal()]);

			if(BuildVariant.isTwBuild()) {
				KReaderTIndexF t4 = new KReaderTIndexF(this);
				// Adds the alphabet range to the index before findRangeLabel is used below.
				t4.addAlphabetRange();

				LinkedHashMap<String,List<BookEntry2>>	bySectionName		=	new LinkedHashMap<String,List<BookEntry2>>();

				List<BookEntry2> books_over16	=	new ArrayList<BookEntry2>();
				List<BookEntry2> alphabets	=	new ArrayList<BookEntry2>();
				List<BookEntry2> numbers		=	new ArrayList<BookEntry2>();
				List<BookEntry2> others_list		=	new ArrayList<BookEntry2>();
				for(BookEntry2 book : getDisplayBooks()) {
					//For title starting with a number
					Integer intTitle=parseSectionNumber(book);
					if(intTitle!=null){
						// Titles numbered 16 or more share one section; e.g. 15 becomes "15" plus
						// the chapter suffix, while 16 goes to section_over16.
						if(16<=intTitle)
						{
							KReaderLog.warn("books_over16.add : " + book.getTitle() + AppStrings.LOG_SEPARATOR + book.getSummary() + AppStrings.LOG_TERMINATOR);
							books_over16.add(book);
						}else{
							String sectionName	=	intTitle+getString(R.string.alphabeticle_order_chapter);
							List<BookEntry2>	titled	=	bySectionName.get(sectionName);
							if (null==titled) {
								titled	=	new ArrayList<BookEntry2>();
								bySectionName.put(sectionName, titled);
							}
							titled.add(book);
						}
					}else if(EpubTextUtils.isNullOrEmpty(book.getTitle())) {
						KReaderLog.warn("otherBooks.add : " + book.getTitle() + AppStrings.LOG_SEPARATOR + book.getSummary() + AppStrings.LOG_TERMINATOR);
						others_list.add(book);
					}else
					//For alphabet
					{
						String sectionName	=	book.getTitle().substring(0, 1).toUpperCase();
						// getBytes() uses the default charset, so a one-byte first character is
						// ASCII; full-width or other multi-byte characters fall to the other list.
						if(sectionName.getBytes().length==1 && sectionName.matches("[a-zA-Z]")){
							List<BookEntry2>	titled	=	bySectionName.get(sectionName);
							if (null==titled) {
								titled	=	new ArrayList<BookEntry2>();
								bySectionName.put(sectionName, titled);
							}
							titled.add(book);
						}else if (sectionName.getBytes().length==1 && sectionName.matches("[0-9]")) {
							numbers.add(book);
						} else {
							others_list.add(book);
						}
					}
				}

				// 範囲外の頭文字を、数字、アルファベット、その他にまとめなおす。
				for (Entry<String, List<BookEntry2>> titleEntry : bySectionName.entrySet()) {
					// Section keys with no range label are also added to the number, alphabet or
					// other lists by their character.
					String label = t4.findRangeLabel(titleEntry.getKey());
					if (EpubTextUtils.isNullOrEmpty(label)) {
						if(titleEntry.getKey().matches("[0-9]")) {
							numbers.addAll(titleEntry.getValue());
						}else if(titleEntry.getKey().matches("[a-zA-Z]")) {
							alphabets.addAll(titleEntry.getValue());
						}else{
							others_list.addAll(titleEntry.getValue());
						}
					}
				}

				for(BookEntry2 entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				buildGroups(numberLabel, numbers, cacheList,null);
				buildGroups("A-Z", alphabets, cacheList,null);
				for (Entry<String, List<BookEntry2>> titleEntry : bySectionName.entrySet()) {
					buildGroups(titleEntry.getKey(), titleEntry.getValue(), cacheList,null);
				}

				buildGroups(getString(R.string.section_over16), books_over16, cacheList,null);
				buildGroups(getString(R.string.label_other), others_list, cacheList,null);
			}else if (BuildVariant.isThBuild()) {

				ThaiConsonantIndex t4 = new ThaiConsonantIndex();
				ThaiDigitIndex t5 = new ThaiDigitIndex();
				LinkedHashMap<String, List<BookEntry2>> sectionName = new LinkedHashMap<String, List<BookEntry2>>();
				LinkedHashMap<String, List<BookEntry2>> sectionName2 = new LinkedHashMap<String, List<BookEntry2>>();
				LinkedHashMap<String, List<BookEntry2>> individualCases = new LinkedHashMap<String, List<BookEntry2>>();

				List<BookEntry2> numbers		=	new ArrayList<BookEntry2>();
				List<BookEntry2> thaiNumbers	=	new ArrayList<BookEntry2>();
				List<BookEntry2> others_list		=	new ArrayList<BookEntry2>();

				for (BookEntry2 book : books) {
					addVisibleEntry(bookList, book);
					String sectionName3 = t4.toConsonantKey(book.getTitle());

					// The symbol check runs before the consonant key, so titles starting with a
					// Thai symbol always go to other even if they have a consonant key.
					if(t4.isThaiSymbolStart(book.getTitle())) {
						others_list.add(book);
					} else if (!EpubTextUtils.isNullOrEmpty(sectionName3)) {
						List<BookEntry2> titled	=	sectionName.get(sectionName3);
						if (null==titled) {
							titled	=	new ArrayList<BookEntry2>();
							sectionName.put(sectionName3, titled);
						}
						titled.add(book);
					} else if(t4.hasLatinKey(book.getTitle())) {
						String latinKey = t4.toLatinKey(book.getTitle());
						List<BookEntry2> titled	=	individualCases.get(latinKey);
						if (null==titled) {
							titled	=	new ArrayList<BookEntry2>();
							individualCases.put(latinKey, titled);
						}
						titled.add(book);
					} else if(t5.isDigitStart(book.getTitle())) {
						numbers.add(book);
					} else if(t5.hasDigitKey(book.getTitle())) {
						thaiNumbers.add(book);
					} else	{
						others_list.add(book);
					}
				}

				for(BookEntry2 entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				for (Entry<String, List<BookEntry2>> titleEntry : sectionName.entrySet()) {
					for (BookEntry2 title  : titleEntry.getValue()) {
						String cat = t4.toConsonantKey(title.getTitle());
						List<BookEntry2> titled	=	sectionName2.get(cat);
						if (null==titled) {
							titled	=	new ArrayList<BookEntry2>();
							sectionName2.put(cat, titled);
						}
						titled.add(title);
					}
				}

				for (Entry<String, List<BookEntry2>> titleEntry : sectionName2.entrySet()) {
					buildGroups(titleEntry.getKey(), titleEntry.getValue(), cacheList,null);
				}

				for (Entry<String, List<BookEntry2>> titleEntry : individualCases.entrySet()) {
					buildGroups(titleEntry.getKey(), titleEntry.getValue(), cacheList,null);
				}
				buildGroups(numberLabel, numbers, cacheList,null);
				buildGroups("\u0e50-\u0e59", thaiNumbers, cacheList,null);
				buildGroups(getString(R.string.label_other), others_list, cacheList,null);
			} else {
				KanaIndex t4 = new KanaIndex();
				t4.addLatinRange();
				HashMap<String,String> t5 = t4.getSmallKanaMap();

				//とりあえず頭文字で分けていく
				//その後行ごとに分けていく

				LinkedHashMap<String,List<BookEntry2>>	bySectionName		=	new LinkedHashMap<String,List<BookEntry2>>();
				LinkedHashMap<String,List<BookEntry2>> bySectionNameRow = new LinkedHashMap<String, List<BookEntry2>>();
				LinkedHashMap<String,List<BookEntry2>> bySectionNameSingle = new LinkedHashMap<String, List<BookEntry2>>();
				List<BookEntry2> books_over16	=	new ArrayList<BookEntry2>();
				List<BookEntry2> alphabets	=	new ArrayList<BookEntry2>();

				for(BookEntry2 book : books) {
					addVisibleEntry(bookList, book);
					// Sections in this branch are taken from the summary, not the title.
					if(EpubTextUtils.isNullOrEmpty(book.getSummary())) { 
						// Books with no summary are placed in alphabets, which is shown under
						// label_other at the end.
						alphabets.add(book); 
						continue; 
					}
					String sectionName	=	book.getSummary().substring(0, 1).toUpperCase();
					// Small kana are mapped to their full-size form, so a small and a full-size
					// kana fall into the same section.
					String normalized = t5.get(sectionName);
					if(normalized != null) {
						sectionName = normalized;
					}	
					String rowbound	= t4.toRowKey(sectionName); 

					if(EpubTextUtils.isNullOrEmpty(rowbound)) {
						if(sectionName.matches("[0-9]")) {
							// Despite its name, books_over16 here collects summaries starting with
							// an ASCII digit and is shown under numberLabel.
							books_over16.add(book);
						} else {
							alphabets.add(book);
						}
					} else if(rowbound.equals("A-Z")) {
						List<BookEntry2> titled	=	bySectionNameSingle.get(sectionName);
						if (null==titled) {
							titled	=	new ArrayList<BookEntry2>();
							bySectionNameSingle.put(sectionName, titled);
						}
						titled.add(book);
					} else {
						List<BookEntry2>	titled	=	bySectionNameRow.get(rowbound);
						if (null==titled) {
							titled=new ArrayList<BookEntry2>();
							bySectionNameRow.put(rowbound, titled);
						}
						titled.add(book);
					}
				}

				for(BookEntry2 entry : tempList) {
					addVisibleEntry(temp, entry);
				}

				replaceVisibleEntries(bookList, temp);

				for (Entry<String, List<BookEntry2>> titleEntry : bySectionNameRow.entrySet()) {
					for (BookEntry2 title  : titleEntry.getValue()) {
						String cat = title.getSummary().substring(0, 1).toUpperCase();
						String normalized = t5.get(cat);
						if(normalized != null) {
							cat = normalized;
						}	
						List<BookEntry2> titled	=	bySectionName.get(cat);
						if (null==titled) {
							titled	=	new ArrayList<BookEntry2>();
							bySectionName.put(cat, titled);
						}
						titled.add(title);
					}
				}

				for (Entry<String, List<BookEntry2>> titleEntry : bySectionName.entrySet()) {
					buildGroups(titleEntry.getKey(), titleEntry.getValue(), cacheList,null);
				}

				for (Entry<String, List<BookEntry2>> titleEntry : bySectionNameSingle.entrySet()) {
					buildGroups(titleEntry.getKey(), titleEntry.getValue(), cacheList,null);
				}

				buildGroups(numberLabel, books_over16, cacheList,null);

				buildGroups(getString(R.string.label_other), alphabets, cacheList,null);
			}
			break;
		}
			// 評価順
		case ORDER_BY_EVALUATE: {
			Arrays.sort(books, comparators[SortOrder.ORDER_BY_EVALUATE.ordinal()]);

			LinkedHashMap<String,List<BookEntry2>> orders = new LinkedHashMap<String,List<BookEntry2>>();

			String[] evaluates = getResources().getStringArray(R.array.evaluate_title);

			// Sections are pre-created in reverse array order, so the last evaluate_title entry is
			// listed first and every rating gets a section even with no books.
			for(int i = evaluates.length-1;i >=  0; i--) {
				orders.put(evaluates[i], new ArrayList<BookEntry2>());
			}

			for(int i = 0,l=books.length;i < l ;i++) {
				BookEntry2 book = books[i];
				addVisibleEntry(bookList, book);
				
				// getStatus() must be a valid index into evaluate_title; with five titles, only 0
				// to 4 are accepted.
				String title = evaluates[book.getStatus()];
				List<BookEntry2> titles	=	orders.get(title);
				if(null == titles) {
					titles = new ArrayList<BookEntry2>();
					orders.put(title, titles);
				}
				titles.add(book);
			}

			for(BookEntry2 entry : tempList) {
				addVisibleEntry(temp, entry);
			}

			replaceVisibleEntries(bookList, temp);

			for (Entry<String, List<BookEntry2>> titleEntry : orders.entrySet()) {
				final int pagecount = titleEntry.getValue().size();
				BookTreeNode section = addItem(createLabelItem(titleEntry.getKey()), pagecount, 1,true);
				section.setTotal(pagecount);

				boolean expanded = isVisibleSection(cacheList, section);
				section.setExpanded(expanded);

				for( BookEntry2 book: titleEntry.getValue())
				{
					final int currentBookIndex = titleEntry.getValue().indexOf(book);
					BookTreeNode item = addItem(book, 0, 2,expanded);
					item.setCount(currentBookIndex);
					item.setParent(section);
					section.getChildren().add(item);
				}
			}

			break;
		}

		case ORDER_BY_LABEL: {
			Arrays.sort(books, comparators[SortOrder.ORDER_BY_LABEL.ordinal()]);
			// ラベル名、著者名、の順でグルーピング
			TreeMap<String,LinkedHashMap<String,List<BookEntry2>>> labels = new TreeMap<String,LinkedHashMap<String,List<BookEntry2>>>();

			for(BookEntry2 entry : books) {
				addVisibleEntry(bookList, entry);
				// A null sort key or author kana becomes "", which is kept out of the sorted
				// labels and shown as no_label or no_author at the end.
				String label,authorName = "";
				label = entry.getSortKey();
				if (label == null) label = "";
				
				String authorKana = entry.getAuthorKana();
				if ( authorKana != null ) authorName = authorKana;

				LinkedHashMap<String,List<BookEntry2>>  bookInLabel = labels.get(label);
				if(bookInLabel == null){
					bookInLabel = new LinkedHashMap<String,List<BookEntry2>>();
					labels.put(label, bookInLabel);
				}

				List<BookEntry2> authorInLabel =bookInLabel.get(authorName);
				if(authorInLabel == null){
					authorInLabel = new ArrayList<BookEntry2>();
					bookInLabel.put(authorName, authorInLabel);
				}
				authorInLabel.add(entry);
			}

			for(BookEntry2 entry : tempList) {
				addVisibleEntry(temp, entry);
			}

			replaceVisibleEntries(bookList, temp);

			// Outside the TH build, labels keep TreeMap order and authors keep order of first
			// appearance; the TH build re-sorts both, and each author's books by title, with
			// compareTitlesThai.
			if(!BuildVariant.isThBuild()) {
				for(Entry<String, LinkedHashMap<String, List<BookEntry2>>> entry : labels.entrySet()) {
					String labelName = entry.getKey();
					
					KReaderLog.warn(labelName);
					// Books with an empty label are shown under no_label after all named labels.
					if(labelName.equals("")) continue;
					BookTreeNode nodeLabel = addItem(createLabelItem(labelName), 0, 0, true);
					for(Entry<String, List<BookEntry2>> entry2 : entry.getValue().entrySet()) {
						if(entry2.getKey().equals("")) continue;
						buildGroups(entry2.getKey(), entry2.getValue(), cacheList, nodeLabel);
					}
					// 著者名の無い本
					if(entry.getValue().get("") != null) {
						buildGroups(getString(R.string.no_author), entry.getValue().get(""), cacheList, nodeLabel);
					}
				}
			}else{
				List<Entry<String, LinkedHashMap<String, List<BookEntry2>>>> labelEntries = new ArrayList<Entry<String, LinkedHashMap<String, List<BookEntry2>>>>(labels.entrySet());
				Collections.sort(labelEntries, new Comparator<Entry<String, LinkedHashMap<String, List<BookEntry2>>>>() {
					public int compare(Entry<String, LinkedHashMap<String, List<BookEntry2>>> entry1,
							Entry<String, LinkedHashMap<String, List<BookEntry2>>> entry2) {
						return compareTitlesThai(entry1.getKey(), entry2.getKey());
					}
				});
				for(Entry<String, LinkedHashMap<String, List<BookEntry2>>> entry : labelEntries) {
					if(entry.getKey().equals("")) continue;
					BookTreeNode nodeLabel = addItem(createLabelItem(entry.getKey()), 0, 0, true);
					List<Entry<String, List<BookEntry2>>> authorEntries = new ArrayList<Entry<String, List<BookEntry2>>>(entry.getValue().entrySet());
					Collections.sort(authorEntries, new Comparator<Entry<String, List<BookEntry2>>>() {
						public int compare(Entry<String, List<BookEntry2>> entry1, Entry<String, List<BookEntry2>> entry2) {
							return compareTitlesThai(entry1.getKey(), entry2.getKey());
						}
					});
					for(Entry<String, List<BookEntry2>> entry2 : authorEntries) {
						if(entry2.getKey().equals("")) continue;
						Collections.sort(entry2.getValue(), new Comparator<BookEntry2>() {
							public int compare(BookEntry2 book1, BookEntry2 book2) {
								return compareTitlesThai(book1.getTitle(), book2.getTitle());
							}
						});
						buildGroups(entry2.getKey(), entry2.getValue(), cacheList, nodeLabel);
					}
					// 著者名の無い本
					if(entry.getValue().get("") != null) {
						buildGroups(getString(R.string.no_author), entry.getValue().get(""), cacheList, nodeLabel);
					}
				}
			}

			// ラベルの無い本
			if( labels.get("") != null ){
				BookTreeNode labelSection = addItem(createLabelItem(getString(R.string.no_label)), 0, 0, true);
				for(Entry<String, List<BookEntry2>> entry2 : labels.get("").entrySet()) {
					if(entry2.getKey().equals("")) continue;
					buildGroups(entry2.getKey(), entry2.getValue(), cacheList, labelSection);
				}
				if(labels.get("").get("") != null) {
					buildGroups(getString(R.string.no_author), labels.get("").get(""), cacheList, labelSection);
				}
			}
			break;
		}
		default:
			break;
		}
		
		// rootNode may be null here when the sort order changed above.
		adapter.updateRecordedTree( rootNode, coverMode );
		// A pull-to-refresh in progress is stopped and the adapter fully refreshed; otherwise only
		// its items are refreshed.
		if( swipeRefresh.isRefreshing() ){
			swipeRefresh.setRefreshing(false);
			refreshAdapter();
		}else{
			adapter.refreshItems();
		}
	}
}
