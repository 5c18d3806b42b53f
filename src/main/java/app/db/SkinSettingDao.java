/*
 * Stores per-skin display settings in new_skins_setting, keyed by the same _new_skin_id text that
 * SkinDao uses, and maps a row to the SkinSetting holder. findSetting reads one row, insertSetting
 * adds one, and deleteAll clears this table separately from SkinDao.deleteAll.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SkinSettingDao {

    /**
     * Supplied by the caller; this class neither opens nor closes it.
     */
    private final SQLiteDatabase db;

    public SkinSettingDao(SQLiteDatabase db) {
        this.db = db;
    }

    public static class SkinSetting {
        /**
         * Matches the _new_skin_id of a row in the skins table.
         */
        public String skinId;
        /**
         * テーマ
         */
        public int    theme;
        /**
         * 背景
         */
        public String background;
        /**
         * 追加ボタン・アイコン
         */
        public String addButtonIcon;
        /**
         * 追加ボタン背景
         */
        public String addButtonBackground;

        /**
         * タイトル背景
         */
        public String titleBackground;

        /**
         * タイトル背景の不透明度
         */
        public int titleBackgroundOpacity;
    }

    public void deleteAll() {
        db.delete("new_skins_setting", null, null);
    }

    /**
     * Returns null when the id has no row, and only the first row read if several share the id.
     * The finally block closes the cursor on both paths.
     */
    public SkinSetting findSetting(String skinId) {
        Cursor cursor = db.rawQuery("SELECT * FROM new_skins_setting WHERE _new_skin_id = ?", new String[]{skinId});

        try {
            if (cursor.getCount() == 0) {
                return null;
            } else {
                cursor.moveToFirst();
                SkinSetting setting = new SkinSetting();
                setting.skinId = cursor.getString(cursor.getColumnIndex("_new_skin_id"));
                setting.theme = cursor.getInt(cursor.getColumnIndex("_theme"));
                setting.background = cursor.getString(cursor.getColumnIndex("_background"));
                setting.addButtonIcon = cursor.getString(cursor.getColumnIndex("_add_button_icon"));
                setting.addButtonBackground = cursor.getString(cursor.getColumnIndex("_add_button_background"));
                setting.titleBackground = cursor.getString(cursor.getColumnIndex("_title_background"));
                setting.titleBackgroundOpacity = cursor.getInt(cursor.getColumnIndex("_title_background_opacity"));
                return setting;
            }
        } finally {
            cursor.close();

        }
    }

    /**
     * Package-private, and inserts without first checking for an existing row for the same skin.
     */
    void insertSetting(String skinId,
                       int theme,
                       String background,
                       String addButtonIcon,
                       String addButtonBackground,
                       String titleBackground,
                       int titleBackgroundOpacity) {
        ContentValues cv = new ContentValues();
        cv.put("_new_skin_id", skinId);
        cv.put("_theme", theme);
        cv.put("_background", background);
        cv.put("_add_button_icon", addButtonIcon);
        cv.put("_add_button_background", addButtonBackground);
        cv.put("_title_background", titleBackground);
        cv.put("_title_background_opacity", titleBackgroundOpacity);
        db.insert("new_skins_setting", null, cv);
    }
}
