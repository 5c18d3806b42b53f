package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.BookListPanel;
import jp.galnorex.kreader.android.epub.bookshelf.ItemRecord.ShelfNode;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

/**
 * UIの構築を担う基底Activity。
 */
public abstract class BookshelfBaseActivity extends KreaderBaseActivity
							implements BookListPanel.ListHost {

	private ItemRecord adapter;

	private LinkedHashMap selectedBooks;

	/**
	 * Static, so the current order is shared by every instance of this Activity and outlives any
	 * one of them.
	 */
	static private SortOrder order;

	/**
	 * Each comparator is picked with SortOrder.ordinal() as its index, so the position of each
	 * entry here must match the declaration position of the SortOrder constant it serves.
	 * Reordering either the array or the enum silently applies the wrong comparator.
	 */
	private final Comparator[] sortComparators =
		new Comparator[] {
			new DateComparator(),
			new CapacityComparator(),
			new UseCountComparator(),
			new TitleComparator(),
			new SeriesComparator()
	};

	/**
	 * Stores the order, updates the sort button label, regroups the displayed books into the shelf
	 * tree, then restores scroll and expand state. The expand state and section button are handled
	 * even when the mode is not supported.
	 */
	private void applySortMode(SortOrder newOrder) {
		order = newOrder;
		Button sortButton = (Button)findViewById(R.id.order_btn_id_03);
		sortButton.setText(getString(newOrder.getCode()));
		// Mode 0 is MODE_PRIVATE. The same preference file also holds the scroll and expand keys
		// read below.
		SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);

		// リストの初期化
		if (isSupportedMode()) {
			// Every call clears the tree and rebuilds it from scratch. No node from the previous
			// order is kept.
			adapter.reset();
			findViewById(R.id.book_cnt_box).setVisibility(View.VISIBLE);
			switch (newOrder) {
				case ORDER_BY_DATE:

					rebuildBookIndex();

					LinkedHashMap groupMap = new LinkedHashMap();
					List defList = new ArrayList();

					// 日付で振り分け
					for (BookShelfModels.SkinDao2.SkinDetail bookDto : getDisplayedBooks()) {
						if (bookDto.getDate() == null) {
							defList.add(bookDto);
							continue;
						}
						Calendar c = Calendar.getInstance();
						c.setTime(bookDto.getDate());
						int year = c.get(Calendar.YEAR);
						// Calendar.MONTH is zero-based, so March is stored as key 2. It is shown
						// as 3 through the +1 when the heading is built.
						int month = c.get(Calendar.MONTH);
						// LinkedHashMap keeps years, and months within a year, in the order first
						// met while walking the books. That order is therefore the order in which
						// the headings are created.
						LinkedHashMap dstMap = (LinkedHashMap)groupMap.get(year);
						if (dstMap == null) {
							dstMap = new LinkedHashMap();
							groupMap.put(year, dstMap);
						}
						List groupLst = (List)dstMap.get(month);
						if (groupLst == null) {
							groupLst = new ArrayList();
							dstMap.put(month, groupLst);
						}
						groupLst.add(bookDto);
					}

					if (getViewMode() == BookListActivity.ViewMode.THUMBNAIL_ON
							|| getViewMode() == BookListActivity.ViewMode.THUMBNAIL_OFF) {
						// 表示更新
						Iterator groupIte = groupMap.entrySet().iterator();
						while (groupIte.hasNext()) {
							Map.Entry groupParentEntry = (Map.Entry)groupIte.next();
							ShelfNode groupParent = adapter.findNode(getString(R.string.device_00012, String.valueOf(groupParentEntry.getKey())));

							LinkedHashMap groupChildMap = (LinkedHashMap)groupParentEntry.getValue();
							Iterator groupChildIte = groupChildMap.entrySet().iterator();
							while (groupChildIte.hasNext()) {
								Map.Entry groupChildEntry = (Map.Entry)groupChildIte.next();
								// The child heading takes the year and the one-based month, for
								// example key 2 of 2020 is formatted with "2020" and "3".
								ShelfNode groupChild = groupParent.addChild(getString(R.string.device_00013, new Object[]{String.valueOf(groupParentEntry.getKey()), String.valueOf((Integer)groupChildEntry.getKey() + 1)}));

								List bookList = (List)groupChildEntry.getValue();
								for (BookShelfModels.SkinDao2.SkinDetail bookDto : (List<BookShelfModels.SkinDao2.SkinDetail>)bookList) {
									ShelfNode bookGroup = groupChild.addChild(bookDto);
									// Selection is restored by book id from selectedBooks, so
									// marks survive the rebuild even though every node is new.
									bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
								}
							}
						}
						if (defList.size() > 0) {
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_12));
							for (BookShelfModels.SkinDao2.SkinDetail bookDto : (ArrayList<BookShelfModels.SkinDao2.SkinDetail>)defList) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
							}
						}
					}
					break;
				case ORDER_BY_CAPACITY:
					// Arrays.sort reorders the array in place. The loop below calls
					// getDisplayedBooks() again, so it sees the sorted order only if that call
					// returns the same array instance.
					Arrays.sort(getDisplayedBooks(), sortComparators[SortOrder.ORDER_BY_CAPACITY.ordinal()]);

					groupMap = new LinkedHashMap();
					defList = new ArrayList();

					// 使用容量で振り分け
					for (BookShelfModels.SkinDao2.SkinDetail bookDto : getDisplayedBooks()) {
						// A null capacity cannot be a group key, so those books are gathered and
						// shown last under book_12.
						if (bookDto.getCapacity() == null) {
							defList.add(bookDto);
							continue;
						}
						int key = bookDto.getCapacity();
						List groupLst = (List)groupMap.get(key);
						if (groupLst == null) {
							groupLst = new ArrayList();
							groupMap.put(key, groupLst);
						}
						groupLst.add(bookDto);
					}

					if (getViewMode() == BookListActivity.ViewMode.THUMBNAIL_ON
							|| getViewMode() == BookListActivity.ViewMode.THUMBNAIL_OFF) {
						// 表示更新
						Iterator groupIte = groupMap.entrySet().iterator();
						while (groupIte.hasNext()) {
							Map.Entry groupEntry = (Map.Entry)groupIte.next();
							ShelfNode group = adapter.findNode(getString(R.string.device_00016, String.valueOf(groupEntry.getKey())));

							List bookList = (List)groupEntry.getValue();
							for (BookShelfModels.SkinDao2.SkinDetail bookDto : (List<BookShelfModels.SkinDao2.SkinDetail>)bookList) {
								ShelfNode bookGroup = group.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
							}
						}
						if (defList.size() > 0) {
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_12));
							for (BookShelfModels.SkinDao2.SkinDetail bookDto : (ArrayList<BookShelfModels.SkinDao2.SkinDetail>)defList) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
							}
						}
					}
					break;
				case ORDER_BY_USE:
					Arrays.sort(getDisplayedBooks(), sortComparators[SortOrder.ORDER_BY_USE.ordinal()]);

					groupMap = new LinkedHashMap();
					defList = new ArrayList();

					// 利用回数で振り分け
					for (BookShelfModels.SkinDao2.SkinDetail bookDto : getDisplayedBooks()) {
						if (bookDto.getUseCount() == null) {
							defList.add(bookDto);
							continue;
						}
						int key = bookDto.getUseCount();
						List groupLst = (List)groupMap.get(key);
						if (groupLst == null) {
							groupLst = new ArrayList();
							groupMap.put(key, groupLst);
						}
						groupLst.add(bookDto);
					}

					if (getViewMode() == BookListActivity.ViewMode.THUMBNAIL_ON
							|| getViewMode() == BookListActivity.ViewMode.THUMBNAIL_OFF) {
						// 表示更新
						Iterator groupIte = groupMap.entrySet().iterator();
						while (groupIte.hasNext()) {
							Map.Entry groupEntry = (Map.Entry)groupIte.next();
							ShelfNode group = adapter.findNode(getString(R.string.device_00017, String.valueOf(groupEntry.getKey())));

							List bookList = (List)groupEntry.getValue();
							for (BookShelfModels.SkinDao2.SkinDetail bookDto : (List<BookShelfModels.SkinDao2.SkinDetail>)bookList) {
								ShelfNode bookGroup = group.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
							}
						}
						if (defList.size() > 0) {
							// In use-count order, books with no count go under book_14 rather than
							// the book_12 heading used by the other orders.
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_14));
							for (BookShelfModels.SkinDao2.SkinDetail bookDto : (ArrayList<BookShelfModels.SkinDao2.SkinDetail>)defList) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
							}
						}
					}
					break;
				case ORDER_BY_TITLE:

					Arrays.sort(getDisplayedBooks(), sortComparators[SortOrder.ORDER_BY_TITLE.ordinal()]);

					BookListActivity.IndexConverter c = new BookListActivity.IndexConverter();
					c.load();
					HashMap trans = c.getConversionMap();

					ArrayList defMap = new ArrayList();	//かな変換出来ないインデックス用リスト
					ArrayList numMap = new ArrayList();
					groupMap = new LinkedHashMap();

					for (BookShelfModels.SkinDao2.SkinDetail bookDto : getDisplayedBooks()) {

						if (EpubTextUtils.isEmpty(bookDto.getTitleKana())) {
							defMap.add(bookDto);
							continue;
						}

						// The group key is the first character of the title reading, upper-cased,
						// and replaced by its entry in the conversion map when one exists. A
						// reading starting with "b" therefore falls under key "B" unless the map
						// says otherwise.
						String key = String.valueOf(bookDto.getTitleKana().substring(0, 1).toUpperCase());
						key = trans.get(key) == null ? key : (String)trans.get(key);
						LinkedHashMap dstMap = groupMap;
						List groupLst = (List)groupMap.get(key);
						if (groupLst == null) {
							groupLst = new ArrayList();
							dstMap.put(key, groupLst);
						}
						groupLst.add(bookDto);
					}

					LinkedHashMap kanaMap = new LinkedHashMap();
					LinkedHashMap alphaMap = new LinkedHashMap();

					Iterator indexIte = groupMap.entrySet().iterator();
					while (indexIte.hasNext()) {
						Map.Entry indexEntry = (Map.Entry)indexIte.next();
						// An empty index means the key has no heading. A single ASCII digit goes
						// to the number section, and anything else is appended to the books that
						// had no reading at all.
						String index = c.toIndex(String.valueOf(indexEntry.getKey()));
						if (EpubTextUtils.isEmpty(index)) {
							//対応する変換文字が見つからない場合は英数字、記号等とみなす
							if (String.valueOf(indexEntry.getKey()).matches("[0-9]")) {
								numMap.addAll((ArrayList)indexEntry.getValue());
							} else {
								defMap.addAll((ArrayList)indexEntry.getValue());
							}
						} else {
							if (index.equals("A-Z")) {
								List groupLst = (List)alphaMap.get(index);
								if (groupLst == null) {
									groupLst = new ArrayList();
									alphaMap.put(index, groupLst);
								}
								// Values in kanaMap and alphaMap are the first-character map
								// entries themselves. Each title-level node is therefore labelled
								// by that character and holds its book list.
								groupLst.add(indexEntry);
							} else {
								List groupLst = (List)kanaMap.get(index);
								if (groupLst == null) {
									groupLst = new ArrayList();
									kanaMap.put(index, groupLst);
								}
								groupLst.add(indexEntry);
							}
						}
					}

					// Tree nodes are built only for the two thumbnail view modes. The sections are
					// requested in the order kana headings, A-Z, digits, then the unconverted
					// heading.
					if (getViewMode() == BookListActivity.ViewMode.THUMBNAIL_ON
							|| getViewMode() == BookListActivity.ViewMode.THUMBNAIL_OFF) {
						// 表示更新
						Iterator groupIte = kanaMap.entrySet().iterator();
						while (groupIte.hasNext()) {
							Map.Entry groupEntry = (Map.Entry)groupIte.next();
							ShelfNode group = adapter.findNode(groupEntry.getKey());

							Iterator ite0 = ((List)groupEntry.getValue()).iterator();
							while (ite0.hasNext()) {
								Map.Entry titleEntry = (Map.Entry)ite0.next();
								ShelfNode titleGroup = group.addChild(titleEntry.getKey());
								for (BookShelfModels.SkinDao2.SkinDetail bookDto : (List<BookShelfModels.SkinDao2.SkinDetail>)titleEntry.getValue()) {
									ShelfNode bookGroup = titleGroup.addChild(bookDto);
									bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
								}
							}
						}

						if (alphaMap.size() > 0) {
							groupIte = alphaMap.entrySet().iterator();
							while (groupIte.hasNext()) {
								Map.Entry groupEntry = (Map.Entry)groupIte.next();
								ShelfNode group = adapter.findNode(String.valueOf(groupEntry.getKey()));

								Iterator ite0 = ((List)groupEntry.getValue()).iterator();
								while (ite0.hasNext()) {
									Map.Entry titleEntry = (Map.Entry)ite0.next();
									ShelfNode titleGroup = group.addChild(titleEntry.getKey());
									for (BookShelfModels.SkinDao2.SkinDetail bookDto : (List<BookShelfModels.SkinDao2.SkinDetail>)titleEntry.getValue()) {
										ShelfNode bookGroup = titleGroup.addChild(bookDto);
										bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
									}
								}
							}
						}

						if (numMap.size() > 0) {
							ShelfNode groupParent = adapter.findNode(AppStrings.NUMBER_HEADING);
							for (BookShelfModels.SkinDao2.SkinDetail bookDto : (ArrayList<BookShelfModels.SkinDao2.SkinDetail>)numMap) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
							}
						}

						if (defMap.size() > 0) {
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_12));
							for (BookShelfModels.SkinDao2.SkinDetail bookDto : (ArrayList<BookShelfModels.SkinDao2.SkinDetail>)defMap) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
							}
						}
					}
					break;
				case ORDER_BY_SERIES:

					Arrays.sort(getDisplayedBooks(), sortComparators[SortOrder.ORDER_BY_SERIES.ordinal()]);

					defMap = new ArrayList();
					groupMap = new LinkedHashMap();
					// For each series name, this keeps the first non-empty series reading met in
					// sorted order. Later books of the same series do not replace it.
					HashMap seriseYomiList = new HashMap();
					// シリーズ名あり
					for (BookShelfModels.SkinDao2.SkinDetail bookDto : getDisplayedBooks()) {

						if (!EpubTextUtils.isEmpty(bookDto.getSeriesName())) {
							// シリーズ凡例リスト作成
							String serise = bookDto.getSeriesName();
							List groupLst = (List)groupMap.get(serise);
							if (groupLst == null) {
								groupLst = new ArrayList();
								groupMap.put(serise, groupLst);
							}
							groupLst.add(bookDto);
							if (seriseYomiList.containsKey(serise) == false) {
								if (EpubTextUtils.isEmpty(bookDto.getSeriesKana()) == false) {
									seriseYomiList.put(serise, bookDto.getSeriesKana());
								}
							}
						} else {
							//シリーズ名なし
							defMap.add(bookDto);
						}
					}

					c = new BookListActivity.IndexConverter();
					kanaMap = new LinkedHashMap();
					ArrayList serisesAlphaMap = new ArrayList();
					ArrayList serisesNumMap = new ArrayList();
					ArrayList serisesOtherMap = new ArrayList();
					indexIte = groupMap.entrySet().iterator();
					while (indexIte.hasNext()) {
						Map.Entry indexEntry = (Map.Entry)indexIte.next();
						String serise = (String)seriseYomiList.get(indexEntry.getKey());
						if (!EpubTextUtils.isEmpty(serise)) {
							// Only the first character of the series reading picks the heading.
							// ASCII letters go under "A-Z", ASCII digits under the number heading,
							// and any other character goes under the other heading. Series with no
							// reading also go there.
							String key = serise.substring(0, 1);
							String index = c.toIndex(key);
							if (EpubTextUtils.isEmpty(index)) {
								//対応する変換文字が見つからない場合は英数字、記号等とみなす
								if (key.matches("[a-zA-Z]")) {
									serisesAlphaMap.add(indexEntry);
								} else if (key.matches("[0-9]")) {
									serisesNumMap.add(indexEntry);
								} else {
									serisesOtherMap.add(indexEntry);
								}
							} else {
								List groupLst = (List)kanaMap.get(index);
								if (groupLst == null) {
									groupLst = new ArrayList();
									kanaMap.put(index, groupLst);
								}
								groupLst.add(indexEntry);
							}
						} else {
							serisesOtherMap.add(indexEntry);
						}
					}

					if (getViewMode() == BookListActivity.ViewMode.THUMBNAIL_ON
							|| getViewMode() == BookListActivity.ViewMode.THUMBNAIL_OFF) {
						// 表示更新

						{
							// ひらがな行
							Iterator groupIte = kanaMap.entrySet().iterator();
							while (groupIte.hasNext()) {
								Map.Entry groupEntry = (Map.Entry)groupIte.next();
								ShelfNode group = adapter.findNode(groupEntry.getKey());

								Iterator ite = ((List)groupEntry.getValue()).iterator();
								while (ite.hasNext()) {
									Map.Entry seriesEntry = (Map.Entry)ite.next();
									ShelfNode seriesGroup = group.addChild(seriesEntry.getKey());

									Iterator ite0 = ((List)seriesEntry.getValue()).iterator();
									while (ite0.hasNext()) {
										BookShelfModels.SkinDao2.SkinDetail bookDto = (BookShelfModels.SkinDao2.SkinDetail)ite0.next();
										ShelfNode bookGroup = seriesGroup.addChild(bookDto);
										bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
									}
								}
							}
						}

						if (serisesAlphaMap.size() > 0) {
							// 英字
							ShelfNode groupParent = adapter.findNode("A-Z");
							Iterator ite = serisesAlphaMap.iterator();
							while (ite.hasNext()) {
								Map.Entry groupEntry = (Map.Entry)ite.next();
								ShelfNode group = groupParent.addChild(groupEntry.getKey());

								Iterator ite0 = ((List)groupEntry.getValue()).iterator();
								while (ite0.hasNext()) {
									BookShelfModels.SkinDao2.SkinDetail bookDto = (BookShelfModels.SkinDao2.SkinDetail)ite0.next();
									ShelfNode bookGroup = group.addChild(bookDto);
									bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
								}
							}
						}

						if (serisesNumMap.size() > 0) {
							// 数字
							ShelfNode groupParent = adapter.findNode(AppStrings.NUMBER_HEADING);
							Iterator ite = serisesNumMap.iterator();
							while (ite.hasNext()) {
								Map.Entry groupEntry = (Map.Entry)ite.next();
								ShelfNode group = groupParent.addChild(groupEntry.getKey());

								Iterator ite0 = ((List)groupEntry.getValue()).iterator();
								while (ite0.hasNext()) {
									BookShelfModels.SkinDao2.SkinDetail bookDto = (BookShelfModels.SkinDao2.SkinDetail)ite0.next();
									ShelfNode bookGroup = group.addChild(bookDto);
									bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
								}
							}
						}

						if (serisesOtherMap.size() > 0) {
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_12));
							Iterator ite = serisesOtherMap.iterator();
							while (ite.hasNext()) {
								Map.Entry groupEntry = (Map.Entry)ite.next();
								ShelfNode group = groupParent.addChild(groupEntry.getKey());

								Iterator ite0 = ((List)groupEntry.getValue()).iterator();
								while (ite0.hasNext()) {
									BookShelfModels.SkinDao2.SkinDetail bookDto = (BookShelfModels.SkinDao2.SkinDetail)ite0.next();
									ShelfNode bookGroup = group.addChild(bookDto);
									bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
								}
							}
						}

						if (defMap.size() > 0) {
							// シリーズ非設定
							ShelfNode groupParent = adapter.findNode(getString(R.string.book_13));
							for (BookShelfModels.SkinDao2.SkinDetail bookDto : (List<BookShelfModels.SkinDao2.SkinDetail>)defMap) {
								ShelfNode bookGroup = groupParent.addChild(bookDto);
								bookGroup.setSelected(selectedBooks.containsKey(bookDto.getId()));
							}
						}
					}
					break;
				default:
					break;
			}
			// The saved scroll string holds entries split by ENTRY_SEPARATOR, each written as
			// "path:offset". The path is node indices joined by KEY_SEPARATOR, so the entry "0",
			// KEY_SEPARATOR, "2:150" gives an offset of 150 to the third child of the first top
			// group. An entry without ":" throws ArrayIndexOutOfBoundsException, and a non-numeric
			// offset throws NumberFormatException.
			String scrollXS = prefs.getString("bsdb_scrollX", null);
			KReaderLog.debug("scrollX : " + scrollXS);
			if (EpubTextUtils.isEmpty(scrollXS) == false) {
				HashMap scrollX = new HashMap();
				// 保存されたスクロール位置を復元する
				String[] scrolls = scrollXS.split(AppStrings.ENTRY_SEPARATOR);
				for (String s : scrolls) {
					String path[] = s.split(":");
					scrollX.put(path[0], Integer.parseInt(path[1]));
				}

				List<ShelfNode> topGroup = adapter.getRoot().getChildren();
				if (topGroup != null) {
					for (int topIndex = 0; topIndex < topGroup.size(); topIndex++) {
						List<ShelfNode> subGroup = ((ShelfNode)topGroup.get(topIndex)).getChildren();
						if (subGroup != null) {
							for (int subIndex = 0; subIndex < subGroup.size(); subIndex++) {
								// Paths are positions in the tree just rebuilt, not group names.
								// After a sort change or a change in the books, a saved offset
								// lands on whatever node now sits at that position.
								Integer scrollPoint = (Integer)scrollX.get(topIndex + AppStrings.KEY_SEPARATOR + subIndex);
								// A two-level key takes precedence. When it exists, the
								// three-level keys of that subgroup's children are never read.
								if (scrollPoint != null) {
									((ShelfNode)subGroup.get(subIndex)).setScrollX(scrollPoint);
								} else {
									List<ShelfNode> itemNode = ((ShelfNode)subGroup.get(subIndex)).getChildren();
									if (itemNode != null) {
										for (int itemIndex = 0; itemIndex < itemNode.size(); itemIndex++) {
											scrollPoint = (Integer)scrollX.get(topIndex + AppStrings.KEY_SEPARATOR + subIndex + AppStrings.KEY_SEPARATOR + itemIndex);
											if (scrollPoint != null) {
												((ShelfNode)itemNode.get(itemIndex)).setScrollX(scrollPoint);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
		// The expanded-group string is tested only for emptiness, while the section-button value
		// is compared with view ids. A non-empty string with no saved button, or an unknown one,
		// falls through to the collapse branch.
		String tmpScrollSt = prefs.getString("bsdb_expandedGroup", null);
		int tmpScrollMode = prefs.getInt("bsdb_visibleSectionButton", 0);
		if (EpubTextUtils.isEmpty(tmpScrollSt)) {
			adapter.getRoot().setExpanded(true);
			// Capacity and use-count orders always get the _no_chg button variants, whatever state
			// was saved.
			if (newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_CAPACITY || newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_USE) {
				showSectionButton(R.id.section_exp_all_no_chg);
			} else {
				showSectionButton(R.id.section_exp_all);
			}
		} else if (tmpScrollMode == R.id.section_dec_all) {
			if (newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_CAPACITY || newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_USE) {
				adapter.getRoot().setExpanded(false);
				adapter.getRoot().setCollapsed(true);
				showSectionButton(R.id.section_dec_all_no_chg);
			} else {
				// 子階層も含めて格納
				ShelfNode root = adapter.getRoot();
				root.setExpanded(false);
				root.setCollapsed(true);
				List<ShelfNode> subNodes = root.getChildren();
				if (subNodes != null) {
					for (ShelfNode child : subNodes) {
						child.setCollapsed(true);
					}
				}
				showSectionButton(R.id.section_dec_all);
			}
		} else if (tmpScrollMode == R.id.section_exp_all || tmpScrollMode == R.id.section_exp_all_no_chg) {
			// 展開
			adapter.getRoot().setExpanded(true);
			if (newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_CAPACITY || newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_USE) {
				showSectionButton(R.id.section_exp_all_no_chg);
			} else {
				showSectionButton(R.id.section_exp_all);
			}
		} else {
			// 格納
			adapter.getRoot().setExpanded(false);
			adapter.getRoot().setCollapsed(true);
			if (newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_CAPACITY || newOrder == BookshelfBaseActivity.SortOrder.ORDER_BY_USE) {
				showSectionButton(R.id.section_dec_all_no_chg);
			} else {
				showSectionButton(R.id.section_dec_top);
			}
		}

		// Passing null to putString removes the key, so the saved expand state and section button
		// are applied once only. The next call with nothing saved expands everything. The scroll
		// key is not cleared and is reapplied on every call.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("bsdb_expandedGroup", null);
		edit.putInt("bsdb_visibleSectionButton", 0);
		edit.apply();
	}

}
