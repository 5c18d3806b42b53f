/*
 * Adapts a list of map rows to bookshelf item views. getView reuses or inflates the item layout,
 * lets the subclass fill its own fields through bindItem, then sets the id text and asks
 * BookshelfSkin to load the cover thumbnail from the row's id and bundle flag. Every row must hold
 * an "id" entry, because its toString is called with no null check.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;


import util001.framework.init.AppStrings;

public abstract class BookshelfItemAdapter extends SimpleAdapter {
    private final Context context;
    private final int layoutResource;
    private final LayoutInflater inflater;
    /**
     * Same list handed to the superclass; getView reads each element as a Map.
     */
    protected final List items;

    BookshelfItemAdapter(Context context, List items, int resource, String[] fromKeys, int[] toIds) {
        super(context, items, resource, fromKeys, toIds);
        this.layoutResource = resource;
        this.items = items;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Runs before the shared id text and cover image are set, so any id text it writes is replaced
     * afterward.
     */
    protected abstract void bindItem(int i, View view, ViewGroup viewGroup);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view is reused as is, so bindItem has to reset any state an earlier row
            // left on it.
            convertView = this.inflater.inflate(this.layoutResource, null);
        }
        bindItem(position, convertView, parent);
        TextView id = (TextView) convertView.findViewById(2131296569);
        id.setText(((Map) this.items.get(position)).get("id").toString());
        ImageView coverImage = (ImageView) convertView.findViewById(2131296570);
        int maxWidth = coverImage.getLayoutParams().width;
        int maxHeight = coverImage.getLayoutParams().height;
        // The bundle flag is compared by reference against the shared marker value
        boolean isBundle = ((Map) this.items.get(position)).get("isBundle") == AppStrings.BUNDLE_MARK;
        BookshelfSkin.loadThumbnail(this.context, isBundle, ((Map) this.items.get(position)).get("id").toString(), coverImage);
        return convertView;
    }
}
