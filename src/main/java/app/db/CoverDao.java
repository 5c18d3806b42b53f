/*
 * Reads and writes rows of the SQLite cover table, keyed by bookshelf id, through the database
 * handle given at construction. findByBookShelfId maps the first matching row into a CoverRecord,
 * and saveCover uses that lookup to choose between an INSERT and an UPDATE. insertCover and
 * insertDefaultCover insert without any lookup. CoverType and DisplayFlag supply the integer codes
 * stored in _cover_type and _display_flg.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;

import util001.framework.init.AppStrings;

public class CoverDao {
	private final SQLiteDatabase db;
	/**
	 * Holds one row's values as filled by findByBookShelfId; it carries no shelf id of its own.
	 */
	public static class CoverRecord {
		public int coverType;
		public String originalId;
		public int displayFlag;
		public int xPos;
		public int yPos;
		public int width;
		public int height;
		public float ratio;	
	}

	public enum CoverType {
		/**
		 * The declaration order differs from the stored codes, for example V1.ordinal() is 1 but
		 * its value is 3, so read and write value rather than ordinal().
		 */
		NOT_SET(0), V1(3), V2(4), BOOK(1), LOCAL(2);
		public int value;
		private CoverType(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}
	
	public enum DisplayFlag {
		HIDE(0), DISPLAY(1);
		public int value;
		private DisplayFlag(int value) {
			this.value = value;
		}
	}

	
	public CoverDao(SQLiteDatabase db) {
		super();
		this.db = db;
	}

	/**
	 * Removes every row with this shelf id, however many there are.
	 */
	public void deleteByBookShelfId(String bookShelfId){
		// a null id matches no row
		if (bookShelfId == null) {
			return;
		}
		db.delete("cover", "_book_shelf_id = ?", new String[]{ bookShelfId });
	}
	
	public static String defaultRatio = "1";

	/**
	 * Zeroes position and size and sets the ratio to AppStrings.DEFAULT_COVER_VALUE; with no
	 * existence check, calling it twice for one shelf leaves two rows.
	 */
	public void insertDefaultCover(String bookShelfId ,int coverType ,String originalId ,int displayFlag){
    	final ContentValues values = new ContentValues();
    	values.put("_book_shelf_id", bookShelfId);
    	values.put("_cover_type", coverType);
    	values.put("_cover_original_id", originalId);
    	values.put("_display_flg", displayFlag);
    	values.put("_x_pos", 0);
    	values.put("_y_pos", 0);
    	values.put("_width", 0);
    	values.put("_height", 0);
    	values.put("_ratio", AppStrings.DEFAULT_COVER_VALUE);
    	db.insert("cover", null, values);
	}


	public CoverRecord findByBookShelfId(String bookShelfId ) {
		CoverRecord data = null;
		final Cursor cursor = db.rawQuery(
			"SELECT * "
		  + " FROM    cover "
		  + " WHERE    _book_shelf_id = ?",

		  new String[]{ bookShelfId });
		try{
			 // Only the first matching row is read; with no match the method returns null, which
			 // saveCover and resetCoverType take to mean the shelf has no cover row yet.
			 if ( cursor.getCount() != 0 ) {
				 cursor.moveToFirst() ;
				 data = new CoverRecord();
				 data.coverType = cursor.getInt(cursor.getColumnIndex("_cover_type"));
				 data.originalId = cursor.getString(cursor.getColumnIndex("_cover_original_id"));
				 data.displayFlag = cursor.getInt(cursor.getColumnIndex("_display_flg"));
				 data.xPos =  cursor.getInt(cursor.getColumnIndex("_x_pos"));
				 data.yPos =  cursor.getInt(cursor.getColumnIndex("_y_pos"));
				 data.width = cursor.getInt(cursor.getColumnIndex("_width"));
				 data.height = cursor.getInt(cursor.getColumnIndex("_height"));
				 data.ratio = cursor.getFloat(cursor.getColumnIndex("_ratio"));

			 }
		}finally{
			cursor.close();
		}

		return data;

	}

	//カバー表示フラグの更新
	public void updateDisplayFlag(String bookShelfId ,int displayFlag) {
		// Changes every row for the shelf and does nothing when none exists; it never inserts.
		db.execSQL(""
			+ " UPDATE cover SET "
			+ "_display_flg = ? "
			+ " WHERE _book_shelf_id = ?",
			new String[] { String.valueOf(displayFlag), bookShelfId });
	}
	
	public void insertCover( long bookShelfId ,int coverType ,String originalId ,int displayFlag ,String x ,String y ,
							String width ,String height, String ratio)
	{
    	final ContentValues values = new ContentValues();
    	values.put("_book_shelf_id", bookShelfId);
    	values.put("_cover_type", coverType);
    	values.put("_cover_original_id", originalId);
    	values.put("_display_flg", displayFlag);
    	values.put("_x_pos", x);
    	values.put("_y_pos", y);
    	values.put("_width",width);    	
    	values.put("_height", height);	
    	values.put("_ratio", ratio);	
    	db.insert("cover", null, values);
	}
	
	public void updateCover( long bookShelfId , int coverType ,String originalId ,int displayFlag ,
			String x ,String y ,String width ,String height, String ratio){

		final ContentValues values = new ContentValues();
		values.put("_cover_type", coverType);
    	values.put("_cover_original_id", originalId);
    	values.put("_display_flg", displayFlag);
    	values.put("_x_pos", x);
    	values.put("_y_pos", y);
    	values.put("_width",width);    	
    	values.put("_height", height); 
    	values.put("_ratio", ratio);	
		// The long id is turned into text for the WHERE argument; when no row matches, nothing is
		// written.
		db.update("cover", values, "_book_shelf_id = ?",
			new String[] { String.valueOf( bookShelfId ) });
	}
	
	public void saveCover( String bookShelfId , int coverType ,String originalId ,RectF rect ,Float ratio ){
		
		CoverRecord data = findByBookShelfId( bookShelfId );

		if ( data == null )
		{
			// Width and height come from the rect edges and are truncated, so left 10.7 and right
			// 110.2 store x 10 and width (int)99.5 = 99; both branches set _display_flg to
			// AppStrings.DEFAULT_COVER_VALUE, not a passed flag.
			db.execSQL(""
				+ "INSERT INTO cover"
				+ " (_book_shelf_id"
				+ ", _cover_type"
				+ ", _cover_original_id"
				+ ", _display_flg"
				+ ", _x_pos"
				+ ", _y_pos"
				+ ", _width"
				+ ", _height"
				+ ", _ratio)"
				+ "  VALUES ((?), (?), (?), (?), (?), (?), (?), (?),(?))"
				+ ";"
				,new String[] { bookShelfId ,String.valueOf( coverType ) ,originalId ,
								AppStrings.DEFAULT_COVER_VALUE ,String.valueOf( (int)rect.left ) ,String.valueOf( (int)rect.top ) ,
								String.valueOf( (int)(rect.right - rect.left) ) , String.valueOf( (int)(rect.bottom - rect.top) ) , String.valueOf( ratio )  });
		}else{
			// The shelf id is bound last because its placeholder sits in the WHERE clause after
			// the nine SET values.
			db.execSQL(""
			+ " UPDATE cover SET "
			+ "_cover_type = ? ,"
			+ "     _cover_original_id = ?,"
			+ "     _display_flg = ?,"
			+ "     _x_pos = ?,"
			+ "     _y_pos = ?,"
			+ "     _width = ?,"
			+ "     _height = ?,"
			+ "     _ratio = ?" 
			+ " WHERE _book_shelf_id = ?"
			,new String[] {  String.valueOf( coverType ) ,originalId ,
							AppStrings.DEFAULT_COVER_VALUE ,String.valueOf( (int)rect.left ) ,String.valueOf( (int)rect.top ) ,
							String.valueOf( (int)(rect.right - rect.left) ) , String.valueOf( (int)(rect.bottom-rect.top) ) , String.valueOf( ratio )  ,bookShelfId });

		}
	}

    public void deleteAll() {
    	db.delete("cover", null, null);
    }

	/**
	 * The lookup first makes the UPDATE run only when a row exists; only _cover_type is set to 0,
	 * the NOT_SET code, leaving geometry and original id as they were.
	 */
	public void resetCoverType(long bookShelfId) {
		CoverRecord data = findByBookShelfId(String.valueOf(bookShelfId));
		if (data != null) {
			db.execSQL(""
			+ " UPDATE cover SET " +
			"_cover_type = '0' " +
			" WHERE _book_shelf_id = ?",
	        new String[] { String.valueOf(bookShelfId)});
		}
	}

	/**
	 * Matches on the original id, so every shelf whose cover came from bookId is reset to NOT_SET,
	 * given AppStrings.RESET_ORIGINAL_ID, and has its geometry zeroed with ratio '1'.
	 */
	public void resetByOriginalId(String bookId) {
		db.execSQL(""
				+ " UPDATE cover SET "
				+ "_cover_type = ? ,"
				+ "     _cover_original_id = ?,"
				+ "     _x_pos = 0,"
				+ "     _y_pos = 0,"
				+ "     _width = 0,"
				+ "     _height = 0,"
				+ "     _ratio = '1' "
				+ " WHERE _cover_original_id = ?"
				,new String[] {  String.valueOf( CoverType.NOT_SET.getValue()) , AppStrings.RESET_ORIGINAL_ID ,bookId });

	}

	/**
	 * Returns the first row's flag, or defaultDisplayFlag when the shelf has no row; the finally
	 * block closes the cursor on both return paths.
	 */
	public int getDisplayFlag(long bookShelfId , int defaultDisplayFlag) {
		Cursor mCursor = db.rawQuery(
				" SELECT _display_flg"
						+ " FROM cover"
						+ " WHERE _book_shelf_id = ?",
				new String[]{Long.toString(bookShelfId)});

		try {
			if (mCursor.getCount() >= 1) {
				mCursor.moveToFirst();
				return mCursor.getInt(mCursor.getColumnIndex("_display_flg"));
			}
			return defaultDisplayFlag;
		} finally {
			mCursor.close();
		}
	}


}
