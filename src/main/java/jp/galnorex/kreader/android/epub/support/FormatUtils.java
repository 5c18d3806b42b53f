/*
 * Formats and parses the money, counts, sizes and dates shown by the reader. Number formats are
 * DecimalFormat patterns, some held in shared static fields and some read from string resources
 * through the given Context; dates use SimpleDateFormat with Locale.US, IsoDateFormat, or
 * Android's DateFormat with resource patterns. Every formatter taking a Date turns null into an
 * empty string, and parse failures surface as RuntimeException.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.text.format.DateFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class FormatUtils {

    public static final NumberFormat yenFormat = new DecimalFormat("¥#,###");

    public static final NumberFormat integerFormat = new DecimalFormat("#,###");

    /**
     * The MB suffix is literal text; at most two decimals are shown and trailing zeros are
     * dropped, so 1.50 prints as 1.5MB.
     */
    public static final NumberFormat megabyteFormat = new DecimalFormat("###,###.##MB");

    public static String formatEpoch(final long aEpoch, final String aFormat) {
        final SimpleDateFormat df = new SimpleDateFormat(aFormat, Locale.US);
        return df.format(aEpoch);
    }

    public static String formatIsoDate(final Date aDate) {
        if (aDate == null) {
            return "";
        }
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return sdf.format(aDate);
    }

    public static String formatIsoDateAlt(final Date aDate) {
        if (aDate == null) {
            return "";
        }
        final IsoDateFormat format = new IsoDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return format.format(aDate);

    }

    /**
     * ファイルのバイトサイズを、メガバイトで表します。見やすさのため小数は第二位で端数切り捨てとします。
     */
    public static String formatMegabytes(final long aSize) {

        // とりあえずメガバイトに変換
        final String div = String.valueOf(aSize/1048576.0);
        // 小数点三位以下は切り捨て
        final BigDecimal bd = new BigDecimal(div).setScale(2, RoundingMode.FLOOR);
        // Flooring happens before megabyteFormat, whose own rounding could otherwise round up:
        // 1,572,864 bytes is 1.5 MB and prints 1.5MB, while 2.999 MB is cut to 2.99 rather than
        // shown as 3.
        final double bd2 = bd.doubleValue();

        return megabyteFormat.format(bd2);
    }

    public static String formatCount(final int aValue, final Context aContext) {
        return integerFormat.format(aValue) + aContext.getString(R.string.three_periods);
    }

    /**
     * 値段の表示形式を BAHT に変更
     * 500 -> "฿5.00"
     * @param aMoney 100分の1BAHTの値
     * @return 表示形式
     */
    public static String formatBaht(int aMoney) {
        String bahtSign = EpubTextUtils.unescapeUnicode("\u0E3F"); // BAHT sign
        // The 0.00 part forces two decimals and a leading zero: 150050 becomes ฿1,500.50 and 5
        // becomes ฿0.05.
        DecimalFormat df = new DecimalFormat(bahtSign + "#,##0.00");
        return df.format((double)(aMoney) / 100.0);
    }

    /**
     * 値段の表示形式を CN に変更(値段に「元」を付ける)
     */
    public static String formatYuan(int aMoney){
        // No grouping separator here, so 12345 prints as 12345元.
        DecimalFormat df = new DecimalFormat("####元");
        return df.format(aMoney);
    }

    /**
     * リソースに定義されたパターンで数値を整形して返すメソッド。
     */
    public static String formatWithPattern(int amount, Context aContext){
        DecimalFormat df = new DecimalFormat(aContext.getString(R.string.lba_number_price_pattern));
        return df.format(amount);
    }

    public static String formatShortDate(final Date aDate, Context aContext) {
        if (aDate == null) {
            return "";
        }
        return DateFormat.format(aContext.getString(R.string.format_date), aDate).toString();
    }

    public static String formatLongDate(final Date aDate,Context aContext) {
        if (aDate == null) {
            return "";
        }
        return DateFormat.format(aContext.getString(R.string.format_date_likekindle), aDate).toString();
    }

    public static Date parseIsoDate(final String aDate) {
        return parseDate(aDate, null);
    }

    public static Date parseDate(final String aDate, SimpleDateFormat aFormatter) {
        if (aDate == null || aDate.length() == 0) {
            return null;
        }

        try {
            // Without a formatter, a new IsoDateFormat with the same pattern as formatIsoDate is
            // built; a formatter passed in is used as given.
            if (aFormatter == null) {
                aFormatter = new IsoDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            }
            return aFormatter.parse(aDate);

        } catch (ParseException exc) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("Can not parse date.", exc);
            }

            // The ParseException is logged only when KReaderLog.enabled is set, then rethrown
            // unchecked as the cause of a RuntimeException.
            throw new RuntimeException(exc);
        }
    }
}
