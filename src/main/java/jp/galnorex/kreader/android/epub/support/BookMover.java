package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.db.NonDrmBookDao;
import app.valvizo.ReflectFile;

/**
 * Collects what a change of the custom storage folder moves (BookOpener.moveBooks): the books of
 * the given type whose files lie in the current custom folder and not yet in the new one, and
 * their files. BookListLoader copies the books; the caller deletes the old files afterwards.
 */
public class BookMover extends AsyncTaskWrapper<Void, Void, Boolean> {

    public interface MoveListener {
        void onUnsupported();

        void onMoved(List books, List files);
    }

    private final Activity activity;
    private final ReflectFile target;
    private final List books;
    private final List files;
    private final BookType type;
    private final MoveListener listener;

    public BookMover(Activity activity, ReflectFile target, List books, List files, BookType type, MoveListener listener) {
        this.activity = activity;
        this.target = target;
        this.books = books;
        this.files = files;
        this.type = type;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDatabase db = DatabaseHelper.getInstance(activity.getApplicationContext()).getReadableDatabase();
        List<? extends BookInfoSource> all;
        switch (type) {
            case Book:
                all = Arrays.asList(new BookDatabase(activity, db).getAllBooks());
                break;
            case NonDRMBook:
                all = new NonDrmBookDao(db).listAllBooks();
                break;
            default:
                return false;
        }
        for (BookInfoSource book : all) {
            // isOnShelf: the book's file lies in the custom folder that the preferences name now.
            if (!book.isAvailable(activity) || !book.isOnShelf(activity)) {
                continue;
            }
            ReflectFile file = book.getLoader(activity);
            String path = file.getAbsolutePath();
            String targetPath = target.getAbsolutePath();
            String prefix = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;
            if (path.equals(targetPath) || path.startsWith(prefix)) {
                continue;
            }
            books.add(book);
            files.add(file);
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean supported) {
        if (supported) {
            listener.onMoved(books, files);
        } else {
            listener.onUnsupported();
        }
    }
}
