package store.item;

import android.view.View;

import jp.galnorex.kreader.android.epub.store.BaseStoreActivity;

/**
 * Forwards clicks to the store activity's close handler along with the clicked view.
 */
public final class ProductClickListener implements View.OnClickListener {
    public final BaseStoreActivity activity;

    public ProductClickListener(BaseStoreActivity baseStoreActivity) {
        this.activity = baseStoreActivity;
    }

    @Override
    public final void onClick(View view) {
        BaseStoreActivity.handleCloseClick(this.activity, view);
    }
}
