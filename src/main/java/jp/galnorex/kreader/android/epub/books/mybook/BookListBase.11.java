package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import jp.galnorex.kreader.android.epub.books.mybook.BookModels.BookInfoSource;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public abstract class BookListBase extends KreaderBaseActivity {

	protected SQLiteDatabase database;
	
	
	protected LinearLayout filterLayout;
	protected RelativeLayout  searchLayout;
	
	protected RadioButton sortRadioButton;
	protected RadioButton titleRadio;
	protected TextView countTextView;
	protected TextView countText;
	
	protected SuspendedSearchFilterCell searchFilterCell2;
	/**
	 * Indexed by SortOrder.ordinal(), so reordering the enum constants changes which comparator
	 * each slot must hold.
	 */
	protected Comparator[] comparators;
	
	public static enum SortOrder {
		ORDER_BY_BOOKSHELF("本棚順",2131755129),
		ORDER_BY_TITLE("タイトル順",2131755136),
		ORDER_BY_AUTHOR("著者順",2131755128),
		ORDER_BY_BUY_TIME("購入日順",2131755130),
		ORDER_BY_OPENED_AT("読んだ順",2131755133),
		ORDER_BY_SERIES("シリーズ順",2131755135),
		ORDER_BY_LABEL("レーベル順",2131755132),
		ORDER_BY_EVALUATE("評価順",2131755131);
		private final String label;
		private final int labelResId;
		private SortOrder(final String label, final int labelResId) {
			this.label = label;
			this.labelResId = labelResId;
		}
		
		/**
		 * Matches against toString(), the display label, not name(). An unknown or null label
		 * falls back to ORDER_BY_BUY_TIME.
		 */
		public static SortOrder findByLabel(final String s) {
			for (final SortOrder sortOrder :SortOrder.values() ) {
				if (sortOrder.toString().equals(s)) {
					return sortOrder;
				}
			}
			return ORDER_BY_BUY_TIME;
		}
		public int getLabelResId() {
			return labelResId;
		}
		@Override
		public String toString() {
			return label;
		}
	}
	
	// Maps volume-number ranges (and optionally the alphabet) to index labels.
	public static class IndexRangeMatcher {
		
		public final String defaultLabel = "A-Z";
		private final Map<String,Pattern> rangePatterns;
		
		public IndexRangeMatcher(final Context context) {
			// Insertion order matters: findRangeLabel returns the first pattern that matches, so
			// ranges are tested in the order added here.
			rangePatterns = new LinkedHashMap<String,Pattern>();
			rangePatterns.put(context.getString(2131755121), Pattern.compile("^(1|2|3)\\s*"+ context.getString(2131755146)));
			rangePatterns.put(context.getString(2131755122), Pattern.compile("^(4|5|6)\\s*"+ context.getString(2131755146)));
			rangePatterns.put(context.getString(2131755123), Pattern.compile("^(7|8|9)\\s*"+ context.getString(2131755146)));
			rangePatterns.put(context.getString(2131755119), Pattern.compile("^(10|11|12)\\s*"+ context.getString(2131755146)));
			rangePatterns.put(context.getString(2131755120), Pattern.compile("^(13|14|15)\\s*"+ context.getString(2131755146)));
		}
		/**
		 * Added after the numeric ranges, so it is checked last. Adding it again keeps its
		 * original position.
		 */
		public void addAlphabetRange() {
			rangePatterns.put("A-Z", Pattern.compile("[a-zA-Z]"));
		}
		/**
		 * matches() requires the whole title to match the pattern, not just a prefix. Returns null
		 * when no range fits.
		 */
		public String findRangeLabel(final String title) {
			for (final Map.Entry<String, Pattern> entry: rangePatterns.entrySet()) {
				if (entry.getValue().matcher(title).matches()) {
					return entry.getKey();
				}
			}
			return null;
		}
	}
	
	/**
	 * Tie-break chain: format, then default id, then price, then the title comparator. At every
	 * level a null value sorts first.
	 */
	private class KeyFirstComparator implements Comparator {
		public int compareEntries(final BookInfoSource lhs, final BookInfoSource rhs) {
			final String a = lhs.getFormat();
			final String b = rhs.getFormat();
			if (a==null && b==null) {
				// Needs the title comparator already stored at the ORDER_BY_TITLE slot, or this
				// throws.
				return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(lhs, rhs);
			} else if (a==null) {
				return -1;
			} else if (b==null) {
				return 1;
			} else {
				final int comp = a.compareTo(b);
				if (comp != 0) {
					// Runs only when the formats differ. If this still reports equal, the id
					// decides.
					final int diff = BookListBase.this.compareTitlesThai(a, b);
					if (0 == diff) {
						return (lhs.getId() < rhs.getId()) ? -1 : ((lhs.getId() == rhs.getId()) ? 0 : 1);
					} else {
						return diff;
					}
				} else {	
					final Integer c = lhs.getDefaultId();
					final Integer d = rhs.getDefaultId();
					if (c==null && d==null) {
						return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(lhs, rhs);
					} else if (c==null) {
						return -1;
					} else if (d==null) {
						return 1;
					} else {
						int id = c.compareTo(d);
						if (id != 0) {
							return c.compareTo(d);
						} else {
							final Double price1 = lhs.getPrice();
							final Double price2 = rhs.getPrice();
							
							if (price1==null && price2==null) {
								return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(lhs, rhs);
							} else if (price1==null) {
								return -1;
							} else if (price2==null) {
								return 1;
							} else {
								final int comp2 = price1.compareTo(price2);
								if (comp2 != 0) {
									return price1.compareTo(price2);
								} else {	
									return comparators[SortOrder.ORDER_BY_TITLE.ordinal()].compare(lhs, rhs);
								}
							}

						}
					}
				}	
			}
		}
		@Override
		public int compare(Object lhsObj, Object rhsObj) {
			// Raw Comparator: any element that is not a BookInfoSource throws ClassCastException.
			final BookInfoSource lhs = (BookInfoSource)lhsObj;
			final BookInfoSource rhs = (BookInfoSource)rhsObj;
			return compareEntries(lhs, rhs);
		}	
	};

	/**
	 * Case-insensitive by upper-casing the summary. A null summary sorts first. Equal keys fall
	 * back to the id, so the order is repeatable.
	 */
	private class TitleComparator implements Comparator {
		public int compareEntries(final BookInfoSource lhs, final BookInfoSource rhs) {
			final String a = (lhs.getSummary()==null)?null:lhs.getSummary().toUpperCase();
			final String b = (rhs.getSummary()==null)?null:rhs.getSummary().toUpperCase();
			if (a==null && b==null) {
				// Compares ids without subtracting them, which avoids overflow.
				return (lhs.getId() < rhs.getId()) ? -1 : ((lhs.getId() == rhs.getId()) ? 0 : 1);
			} else if (a==null) {
				return -1;
			} else if (b==null) {
				return 1;
			} else {
				final int comp = a.compareTo(b);
				if (comp != 0) {
					return a.compareTo(b);
				} else {
					return (lhs.getId() < rhs.getId()) ? -1 : ((lhs.getId() == rhs.getId()) ? 0 : 1);
				}
			}
		}
		@Override
		public int compare(Object lhsObj, Object rhsObj) {
			final BookInfoSource lhs = (BookInfoSource)lhsObj;
			final BookInfoSource rhs = (BookInfoSource)rhsObj;
			return compareEntries(lhs, rhs);
		}	
	};
	private class AuthorComparator implements Comparator {
		public int compareEntries(final BookInfoSource lhs, final BookInfoSource rhs) {
			// The built key decides first. Default id (nulls first), score, and id only break
			// ties.
			final int pass1 = KeyTriple.buildKey(lhs).compareTo(KeyTriple.buildKey(rhs));
			if (0 != pass1) {
				return pass1;
			} else {
				final Integer c = lhs.getDefaultId();
				final Integer d = rhs.getDefaultId();
				if (c==null && d==null) {
					final int score = BookListBase.this.compareByScore(lhs, rhs);
					if (0 != score) {
						return score;
					} else {
						return (lhs.getId() < rhs.getId()) ? -1 : ((lhs.getId() == rhs.getId()) ? 0 : 1);
					}
				} else if (c==null) {
					return -1;
				} else if (d==null) {
					return 1;
				} else {
					int id = c.compareTo(d);
					if (id != 0) {
						return c.compareTo(d);
					} else {
						final int score  = BookListBase.this.compareByScore(lhs, rhs);
						if (0 != score) {
							return score;
						} else {
							return (lhs.getId() < rhs.getId()) ? -1 : ((lhs.getId() == rhs.getId()) ? 0 : 1);
						}
					}
				}	
			}
		}
		@Override
		public int compare(Object lhsObj, Object rhsObj) {
			final BookInfoSource lhs = (BookInfoSource)lhsObj;
			final BookInfoSource rhs = (BookInfoSource)rhsObj;
			return compareEntries(lhs, rhs);
		}	
	};
	/**
	 * Uses the activity's own compareEntries, with the id as the last tie-break so distinct
	 * entries never compare equal.
	 */
	private class CompositeComparator implements Comparator {
		public int compareByDisplay(final BookInfoSource lhs, final BookInfoSource rhs) {
			final int a = BookListBase.this.compareEntries(lhs, rhs);
			final int b;
			if (0 != a) {
				return a;
			} else {
				b = (lhs.getId() < rhs.getId())?-1:((lhs.getId()==rhs.getId())?0:1);
			}
			return b;
		}
		@Override
		public int compare(Object lhsObj, Object rhsObj) {
			final BookInfoSource lhs = (BookInfoSource)lhsObj;
			final BookInfoSource rhs = (BookInfoSource)rhsObj;
			return compareByDisplay(lhs, rhs);
		}	
	}
	
}
