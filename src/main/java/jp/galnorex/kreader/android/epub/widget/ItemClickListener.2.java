package jp.galnorex.kreader.android.epub.widget;

import android.view.View;

/**
 * Holds the adapter and row position given at bind time. A click forwards that stored position,
 * not the view's current one.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final ItemList.ItemAdapter owner;
    public final int position;

    public ItemClickListener(ItemList.ItemAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        ItemList.ItemAdapter.onItemClick(owner, position, view);
    }
}
