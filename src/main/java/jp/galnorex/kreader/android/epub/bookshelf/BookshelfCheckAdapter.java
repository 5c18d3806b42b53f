/*
 * Binds one row of a selectable bookshelf list. The entry at each position in items is read as a
 * Map: its "name" and "bookshelfId" values fill two text views, and its "SelectStatus" value sets
 * the check box.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class BookshelfCheckAdapter extends BookshelfItemAdapter {

    BookshelfCheckAdapter(Context context, List data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    /**
     * A missing key makes toString throw NullPointerException, and so does a null SelectStatus
     * when it is unboxed.
     */
    @Override
    protected void bindItem(int position, View dstView, ViewGroup parent) {
        ((TextView)dstView.findViewById(R.id.bookshelf_item_name)).setText(((Map) items.get(position)).get("name").toString());
        ((TextView)dstView.findViewById(R.id.bookshelf_item_bid)).setText(((Map) items.get(position)).get("bookshelfId").toString());
        ((CheckBox)dstView.findViewById(R.id.selectedBookshelf)).setChecked((Boolean) ((Map) items.get(position)).get("SelectStatus"));
    }

}
