/*
 * Bridges the copier's StreamCounter hook to BookFileDownloader: count hands the stream to
 * writeBook, which reads the 48-byte header, stores it on the book's record and returns the bytes
 * consumed.
 */
package app.download;

import app.crypto.StreamCounter;
import app.sync.BookEntry;

import android.content.Context;

import app.exceptions.ParseException2;

import java.io.InputStream;

public final class BookStreamWriter implements StreamCounter {
    public final BookFileDownloader owner;
    public final Context context;
    public final BookEntry book;

    public BookStreamWriter(BookFileDownloader owner, Context context, BookEntry book) {
        this.owner = owner;
        this.context = context;
        this.book = book;
    }

    @Override
    public final int count(InputStream stream) throws ParseException2 {
        return BookFileDownloader.writeBook(owner, context, book, stream);
    }
}
