/*
 * Binds only a bookshelf's name: the "name" value of the Map at each position in items goes into
 * the text view with the given numeric id, and a missing name throws NullPointerException.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class BookshelfNameAdapter extends BookshelfItemAdapter {

    BookshelfNameAdapter(Context context, List data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    protected void bindItem(int position, View dstView, ViewGroup parent) {
        ((TextView)dstView.findViewById(2131296573)).setText(((Map) items.get(position)).get("name").toString());
    }
}
