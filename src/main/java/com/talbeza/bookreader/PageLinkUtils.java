/*
 * Static helpers for page links. navigate walks a SpanIndex element tree along a DomPosition path.
 * The other methods report whether a URL string contains one of two fragment markers.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import java.util.List;
import java.util.regex.Pattern;

/**
 * helper methods to work with page link coordinates. See {@link DomPosition} and {@link SpanIndex}.
 */
abstract class PageLinkUtils {
    private static final Pattern linkPattern = Pattern.compile("\\[(kobo\\.\\d+\\.\\d+)\\]");

    /**
     * Starts at the root and follows each step by name and index. It returns null as soon as a
     * child is missing, or when the path is empty. After the last step it returns the first text
     * child of the element reached.
     */
    static SpanIndex.ElementNode navigate(SpanIndex index, DomPosition.BodyPath steps) {
        SpanIndex.ElementNode target = index.getRoot();
        for (int i = 0, t = steps.steps.length; i < t; ++i) {
            DomPosition.PathStep step = steps.steps[i];
            target = target.findChild(step.name, step.index);
            if (target == null)
                return null;
            if (i == t - 1)
                return target.findTextChild(0);
        }
        return null;
    }

    /**
     * Returns true on the first key whose filePath has the span marker; an empty list gives false.
     */
    static boolean anyHasSpanFormat(List<app.reader.view.BookPageKey> keys) {
        for (app.reader.view.BookPageKey k : keys)
            if (hasSpanFormat(k.filePath))
                return true;

        return false;
    }

    static boolean isDomPositionUri(Uri uri) {
        return hasDomPosition(uri.toString());
    }

    static boolean hasDomPosition(String url) {
        // The test is > 0, so a marker at index 0 does not count; for example, "#-dom-position-/x"
        // on its own gives false.
        return url.indexOf("#-dom-position-/") > 0;
    }

    static boolean isSpanFormatUri(Uri uri) {
        return hasSpanFormat(uri.toString());
    }

    static boolean hasSpanFormat(String url) {
        return url.indexOf("#-span-format-/") > 0;
    }
}
