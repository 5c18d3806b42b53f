package jp.galnorex.kreader.android.epub.books.mybook;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galnorex.kreader.android.epub.support.StringUtil;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import util001.framework.init.AppStrings;

public abstract class BookListBase extends KreaderBaseActivity {
    protected TextView countTextView;
    protected TextView countText;
    protected LinearLayout contentLayout;
    protected RadioButton sortRadioButton;
    protected LinearLayout filterLayout;
    protected SuspendedSearchFilterCell searchFilterCell2;

    /**
     * Keys must be Strings. compareTo orders by UTF-16 code unit, not by locale, and null keys
     * throw.
     */
    public class EntryKeyComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return compareEntries((Map.Entry) first, (Map.Entry) second);
        }

        public int compareEntries(Map.Entry first, Map.Entry second) {
            return ((String) first.getKey()).compareTo((String) second.getKey());
        }
    }

    /**
     * Each title is keyed by its first consonant. The map keeps insertion order, so lookups scan
     * in the order the letters are added.
     */
    public static class ThaiConsonantIndex {
        private final Map patterns = new LinkedHashMap();

        public ThaiConsonantIndex() {
            patterns.put("ก", Pattern.compile("^ก"));
            patterns.put("ข", Pattern.compile("^ข"));
            patterns.put("ฃ", Pattern.compile("^ฃ"));
            patterns.put("ค", Pattern.compile("^ค"));
            patterns.put("ฅ", Pattern.compile("^ฅ"));
            patterns.put("ฆ", Pattern.compile("^ฆ"));
            patterns.put("ง", Pattern.compile("^ง"));
            patterns.put("จ", Pattern.compile("^จ"));
            patterns.put("ฉ", Pattern.compile("^ฉ"));
            patterns.put("ช", Pattern.compile("^ช"));
            patterns.put("ซ", Pattern.compile("^ซ"));
            patterns.put("ฌ", Pattern.compile("^ฌ"));
            patterns.put("ญ", Pattern.compile("^ญ"));
            patterns.put("ฎ", Pattern.compile("^ฎ"));
            patterns.put("ฏ", Pattern.compile("^ฏ"));
            patterns.put("ฐ", Pattern.compile("^ฐ"));
            patterns.put("ฑ", Pattern.compile("^ฑ"));
            patterns.put("ฒ", Pattern.compile("^ฒ"));
            patterns.put("ณ", Pattern.compile("^ณ"));
            patterns.put("ด", Pattern.compile("^ด"));
            patterns.put("ต", Pattern.compile("^ต"));
            patterns.put("ถ", Pattern.compile("^ถ"));
            patterns.put("ท", Pattern.compile("^ท"));
            patterns.put("ธ", Pattern.compile("^ธ"));
            patterns.put("น", Pattern.compile("^น"));
            patterns.put("บ", Pattern.compile("^บ"));
            patterns.put("ป", Pattern.compile("^ป"));
            patterns.put("ผ", Pattern.compile("^ผ"));
            patterns.put("ฝ", Pattern.compile("^ฝ"));
            patterns.put("พ", Pattern.compile("^พ"));
            patterns.put("ฟ", Pattern.compile("^ฟ"));
            patterns.put("ภ", Pattern.compile("^ภ"));
            patterns.put("ม", Pattern.compile("^ม"));
            patterns.put("ย", Pattern.compile("^ย"));
            patterns.put("ร", Pattern.compile("^ร"));
            patterns.put("ฤ", Pattern.compile("^ฤ"));
            patterns.put("ล", Pattern.compile("^ล"));
            patterns.put("ฦ", Pattern.compile("^ฦ"));
            patterns.put("ว", Pattern.compile("^ว"));
            patterns.put("ศ", Pattern.compile("^ศ"));
            patterns.put("ษ", Pattern.compile("^ษ"));
            patterns.put("ส", Pattern.compile("^ส"));
            patterns.put("ห", Pattern.compile("^ห"));
            patterns.put("ฬ", Pattern.compile("^ฬ"));
            patterns.put("อ", Pattern.compile("^อ"));
            patterns.put("ฮ", Pattern.compile("^ฮ"));
        }

        /**
         * Returns the upper-cased first ASCII letter, or null when the key character is not A-Z or
         * a-z. An empty title throws from substring.
         */
        public String toLatinKey(String title) {
            // A leading Thai vowel is written before its consonant, so the second character is used
            Matcher matcher = Pattern.compile("^[เแโใไ]").matcher(title);
            String firstChar;
            // A one-character title that is only a leading vowel keeps that vowel as its key
            // character, so no index matches it.
            if (matcher.find() && title.length() > 1) {
                firstChar = title.substring(1, 2);
            } else {
                firstChar = title.substring(0, 1);
            }
            if (!firstChar.matches("[a-zA-Z]")) {
                return null;
            }
            return firstChar.toUpperCase();
        }

        /**
         * Returns the map key of the first consonant pattern matching the key character, or null
         * for vowels, digits, symbols and non-Thai text. An empty title throws.
         */
        public String toConsonantKey(String title) {
            Matcher matcher = Pattern.compile("^[เแโใไ]").matcher(title);
            String firstChar;
            if (matcher.find() && title.length() > 1) {
                firstChar = title.substring(1, 2);
            } else {
                firstChar = title.substring(0, 1);
            }
            Iterator iterator = this.patterns.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((Pattern) entry.getValue()).matcher(firstChar).find()) {
                    return (String) entry.getKey();
                }
            }
            return null;
        }

        /**
         * Only the listed Thai signs count. Thai digits and ASCII punctuation return false.
         */
        public boolean isThaiSymbolStart(String title) {
            Matcher matcher = Pattern.compile("^[เแโใไ]").matcher(title);
            String firstChar;
            if (matcher.find() && title.length() > 1) {
                firstChar = title.substring(1, 2);
            } else {
                firstChar = title.substring(0, 1);
            }
            return Pattern.compile("[ฯ฿๏๚๛]").matcher(firstChar).find();
        }

        public boolean hasLatinKey(String title) {
            return toLatinKey(title) != null;
        }
    }

    public static class KeyTriple {
        public String second;

        public String third;
        public String first;

        public KeyTriple(String first, String second, String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        /**
         * Only the upper-cased third tag of each group is concatenated. For tags a,b,c,d,e,f the
         * key is "CF". No tags give an empty key.
         */
        public static String buildKey(BookModels.BookEntry2 entry2) {
            KeyTriple[] triples = splitTriples(entry2);
            StringBuilder keyBuilder = new StringBuilder();
            int length = triples.length;
            int index = 0;
            while (index < length) {
                keyBuilder.append(triples[index].third);
                index++;
            }
            return keyBuilder.toString();
        }

        // Groups the tags in threes; missing tags at the end become empty strings
        public static KeyTriple[] splitTriples(BookModels.BookEntry2 entry2) {
            String str;
            String str2;
            // For 7 tags this gives ceil(7/3) = 3 groups, and the last group is (g, "", ""). For 0
            // tags the array is empty.
            int length = (int) Math.ceil(((double) (entry2.getTags().length)) / 3.0d);
            KeyTriple[] triples = new KeyTriple[length];
            int charIndex = 0;
            for (int i = 0; i < length; i++) {
                if (charIndex <= entry2.getTags().length - 1) {
                    str = entry2.getTags()[charIndex];
                } else {
                    str = "";
                }
                int nextIndex = charIndex + 1;
                if (nextIndex <= entry2.getTags().length - 1) {
                    str2 = entry2.getTags()[nextIndex];
                } else {
                    str2 = "";
                }
                int thirdIndex = charIndex + 2;
                // Only the third value is upper-cased. The first two keep their case.
                triples[i] = new KeyTriple(str, str2, (thirdIndex <= entry2.getTags().length - 1 ? entry2.getTags()[thirdIndex] : "").toUpperCase());
                charIndex += 3;
            }
            return triples;
        }
    }

    public static class KeywordMatcher {
        private final String keyword;

        private final boolean useTokens;
        private final String normalizedReading;
        private final String normalizedKeyword;
        private final String[] tokens;

        /**
         * A blank keyword switches off token matching, and the matcher falls back to a plain
         * substring test.
         */
        public KeywordMatcher(String str) {
            this.keyword = str;
            this.useTokens = !StringUtil.isBlank(str);
            this.normalizedReading = normalize(StringUtil.hiraganaToKatakana(str));
            this.normalizedKeyword = normalize(str);
            // Full-width spaces separate tokens as well
            this.tokens = this.normalizedReading.replaceAll(String.valueOf('\u3000'), AppStrings.SEPARATOR).split(AppStrings.SEPARATOR);
        }

        private boolean matchesAllTokens(String str, String str2) {
            if (!this.useTokens) {
                return str.contains(str2);
            }
            for (String token : this.tokens) {
                if (!str.contains(token)) {
                    return false;
                }
            }
            return true;
        }

        private static String normalize(String str) {
            // The steps run in this order: half-width conversion, lower-casing in the device
            // locale, then small-kana folding. Both sides of every comparison go through this same
            // chain.
            return StringUtil.smallKanaToNormal(StringUtil.normalizeToHalfWidth(str).toLowerCase(Locale.getDefault()));
        }

        public boolean matchesKeyword(String str) {
            return matchesAllTokens(normalize(str), this.normalizedKeyword);
        }

        /**
         * When z is true the text is compared without the hiragana-to-katakana step. It then
         * matches the reading only if it is already katakana.
         */
        public boolean matchesReading(String str, boolean z) {
            return matchesAllTokens(z ? normalize(str) : normalize(StringUtil.hiraganaToKatakana(str)), this.normalizedReading);
        }
    }

    public interface ActionCallback {
        void onAction();
    }

    /**
     * Sorts katakana into the ア行..ワ行 rows. Insertion order decides which row is tried first, and
     * the optional A-Z row is always last.
     */
    public static class KanaIndex {
        /**
         * This must equal the key that addLatinRange inserts.
         */
        public final String latinRange = "A-Z";
        private final Map rowPatterns = new LinkedHashMap();
        private HashMap smallKanaMap;

        public KanaIndex() {
            // Each range relies on katakana code point order. For example ァ-オ covers ァアィイゥウェエォオ,
            // and カ-ゴ includes the voiced ガ..ゴ.
            this.rowPatterns.put("ア行", Pattern.compile("[ァ-オ|ヴ]"));
            this.rowPatterns.put("カ行", Pattern.compile("[カ-ゴ|ヵ-ヶ]"));
            this.rowPatterns.put("サ行", Pattern.compile("[サ-ゾ]"));
            this.rowPatterns.put("タ行", Pattern.compile("[タ-ド]"));
            this.rowPatterns.put("ナ行", Pattern.compile("[ナ-ノ]"));
            this.rowPatterns.put("ハ行", Pattern.compile("[ハ-ポ]"));
            this.rowPatterns.put("マ行", Pattern.compile("[マ-モ]"));
            // ャ-ヨ interleaves the small and full forms ャヤュユョヨ.
            this.rowPatterns.put("ヤ行", Pattern.compile("[ャ-ヨ]"));
            this.rowPatterns.put("ラ行", Pattern.compile("[ラ-ロ]"));
            // ヮ-ン covers ヮ ワ ヰ ヱ ヲ ン.
            this.rowPatterns.put("ワ行", Pattern.compile("[ヮ-ン]"));
            // Folds small, voiced and semi-voiced kana to their base kana. Base kana have no
            // entry, so get returns null for them.
            this.smallKanaMap = new HashMap();
            this.smallKanaMap.put("ァ", "ア");
            this.smallKanaMap.put("ィ", "イ");
            this.smallKanaMap.put("ゥ", "ウ");
            this.smallKanaMap.put("ェ", "エ");
            this.smallKanaMap.put("ォ", "オ");
            this.smallKanaMap.put("ガ", "カ");
            this.smallKanaMap.put("ギ", "キ");
            this.smallKanaMap.put("グ", "ク");
            this.smallKanaMap.put("ゲ", "ケ");
            this.smallKanaMap.put("ゴ", "コ");
            this.smallKanaMap.put("ヵ", "カ");
            this.smallKanaMap.put("ヶ", "ケ");
            this.smallKanaMap.put("ザ", "サ");
            this.smallKanaMap.put("ジ", "シ");
            this.smallKanaMap.put("ズ", "ス");
            this.smallKanaMap.put("ゼ", "セ");
            this.smallKanaMap.put("ゾ", "ソ");
            this.smallKanaMap.put("ダ", "タ");
            this.smallKanaMap.put("ヂ", "チ");
            this.smallKanaMap.put("ヅ", "ツ");
            this.smallKanaMap.put("デ", "テ");
            this.smallKanaMap.put("ド", "ト");
            this.smallKanaMap.put("ッ", "ツ");
            this.smallKanaMap.put("バ", "ハ");
            this.smallKanaMap.put("ビ", "ヒ");
            this.smallKanaMap.put("ブ", "フ");
            this.smallKanaMap.put("ベ", "ヘ");
            this.smallKanaMap.put("ボ", "ホ");
            this.smallKanaMap.put("パ", "ハ");
            this.smallKanaMap.put("ピ", "ヒ");
            this.smallKanaMap.put("プ", "フ");
            this.smallKanaMap.put("ペ", "ヘ");
            this.smallKanaMap.put("ポ", "ホ");
            this.smallKanaMap.put("ャ", "ヤ");
            this.smallKanaMap.put("ュ", "ユ");
            this.smallKanaMap.put("ョ", "ヨ");
            this.smallKanaMap.put("ヮ", "ワ");
        }

        public void addLatinRange() {
            this.rowPatterns.put("A-Z", Pattern.compile("[a-zA-Z]"));
        }

        /**
         * Returns the live map, so changes made by a caller affect this index.
         */
        public HashMap getSmallKanaMap() {
            return this.smallKanaMap;
        }

        /**
         * matches() needs the whole string to be one matching character. Pass a single katakana or
         * letter. Hiragana and longer strings return null.
         */
        public String toRowKey(String str) {
            Iterator iterator = this.rowPatterns.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((Pattern) entry.getValue()).matcher(str).matches()) {
                    return (String) entry.getKey();
                }
            }
            return null;
        }
    }

    /**
     * Keys titles by a leading Thai digit, skipping a leading Thai vowel the same way the
     * consonant index does.
     */
    public static class ThaiDigitIndex {
        private final Map patterns = new LinkedHashMap();

        public ThaiDigitIndex() {
            patterns.put("๐", Pattern.compile("^๐"));
            patterns.put("๑", Pattern.compile("^๑"));
            patterns.put("๒", Pattern.compile("^๒"));
            patterns.put("๓", Pattern.compile("^๓"));
            patterns.put("๔", Pattern.compile("^๔"));
            patterns.put("๕", Pattern.compile("^๕"));
            patterns.put("๖", Pattern.compile("^๖"));
            patterns.put("๗", Pattern.compile("^๗"));
            patterns.put("๘", Pattern.compile("^๘"));
            patterns.put("๙", Pattern.compile("^๙"));
        }

        public String toDigitKey(String title) {
            Matcher matcher = Pattern.compile("^[เแโใไ]").matcher(title);
            String firstChar;
            if (matcher.find() && title.length() > 1) {
                firstChar = title.substring(1, 2);
            } else {
                firstChar = title.substring(0, 1);
            }
            Iterator iterator = this.patterns.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((Pattern) entry.getValue()).matcher(firstChar).find()) {
                    return (String) entry.getKey();
                }
            }
            return null;
        }

        /**
         * Only ASCII 0-9 counts here. Thai digits are handled by toDigitKey instead. An empty
         * title throws.
         */
        public boolean isDigitStart(String title) {
            Matcher matcher = Pattern.compile("^[เแโใไ]").matcher(title);
            String firstChar;
            if (matcher.find() && title.length() > 1) {
                firstChar = title.substring(1, 2);
            } else {
                firstChar = title.substring(0, 1);
            }
            return firstChar.matches("[0-9]");
        }

        public boolean hasDigitKey(String title) {
            return toDigitKey(title) != null;
        }
    }
}
