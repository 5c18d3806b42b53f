/*
 * Each call to onComplete runs RadioClickListener.onResetClick on the RadioClickListener captured
 * at construction; no other value is passed.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import jp.galnorex.kreader.android.epub.books.VersionUpHelper;

public final class OwnerActionCallback implements VersionUpHelper.VersionUpCallback {
    public final RadioClickListener owner;

    public OwnerActionCallback(RadioClickListener radioClickListener) {
        this.owner = radioClickListener;
    }

    @Override
    public final void onComplete() {
        RadioClickListener.onResetClick(this.owner);
    }
}
