/*
 * Converts between the numeric zone offset that SimpleDateFormat writes and reads and the colon or
 * "Z" form, so the pattern given must end with an RFC 822 style offset such as "Z".
 */
package jp.galnorex.kreader.android.epub.support;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

class IsoDateFormat extends SimpleDateFormat {

    public IsoDateFormat(String pattern) {
        super(pattern);
    }
     
     
    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        StringBuffer result = super.format(date, toAppendTo, pos);
        // replace '+0000' with 'Z'
        boolean isUTC = result.substring(result.length() - 5).equals("+0000");
        // For example a result ending "+0000" becomes "...Z", and one ending "+0900" becomes
        // "...+09:00" in the else branch.
        if (isUTC) {
            return result.replace(result.length() - 5, result.length(), "Z");
        } else {
            return result.insert(result.length() - 2, ":");
        }
    }
 
    @Override
    public Date parse(String text, ParsePosition pos) {

        boolean noReplace = text.endsWith("Z");
        // Reverses format: a trailing "Z" becomes "+0000", and "+09:00" becomes "+0900" when the
        // third character from the end is a colon; other text passes through unchanged.
        if (noReplace) {
            text = text.substring(0, text.length() - 1) + "+0000";
        } else {
            int len = text.length();
            if (len > 3) {
                boolean hasTimeZone = text.substring(text.length() - 3, text.length() - 2).equals(":");
                if (hasTimeZone) {
                    text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
                }
            }
        }
        
        return super.parse(text, pos);
    }
 
}
