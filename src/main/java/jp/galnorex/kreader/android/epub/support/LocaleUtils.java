/*
 * Compares the language code of the JVM default locale with Japanese and Chinese (Taiwan) locale
 * constants. Only the language is compared, so the default locale's country or region does not
 * change the result.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.Locale;

public abstract class LocaleUtils {

	public static boolean isJapanese() {
		String current = Locale.getDefault().getLanguage();
		if (current.equals(Locale.JAPANESE.getLanguage())) {
			return true;
		}
		if (current.equals(Locale.JAPAN.getLanguage())) {
			return true;
		}
		return false;
	}
	
    public static boolean isTaiwanese() {
        String current = Locale.getDefault().getLanguage();
        if (current.equals(Locale.TAIWAN.getLanguage())) {
            return true;
        }
        if (current.equals(new Locale("zh_TW").getLanguage())) {
            return true;
        }
        return false;
    }
}
