/*
 * Keeps a local SQLite queue of bookshelf changes for auto-sync. Each edit opens or reuses a
 * pending set row through instructionDao and writes a per-shelf record through itemDao. Edits that
 * touch a shelf's book list also copy that list through settingDao. Writers wrap their DAO calls
 * in one transaction on the shared db, and the edit methods return early unless isAvailable
 * reports sync enabled, a preference that refresh turns off. Pending records are keyed by shelf
 * uuid, sending flag and instruction type; saveEntry and resolveEntry choose between insert,
 * update and delete, and copyBookItems relies on the record saveEntry leaves behind. Other methods
 * clear sending flags, delete sent or empty sets, rebuild the tables, and read sets back as
 * BookshelfGroup trees.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.bookshelf.ui.BookSortMode;
import app.bookshelf.ui.BookshelfSortOrder;
import app.books.api.BookSet;
import app.db.AutoSyncBookDao;
import app.db.AutoSyncBookshelfDao;
import app.db.AutoSyncSetDao;
import app.db.BookDatabase;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfSetDao;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfPlacement;
import util001.framework.init.AppStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookshelfManager {
	private Context context;
	private DatabaseHelper dbHelper;
	/**
	 * Shared by every DAO built on this instance and by each transaction below; Android nests
	 * beginTransaction calls, so if a caller already holds a transaction these writes join it.
	 */
	private SQLiteDatabase db;
	private BookshelfSetDao shelfDao;
	private BookshelfDao2 bookDao;
	private AutoSyncSetDao instructionDao;
	private AutoSyncBookshelfDao itemDao;
	private CoverDao stateDao;
	private AutoSyncBookDao settingDao;
	/**
	 * Loaded once per instance; its getSetId tags every new set and record, and flushPending does
	 * not reload it.
	 */
	private BookSet accountProvider;
	/**
	 * Holds the "_order" sort value and the "_order_change_time" timestamp that createOrderRecord
	 * reads.
	 */
	private SharedPreferences prefs;

	/**
	 * Opens the writable database from the DatabaseHelper singleton and builds every DAO field on
	 * it.
	 */
	public BookshelfManager(Context context) {
		this.context = context;
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
		shelfDao = new BookshelfSetDao(db);
		bookDao = new BookshelfDao2(db);
		instructionDao = new AutoSyncSetDao(db);
		itemDao = new AutoSyncBookshelfDao(db);
		settingDao = new AutoSyncBookDao(db);
		stateDao = new CoverDao(db);
		accountProvider = shelfDao.loadSet();
		prefs = context.getSharedPreferences(
				"bookshelvesSetting", Context.MODE_PRIVATE);
	}

	/**
	 * Works on a caller-owned database; only shelfDao, bookDao, instructionDao and itemDao are
	 * created, so settingDao and stateDao stay null for an instance built this way.
	 */
	public BookshelfManager(Context context, SQLiteDatabase db) {
		this.context = context;
		dbHelper = null;
		this.db = db;
		shelfDao = new BookshelfSetDao(db);
		bookDao = new BookshelfDao2(db);
		instructionDao = new AutoSyncSetDao(db);
		itemDao = new AutoSyncBookshelfDao(db);
		accountProvider = shelfDao.loadSet();
		prefs = context.getSharedPreferences(
				"bookshelvesSetting", Context.MODE_PRIVATE);
	}

	/**
	 * Upserts the pending record for the record's shelf and instruction type. A match is a row
	 * with that shelf id, sending flag DEFAULT_VALUE and the same instruction type. Without a
	 * match the record is attached to the newest pending set and inserted with flag DEFAULT_VALUE,
	 * so callers create or touch that set first; with a match the existing row is updated.
	 */
	private void saveEntry(AutoSyncBookshelfDao.AutoSyncRecord record) {
		String shelfId = record.getShelfId();
		String instructionType = record.getInstructionType();
		if (!itemDao.existsByShelfFlagInstruction(shelfId, AppStrings.DEFAULT_VALUE,
				instructionType)) {
			long entityId = instructionDao.findLatestPending().getId();
			record.setAutoSyncSetId(entityId);
			record.setSendingFlag(AppStrings.DEFAULT_VALUE);
			itemDao.insertRecord(record);
		} else {
			itemDao.updateRecord(record);
		}
	}

	/**
	 * Reconciles a delete record with what is already queued for the shelf. With no DEFAULT_VALUE
	 * row and no ALT_VALUE row, the record is inserted under the newest pending set. With an
	 * ALT_VALUE row only, every row for the shelf is removed along with the set that row pointed
	 * to. With a DEFAULT_VALUE row, the shelf's rows are removed and nothing is inserted.
	 */
	private void resolveEntry(AutoSyncBookshelfDao.AutoSyncRecord record) {
		String shelfId = record.getShelfId();
		if (!itemDao.existsByShelfAndFlag(shelfId, AppStrings.DEFAULT_VALUE)) {
			if (!itemDao.existsByShelfAndFlag(shelfId, AppStrings.ALT_VALUE)) {
				long entityId = instructionDao.findLatestPending().getId();
				record.setAutoSyncSetId(entityId);
				record.setSendingFlag(AppStrings.DEFAULT_VALUE);
				itemDao.insertRecord(record);
			} else {
				// Read before deleteByShelfId, because its set id is needed after the shelf's rows
				// are gone.
				AutoSyncBookshelfDao.AutoSyncRecord toDelete = itemDao
						.findByShelfAndFlag(shelfId, AppStrings.ALT_VALUE);
				itemDao.deleteByShelfId(shelfId);
				instructionDao.deleteById(toDelete.getAutoSyncSetId());
			}
		} else {
			itemDao.deleteByShelfId(shelfId);
		}
	}

	/**
	 * Leaves the shelf-set table holding one row that keeps only the current set name, with null
	 * passed for the other two arguments; with no rows it does nothing.
	 */
	private void flushPending() {
		boolean exists = shelfDao.hasAny();
		if (!exists) {
			return;
		}
		// The name must be read before deleteAll removes it.
		String setName = shelfDao.getBookshelfSetName();
		shelfDao.deleteAll();
		shelfDao.replaceSet(null, setName, null);
	}

	/**
	 * Left-justifies value to width characters for the dump table and cuts longer text to width
	 * characters ending in "...". For width 10 and a 15-character value, 7 characters plus "..."
	 * are kept; with width 3 or less the overlong text is returned whole. A null value prints as
	 * "null".
	 */
	private String padColumn(String value, int width) {
		String padded = String.format("%-" + width + "s", value);
		int len = padded.length();
		if (len <= width) {
			return padded;
		}
		if (width <= 3) {
			return padded;
		}
		padded = padded.substring(0, width - 3) + "...";
		return padded;
	}

	/**
	 * Returns the copied book rows for a set id and record timestamp, or null when sync is off or
	 * there are none, so callers test for null rather than for an empty array.
	 */
	private BookItem[] getRangeItems(long setId, long le) {
		BookItem[] items;
		if (!isAvailable()) {
			return null;
		}

		items = settingDao.findBooks(setId, le);
		if (items == null || items.length <= 0) {
			return null;
		}

		return items;
	}

	/**
	 * Returns the set's records, or null when sync is off or the set has none.
	 */
	private AutoSyncBookshelfDao.AutoSyncRecord[] getItemsFor(long setId) {
		AutoSyncBookshelfDao.AutoSyncRecord[] items;
		if (!isAvailable()) {
			return null;
		}

		items = itemDao.findRecordsBySetId(setId);
		if (items == null || items.length <= 0) {
			return null;
		}

		return items;
	}

	/**
	 * Returns the set's records as ItemRecord objects, or null when sync is off or none exist.
	 */
	private ItemRecord[] getSubItems(long setId) {
		ItemRecord[] items;
		if (!isAvailable()) {
			return null;
		}

		items = itemDao.loadBookshelfItems(setId);
		if (items == null || items.length <= 0) {
			return null;
		}

		return items;
	}

	/**
	 * Builds the shelf order string stored as bookshelfSort: the "_uuid" column of each row from
	 * queryShelvesWithUuid, in cursor order, joined by SEPARATOR, or "" with no rows. The cursor
	 * is closed even if reading fails.
	 */
	private String joinUuids() {
		java.util.List<String> uuids = new java.util.ArrayList<>();
		Cursor cursor = bookDao.queryShelvesWithUuid();
		try {
			while (cursor.moveToNext()) {
				uuids.add(cursor.getString(cursor
						.getColumnIndex("_uuid")));
			}
		} finally {
			cursor.close();
		}
		return uuids.isEmpty() ? "" : TextUtils.join(AppStrings.SEPARATOR,
				uuids);
	}

	/**
	 * Logs the queued sets and their records as fixed-width columns, only when KReaderLog is
	 * enabled. The two header rows are written only for a non-empty result; each set row starts
	 * with "=" and is followed by its records, which getItemsFor leaves out when sync is off.
	 */
	public void dump(String tag) {
		if (!KReaderLog.enabled) {
			return;
		}

		AutoSyncSetDao.AutoSyncSet[] items = null;

		items = instructionDao.findAll();
		itemDao.countRecords();
		if (items != null && items.length > 0) {
			KReaderLog.debug(padColumn(AppStrings.FIRST_COLUMN, 20)
					+ padColumn("Id", 10) + padColumn("SetId", 20)
					+ padColumn("Name", 10) + padColumn("BookshelfSort", 100)
					+ padColumn("InstructionType", 10) + padColumn("UpdateAt", 20));
			KReaderLog.debug(padColumn("Id", 10)
					+ padColumn("AutoSyncSetId", 10)
					+ padColumn("ShelfId", 20) + padColumn("ShelfName", 10)
					+ padColumn("SkinId", 20) + padColumn("BookIds", 100)
					+ padColumn("InstructionType", 10));
		}
		for (AutoSyncSetDao.AutoSyncSet item : items) {
			KReaderLog
					.debug(padColumn("=", 20)
							+ padColumn(String.valueOf(item.getId()), 10)
							+ padColumn(item.getSetId(), 20)
							+ padColumn(item.getSetName(), 10)
							+ padColumn(item.getBookshelfSort(), 100)
							+ padColumn(item.getInstructionType(), 10)
							+ padColumn(String.valueOf(item.getUpdateAt()),
									20));

			AutoSyncBookshelfDao.AutoSyncRecord[] data = getItemsFor(item
					.getId());
			if (data != null && data.length > 0) {
				for (AutoSyncBookshelfDao.AutoSyncRecord data2 : data) {
					KReaderLog.debug(
							padColumn(String.valueOf(data2.getId()), 10)
									+ padColumn(String.valueOf(data2
											.getAutoSyncSetId()), 10)
									+ padColumn(data2.getShelfId(), 20)
									+ padColumn(data2.getShelfName(), 10)
									+ padColumn(data2.getSkinId(), 20)
									+ padColumn(data2.getBookIds(), 100)
									+ padColumn(
											data2.getInstructionType(), 10));
				}
			}

		}
	}

	public void refreshDefault() {
		refresh(true);
	}

	/**
	 * Turns the sync-enabled preference off, so every method that checks isAvailable returns early
	 * until it is set again elsewhere; with view true the shelf-set table is also cut down to its
	 * name by flushPending.
	 */
	public void refresh(boolean view) {
		AppPreferences.setAutoSyncBookshelfSetState(context, false);

		if (view) {
			flushPending();
		}
	}

	/**
	 * Rebuilds the queue tables only while sync is enabled; resetSyncState itself makes no such
	 * check.
	 */
	public void syncShelf() {
		if (!isAvailable()) {
			return;
		}

		resetSyncState();
	}

	/**
	 * Queues a shelf-level change: a fresh set row, then the set's bookshelfSort rewritten with
	 * the current uuid order, passing ALT_VALUE where the book-level edits pass DEFAULT_VALUE.
	 * Both writes commit together or not at all.
	 */
	public void saveSettings() {
		if (!isAvailable()) {
			return;
		}

		db.beginTransaction();
		try {
			instructionDao.insert(createOrderRecord());
			instructionDao.updateBookshelfSort(joinUuids(),
					accountProvider.getSetId(), AppStrings.ALT_VALUE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same pattern as saveSettings, but stores autoOrder through updateInstructionType instead of
	 * the uuid order.
	 */
	public void saveAutoOrder(String autoOrder) {
		if (!isAvailable()) {
			return;
		}

		db.beginTransaction();
		try {
			instructionDao.insert(createOrderRecord());
			instructionDao.updateInstructionType(accountProvider.getSetId(),
					autoOrder, AppStrings.ALT_VALUE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Queues a new set, then stores the uuid order together with sort and order in one update.
	 */
	public void saveShelfInfo(String sort, String order) {
		if (!isAvailable()) {
			return;
		}

		db.beginTransaction();
		try {
			instructionDao.insert(createOrderRecord());
			instructionDao.updateSortAndOrder(joinUuids(),
					accountProvider.getSetId(), sort, AppStrings.ALT_VALUE, order);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Clears the sending flags on set and record rows in one transaction, so neither table is left
	 * half reset.
	 */
	public void clearAll() {
		db.beginTransaction();
		try {
			instructionDao.clearSendingFlags();
			itemDao.resetSendingFlags();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Only calls shelfDao.setAllSendVersion with delSetId inside a transaction.
	 */
	public void removeShelf(Long delSetId) {
		db.beginTransaction();
		try {
			shelfDao.setAllSendVersion(delSetId);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes the listed sets and their records, then resets the remaining sending flags; the flag
	 * reset runs even for a null or empty list. Each element must be a String, since toArray
	 * copies into a String[] and any other type throws ArrayStoreException, which rolls the
	 * transaction back.
	 */
	public void deleteEntries(List deleteInfo) {
		db.beginTransaction();
		try {
			if (deleteInfo != null && deleteInfo.size() > 0) {
				String[] items = (String[]) deleteInfo.toArray(new String[deleteInfo.size()]);
				instructionDao.deleteByIds(items);
				itemDao.deleteBySetIds(items);
			}
			instructionDao.resetSendingFlag();
			itemDao.markSendingDone();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Queues a newly added shelf with all of its fields; the parameter is used as the bookshelf
	 * row key for bookDao and getBookIdsString. A new set is always inserted, and the record is
	 * attached to findLatestPending, which should return that set. The record is inserted directly
	 * with instruction type and sending flag TYPE_VALUE, bypassing saveEntry, and no book rows are
	 * copied.
	 */
	public void addBook(long bookId) {
		String property = AppStrings.TYPE_VALUE;
		String addProperty = AppStrings.DEFAULT_VALUE;
		if (!isAvailable()) {
			return;
		}

		db.beginTransaction();
		try {
			instructionDao.insert(createOrderRecord());
			instructionDao.updateBookshelfSort(joinUuids(),
					accountProvider.getSetId(), AppStrings.DEFAULT_VALUE);
			AutoSyncSetDao.AutoSyncSet entry = instructionDao.findLatestPending();
			AutoSyncBookshelfDao.AutoSyncRecord item = new AutoSyncBookshelfDao.AutoSyncRecord();
			item.setAutoSyncSetId(entry.getId());
			item.setShelfId(bookDao.getUuid(bookId));
			item.setShelfName(bookDao.getName(bookId));
			item.setSetId(accountProvider.getSetId());
			item.setSkinId(bookDao.getSkinId(bookId));
			item.setSkinSettingId(bookDao.getNewSkinId(bookId));
			item.setBookIds(getBookIdsString(bookId));
			item.setCreateDate(FormatUtils.formatEpoch(bookDao.getCreateAt(bookId),
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
			item.setGroupStatus(String.valueOf(BookshelfDao2.GroupKind.UNSETTLED.value));
			item.setAutoOrder(String.valueOf(BookSortMode.ADD.value));
			item.setAutoOrderHistory(String.valueOf(BookSortMode.ADD.value));
			item.setCoverType(String.valueOf(CoverDao.CoverType.NOT_SET.value));
			item.setOriginalId("");
			item.setDisplayFlag(String.valueOf(AppPreferences
					.getBookshelfDisplayCoverVisible(context)));
			// Position and size fields start at DEFAULT_VALUE for a new shelf.
			item.setXPos(addProperty);
			item.setYPos(addProperty);
			item.setWidth(addProperty);
			item.setHeight(addProperty);
			item.setInstructionType(property);
			item.setStyleSize(String.valueOf(bookDao.getStyleSize(bookId)));
			item.setSendingFlag(property);
			itemDao.insertRecord(item);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Queues a cover and book-list edit. If a pending ALT_VALUE record already exists for the
	 * shelf, its set's updateAt is bumped; otherwise a new set is inserted, so saveEntry then
	 * either updates that record or inserts one under the new set.
	 */
	public void updateBook(long bookId) {
		String property = AppStrings.ALT_VALUE;
		String addProperty = AppStrings.DEFAULT_VALUE;
		if (!isAvailable()) {
			return;
		}

		db.beginTransaction();
		try {
			String uuid = bookDao.getUuid(bookId);
			if (!itemDao.existsByShelfFlagInstruction(uuid, addProperty, property)) {
				instructionDao.insert(createOrderRecord());
			} else {
				AutoSyncBookshelfDao.AutoSyncRecord item = itemDao.findByShelfFlagInstruction(
						uuid, addProperty, property);
				instructionDao.updateUpdateAt(item.getAutoSyncSetId(),
						System.currentTimeMillis());
			}
			AutoSyncBookshelfDao.AutoSyncRecord item2 = new AutoSyncBookshelfDao.AutoSyncRecord();
			item2.setShelfId(bookDao.getUuid(bookId));
			item2.setSetId(accountProvider.getSetId());
			// Cover data is looked up by the row id as a string; when there is no cover row, the
			// cover fields stay unset.
			CoverDao.CoverRecord ci = stateDao.findByBookShelfId(String.valueOf(bookId));
			if (ci != null) {
				int type = ci.coverType;
				// V2 and BOOK covers leave the original id unset
				if (CoverDao.CoverType.NOT_SET.value == type) {
					item2.setOriginalId("");
				} else if (CoverDao.CoverType.V1.value == type) {
					item2.setOriginalId(ci.originalId);
				} else if (CoverDao.CoverType.V2.value != type
						&& CoverDao.CoverType.BOOK.value != type
						&& CoverDao.CoverType.LOCAL.value == type) {
					// Of the remaining types only LOCAL reaches here, and its original id becomes
					// the shelf uuid.
					item2.setOriginalId(uuid);
				}
				item2.setCoverType(String.valueOf(type));
				item2.setDisplayFlag(String.valueOf(ci.displayFlag));
				item2.setXPos(String.valueOf(ci.xPos));
				item2.setYPos(String.valueOf(ci.yPos));
				item2.setWidth(String.valueOf(ci.width));
				item2.setHeight(String.valueOf(ci.height));
			}
			item2.setInstructionType(property);
			// saveEntry has to run before copyBookItems, which loads the pending ALT_VALUE record
			// for this shelf and reads its ids.
			saveEntry(item2);

			instructionDao.updateBookshelfSort(joinUuids(),
					accountProvider.getSetId(), AppStrings.DEFAULT_VALUE);
			copyBookItems(bookId);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Queues a rename of the shelf: the same set handling as updateBook, but the record carries
	 * only the name, and the book rows are left alone.
	 */
	public void updateBookInfo(long bookId) {
		String property = AppStrings.ALT_VALUE;
		String addProperty = AppStrings.DEFAULT_VALUE;
		if (!isAvailable()) {
			return;
		}

		db.beginTransaction();
		try {
			String uuid = bookDao.getUuid(bookId);
			if (!itemDao.existsByShelfFlagInstruction(uuid, addProperty, property)) {
				instructionDao.insert(createOrderRecord());
			} else {
				AutoSyncBookshelfDao.AutoSyncRecord item = itemDao.findByShelfFlagInstruction(
						uuid, addProperty, property);
				instructionDao.updateUpdateAt(item.getAutoSyncSetId(),
						System.currentTimeMillis());
			}

			AutoSyncBookshelfDao.AutoSyncRecord item2 = new AutoSyncBookshelfDao.AutoSyncRecord();
			item2.setShelfId(bookDao.getUuid(bookId));
			item2.setShelfName(bookDao.getName(bookId));
			item2.setSetId(accountProvider.getSetId());
			item2.setInstructionType(property);
			saveEntry(item2);

			instructionDao.updateBookshelfSort(joinUuids(),
					accountProvider.getSetId(), AppStrings.DEFAULT_VALUE);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Queues a new set and stores setName on it for the current set id.
	 */
	public void saveShelfName(String setName) {
		if (!isAvailable()) {
			return;
		}

		db.beginTransaction();
		try {
			instructionDao.insert(createOrderRecord());
			instructionDao.updateSetName(setName, accountProvider.getSetId());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Queues skin, display and group changes. The display flag comes from stateDao, with the
	 * cover-visible preference passed as the fallback code; group status is set only when a kind
	 * is found.
	 */
	public void updateBookState(long bookId) {
		String property = AppStrings.ALT_VALUE;
		String addProperty = AppStrings.DEFAULT_VALUE;
		if (!isAvailable()) {
			return;
		}

		db.beginTransaction();
		try {
			String uuid = bookDao.getUuid(bookId);
			if (!itemDao.existsByShelfFlagInstruction(uuid, addProperty, property)) {
				instructionDao.insert(createOrderRecord());
			} else {
				AutoSyncBookshelfDao.AutoSyncRecord item = itemDao.findByShelfFlagInstruction(
						uuid, addProperty, property);
				instructionDao.updateUpdateAt(item.getAutoSyncSetId(),
						System.currentTimeMillis());
			}
			AutoSyncBookshelfDao.AutoSyncRecord item2 = new AutoSyncBookshelfDao.AutoSyncRecord();
			item2.setShelfId(bookDao.getUuid(bookId));
			item2.setShelfName(bookDao.getName(bookId));
			item2.setSetId(accountProvider.getSetId());
			item2.setSkinId(bookDao.getSkinId(bookId));
			item2.setSkinSettingId(bookDao.getNewSkinId(bookId));
			int dCode = AppPreferences.getBookshelfDisplayCoverVisible(context);
			item2.setDisplayFlag(String.valueOf(stateDao.getDisplayFlag(bookId,
					dCode)));
			BookshelfDao2.GroupKind gType = bookDao.getGroupKind(bookId);
			if (gType != null) {
				item2.setGroupStatus(String.valueOf(gType.value));
			}
			item2.setInstructionType(property);
			saveEntry(item2);

			instructionDao.updateBookshelfSort(joinUuids(),
					accountProvider.getSetId(), AppStrings.DEFAULT_VALUE);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Queues a book-list edit for each non-blank id in one transaction. A shelf with no pending
	 * ALT_VALUE record reuses the newest pending set when one exists and inserts a set only when
	 * none does. The sort string and book rows are refreshed after every id.
	 */
	public void addBooks(String[] bookIds) {
		String inst = AppStrings.ALT_VALUE;
		String subInst = AppStrings.DEFAULT_VALUE;
		if (!isAvailable()) {
			return;
		}
		db.beginTransaction();
		try {
			long bookId;
			for (String id : bookIds) {
				if (!EpubTextUtils.isBlank(id)) {
					// A non-numeric id throws here before success is marked, so the whole batch is
					// rolled back.
					bookId = Long.parseLong(id);
					String ref = bookDao.getUuid(bookId);
					if (!itemDao.existsByShelfFlagInstruction(ref, subInst,
							inst)) {
						if (!instructionDao.hasPending()) {
							instructionDao.insert(createOrderRecord());
						} else {
							AutoSyncSetDao.AutoSyncSet item = instructionDao
									.findLatestPending();
							instructionDao.updateUpdateAt(item.getId(),
									System.currentTimeMillis());
						}
					} else {
						AutoSyncBookshelfDao.AutoSyncRecord item = itemDao
								.findByShelfFlagInstruction(ref, subInst,
										inst);
						instructionDao.updateUpdateAt(item.getAutoSyncSetId(),
								System.currentTimeMillis());
					}
					AutoSyncBookshelfDao.AutoSyncRecord item2 = new AutoSyncBookshelfDao.AutoSyncRecord();
					item2.setShelfId(bookDao.getUuid(bookId));
					item2.setSetId(accountProvider.getSetId());
					item2.setBookIds(getBookIdsString(bookId));
					item2.setInstructionType(inst);
					saveEntry(item2);

					instructionDao.updateBookshelfSort(joinUuids(),
							accountProvider.getSetId(), AppStrings.DEFAULT_VALUE);
					copyBookItems(bookId);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Queues the shelf's style size with the same set reuse rule as addBooks, then refreshes the
	 * book rows.
	 */
	public void updateBookMeta(long bookId) {
		String property = AppStrings.ALT_VALUE;
		String addProperty = AppStrings.DEFAULT_VALUE;
		if (!isAvailable()) {
			return;
		}

		db.beginTransaction();
		try {
			String uuid = bookDao.getUuid(bookId);
			if (!itemDao.existsByShelfFlagInstruction(uuid, addProperty, property)) {
				if (!instructionDao.hasPending()) {
					instructionDao.insert(createOrderRecord());
				} else {
					AutoSyncSetDao.AutoSyncSet item = instructionDao.findLatestPending();
					instructionDao.updateUpdateAt(item.getId(),
							System.currentTimeMillis());
				}
			} else {
				AutoSyncBookshelfDao.AutoSyncRecord item = itemDao.findByShelfFlagInstruction(
						uuid, addProperty, property);
				instructionDao.updateUpdateAt(item.getAutoSyncSetId(),
						System.currentTimeMillis());
			}
			AutoSyncBookshelfDao.AutoSyncRecord item2 = new AutoSyncBookshelfDao.AutoSyncRecord();
			item2.setShelfId(bookDao.getUuid(bookId));
			item2.setSetId(accountProvider.getSetId());
			item2.setInstructionType(property);
			item2.setStyleSize(String.valueOf(bookDao.getStyleSize(bookId)));
			saveEntry(item2);
			instructionDao.updateBookshelfSort(joinUuids(),
					accountProvider.getSetId(), AppStrings.DEFAULT_VALUE);
			copyBookItems(bookId);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Queues the given order values exactly as passed, with the same set reuse rule as addBooks,
	 * then refreshes the book rows.
	 */
	public void updateBookAttributes(long bookId, String autoOrder,
			String autoOrderHistory, String manualOrderTime) {
		String property = AppStrings.ALT_VALUE;
		String addProperty = AppStrings.DEFAULT_VALUE;
		if (!isAvailable()) {
			return;
		}
		db.beginTransaction();
		try {
			String uuid = bookDao.getUuid(bookId);
			if (!itemDao.existsByShelfFlagInstruction(uuid, addProperty, property)) {
				if (!instructionDao.hasPending()) {
					instructionDao.insert(createOrderRecord());
				} else {
					AutoSyncSetDao.AutoSyncSet item = instructionDao.findLatestPending();
					instructionDao.updateUpdateAt(item.getId(),
							System.currentTimeMillis());
				}
			} else {
				AutoSyncBookshelfDao.AutoSyncRecord item = itemDao.findByShelfFlagInstruction(
						uuid, addProperty, property);
				instructionDao.updateUpdateAt(item.getAutoSyncSetId(),
						System.currentTimeMillis());
			}
			AutoSyncBookshelfDao.AutoSyncRecord item2 = new AutoSyncBookshelfDao.AutoSyncRecord();
			item2.setShelfId(bookDao.getUuid(bookId));
			item2.setSetId(accountProvider.getSetId());
			item2.setInstructionType(property);
			item2.setAutoOrder(autoOrder);
			item2.setAutoOrderHistory(autoOrderHistory);
			item2.setManualOrderTime(manualOrderTime);
			saveEntry(item2);

			instructionDao.updateBookshelfSort(joinUuids(),
					accountProvider.getSetId(), AppStrings.DEFAULT_VALUE);
			copyBookItems(bookId);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes the set and record rows selected by their sending flag, both in one transaction.
	 */
	public void clearLocal() {
		db.beginTransaction();
		try {
			instructionDao.deleteBySendingFlag();
			itemDao.deleteSendingFlagged();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Queues removal of a shelf by uuid. When neither flag has a row for it, a new set is created
	 * first so resolveEntry can attach the delete record to it. Otherwise resolveEntry cancels
	 * what is already queued; for example, a shelf with only an ALT_VALUE record loses that record
	 * and its set, and nothing is inserted.
	 */
	public void markDeleted(String shelfId) {
		String addProperty = AppStrings.DEFAULT_VALUE;
		if (!isAvailable()) {
			return;
		}
		db.beginTransaction();
		try {
			if (!itemDao.existsByShelfAndFlag(shelfId, addProperty)) {
				if (!itemDao.existsByShelfAndFlag(shelfId,
						AppStrings.ALT_VALUE)) {
					instructionDao.insert(createOrderRecord());
					instructionDao.updateBookshelfSort(joinUuids(),
							accountProvider.getSetId(), AppStrings.DEFAULT_VALUE);
				}
			}
			AutoSyncBookshelfDao.AutoSyncRecord item = new AutoSyncBookshelfDao.AutoSyncRecord();
			item.setShelfId(shelfId);
			item.setSetId(accountProvider.getSetId());
			item.setInstructionType("3");
			resolveEntry(item);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes each set of instruction type DEFAULT_VALUE that no record points to; sets of other
	 * types are kept even when empty.
	 */
	public void removeEmpty() {
		db.beginTransaction();
		try {
			AutoSyncSetDao.AutoSyncSet[] units = instructionDao.findAll();
			for (AutoSyncSetDao.AutoSyncSet set : units) {
				if (AppStrings.DEFAULT_VALUE.equals(
						set.getInstructionType())) {
					int itemCount = itemDao.findRecordsBySetId(set.getId()).length;
					if (itemCount <= 0) {
						instructionDao.deleteById(set.getId());
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns accountProvider's count as loaded at construction.
	 */
	public Integer getShelfId() {
		return accountProvider.getCount();
	}

	/**
	 * Builds the sync tree: each set gets its records, and each record gets the book rows matched
	 * by set id and its timestamp, or an empty list. Sets without records are returned with no
	 * bookshelves attached; null is returned when sync is off or there are no sets.
	 */
	public BookshelfGroup[] getBookshelves() {
		if (!isAvailable()) {
			return null;
		}
		BookshelfGroup[] items = instructionDao.findAllUnits();
		if (items.length <= 0) {
			return null;
		}
		for (BookshelfGroup item : items) {
			ItemRecord[] data = getSubItems(item.getId());
			if (data == null) {
				continue;
			}
			item.setBookshelves(Arrays.asList(data));
			for (ItemRecord data2 : data) {
				BookItem[] info = getRangeItems(item.getId(), data2.getTimeStamp());
				if (info == null) {
					data2.setBooks(new ArrayList<BookItem>());
				} else {
					data2.setBooks(Arrays.asList(info));
				}
			}
		}
		return items;
	}

	/**
	 * Returns the shelf's book uuids joined by SEPARATOR, or "" for an empty shelf. Placement info
	 * is refreshed from bookDao and a new SkinDao2 before the uuids are read.
	 */
	public String getBookIdsString(long bookshelfId) {
		BookshelfDao _bookshelfDao = new BookshelfDao(db);
		ShelfPlacement shelfPlacement = new ShelfPlacement();
		shelfPlacement.refreshPlacingInfo(context, bookDao, new SkinDao2(db));
		String[] arrBookIds = _bookshelfDao.getBookUuids(bookshelfId);
		if (arrBookIds.length == 0) {
			return "";
		}
		return EpubTextUtils.joinStrings(arrBookIds, AppStrings.SEPARATOR);
	}

	/**
	 * Builds an unsent set row stamped with the current time that carries the sort order saved in
	 * prefs, CREATE_AT when none is saved. The manual order time is added only when
	 * "_order_change_time" is non-zero, so an order that was never changed leaves it unset.
	 */
	private AutoSyncSetDao.AutoSyncSet createOrderRecord() {
		AutoSyncSetDao.AutoSyncSet item = new AutoSyncSetDao.AutoSyncSet();
		item.setSetId(accountProvider.getSetId());
		item.setInstructionType(AppStrings.DEFAULT_VALUE);
		item.setUpdateAt(System.currentTimeMillis());
		item.setSendingFlag(AppStrings.DEFAULT_VALUE);
		item.setAutoOrder(String.valueOf(prefs.getInt(
				"_order",
				BookshelfSortOrder.CREATE_AT.getValue())));
		long changeTime = prefs.getLong(
				"_order_change_time", 0L);
		if (0 != changeTime) {
			item.setManualOrderTime(FormatUtils.formatEpoch(
					changeTime, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
		}
		return item;
	}

	/**
	 * Replaces the copied book rows for the shelf's pending ALT_VALUE record: existing rows for
	 * that set, record and shelf are deleted, then one row is inserted per book in the shelf.
	 */
	private void copyBookItems(long bookshelfId) {
		List<BookshelfDao.BookRecord> records = new BookshelfDao(db).getBooksInBookshelf(bookshelfId);
		BookDatabase bookDatabase = new BookDatabase(db);
		final String shelfId = bookDao.getUuid(bookshelfId);
		AutoSyncBookshelfDao.AutoSyncRecord item = itemDao.findByShelfFlagInstruction(shelfId, AppStrings.DEFAULT_VALUE,
				AppStrings.ALT_VALUE);
		settingDao.deleteBook(item.getAutoSyncSetId(), item.getId(),
				String.valueOf(bookshelfId));
		for (BookshelfDao.BookRecord record : records) {
			String uuid = record.getUuid();
			// The book record's id is formatted as the insert time.
			String insTime = FormatUtils.formatEpoch(record.getId(),
					"yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
			// A book with EMPTY_UUID gets an entry with an empty id; any other book stores the
			// product id found for its uuid.
			if (AppStrings.EMPTY_UUID.equals(uuid)) {
				settingDao.insertBookEntry(item.getAutoSyncSetId(), item.getId(),
						String.valueOf(bookshelfId), "",
						insTime, AppStrings.DEFAULT_VALUE);
			} else {
				String skinId = bookDatabase.findProductId(uuid);
				settingDao.insertBook(item.getAutoSyncSetId(),
						item.getId(), String.valueOf(bookshelfId), skinId,
						insTime, AppStrings.DEFAULT_VALUE);
			}
		}
	}

	/**
	 * Rebuilds the set, record and book tables in one transaction, which empties the queue. Only
	 * after the commit is BookshelfSyncManager asked to refresh the view with false.
	 */
	public void resetSyncState() {
		db.beginTransaction();
		try {
			instructionDao.recreateTable();
			itemDao.createTable();

			settingDao.recreateTable();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		BookshelfSyncManager.getInstance(context).refreshBookshelfView(false);
	}

	/**
	 * Records the server's update version after a successful send as the set's send version.
	 */
	public void saveSyncTime(Long updateVersion) {
		// A null version leaves the stored send version unchanged.
		if (updateVersion != null) {
			shelfDao.setUpdateSendVersion(accountProvider.getSetId(), updateVersion);
		}
	}

	/**
	 * Reads the preference that refresh clears; gated methods check it on each call, not once at
	 * construction.
	 */
	private boolean isAvailable() {
		return AppPreferences.isAutoSyncBookshelfSetState(context);
	}

}
