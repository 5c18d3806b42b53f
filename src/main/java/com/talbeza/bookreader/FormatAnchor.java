/*
 * Parses a location of the form path#-span-format-/startRef/endRef into a content path and two
 * ElementRef values. Each ref is an element id and a non-negative offset joined by '-'. Both parse
 * methods return null at the first rule the input breaks, so callers need a null check rather than
 * exception handling.
 */
package com.talbeza.bookreader;

/**
 * フォーマットアンカーを表すオブジェクトツリー.
 *
 */
class FormatAnchor {

    static class ElementRef {

        public final String elementId;
        public final int offset;

        /**
         * コンストラクタ（このクラスの外部から newしたり subclassを作ってはいけない）
         */
        private ElementRef(String elementId, int offset) {
            this.elementId = elementId;
            this.offset = offset;
        }

        /**
         * 文字列からこのクラスのオブジェクトを生成する.
         *
         * @param elemref フォーマットアンカーのelement-ref値の文字列
         * @return 解析に成功したらこのクラスのオブジェクト、失敗（文字列のフォーマットが不正等）の場合にはnull
         */
        static ElementRef parse(String elemref) {
            // The id ends at the first '-', so an id cannot contain one: "p12-34" gives id "p12"
            // and offset 34, while "a-b-3" leaves "b-3", which fails Integer.parseInt and yields
            // null.
            String id = StringUtils.substringBefore(elemref, "-", "");
            if (id.isEmpty()) {
                return null;
            }

            int offset;
            try {
                String offstr = StringUtils.substringAfter(elemref, "-", "");
                offset = Integer.parseInt(offstr);
                // Because the split is at the first '-', "a--5" reaches here as -5 and is
                // rejected.
                if (offset < 0) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
            return new ElementRef(id, offset);
        }
    }

    /**
     * parse()の中からしか呼ばれないので外部からインスタンスは作れないようにする.
     */
    private FormatAnchor(String contentPath, ElementRef start, ElementRef end) {
        this.fragmentId = contentPath;
        this.start = start;
        this.end = end;
    }

    /**
     * 文字列からこのクラスのオブジェクトを生成する.
     *
     * @param location フォーマットアンカーの文字列
     * @return 解析に成功したらこのクラスのオブジェクト、失敗（文字列のフォーマットが不正等）の場合にはnull
     */
    static FormatAnchor parse(String location) {
        // The path ends at the first '#'; a location with no '#' gives an empty path and so null.
        String contentPath = StringUtils.substringBefore(location, "#", "");
        String anchor = StringUtils.substringAfter(location, "#", "");

        if (contentPath.isEmpty()) {
            return null;
        }

        final String PREFIX = "-span-format-/";
        if (!anchor.startsWith(PREFIX)) {
            return null;
        }
        String locrefs = anchor.substring(PREFIX.length());
        // The end ref takes everything after the first '/'. So "p1-0/p3-12" yields "p1-0" and
        // "p3-12", while a third segment stays in the end ref and fails its offset parse.
        String startElemRef = StringUtils.substringBefore(locrefs, "/", "");
        String endElemRef = StringUtils.substringAfter(locrefs, "/", "");
        if (startElemRef.isEmpty()) {
            return null;
        }
        if (endElemRef.isEmpty()) {
            return null;
        }

        ElementRef start = ElementRef.parse(startElemRef);
        ElementRef end = ElementRef.parse(endElemRef);
        if (start == null) {
            return null;
        }
        if (end == null) {
            return null;
        }
        return new FormatAnchor(contentPath, start, end);
    }

    public final String fragmentId; // content_path without "#"
    public final ElementRef start;
    public final ElementRef end;
}
