/*
 * Converts Japanese and full-width text to half-width or ASCII forms and provides small string
 * helpers for joining, trimming, splitting, truncating, unescaping and null checks, plus two modal
 * dialogs and a process-wide call throttle. normalizeToHalfWidth routes each character by range to
 * letterToAscii, digitToAscii, symbolToAscii or toHalfWidthKana, and the last of these relies on
 * the parallel kana tables below staying index-aligned. isIntervalElapsed and resetLastCallTime
 * share one static timestamp. The dialogs report the user's choice through the ConfirmCallback and
 * BookActionListener interfaces.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util001.framework.init.AppStrings;

public abstract class EpubTextUtils {

    /**
     * Timestamp in milliseconds of the last call to isIntervalElapsed that returned true; one
     * value is shared by every caller in the process.
     */
    private static long lastCallTime = 0L;

    /**
     * Consecutive code points from 0x30A1 to 0x30F6 with no gaps, so a character's offset from the
     * first entry is its index into halfWidthKanaStrings.
     */
    private static final char[] fullWidthKanaChars = {0x30A1, 0x30A2, 0x30A3, 0x30A4, 0x30A5, 0x30A6, 0x30A7, 0x30A8, 0x30A9, 0x30AA,
                    0x30AB, 0x30AC, 0x30AD, 0x30AE, 0x30AF, 0x30B0, 0x30B1, 0x30B2, 0x30B3, 0x30B4,
                    0x30B5, 0x30B6, 0x30B7, 0x30B8, 0x30B9, 0x30BA, 0x30BB, 0x30BC, 0x30BD, 0x30BE,
                    0x30BF, 0x30C0, 0x30C1, 0x30C2, 0x30C3, 0x30C4, 0x30C5, 0x30C6, 0x30C7, 0x30C8,
                    0x30C9, 0x30CA, 0x30CB, 0x30CC, 0x30CD, 0x30CE, 0x30CF, 0x30D0, 0x30D1, 0x30D2,
                    0x30D3, 0x30D4, 0x30D5, 0x30D6, 0x30D7, 0x30D8, 0x30D9, 0x30DA, 0x30DB, 0x30DC,
                    0x30DD, 0x30DE, 0x30DF, 0x30E0, 0x30E1, 0x30E2, 0x30E3, 0x30E4, 0x30E5, 0x30E6,
                    0x30E7, 0x30E8, 0x30E9, 0x30EA, 0x30EB, 0x30EC, 0x30ED, 0x30EE, 0x30EF, 0x30F0,
                    0x30F1, 0x30F2, 0x30F3, 0x30F4, 0x30F5, 0x30F6};
    /**
     * Must keep the same length and order as fullWidthKanaChars, because toHalfWidthKana indexes
     * it by offset; some entries are two chars long, so converted text can grow.
     */
    private static final String[] halfWidthKanaStrings = {"\uFF67", "\uFF71", "\uFF68", "\uFF72", "\uFF69", "\uFF73", "\uFF6A", "\uFF74", "\uFF6B", "\uFF75",
                "\uFF76", "\uFF76\uFF9E", "\uFF77", "\uFF77\uFF9E", "\uFF78", "\uFF78\uFF9E", "\uFF79", "\uFF79\uFF9E", "\uFF7A", "\uFF7A\uFF9E",
                "\uFF7B", "\uFF7B\uFF9E", "\uFF7C", "\uFF7C\uFF9E", "\uFF7D", "\uFF7D\uFF9E", "\uFF7E", "\uFF7E\uFF9E", "\uFF7F", "\uFF7F\uFF9E",
                "\uFF80", "\uFF80\uFF9E", "\uFF81", "\uFF81\uFF9E", "\uFF6F", "\uFF82", "\uFF82\uFF9E", "\uFF83", "\uFF83\uFF9E", "\uFF84", "\uFF84\uFF9E",
                "\uFF85", "\uFF86", "\uFF87", "\uFF88", "\uFF89", "\uFF8A", "\uFF8A\uFF9E", "\uFF8A\uFF9F", "\uFF8B", "\uFF8B\uFF9E", "\uFF8B\uFF9F",
                "\uFF8C", "\uFF8C\uFF9E", "\uFF8C\uFF9F", "\uFF8D", "\uFF8D\uFF9E", "\uFF8D\uFF9F", "\uFF8E", "\uFF8E\uFF9E", "\uFF8E\uFF9F", "\uFF8F",
                "\uFF90", "\uFF91", "\uFF92", "\uFF93", "\uFF6C", "\uFF94", "\uFF6D", "\uFF95", "\uFF6E", "\uFF96",
                "\uFF97", "\uFF98", "\uFF99", "\uFF9A", "\uFF9B", "\uFF9C", "\uFF9C", "\uFF72",
                "\uFF74", "\uFF66", "\uFF9D", "\uFF73\uFF9E", "\uFF76", "\uFF79"};

    /**
     * The three small-kana arrays are parallel: index j in either small table maps to index j of
     * smallKanaHalfBase.
     */
    private static final String[] halfWidthSmallKana = {"ｧ", "ｨ", "ｩ", "ｪ", "ｫ", "ｯ", "ｬ", "ｭ", "ｮ", ""};
    private static final String[] fullWidthSmallKana = {"ァ", "ィ", "ゥ", "ェ", "ォ", "ッ", "ャ", "ュ", "ョ", "ヮ"};
    private static final String[] smallKanaHalfBase = {"ｱ", "ｲ", "ｳ", "ｴ", "ｵ", "ﾂ", "ﾔ", "ﾕ", "ﾖ", "ﾜ"};

    // extract the first and last chars
    private static final char firstKanaChar = fullWidthKanaChars[0];
    /**
     * Together with firstKanaChar this gives the inclusive range check normalizeToHalfWidth uses
     * before it calls toHalfWidthKana.
     */
    private static final char lastKanaChar = fullWidthKanaChars[fullWidthKanaChars.length - 1];

    /**
     * Checked by linear search in isFullWidthSymbol; every entry is mapped by symbolToAscii, so
     * only codes for which subtracting 0xFEE0 is wanted belong here.
     */
    static final char[] fullWidthSymbols = {0xFF01, 0xFF02, 0xFF03, 0xFF04, 0xFF05, 0xFF06, 0xFF07, 0xFF08,
                    0xFF09, 0xFF0A, 0xFF0B, 0xFF0C, 0xFF0D, 0xFF0E, 0xFF0F, 0xFF1A, 0xFF1B,
                    0xFF1C, 0xFF1D, 0xFF1E, 0xFF1F, 0xFF20, 0xFF3B, 0xFF3C, 0xFF3D, 0xFF3E,
                    0xFF3F, 0xFF40, 0xFF5B, 0xFF5C, 0xFF5D, 0xFF5E};

    public interface ConfirmCallback {
        void onConfirm();
    }

    public interface BookActionListener {
        enum BookAction {
            Cancel(1),
            AddBook(2),
            MoveBook(3);

            private final int code;

            BookAction(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }

            /**
             * Unknown codes fall back to Cancel rather than returning null, so callers always get
             * a usable action.
             */
            public static BookAction fromCode(int code) {
                for (BookAction action : values()) {
                    if (action.getCode() == code) {
                        return action;
                    }
                }
                return BookAction.Cancel;
            }
        }

        void onAction(BookAction action);
    }

    /**
     * Shows a non-cancelable single-choice dialog with two items; OK reports MoveBook for the
     * first item or AddBook for the second, and the negative button reports Cancel.
     */
    public static void showBookActionDialog(final Context context, final BookActionListener listener) {

        final ArrayList<String> items = new ArrayList<>();
        items.add(context.getResources().getString(2131756075));
        items.add(context.getResources().getString(2131755052));

        CharSequence[] select = items.toArray(new CharSequence[items.size()]);
        // Passing -1 starts with nothing checked, which the OK handler relies on to ignore a press
        // before a choice is made.
        AlertDialog.Builder builder = new  AlertDialog.Builder(context).setSingleChoiceItems(select,-1, null);

        builder.setTitle(context.getResources().getString(2131756081));
        // The positive button gets a null listener here only so that it is created; its real
        // handler is attached after show().
        builder.setPositiveButton(2131756185, null)
                .setNegativeButton(2131755423, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onAction(BookActionListener.BookAction.Cancel);
                    }
                }).setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton is called after show() because the dialog's buttons are created when it is
        // shown; a listener set directly on the button replaces the default one, so the dialog
        // stays open when OK is pressed with nothing checked.
        final Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView lView = dialog.getListView();
                int checkedItem = lView.getCheckedItemPosition();
                if (checkedItem < 0) {
                    return;
                }
                dialog.dismiss();
                String selectedItem = lView.getAdapter().getItem(checkedItem).toString();
                KReaderLog.warn("checkedItem : " + selectedItem);

                // The choice is found by comparing the item's text with the same resource strings
                // used to build the list, so those two lookups must stay in step with the items
                // added above.
                if (selectedItem.equals(context.getResources().getString(2131756075))) {
                    if (listener == null) {
                        return;
                    }
                    listener.onAction(BookActionListener.BookAction.MoveBook);
                } else if (selectedItem.equals(context.getResources().getString(2131755052))) {
                    if (listener == null) {
                        return;
                    }
                    listener.onAction(BookActionListener.BookAction.AddBook);
                }
            }
        });
    }

    /**
     * Returns true without showing anything once the preference flag is set; otherwise it sets the
     * flag, shows the dialog and returns false, so the dialog appears at most once until the
     * preference is cleared.
     */
    public static boolean showConfirmDialog(final Context context, final ConfirmCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(context.getString(2131755551))
                .setPositiveButton(2131756185, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                })
                .setNegativeButton(2131755423, null)
                .setCancelable(false);

        if (AppPreferences.isMultiBookshelfDialogShow(context)) {
            return true;
        } else {
            AppPreferences.setMultiBookshelfDialogStatus(context, true);
            builder.show();
            return false;
        }

    }

    /**
     * Cuts text to maxLength chars including the suffix; for example "abcdefgh" with maxLength 5
     * and suffix "..." gives "ab...". Text that already fits is returned unchanged, and null,
     * empty or non-positive maxLength gives "".
     */
    public static String truncateWithSuffix(String text, int maxLength, String suffix) {
        if (isNullOrEmpty(text)) {
            return "";
        }
        if (maxLength <= 0) {
            return "";
        }

        if (maxLength >= text.length()) {
            return text;
        }
        if (suffix == null) {
            suffix = "";
        }

        // When the suffix alone is longer than maxLength there is no room to cut, so the text
        // comes back whole.
        if (maxLength - suffix.length() < 0) {
            return text;
        }

        if (maxLength - suffix.length() >= text.length()) {
            return text;
        }
        text = text.substring(0, maxLength - suffix.length()) + suffix;
        return text;
    }

    /**
     * Subtracting 0xFEE0 moves the full-width letters onto ASCII, e.g. 'ａ' (0xFF41) becomes 0x61
     * 'a'; any other char is returned as is.
     */
    static String letterToAscii(char word) {
        if (word >= 'ａ' && word <= 'ｚ') {
            return String.valueOf((char) (word - 0xFEE0));
        }
        if (word >= 'Ａ' && word <= 'Ｚ') {
            return String.valueOf((char) (word - 0xFEE0));
        }
        return String.valueOf(word);
    }

    /**
     * Precondition: character lies between firstKanaChar and lastKanaChar, otherwise the offset
     * falls outside the table and indexing throws ArrayIndexOutOfBoundsException.
     */
    static String toHalfWidthKana(char character) {
        int offset = character - firstKanaChar;
        return halfWidthKanaStrings[offset];
    }

    /**
     * Does no range check of its own and relies on normalizeToHalfWidth passing only '０' to '９';
     * for example 0xFF11 minus 0xFEE0 is 0x31.
     */
    static String digitToAscii(char word) {
        return String.valueOf((char) (word - 0xFEE0));
    }
    static String symbolToAscii(char word) {
        return String.valueOf((char) (word - 0xFEE0));
    }

    /**
     * The kana range is checked first and symbols last; characters matching no branch are copied
     * unchanged, and a null text throws NullPointerException at toCharArray.
     */
    public static String normalizeToHalfWidth(String text) {
        StringBuilder hankaku = new StringBuilder();
        char[] fullwidthChars = text.toCharArray();
        int length = fullwidthChars.length;
        for (int i = 0; i < length; i++) {
            char c = fullwidthChars[i];

            if (c >= firstKanaChar && c <= lastKanaChar) {
                hankaku.append(toHalfWidthKana(c));
            } else if (c >= 'ａ' && c <= 'ｚ') {
                hankaku.append(letterToAscii(c));
            } else if (c >= 'Ａ' && c <= 'Ｚ') {
                hankaku.append(letterToAscii(c));
            } else if (c >= '０' && c <= '９') {
                hankaku.append(digitToAscii(c));
            } else if (isFullWidthSymbol(c)) {
                hankaku.append(symbolToAscii(c));
            } else {
                hankaku.append(c);
            }
        }
        return hankaku.toString();
    }

    /**
     * Gives the position of uuid in the separator-joined id list: with ids a, b, c, uuid "b" gives
     * 1, an empty uuid gives 3 (the slot after the last id), and an unknown uuid or empty list
     * gives 0.
     */
    public static int indexOfBookId(String book_ids, String uuid, long bookshelfId) {

        if(!EpubTextUtils.isNullOrEmpty(book_ids)) {
            // String.split treats the separator as a regular expression and drops trailing empty
            // entries.
            List<String> bookidList = Arrays.asList(book_ids.split(AppStrings.BOOK_ID_SEPARATOR));

            if(EpubTextUtils.isNullOrEmpty(uuid)) {
                return bookidList.size();
            }
            int displayOrder = bookidList.indexOf(uuid);

            if(0 <= displayOrder){
                if(KReaderLog.enabled) {
                    KReaderLog.debug("★★★ uuid:" + uuid + " DisplayOrder:" + displayOrder + " at bookshelf:" + bookshelfId
                                      + " with book_ids:" + book_ids);
                }

                return displayOrder;
            }

        }
        return 0;
    }

    /**
     * Adds 0x60 to each char from 0x3041 to 0x3093, e.g. 0x3042 becomes 0x30A2; every other char
     * is left in place.
     */
    public static String hiraganaToKatakana(String hiraganaStr) {
        StringBuilder sb = new StringBuilder(hiraganaStr);
        for (int i = 0; i < sb.length(); i++) {
            int katakana = sb.charAt(i);
            if (katakana >= 0x3041 && katakana <= 0x3093) {
                katakana += 0x60;
                sb.setCharAt(i, (char) katakana);
            }
        }

        return sb.toString();
    }

    /**
     * Reads the whole stream line by line with the platform default charset, ending every line,
     * including the last, with AppStrings.LINE_SEPARATOR whatever the original line ending was.
     */
    public static String readStreamToString(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        try {
            String str;
            while ((str = br.readLine()) != null) {
                sb.append(str);
                sb.append(AppStrings.LINE_SEPARATOR);
            }
        } finally {
            // The stream is closed in finally, so it is released even when readLine throws; the
            // exception still propagates.
            in.close();
        }
        return sb.toString();
    }

    /**
     * Returns true and restarts the timer when at least interval ms have passed since the last
     * true result, so a 500 ms interval lets through at most one call per half second across all
     * callers.
     */
    public static boolean isIntervalElapsed(long interval) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastCallTime >= interval) {
            lastCallTime = currentTime;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exact match against the fullWidthSymbols table.
     */
    static boolean isFullWidthSymbol(char ch) {
        for(char symbol : fullWidthSymbols) {
            if(ch == symbol) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNullOrEmpty(String text){
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(String text){
        return isNullOrEmpty(text);
    }

    /**
     * Treats text made only of ideographic spaces or whitespace as blank, using the same edge
     * trimming as trimWhitespace.
     */
    public static boolean isBlank(String text){
        if (isNullOrEmpty(text)){
            return true;
        }
        String trimText = trimWhitespace(text);
        return isNullOrEmpty(trimText);
    }

    public static boolean isLongNumeric(String text) {
        if (isNullOrEmpty(text)){
            return false;
        }
        try {
            long id = Long.parseLong(text);
            if (Long.MAX_VALUE >= id) {
                return true;
            }
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Puts prefix only between elements, never before the first: {"a","b"} with "," gives "a,b";
     * an empty array gives "".
     */
    public static String joinStrings(String[] strArr, String prefix) {
        if (strArr == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strArr.length; i++) {
            if (i != 0) {
                sb.append(prefix);
            }
            sb.append(strArr[i]);
        }

        return sb.toString();
    }

    /**
     * Like joinStrings but wraps each element in AppStrings.QUOTE_MARK, so {"a","b"} with ","
     * gives each element quoted and comma-separated.
     */
    public static String joinQuoted(String[] strArr, String prefix) {
        if (strArr == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strArr.length; i++) {
            if (i != 0) {
                sb.append(prefix);
            }
            String quote = AppStrings.QUOTE_MARK;
            sb.append(quote).append(strArr[i]).append(quote);
        }
        return sb.toString();
    }

    /**
     * Replaces each small kana, half- or full-width, with the half-width base char at the same
     * index, so "ッ" becomes "ﾂ"; the result is half-width even for full-width input.
     */
    public static String smallKanaToNormal(String text) {
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            String strKana = String.valueOf(c);
            for (int j = 0; j < fullWidthSmallKana.length; j++) {
                if (halfWidthSmallKana[j].equals(strKana) || fullWidthSmallKana[j].equals(strKana)) {
                    sb.setCharAt(i, smallKanaHalfBase[j].charAt(0));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns null for empty input or separator, otherwise the last piece; "a/b/" with "/" gives
     * "b" because trailing empty pieces are dropped.
     */
    public static String lastSplitPart(String str, String spliter) {
        if (EpubTextUtils.isNullOrEmpty(str)) {
            return null;
        }
        if (EpubTextUtils.isNullOrEmpty(spliter)) {
            return null;
        }

        // values is empty when str consists only of separators, e.g. "//" split on "/".
        String[] values = str.split(spliter);
        if (values.length == 0) {
            return null;
        }
        return values[values.length - 1];
    }

    // On API 28 only, pads with ideographic spaces until the byte length exceeds 60
    public static String padForAndroid28(String text) {
        // Other API levels get the text back unchanged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            StringBuilder stringBuilder = new StringBuilder(text);

            KReaderLog.warn("stringBuilder.toString().getBytes().length : " + stringBuilder.toString().getBytes().length);

            // The byte count uses the platform default charset, which is UTF-8 on Android, so each
            // ideographic space adds 3 bytes: an empty string gets 21 spaces, or 63 bytes.
            while (stringBuilder.toString().getBytes().length <= 60) {
                stringBuilder.append("　");
            }
            return stringBuilder.toString();

        } else {
            return text;
        }
    }

    /**
     * Sets the shared timestamp back to zero, so the next isIntervalElapsed call returns true for
     * any interval up to the current time; the return value is always 0.
     */
    public static long resetLastCallTime() {
        return lastCallTime = 0L;
    }

    /**
     * Strips runs of ideographic spaces and whitespace from both ends only; inner spaces are kept.
     */
    public static String trimWhitespace(String original) {
        String regex = "^(　|\\s|\\t)+|(　|\\s|\\t)+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(original);
        String replace = original;
        // replaceAll works on the whole original input and removes both edge runs at once, while
        // find only decides whether any replacement is needed, so input with no edge whitespace is
        // returned as is.
        while (m.find()) {
            replace = m.replaceAll("");
        }
        return replace;
    }

    /**
     * Turns backslash-u escapes with four hex digits into their char and copies everything else;
     * null gives "".
     */
    public static String unescapeUnicode(String in) {
        if (null == in) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if ('\\' == c && i + 1 < in.length()) {
                char c1 = in.charAt(i + 1);
                // Fewer than four chars after the "u" leaves the backslash as literal text, while
                // non-hex digits make Integer.parseInt throw NumberFormatException, which is not
                // caught.
                if ('u' == c1 && i + 6 <= in.length()) {
                    int value = Integer.parseInt(in.substring(i + 2, i + 6), 16);
                    out.append(Character.valueOf((char) value));
                    // Together with the loop's i++ this skips all six chars of the escape.
                    i += 5;
                }
                else {
                    out.append(in.charAt(i));
                }
            } else {
                out.append(in.charAt(i));
            }
        }
        return out.toString();
    }
}
