/*
 * Page item built from a bare key: its source reports the key as both key and name, reads its
 * label text from getName on each get, and has no image map; the page is centered and always
 * ready.
 */
package jp.welvimex.android.chogazo.core;

class KeyedPage extends ItemInfo {
    private static class KeyedSource implements PageEntry {
        private final String key;
        private final TextSource label;

        KeyedSource(String key) {
            this.key = key;
            this.label = new AbstractStringMatcher() {
                @Override
                public String get() { return KeyedSource.this.getName(); }
            };
        }

        @Override
        public String getKey() { return key; }
        @Override
        public String getName() { return getKey(); }
        @Override
        public TextSource getLabel() { return label; }
        @Override
        public ImageMap getImageMap() { return null; }
    }

    KeyedPage(String key, int index) {
        super(new KeyedSource(key), Alignment.CENTER, index);
    }

    @Override
    boolean isReady() { return true; }
}
