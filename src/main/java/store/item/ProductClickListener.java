package store.item;

import android.view.View;

import jp.galnorex.kreader.android.epub.store.BaseStoreActivity;

/**
 * Closes the store activity on a click, as its own close handler (finishActivity) does.
 */
public final class ProductClickListener implements View.OnClickListener {
    public final BaseStoreActivity activity;

    public ProductClickListener(BaseStoreActivity baseStoreActivity) {
        this.activity = baseStoreActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
