/*
 * Stores and reads notes for books in the SQLite table "mark", where each row is keyed by the
 * book's _uuid and the note's _mark_id. Bulk writes first copy a stored progress onto incoming
 * notes that lack one, and then either replace a book's whole set or delete and reinsert each
 * note. Single notes arrive as a JSON string and are inserted; reads come back in progress order,
 * then by added time, either as Annotation objects or as a JSON array string. Every method shares
 * the injected database, and multi-step writes run inside transactions, some of them nested.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.books.api.Annotation;
import util001.framework.init.AppStrings;

//表：mark  缓存笔记
//      更新时，通过id查找
public class MarkDao implements SkinRepository {
    /**
     * Shared handle supplied by the caller; no method here closes it.
     */
    protected SQLiteDatabase db;

    public MarkDao(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void saveForKey(String book, List<Annotation> list){//删除旧的，并添加新的
        // The progress lookup, the delete and the reinserts all sit in one transaction, so a
        // failure part way leaves the book's old notes untouched.
        db.beginTransaction();
        try {

            for (Annotation annotation:list){

                Double bookProgress = annotation.getProgress();
                // Only notes with no usable progress (null or NaN) take the stored value; a note
                // that already has a number keeps it.
                if(bookProgress == null || bookProgress.isNaN()) {
                    Cursor cursor = queryProgress(book, annotation.getMarkId());
                    try {
                        // moveToFirst returns false on an empty cursor, so getCount guards the
                        // read for a note that is not stored yet.
                        cursor.moveToFirst();
                        if (cursor.getCount() > 0) {
                            Double progress = DatabaseHelper.getDouble(cursor, "_mark_progress");
                            if(progress == null){

                                continue;
                            }
                            annotation.setProgress( DatabaseHelper.getDouble(cursor, "_mark_progress"));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }

            // This must run after the loop above, because it wipes the rows the loop reads
            // progress from; deleteOne nests its own transaction inside this one.
            deleteOne(book);
            for (Annotation annotation : list) {

                // If getAddedDate() returns null, this call throws, and the transaction ends
                // without success, so nothing is committed.
                insertMark(book,annotation.getMarkId(),annotation.getFormat(),annotation.getText(),
                        annotation.getColor(),annotation.getRanges(),annotation.getMemo(),annotation
                                .getProgress(),annotation.getAddedDate().getTime());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // 已存在的笔记先删除再插入，本地记录较早且新数据无进度时沿用本地进度
    @Override
    public void replaceList(String book, List<Annotation> list){
        db.beginTransaction();
        try {
            for (Annotation annotation:list){
                boolean exists = exists(book, annotation.getMarkId());
                if(!exists){
                    insertMark(book,annotation.getMarkId(),annotation.getFormat(),annotation.getText(),
                            annotation.getColor(),annotation.getRanges(),annotation.getMemo(),annotation
                                    .getProgress(),annotation.getAddedDate().getTime());
                }else{
                    // This is true only when the stored row's date is strictly earlier. For
                    // example, stored 1000 ms against incoming 2000 ms gives true, but equal times
                    // give false, and then the stored progress is not carried over.
                    boolean before = isAddedBefore(book, annotation.getMarkId(), annotation.getAddedDate());
                    if(before
                            &&(annotation.getProgress() == null
                            || annotation.getProgress().isNaN())){
                        Cursor cursor = queryProgress(book, annotation.getMarkId());
                        try {
                            cursor.moveToFirst();
                            if (cursor.getCount() > 0) {
                                Double progress = DatabaseHelper.getDouble(cursor, "_mark_progress");
                                if(progress != null){
                                    annotation.setProgress( DatabaseHelper.getDouble(cursor, "_mark_progress"));
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    // The row is replaced by a delete and then an insert, not an update, so every
                    // column, including the memo, comes from the incoming note.
                    deleteMark(book,annotation.getMarkId());
                    insertMark(book,annotation.getMarkId(),annotation.getFormat(),annotation.getText(),
                            annotation.getColor(),annotation.getRanges(),annotation.getMemo(),annotation
                                    .getProgress(),annotation.getAddedDate().getTime());
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<Annotation> queryPairs(String book,String title) {
        List<Annotation> list = queryList(book);

        // When the book has no notes, a single placeholder built from the title is returned, so
        // the result is never empty.
        if(list.size() < 1){
             Annotation annotation = Annotation.ofText(title);
            list.add(annotation);
        }
        return list;
    }

    @Override
    public void saveAll(List<String> list){
        db.beginTransaction();
        try {
            // The ids are copied into an array so they can serve as bind arguments for the clause
            // built for temp.length ids.
            String temp[] = new String[list.size()];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = list.get(i);
            }
            // Rows are matched on _mark_id alone, so a matching id is deleted under every book.
            db.delete( "mark", DatabaseHelper.buildInClause("_mark_id",temp.length), temp);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //删除一本书所有笔记
    @Override
    public void deleteOne(String uuid){
        db.beginTransaction();
        try {
            db.delete("mark", "_uuid = ?", new String[]{uuid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean isFull(String uuid){

        // For example, a count of 50 makes isFull true, while isEnabled needs more than 50 and so
        // returns false.
        final int MAX_ITEMS = 50;
        int count  = countFor(uuid);
        if(MAX_ITEMS <= count){
            return  true;
        }

        return false;
    }

    @Override
    public void deleteNames(String[] uuids){
        db.beginTransaction();
        try {
            // Each deleteOne opens its own transaction nested in this one, so all books' notes are
            // deleted together or none are.
            for(int index =0,length = uuids.length;index < length;index++) {
                this.deleteOne(uuids[index]);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void rename(String markId,String memo){
        // The arguments follow the placeholder order (memo, then id); the memo changes on every
        // row with this id, whatever the book.
        db.execSQL(updateMemoSql(),
                new String[]{memo,markId});
    }

    @Override
    public boolean matchRange(String book, String text, int chapterSize, int sizeTotal) {
        double progress;
        if(sizeTotal <= 0){
            progress = -1;
        }else{
            progress = Annotation. computePercent(chapterSize, sizeTotal);
        }

        JSONObject js;
        String id;
        int format;
        String markText;
        try {
            // The text must be a JSON object holding id, format and text; if any of them is
            // missing or has the wrong type, the method returns false and inserts nothing.
            js = new JSONObject(text);
            id = js.getString("id");
            format = js.getInt("format");
            markText = js.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        String marker = AppStrings.STRIP_MARKER;
        try {
            // Every occurrence of the marker is removed before the length check. A 130-character
            // result is then cut to its first 100 characters.
            markText = markText.replace(marker, "");

            if(markText.length() > 100){
                markText = markText.substring(0,100);
            }
            // A missing color or ranges key is caught below, and the method returns false.
            String color = js.getString("color");
            JSONArray ranges = js.getJSONArray("ranges");
            String range = null;
            // Only the last element survives the loop; an empty array leaves range null.
            for(int index =0,length = ranges.length();index < length;++index ){
                range = ranges.getString(index);
            }

            // The memo starts out null, and the added time is the current time in milliseconds.
            long markId = insertMark(book, id, format, markText,
                    color, range,null,progress, System.currentTimeMillis());
            // SQLiteDatabase.insert returns -1 when the row cannot be written.
            if(-1 == markId) {
                return false;
            }else{
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void remove(String id){
        db.beginTransaction();
        try {
            // Matching is on _mark_id alone, across all books.
            db.delete("mark", "_mark_id = ?", new String[]{id });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void setScore(String markId,double progress){

        // The SQL only fills rows whose progress is still NULL, so an existing progress is never
        // overwritten; the value is bound as a string.
        db.execSQL(updateProgressSql(),new String[]{String.valueOf(progress),markId});
    }

    @Override
    public String getValue(String book){
        // Rows come back in the same order as queryList.
        Cursor cursor = db.rawQuery(selectByUuidOrderedSql(), new String[]{book});
        JSONArray priArr = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject jsonInfo = new JSONObject();
                jsonInfo. put("format",  cursor. getInt(cursor. getColumnIndex("_format")));
                jsonInfo. put("id",  cursor. getString(cursor. getColumnIndex("_mark_id")));
                jsonInfo. put("text",  cursor. getString(cursor. getColumnIndex("_mark_text")));
                // The type is always written as "normal", whatever was stored.
                jsonInfo. put("type",  "normal");
                jsonInfo. put("color",cursor. getString(cursor. getColumnIndex("_mark_color")));

                JSONArray tempArr = new JSONArray();
                // The ranges array always holds exactly one element, the single stored range
                // string, mirroring the one range that matchRange keeps.
                tempArr. put(cursor. getString(cursor. getColumnIndex("_mark_ranges")));
                jsonInfo. put("ranges", tempArr);
                priArr.put(jsonInfo);
            }
            return  priArr.toString();
        } catch (JSONException e) {
            // When a JSON error occurs, the method falls through to return null rather than a
            // partial array.
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return null;
    }

    @Override
    public List<Annotation> queryList(String book) {

        List<Annotation> infos = new ArrayList<>();

        // SQLite sorts NULL before any number in ascending order, so notes without progress come
        // first, each group ordered by _added_at.
        Cursor cursor = db.rawQuery(selectByUuidOrderedSql(), new String[]{book});
        try {
            while (cursor.moveToNext()) {
                Annotation info = new Annotation(cursor);
                infos.add(info);
            }
        } finally {
            cursor.close();
        }
        return infos;
    }

    @Override
    public List<Annotation> listFor(String uuid) {//按照进度和添加时间，查询前50条
        List<Annotation> infos = new ArrayList<>();
        // The ordering is the same as in queryList, but the query stops after 50 rows.
        Cursor cursor = db.rawQuery(selectByUuidOrderedLimitSql(), new String[]{uuid});
        try {
            while (cursor.moveToNext()) {
                Annotation info = new Annotation(cursor);
                infos.add(info);
            }
        } finally {
            cursor.close();
        }
        return infos;
    }

    @Override
    public int countFor(String book) {

        final String sql = countByUuidSql();
        Cursor cursor = db.rawQuery(sql, new String[]{book});
        try {
            // COUNT always yields one row, so a book with no notes reads 0 rather than failing.
            cursor.moveToFirst();
            int size = cursor.getInt(0);
            return size;
        } finally {

            cursor.close();
        }
    }

    @Override
    public boolean isEnabled(String uuid) {
        return countFor(uuid)>50;
    }

    @Override
    public Annotation findItem(String id) {
        Annotation info = null;
        Cursor cursor = db.rawQuery(markByIdSql(), new String[]{id});
        try {
            // The result is null when no row matches; if several books share the id, the first row
            // the cursor returns is used.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                info = new Annotation(cursor);
            }
        } finally {
            cursor.close();
        }
        return info;
    }

    public boolean isAddedBefore(String uuid, String markId, Date date) {
        Cursor cursor = db.rawQuery(markByUuidAndIdSql(), new String[]{uuid, markId});
        Annotation info = null;
        try {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                info = new Annotation(cursor);
                // A missing row gives false, just as an equal or later stored date does.
                return info.getAddedDate().before(date);
            } else
                return false;
        } finally {
            cursor.close();
        }
    }

    private String markByUuidAndIdSql() {
        return "SELECT * FROM mark WHERE _uuid = ? AND _mark_id = ?";
    }

    /**
     * Returns the new row id, or -1 if the insert fails; callers pass added as milliseconds since
     * the epoch.
     */
    private long insertMark(String uuid, String id, int format, String text,
                            String color, String range, String memo,
                            Double progress, long added) {
        ContentValues values = new ContentValues();
        values.put("_uuid", uuid);
        values.put("_format", format);
        values.put("_mark_id", id);
        values.put("_mark_text", text);
        values.put("_mark_color", color);
        values.put("_mark_ranges", range);
        values.put("_mark_memo", memo);
        // -1 marks unknown progress and is stored as NULL; matchRange passes -1 when sizeTotal is
        // 0 or less. A note without progress (null) is stored as NULL too.
        if(progress == null || progress == -1.0)
            values.put("_mark_progress", (Double)null);
        else
            values.put("_mark_progress", progress);


        values.put("_added_at", added);
        return db.insert("mark", null, values);
    }

    private String markByIdSql() {
        return "SELECT * FROM mark WHERE _mark_id = ?";
    }

    private String selectByUuidOrderedLimitSql() {
        return "SELECT * FROM mark WHERE _uuid = ? ORDER BY _mark_progress , _added_at ASC LIMIT 50";
    }

    private String selectByUuidOrderedSql() {
        return "SELECT * FROM mark WHERE _uuid = ? ORDER BY _mark_progress , _added_at ASC";
    }

    private String updateProgressSql() {
        return "UPDATE mark SET _mark_progress = ? WHERE _mark_progress IS NULL AND _mark_id = ?";
    }

    private String countByUuidSql() {
        return "SELECT COUNT(_mark_id) FROM mark WHERE _uuid = ?";
    }

    public boolean deleteMark(String book,String id) {
        // Returns true when at least one row was removed.
        return db.delete( "mark", "_uuid = ? AND _mark_id = ?", new String[]{book, id }) != 0;
    }


    private String updateMemoSql() {
        return "UPDATE mark SET _mark_memo = ? WHERE _mark_id = ?";
    }



    private String progressSql() {
        return "SELECT _mark_progress FROM mark WHERE _uuid = ? AND _mark_id = ?";
    }

    /**
     * The caller owns the cursor and must close it; both callers do so in a finally block.
     */
    private Cursor queryProgress(String book, String markId) {
        final String sql = progressSql();
        return db.rawQuery(sql, new String[]{book, markId});
    }

    public boolean exists(String uuid, String markId) {
        Cursor cursor = db.rawQuery(countByUuidAndIdSql(), new String[]{uuid, markId});
        try {
            // COUNT always returns one row, so moveToFirst succeeds even when nothing matches.
            cursor.moveToFirst();
            return cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private String countByUuidAndIdSql() {
        return "SELECT COUNT(_mark_id) FROM mark WHERE _uuid = ? AND _mark_id = ?";
    }

}
