/*
 * Carries engine setup paths and one layout compatibility switch, and is filled only through its
 * Builder. The constructor is private and the class has no setters, so values are fixed once build
 * returns. The builder starts every path as an empty string and the switch as false, so any value
 * never set keeps that default. build copies the builder's current values into a new instance each
 * time it is called.
 */
package jp.welvimex.android.mars.core;

/**
 * Mars の初期化パラメーター。
 */
public class MarsInitParams {

    /**
     * Written only by Builder.build; there is no other way to change these after construction.
     */
    private String rootPath;
    private String fontPath;
    private String imagePath;
    private String scriptPath;
    private String tempPath;
    private String cachePath;
    private boolean replacedElementHeightQuirkEnabled;

    /**
     * {@link MarsInitParams} を構築するクラス。
     *
     */
    public static class Builder {
        /**
         * Empty-string defaults mean the getters return "" rather than null for unset paths,
         * unless null is passed to a setter explicitly.
         */
        private String rootPath = "";
        private String fontPath = "";
        private String imagePath = "";
        private String scriptPath = "";
        private String tempPath = "";
        private String cachePath = "";
        private boolean replacedElementHeightQuirkEnabled = false;

        /**
         * オブジェクトを構築します。
         */
        public MarsInitParams build() {
            // Each call makes a separate instance. Changing the builder afterwards does not affect
            // params already built, so one builder can produce several variants.
            MarsInitParams params = new MarsInitParams();

            params.rootPath = rootPath;
            params.fontPath = fontPath;
            params.imagePath = imagePath;
            params.scriptPath = scriptPath;
            params.tempPath = tempPath;
            params.cachePath = cachePath;
            params.replacedElementHeightQuirkEnabled = replacedElementHeightQuirkEnabled;

            return params;
        }

        /**
         * ルートとみなすディレクトリを設定します。
         *
         * @param rootPath ルートとみなすディレクトリ
         */
        public Builder setRootPath(String rootPath) {
            // The setters return this so calls can be chained before build, and they do not check
            // for null or empty input.
            this.rootPath = rootPath;
            return this;
        }

        /**
         * フォントのディレクトリを設定します。
         *
         * @param fontPath フォント ディレクトリ
         */
        public Builder setFontPath(String fontPath) {
            this.fontPath = fontPath;
            return this;
        }

        /**
         * 画像ディレクトリを設定します。
         *
         * @param imagePath 画像ディレクトリ
         */
        public Builder setImagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        /**
         * replaced 要素の高さに関する互換動作を有効にするかどうかを設定します。
         */
        public Builder setReplacedElementHeightQuirkEnabled(boolean enabled) {
            replacedElementHeightQuirkEnabled = enabled;
            return this;
        }
    }

    /**
     * Private so that only Builder.build can create instances.
     */
    private MarsInitParams() {
    }

    /**
     * ルートとみなすディレクトリを返します。
     *
     * @return 現在設定されているルートとみなすディレクトリ
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * フォント ディレクトリを返します。
     *
     * @return 現在設定されているフォント ディレクトリ
     */
    public String getFontPath() {
        return fontPath;
    }

    /**
     * 画像ディレクトリを返します。
     *
     * @return 現在設定されている画像ディレクトリ
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * スクリプトディレクトリを返します。
     *
     * @return 現在設定されているスクリプトディレクトリ
     */
    public String getScriptPath() {
        return scriptPath;
    }

    /**
     * 一時ファイルディレクトリを返します。
     *
     * @return 現在設定されている一時ファイルディレクトリ
     */
    public String getTempPath() {
        return tempPath;
    }

    /**
     * キャッシュディレクトリを返します。
     *
     * @return 現在設定されているキャッシュディレクトリ
     */
    public String getCachePath() {
        return cachePath;
    }

    /**
     * replaced 要素の高さに関する互換動作が有効かどうかを返します。
     */
    @MaxUpdater
    public boolean isReplacedElementHeightQuirkEnabled() {
        return replacedElementHeightQuirkEnabled;
    }
}
