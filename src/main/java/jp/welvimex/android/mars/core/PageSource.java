/*
 * Holds the details of one page, and an instance cannot change after it is built. The no-argument
 * constructor makes an invalid placeholder whose index and count are -1 and whose getPath, getKind
 * and getTemplate throw RuntimeException, so callers should check isValid first.
 */
package jp.welvimex.android.mars.core;

import util001.framework.init.AppStrings;

/**
 * ページの内容を取得する為のクラスです。
 *
 */
public class PageSource {
    private final boolean valid;
    private final int index;
    private final int count;
    private final String name;
    private final String template;
    private final String path;
    private final PageSurfaceView.IndexedLabel kind;

    PageSource() {
        valid = false;
        index = -1;
        count = -1;
        name = null;
        template = null;
        path = null;
        kind = null;
    }

    //package-private
    PageSource(int index, int count, String name, String template, String path, PageSurfaceView.IndexedLabel kind) {
        valid = true;
        this.index = index;
        this.count = count;
        this.name = name;
        this.template = template;
        this.path = path;
        this.kind = kind;
    }

    /**
     * ファイル名を取得します。
     *@return ファイル名
     */
    public String getPath() {
        if (path == null) {
            throw new RuntimeException();
        }
        return path;
    }

    /**
     * ページ種別を取得します。
     *@return ページ種別
     */
    public PageSurfaceView.IndexedLabel getKind() {
        if (kind == null) {
            throw new RuntimeException();
        }
        return kind;
    }

    /**
     * 区切り文字で囲まれた部分だけを残したテンプレートを取得します。
     * 区切り文字が見つからない場合はテンプレートをそのまま返します。
     *@return テンプレート名。
     */
    public String getTemplate() {
        // Throws when the instance was made by the no-argument constructor.
        if (template == null) {
            throw new RuntimeException();
        }
        // Keeps the text before the first mark and the text between the two marks, drops
        // everything after the second mark and appends TEMPLATE_SUFFIX. With a one-character mark
        // M, aMbMc gives ab plus the suffix.
        int start = template.indexOf(AppStrings.PLACEHOLDER_MARK);
        if (start >= 0) {
            int end = template.indexOf(AppStrings.PLACEHOLDER_MARK, start + 1);
            if (end >= 0) {
                return template.substring(0, start) + template.substring(start + 1, end) + AppStrings.TEMPLATE_SUFFIX;
            }
        }
        // Returns the template unchanged when it has no mark or only one mark.
        return template;
    }

    /**
     * ページ数を取得します。
     * @return ページ数。
     */
    public int getCount() {
        return count;
    }

    /**
     * ページインデックス番号を取得します。
     * @return ページインデックス番号。
     */
    public int getIndex() {
        return index;
    }

    /**
     * ページ情報を持つインスタンスならtrue。
     * @return インスタンスの有効性。
     */
    public boolean isValid() {
        return valid;
    }
}
