/*
 * Lets book list code reach several things through one host. It gives the bookshelf, book and skin
 * data objects, the bookshelf and book list activities, and the list adapter. It also finds the
 * label and subtitle text views inside a row view.
 */
package jp.galnorex.kreader.android.epub.support;

import android.view.View;
import android.widget.TextView;

import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.SkinDao2;
import jp.galnorex.kreader.android.epub.books.BookListActivity;
import jp.galnorex.kreader.android.epub.books.BookListAdapter;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfListActivity;

public interface BookListHost {

    BookshelfDao2 getBookshelfDao();

    BookshelfStore2 getBookDao();

    SkinDao2 getSkinDao();

    BookshelfListActivity getBookshelfListActivity();

    BookListActivity getBookListActivity();

    BookListAdapter getBookListAdapter();

    TextView findLabel(View view);

    TextView findSubtitle(View view);
}
