/*
 * Abstracts a key-value store for string, int, long and boolean values; only getBoolean takes a
 * default, and commit returns a boolean.
 */
package jp.galnorex.kreader.android.epub.support;

/**
 * キー・値ストア抽象化IF
 */
public interface PrefsStore {
   String getString(String key);

   void putString(String key, String value);

   int getInt(String key);

   void putInt(String key, int value);

   long getLong(String key);

   void putLong(String key, long value);

   boolean getBoolean(String key, boolean defobj);

   void putBoolean(String key, boolean value);

   boolean commit();

   void clear();
}
