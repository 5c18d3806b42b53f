/*
 * Reads and writes one version string in the app_version table; setVersion relies on getVersion
 * returning an empty string when the table has no rows.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AppVersionStore {
	private SQLiteDatabase db;
	
	public AppVersionStore (SQLiteDatabase db){
		this.db = db;
	}
	
	public String getVersion(){
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("SELECT _version FROM app_version", null);
		    int count = cursor.getCount();
		    if (0 != count){
		    	cursor.moveToFirst();
		    	String versionText = cursor.getString(
		    			cursor.getColumnIndex("_version"));
		    	return versionText;
		    }
		    else{
		    	return "";
		    }
		}
		finally{
			if(null != cursor)
				cursor.close();
		}
	}

	public void setVersion(String version){

		ContentValues cv = new ContentValues();
		cv.put("_version", version);

		// A length of zero, as for an empty table, inserts a first row; otherwise every row is
		// updated, since the update passes no where clause.
		int rowId = getVersion().length();

		if(0 != rowId)
			db.update("app_version", cv, null, null);
		else
			db.insert("app_version", null, cv);
	}
	
}
