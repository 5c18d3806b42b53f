/*
 * Holds one DialogBuilders owner together with its current View and an expanded flag. The view is
 * null until setView is called, and the title is fetched from the owner on each call rather than
 * stored.
 */
package com.talbeza.bookreader;

import android.view.View;

class ItemViewHolder {
    private final DialogBuilders owner;
    private View view = null;
    private boolean expanded = false;

    ItemViewHolder(DialogBuilders owner) {
        this.owner = owner;
    }

    DialogBuilders getOwner() {
        return owner;
    }

    View getView() {
        return view;
    }

    String getTitle() {
        return owner.getTitle();
    }

    boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    void setView(View view) {
        this.view = view;
    }
}
