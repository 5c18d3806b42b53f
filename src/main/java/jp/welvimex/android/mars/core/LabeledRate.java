package jp.welvimex.android.mars.core;

/**
 * A place in a book as the label of an item and how far into it, from 0 to 1.
 */
public class LabeledRate {
    public final String label;
    public final float ratio;

    public LabeledRate(String label, float ratio) {
        this.label = label;
        this.ratio = ratio;
    }
}
