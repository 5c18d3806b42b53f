/*
 * Adapts BookshelfBaseActivity.obtainBookItem to a Function, so skin records can be mapped to book
 * items for the owning activity; each input must be a SkinDao2.SkinRecord.
 */
package app.bookshelf.ui;

import java.util.function.Function;

import app.db.SkinDao2;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfBaseActivity;

public final class OwnerFunction implements Function {
    public final BookshelfBaseActivity owner;

    public OwnerFunction(final BookshelfBaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public final Object apply(Object record) {
        return BookshelfBaseActivity.obtainBookItem(owner, ((SkinDao2.SkinRecord)record));
    }
}
