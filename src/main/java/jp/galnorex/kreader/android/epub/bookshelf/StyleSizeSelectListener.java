/*
 * Applies a text size chosen in the seek dialog to the bookshelf grid and saves its index under
 * "_style_size".
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.SharedPreferences;

import app.bookshelf.ui.TextSizeLevel;

import jp.galnorex.kreader.android.epub.widget.ProgressSeekDialog;

class StyleSizeSelectListener implements ProgressSeekDialog.ProgressListener {

    final BookshelfMenuListener menu;

    StyleSizeSelectListener(BookshelfMenuListener menu) {
        this.menu = menu;
    }

    @Override
    public void onValueChanged(TextSizeLevel value) {
        this.menu.activity.styleSize = TextSizeLevel.toIndex(value);

        // Index 3 gives a span count of 50 while the adapter still gets 3. Any other index is used
        // as both span count and column count: for example, 2 gives two spans and two columns.
        if (this.menu.activity.styleSize == 3) {
            this.menu.manager.setSpanCount(50);
        } else {
            this.menu.manager.setSpanCount(this.menu.activity.styleSize);
        }

        // 表示モードを切り替え
        this.menu.activity.shelfAdapter.setColumnCount(this.menu.activity.styleSize);

        // パラメータを保持
        SharedPreferences.Editor editor = this.menu.activity.preferences.edit();
        editor.putInt("_style_size", this.menu.activity.styleSize);
        editor.apply();
    }
}
