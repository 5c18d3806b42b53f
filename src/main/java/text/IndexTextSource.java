package text;

import jp.welvimex.android.chogazo.core.AbstractStringMatcher;

/**
 * Labels a page by its position in the reading order.
 */
public class IndexTextSource extends AbstractStringMatcher {
    private final int index;

    public IndexTextSource(int index) {
        this.index = index;
    }

    @Override
    public String get() {
        return String.valueOf(index);
    }
}
