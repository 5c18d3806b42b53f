/*
 * Classifies string status codes. A server error is exactly two digits starting with 5, such as
 * "52" but not "500". isValidCode is false only for "01", so null and empty codes count as valid.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.regex.Pattern;

public abstract class StatusCodes {
    public static boolean isServerErrorCode(String code) {
        if (EpubTextUtils.isNullOrEmpty(code)) {
            return false;
        }
        return Pattern.compile("^5[0-9]$").matcher(code).matches();
    }

    public static boolean isValidCode(String code) {
        if (EpubTextUtils.isNullOrEmpty(code) || !"01".equals(code)) {
            return true;
        }
        return false;
    }
}
