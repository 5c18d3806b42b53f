/*
 * Static helpers that turn link URIs into CFI-style strings and parse the fragment extensions
 * "char-index(n)", "spine-index:n", "#-page-rate-r" and "#-acs-position-". The is/has methods only
 * test a prefix or substring. The parse methods recheck these before extracting numbers, and on a
 * malformed number they return null or -1 instead of throwing.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

abstract class EpubCfiUtils {

    /** 
     * URIをCFI文字列に変換する。"#epubcfi(" で始まる場合は # を取り、それ以外はデコードする */
    static String toCfiString(Uri uri) {
        final String uriString = uri.toString();
        if (uriString.startsWith("#epubcfi(")) {
            /* # を取るだけ */
            return uriString.substring(1);
        }
        return Uri.decode(uriString);
    }
    
    /**
     * A "#epubcfi(" link comes back without its '#'. Otherwise the URI is normalized, and the
     * whole normalized string is returned when there is no fragment or the fragment is a page-rate
     * or acs-position marker. In every other case only the path is returned, so other fragments
     * and any query are dropped. The fragment is read from the original uri, not the normalized
     * one.
     */
    static String resolveFragment(Uri uri) {
        if (uri == null) return null;
    	
        final String uriString = uri.toString();
        if (uriString.startsWith("#epubcfi(")) {
            /* # を取るだけ */
            return uriString.substring(1);
        }
        final Uri nuri = EpubCfiUtils.normalizeUri(uri);
        if (nuri == null) return null;
        final String fragment = uri.getFragment();
        if (fragment == null) return nuri.toString();
        if (fragment.startsWith("-acs-position-") || fragment.startsWith("-page-rate-")) {
            return nuri.toString();
        }
    	return nuri.getPath(); // 解決された絶対URIの path部分のみ
    }
    
    /** [開始ノードの文書順インデクス32bit][文字位置32bit] の64bit
     * @param cfiStr  "char-index(...)" の形式 
     * @return        失敗時は null
     */
    static jp.welvimex.android.mars.core.locator.CharIndex parseCharIndex(String cfiStr) {
        if (!EpubCfiUtils.isCharIndex(cfiStr)) {
            return null;
        }
        // 11 is the length of "char-index(", and the trailing ')' is cut off. Example:
        // "char-index(4294967301)" is 0x100000005, which gives node index 1 and character position
        // 5. A low half with bit 31 set turns negative and is rejected.
        final String s = cfiStr.substring(11, cfiStr.length() - 1);
        try {
            final long l  = Long.parseLong(s);
            final int nodeIndex      = (int)(l >> 32);
            final int charPosition   = (int)(l & 0x00000000ffffffffL); 
            if (nodeIndex < 0 || charPosition < 0) {
                return null;
            }
            return new jp.welvimex.android.mars.core.locator.CharIndex(nodeIndex, charPosition);
        } catch (final NumberFormatException nfe) {
            return null;
        }
    }
    
    static jp.welvimex.android.mars.core.locator.CharIndex parseSpinePosition(String fragment) {
        final int spineIndex = EpubCfiUtils.parseSpineIndex(fragment);
        if (spineIndex < 1) {
            return null;
        }
        // Converts the 1-based spine index to a 0-based one: "spine-index:3" gives CharIndex(2,
        // 0).
        return new jp.welvimex.android.mars.core.locator.CharIndex(spineIndex - 1, 0);
    }
    
    /** fragment が解析できない場合は -1 を返す */
    static int parseSpineIndex(String fragmentStr) {
        if (!EpubCfiUtils.isSpineIndex(fragmentStr)) {
            return -1;
        }
        final String s;
        final int page;
        // 12 is the length of "spine-index:". Zero and negative numbers return -1, the same as
        // unparsable ones.
        s = fragmentStr.substring(12);
        try {
            page = Integer.parseInt(s);
        } catch (final NumberFormatException nfe) {
            return -1;
        }
        if (page <= 0) {
            return -1;
        }
        return page; // CFIとしては1ベース
    }
    
    /* CFIのfragmentとして、"#-page-rate-n" という特殊シンタックスを受け付ける。
     * n は0.0～1.0の小数値。
     *   例) /6/2/4/2/1:8#-page-rate-0.5
     */
    static jp.welvimex.android.mars.core.LabeledRate parsePageRate(String resolvedUri) {
        int found = resolvedUri.indexOf("#-page-rate-");
        // found is -1 when the marker is absent and 0 when nothing precedes it, and both cases
        // return null.
        if (found < 1) {
            /* パスのないCFIはない */
            return null;
        }
        // For "/6/2/4/2/1:8#-page-rate-0.5" this takes "/6/2/4/2/1:8" as the label and 0.5 as the
        // rate. 12 is the marker's length, and a rate of 1.0 or above is rejected.
        final String fragment = resolvedUri.substring(0, found);
        final String rateStr  = resolvedUri.substring(found + 12);
        try {
            final float rate = Float.parseFloat(rateStr);
            if (rate < 0.0f || rate >= 1.0f) {
                return null; /* 0 <= n < 1 の範囲に限って見逃す */
            }
            return new jp.welvimex.android.mars.core.LabeledRate(fragment, rate);
        } catch (final NumberFormatException nfe) {
        }
        return null;
    }

    /* "#-acs-position-" が含まれるかどうか */
    static boolean hasAcsPosition(String resolvedUri) {
        return resolvedUri.contains("#-acs-position-");
    }

    /** 形式外の char-index(nnn) かどうか */
    static boolean isCharIndex(String fragment) {
        return fragment.startsWith("char-index(") && fragment.endsWith(")");
    }

    /** CFIのfragmentとして仕様外ですが、"#-page-rate-number" という文法拡張を
     * 受け付けます。
     * @return  "#-page-rate-" の含まれるチェックのみ
     */
    static boolean hasPageRate(String resolvedUri) {
        return resolvedUri.contains("#-page-rate-");
    }
    
    /** CFIのfragmentとして仕様外ですが、'spine-index:nnn' という文法拡張を受け付けます。 */
    static boolean isSpineIndex(String fragment) {
        return fragment.startsWith("spine-index:");
    }
    
    /** normalize() した結果を返す。失敗時は null */
    static Uri normalizeUri(Uri uri) {
        if (uri == null) return null;
        final URI juri;
        try {
            juri = new URI(uri.toString());
        } catch (final URISyntaxException ex) {
            return null;
        }
        // java.net.URI.normalize drops "." segments and resolves ".." against the segment before
        // it, so "a/./b/../c" becomes "a/c". toASCIIString percent-encodes non-ASCII characters
        // before Android parses the result again.
        return Uri.parse(juri.normalize().toASCIIString());
    }
}
