/*
 * Holds two drawable resource ids as constants taken from the generated R class.
 */
package app.reader.view;

import jp.galnorex.kreader.android.epub.R;

public abstract class IconResources {

    public static final int iconFirst = R.drawable.keysearch_bar;
    public static final int iconSecond = R.drawable.keysearch_bar_enabled;
}
