/*
 * Holds one reader annotation: a marked passage with its text, color, ranges, memo, progress
 * position and time added. It is built from a database Cursor row, from explicit values, or from
 * text alone through ofText. The getters convert stored forms for display. addedAt milliseconds
 * become a Date, a localized date string or RFC 3339 text. The rgba color string becomes an
 * Android ARGB int, and the progress double becomes a truncated whole percent. computePercent is a
 * static helper that turns a page index and a page count into a percentage. After construction,
 * only memo and progress can change.
 */
package app.books.api;

import app.db.DatabaseHelper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.format.Time;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import jp.galnorex.kreader.android.epub.support.FormatUtils;

import util001.framework.init.AppStrings;

public class Annotation implements Serializable {
    private String markId;          // マークID
    private int format;             // 本文フォーマット
    private String text;            // 本文テキスト
    private String color;           // マーカーカラー（"rgba(r,g,b,a)", 0≦...≦255, 0≦a≦1)
    private String ranges;          // マーカー範囲
    private String memo;            // マーカーメモ
    /**
     * Boxed so that it can be null, as it is after ofText; getProgressPercent turns null into 0.
     */
    private Double progress;        // 0～100
    private long addedAt;           // 追加日時(ms)

    /**
     * The cursor must already be positioned on a row that has every one of these columns; each
     * value is looked up by column name.
     */
    public Annotation(Cursor cursor) {
        this.markId = cursor.getString(cursor.getColumnIndex("_mark_id"));
        this.format = cursor.getInt(cursor.getColumnIndex("_format"));
        this.text = cursor.getString(cursor.getColumnIndex("_mark_text"));
        this.color = cursor.getString(cursor.getColumnIndex("_mark_color"));
        this.ranges = cursor.getString(cursor.getColumnIndex("_mark_ranges"));
        this.memo = cursor.getString(cursor.getColumnIndex("_mark_memo"));
        this.progress = DatabaseHelper.getDouble(cursor, "_mark_progress");
        this.addedAt = cursor.getLong(cursor.getColumnIndex("_added_at"));
    }

    public Annotation(String markId, int format, String text, String color, String ranges,
                      String memo, double progress, long addedAt) {
        this.markId = markId;
        this.format = format;
        this.text = text;
        this.color = color;
        this.ranges = ranges;
        this.memo = memo;
        this.progress = progress;
        this.addedAt = addedAt;
    }

    /**
     * Only text is set, so addedAt stays 0 (the epoch), color stays null (getColorArgb gives
     * transparent) and progress stays null.
     */
    private Annotation(String text) {
        this.text = text;
    }

    public static Annotation ofText(String text) {
        return new Annotation(text);
    }

    /**
     * If i is greater than totalPage, this returns 100 at once. Otherwise the ratio is rounded
     * HALF_UP to four decimals, so i=3 and totalPage=7 give 42.857142… and then 42.8571.
     */
    public static double computePercent(int i, int totalPage) {
        return totalPage < i
                ? 100d
                : new BigDecimal((double) i / totalPage * 100.0d).setScale(4, RoundingMode.HALF_UP).doubleValue();
    }

    public Date getAddedDate() {
        return new Date(addedAt);
    }

    public String formatAddedAt(Context context) {
        return FormatUtils.formatLongDate(getAddedDate(), context);
    }

    public String toRfc3339() {
        Time time = new Time();
        // new Time() uses the default time zone. format3339(false) writes a full date and time,
        // not a date-only value.
        time.set(addedAt);

        return time.format3339(false);
    }

    public String getColor() {
        return color;
    }

    /**
     * Strips the "rgba(" or "RGBA(" prefix and the suffix, then splits the rest into r, g, b and
     * alpha. Alpha runs from 0 to 1 and is scaled to 0–255 and truncated, so an alpha of 0.5 gives
     * (int)127.5 = 127. A null color gives fully transparent; non-numeric parts give white.
     */
    public int getColorArgb() {
        if(color == null) {
            return Color.argb(0, 0, 0, 0); // transparent
        }

        String c = color
                .replace("rgba(", "")
                .replace("RGBA(", "")
                .replace(AppStrings.RGBA_SUFFIX, "");
        String[] argb = c.split(AppStrings.RGBA_SEPARATOR);

        try {
            int r = Integer.parseInt(argb[0]);
            int g = Integer.parseInt(argb[1]);
            int b = Integer.parseInt(argb[2]);
            double alpha = Double.parseDouble(argb[3]);

            return Color.argb((int)(255d * alpha), r, g, b);
        } catch(NumberFormatException e) {
            return Color.WHITE;
        }
    }

    public int getFormat() {
        return format;
    }

    public String getMarkId() {
        return markId;
    }

    public String getMemo() {
        return memo;
    }

    public int getProgressPercent() {
        if(progress == null) {
            return 0;
        }
        // RoundingMode.DOWN truncates, so 42.8571 gives 42 and 99.99 gives 99.
        return new BigDecimal(progress).setScale(0, RoundingMode.DOWN).intValue();
    }

    public Double getProgress() {
        return progress;
    }

    public String getRanges() {
        return ranges;
    }

    public String getText() {
        return text;
    }

    public boolean isMarkIdNull() {
        return markId == null;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }
}
