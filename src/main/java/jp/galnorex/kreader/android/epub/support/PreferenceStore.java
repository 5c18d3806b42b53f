/*
 * Wraps one private SharedPreferences file behind PrefsStore. Every put goes to a single editor
 * created in the constructor and stays staged until commit() or clear() writes it, so getters do
 * not see a put before then.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore implements PrefsStore {
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public PreferenceStore(String name, Context context) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    @Override
    public boolean getBoolean(String name, boolean def) {

        return this.prefs.getBoolean(name, def);
    }

    @Override
    public void putBoolean(String name, boolean value) {
        this.editor.putBoolean(name, value);
    }

    /**
     * Missing keys read as 0, 0L or an empty string rather than failing.
     */
    @Override
    public long getLong(String name) {
        return this.prefs.getLong(name, 0L);
    }

    @Override
    public void putLong(String name, long value) {
        this.editor.putLong(name, value);
    }

    @Override
    public int getInt(String name) {
        return this.prefs.getInt(name, 0);
    }

    @Override
    public void putInt(String name, int value) {
        this.editor.putInt(name, value);
    }

    @Override
    public String getString(String name) {
        return this.prefs.getString(name, "");
    }

    @Override
    public void putString(String name, String value) {
        this.editor.putString(name, value);
    }

    @Override
    public void clear() {
        // Commits at once; SharedPreferences applies the clear before any puts staged on the same
        // editor, so pending puts survive it.
        this.editor.clear().commit();
    }

    @Override
    public boolean commit() {

        return this.editor.commit();
    }
}
