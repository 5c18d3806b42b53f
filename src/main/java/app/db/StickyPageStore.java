/*
 * Stores a book's sticky bookmarks in the sticky table, keyed by a uuid and a page uri. The
 * prefixMatch flag, fixed at construction, chooses between exact page uri matching and LIKE prefix
 * matching, and in prefix mode the lookup uri is first cut at the page uri separator by
 * trimPageUri. Every insert goes through insertSticky, which maps a progress of -1.0 to a null
 * column, and replaceAll and mergeList fill a null or NaN progress from the row already stored for
 * that page before rewriting it. deleteOne opens its own transaction, which nests inside the ones
 * opened by deleteNames and mergeList.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.books.api.Bookmark;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import util001.framework.init.AppStrings;

/**
 * Data store for the sticky bookmarks of a book.
 */
public class StickyPageStore implements ShelfDataStore {

	protected SQLiteDatabase db;
	/**
	 * Stays false when the one-argument constructor is used, so every page lookup then compares
	 * the uri exactly.
	 */
	private boolean prefixMatch;

	public StickyPageStore(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * @param db the database
	 * @param prefixMatch use prefix match for the page uri (_page_uri LIKE page_uri || '%')
	 */
	public StickyPageStore(SQLiteDatabase db, boolean prefixMatch) {
		this.db = db;
		this.prefixMatch = prefixMatch;
	}

	/**
	 * Keeps only the text before the first separator, so a uri made of A, the separator and B
	 * becomes A; null, empty or separator-free input is returned unchanged.
	 */
	private static String trimPageUri(String pageUri){
		if (EpubTextUtils.isNullOrEmpty(pageUri) == false
				&& pageUri.contains(AppStrings.PAGE_URI_SEPARATOR)) {
			int loc = pageUri.indexOf(AppStrings.PAGE_URI_SEPARATOR);
			pageUri = pageUri.substring(0, loc);
		}
		return pageUri;
	}

	private String updateProgressSql(){
		// LIKE ? || '%' matches every stored uri that begins with the bound value; only rows whose
		// progress is still null are updated, so a stored progress is kept.
		return prefixMatch ?
				"UPDATE sticky SET _sticky_progress = ? WHERE _sticky_progress IS NULL AND _uuid = ? AND _page_uri LIKE ? || '%'" :
				"UPDATE sticky SET _sticky_progress = ? WHERE _sticky_progress IS NULL AND _uuid = ? AND _page_uri = ?";
	}

	private String updateNameSql(){
		return prefixMatch ?
				"UPDATE sticky SET _name = ? WHERE _uuid = ? AND _page_uri LIKE ? || '%'" :
				"UPDATE sticky SET _name = ? WHERE _uuid = ? AND _page_uri = ?";
	}

	private String countByUuidSql(){
		return "SELECT COUNT(_id) FROM sticky WHERE _uuid = ?";
	}

	private String countByPageSql(){
		return prefixMatch ?
				"SELECT COUNT(_id) FROM sticky WHERE _uuid = ? AND _page_uri LIKE ? || '%'" :
				"SELECT COUNT(_id) FROM sticky WHERE _uuid = ? AND _page_uri = ?";
	}

	private String selectAllSql(){
		// Under SQLite's ascending order, rows with a null progress sort first, and ties are
		// broken by the time they were added.
		return "SELECT * FROM sticky WHERE _uuid = ? ORDER BY _sticky_progress , _added_at ASC";
	}

	private String selectRecentSql(){
		// Same ordering as selectAllSql, but capped at 100 rows.
		return "SELECT * FROM sticky WHERE _uuid = ? ORDER BY _sticky_progress , _added_at ASC LIMIT 100";
	}

	private String selectByPageSql(){
		return prefixMatch ?
				"SELECT * FROM sticky WHERE _uuid = ? AND _page_uri LIKE ? || '%'" :
				"SELECT * FROM sticky WHERE _uuid = ? AND _page_uri = ?";
	}

	private String selectProgressSql(){
		return prefixMatch ?
				"SELECT _sticky_progress FROM sticky WHERE _uuid = ? AND _page_uri LIKE ? || '%'" :
				"SELECT _sticky_progress FROM sticky WHERE _uuid = ? AND _page_uri = ?";
	}

	/**
	 * Only the prefix branch trims the uri; the exact branch binds it as given.
	 */
	private Cursor queryProgressCursor(String uuid, String pageUri) {
		return prefixMatch ?
				db.rawQuery(selectProgressSql(), new String[]{ uuid, trimPageUri(pageUri) }) :
				db.rawQuery(selectProgressSql(), new String[]{ uuid, pageUri });
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails; applyLayout reports that -1
	 * as failure.
	 */
	private long insertSticky(String uuid, String name, String pageUri,
							  int pageNumber, double progress,
							  long added){
		ContentValues cv = new ContentValues();

		cv.put("_uuid", uuid);
		cv.put("_name", name);
		cv.put("_page_uri", pageUri);
		cv.put("_page_number", pageNumber);
		// -1.0 means no progress and is stored as null
		cv.put("_sticky_progress", -1.0 == progress ? null : progress);
		cv.put("_added_at", added);

		return db.insert("sticky", null, cv);
	}

	/**
	 * Casts each element to Integer and deletes the sticky rows whose _id is in that set, using
	 * one IN clause with one placeholder per element; a non-Integer element throws
	 * ClassCastException.
	 */
	@Override
	public void insertAll(List pageList){
		String[] keys = new String[pageList.size()];
		int size = keys.length;
		for(int i = 0; i < size; ++i){
			keys[i] = ((Integer)pageList.get(i)).toString();
		}

		db.delete("sticky",
				DatabaseHelper.buildInClause("_id", size), keys);
	}

	@Override
	public void replaceAll(String uuid, List bookmarkList) {

		// Entries without a usable progress take the progress stored for their page.
		for(Object obj : bookmarkList){
			Bookmark bookmark = (Bookmark)obj;

			// The stored progress is read before deleteOne runs below, because after the delete it
			// can no longer be looked up.
			if(bookmark.getStickyProgress() == null || bookmark.getStickyProgress().isNaN()){
				Cursor cursor = queryProgressCursor(uuid, bookmark.getPageUri());
				try{
					cursor.moveToFirst();
					// The count check keeps getDouble off an empty cursor, on which moveToFirst
					// has found no row.
					if(cursor.getCount() > 0){
						if(DatabaseHelper.getDouble(cursor, "_sticky_progress") != null) {
							double progress = DatabaseHelper.getDouble(cursor, "_sticky_progress");
							bookmark.setStickyProgress(progress);
						}
					}
				}finally{
					cursor.close();
				}
			}
		}

		// Removes every sticky for the uuid and then reinserts the list; a null progress is passed
		// as -1.0 and so stored as null.
		deleteOne(uuid);
		for(Object obj : bookmarkList){
			Bookmark bookmark = (Bookmark)obj;
			String name = bookmark.getName();
			String loc = bookmark.getPageUri();
			int page_number = bookmark.getPageNumber();
			Double sticky_progress = bookmark.getStickyProgress(); // some will be null
			long added = bookmark.getAddedDate().getTime();

			insertSticky(uuid, name, loc, page_number,
					sticky_progress == null ? -1.0 : sticky_progress, added);
		}
	}

	@Override
	public void deleteNames(String[] uuids) {
		// deleteOne's own transaction nests inside this one, so an exception in any delete rolls
		// back the whole batch.
		db.beginTransaction();
		try {
			for(int i = 0, size = uuids.length; i < size; i++)
				deleteOne(uuids[i]);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void mergeList(String uuid, List bookmarkList){
        db.beginTransaction();
        try{
        	for(Object obj : bookmarkList){
				Bookmark bookmark = (Bookmark)obj;

				// A page that already has a sticky is replaced only when the stored one is older,
				// and otherwise continue skips the entry; a page with no stored sticky goes
				// straight to the insert.
				if(matchPair(uuid, bookmark.getPageUri())){
					// only replace a stored sticky that is older
					if(isStickyBefore(uuid, bookmark.getPageUri(), bookmark.getAddedDate())) {

						// Entries without a usable progress take the progress stored for their page.
						if(bookmark.getStickyProgress() == null || bookmark.getStickyProgress().isNaN()){
							Cursor cursor = queryProgressCursor(uuid, bookmark.getPageUri());
							try{
								cursor.moveToFirst();
								if(cursor.getCount() > 0){
									if(DatabaseHelper.getDouble(cursor, "_sticky_progress") != null) {
										double progress = DatabaseHelper.getDouble(cursor, "_sticky_progress");
										bookmark.setStickyProgress(progress);
									}
								}
							}finally{
								cursor.close();
							}
						}

						// hasPair deletes the stored rows for this page after their progress has
						// been read, so the insert below replaces them rather than adding a second
						// sticky.
						hasPair(uuid, bookmark.getPageUri());

					}
					else
						continue;
				}
				
				insertSticky(uuid, bookmark.getName(), bookmark.getPageUri(), bookmark.getPageNumber(),
						bookmark.getStickyProgress() == null ? -1.0 : bookmark.getStickyProgress(),
						bookmark.getAddedDate().getTime());

			}
        	db.setTransactionSuccessful();
        }
        finally{
        	db.endTransaction();
        }
	}

	@Override
	public void deleteOne(String uuid){
        db.beginTransaction();
        try{
			// Zero matching rows is not an error; the transaction still commits.
			db.delete("sticky", "_uuid = ?", new String[] { uuid });
            db.setTransactionSuccessful();
        }
        finally{
        	db.endTransaction();
        }
	}

	@Override
	public boolean exists(String uuid){
		// True from 100 rows upward, so 100 rows gives true and 99 gives false; isEnabled needs
		// more than 100.
		int rows = countFor(uuid);
		return 100 <= rows;
	}

	@Override
	public List queryPairs(String uuid, String defaultName){
		List sticky_list = queryList(uuid);
		
		// create a default sticky if none is found
		if (1 <= sticky_list.size())
			return sticky_list;
		else
			sticky_list.add(Bookmark.createDefault(defaultName));
			
		return sticky_list;
	}

	@Override
	public List queryList(String uuid){
		List sticky_list = new ArrayList();

		Cursor cursor = db.rawQuery(selectAllSql(), new String[] { uuid });

		try {
			while (cursor.moveToNext()) {
				sticky_list.add(new Bookmark(cursor));
			}
		} finally {
			cursor.close();
		}

		return sticky_list;
	}
	
	@Override
	public int countFor(String uuid) {
		// COUNT always yields one row, so getInt(0) is valid even for an unknown uuid, which gives
		// 0.
		Cursor row = db.rawQuery(countByUuidSql(), new String[] { uuid });
		try{
		 	row.moveToFirst();
	    	return row.getInt(0);
		}
		finally {
			row.close();
		}
	}

	@Override
	public boolean isEnabled(String uuid) {
    	int rows = countFor(uuid);
	    // Strictly greater than 100, so 100 rows gives false here but true in exists.
	    return 100 < rows;
	}

	@Override
	public List listFor(String uuid){
        // Same rows and order as queryList, but at most 100.
        List<Bookmark> page = new ArrayList<Bookmark>();

        Cursor r = db.rawQuery(selectRecentSql(), new String[] { uuid });

        try {
            while (r.moveToNext()) {
                page.add(new Bookmark(r));
            }
        }finally {
            r.close();
        }

        return page;

	}

	@Override
	public void updateFields(String uuid, String pageUri, String name){
		// In prefix mode the trimmed uri can match several rows, and all of them are renamed.
		if(prefixMatch) pageUri = trimPageUri(pageUri);
		db.execSQL(updateNameSql(), new String[]{ name, uuid, pageUri });
	}

	@Override
	public boolean hasPair(String uuid, String pageUriThiz){
		// Deletes rather than queries, and returns true when at least one row for the page was
		// removed.
		int rowsDeleted = prefixMatch ?
				db.delete("sticky", "_uuid = ? AND _page_uri LIKE ? || '%'",
					new String[] { uuid, trimPageUri(pageUriThiz)}) :
				db.delete("sticky", "_uuid = ? AND _page_uri = ?",
						new String[] { uuid, pageUriThiz });

		if (0 == rowsDeleted)
			return false;
		else
			return true;
	}

	@Override
	public boolean matchPair(String uuid, String pageUri) {
		// Uses the same page matching as hasPair and isStickyBefore, so all three see the same
		// rows for a given uri.
		if(prefixMatch) pageUri = trimPageUri(pageUri);
		Cursor cursor = db.rawQuery(countByPageSql(), new String[]{ uuid, pageUri });

		try {
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			return count > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The name is a string resource formatted with countFor plus one, so 4 stored rows give 5;
	 * insertion uses the current time as the added date.
	 */
	@Override
	public boolean applyLayout(String uuid, String pageLoc, int pageNumber, int pageNumbers, Context context){

        // bookmark name format string resource
        String name = context.getString(2131755157,
        		String.valueOf(1 + this.countFor(uuid)));
        boolean success = true;

        double stickyProgress = -1.0;
		// Zero or negative pageNumbers leaves the progress at -1.0, so the column is stored as
		// null and the name gets no progress text.
		if(pageNumbers>0) {
			stickyProgress = Bookmark.calculateProgress(pageNumber, pageNumbers);
			name += AppStrings.PROGRESS_PREFIX
					+ Bookmark.formatProgress(stickyProgress)
					+ AppStrings.PROGRESS_SUFFIX;
		}

        long row = insertSticky(uuid, name, pageLoc, pageNumber, stickyProgress,
                System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 only on failure, which is the only case reported as
        // false.
        if(-1 == row){
        	success = false;
        }
        return success;
	}

	/**
	 * @return true if the stored sticky was added before the given date, or false otherwise
	 */
	public boolean isStickyBefore(String uuid, String pageLoc, Date date){
		// In prefix mode several rows can match, and only the first row the cursor returns is
		// compared.
		if(prefixMatch) pageLoc = trimPageUri(pageLoc);
		Cursor cursor = db.rawQuery(selectByPageSql(),
				new String[]{ uuid, pageLoc });

		try{
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				Bookmark bookmark = new Bookmark(cursor);
				// before is strict, so an equal added time returns false, and mergeList then skips
				// the entry.
				if(bookmark.getAddedDate().before(date))
					return true;
			}
		}
		finally{
			cursor.close();
		}

		return false;
	}

	@Override
	public void setWeight(String uuid, String pageUri, double weight){
		if(prefixMatch) pageUri = trimPageUri(pageUri);
		// The weight is bound as its String.valueOf text, so 0.25 becomes "0.25"; only rows whose
		// progress is still null change, so a second call for the same page has no effect.
		String strWeight = String.valueOf(weight);
		db.execSQL(updateProgressSql(), new String[]{
				strWeight , uuid, pageUri });
	}

}
