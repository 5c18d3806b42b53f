package com.talbeza.bookreader;

// 文字列操作に関するユーティリティメソッド群
abstract class StringUtils {

    /**
     * 文字列を区切り文字で分割する.
     * 
     * 区切り文字がない場合は分割されず、区切り文字の連続の場合は、中間に空文字列が配置される。
     * 空文字列を渡した場合は空文字列1つの配列を返す。
     *　例）{@code split("TEST1>TEST2>>TEST4", ">")}  => {@code new String[] {"TEST1", "TEST2", "", "TEST4"}}
     *
     * @param str 分割する文字列
     * @param separator 区切り文字
     * @return 分割された文字列配列
     */
    static String[] split(String str, String separator) {
        if (str.isEmpty()) {
            return new String[]{""};
        }
        // The first pass counts separators so the array can be sized exactly before it is filled.
        int sepCount = 0;
        int spos = 0;
        while ((spos = str.indexOf(separator, spos)) != -1) {
            ++sepCount;
            ++spos;
        }

        String[] units = new String[sepCount + 1];

        int pos = 0;
        spos = 0;
        for (int i = 0; i < sepCount; ++i) {
            spos = str.indexOf(separator, pos);
            units[i] = str.substring(pos, spos);
            pos = spos + 1;
        }
        // The remainder after the last separator is always stored. A trailing separator therefore
        // yields a final "".
        units[sepCount] = str.substring(pos);

        return units;
    }

    /**
     * 検索文字列が最初に現れる位置より後ろを返す
     * 検索文字列が見つからない場合は、デフォルト値を返す
     *
     * @param str 指定文字列
     * @param separator 検索文字列
     * @param defaultReturn デフォルト値
     * @return 文字列
     */
    static String substringAfter(String str, String separator, String defaultReturn) {
        // Example: ("a-b-c", "-") returns "b-c".
        int pos = str.indexOf(separator);
        if (pos == -1) {
            return defaultReturn;
        }
        return str.substring(pos + separator.length());
    }

    /**
     * 検索文字列が最後に現れる位置より後ろを返す
     * 検索文字列が見つからない場合は、デフォルト値を返す
     *
     * @param str 指定文字列
     * @param separator 検索文字列
     * @param defaultReturn デフォルト値
     * @return 文字列
     */
    static String substringAfterLast(String str, String separator, String defaultReturn) {
        // Example: ("a-b-c", "-") returns "c".
        int pos = str.lastIndexOf(separator);
        if (pos == -1) {
            return defaultReturn;
        }
        return str.substring(pos + separator.length());
    }

    /**
     * 検索文字列が最初に現れる位置より前を返す
     * 検索文字列が見つからない場合は、デフォルト値を返す
     *
     * @param str 指定文字列
     * @param separator 検索文字
     * @param defaultReturn デフォルト値
     * @return 文字列
     */
    static String substringBefore(String str, String separator, String defaultReturn) {
        int pos = str.indexOf(separator);
        // When there is no match, the default is returned, not the whole string. FormatAnchor
        // passes "" so that a missing separator is rejected.
        if (pos == -1) {
            return defaultReturn;
        }
        return str.substring(0, pos);
    }
}
