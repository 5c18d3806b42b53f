package jp.welvimex.android.mars.core;

import jp.welvimex.android.mars.core.locator.CharIndex;

/**
 * Where the viewer opens or goes to: the book's beginning, a CFI, a store position, a character of
 * an item, or a rate within a labelled item. Only the value of its own kind is set.
 */
public class NavigationTarget {
    public enum Kind {
        BEGINNING,
        CFI,
        ACS_POSITION,
        CHAR_INDEX,
        RATE_IN_ITEM
    }

    public final Kind kind;
    public final String path;
    public final CharIndex charIndex;
    public final LabeledRate rate;

    private NavigationTarget(Kind kind, String path, CharIndex charIndex, LabeledRate rate) {
        this.kind = kind;
        this.path = path;
        this.charIndex = charIndex;
        this.rate = rate;
    }

    public static NavigationTarget beginning() {
        return new NavigationTarget(Kind.BEGINNING, null, null, null);
    }

    public static NavigationTarget cfi(String cfi) {
        return new NavigationTarget(Kind.CFI, cfi, null, null);
    }

    public static NavigationTarget acsPosition(String position) {
        return new NavigationTarget(Kind.ACS_POSITION, position, null, null);
    }

    public static NavigationTarget charIndex(CharIndex index) {
        return new NavigationTarget(Kind.CHAR_INDEX, null, index, null);
    }

    public static NavigationTarget rateInItem(LabeledRate rate) {
        return new NavigationTarget(Kind.RATE_IN_ITEM, null, null, rate);
    }
}
