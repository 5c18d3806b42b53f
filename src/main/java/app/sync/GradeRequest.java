/*
 * Sends a grade request for one book and stores the grade that comes back. submitGrade looks up
 * the book locally, picks an endpoint from its completed flag and calls get. processResponse
 * passes status 200 to the parent's handling, maps 404 to PRODUCT_NOT_FOUND and maps every other
 * status to INPUT_VALIDATION_ERRORS. processJson saves the returned gradePoint under its uuid,
 * then rewrites the stored book order of every shelf that is sorted by rating.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookSortMode;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.DatabaseHelper;
import app.db.RatingDao;
import app.net.EpubException;
import okhttp3.Response;
import util001.framework.init.AppStrings;

public class GradeRequest extends AuthenticatedApiRequest {
    private Context context;
    private String bookId;
    private RatingDao ratingDao;
    private BookDatabase bookDatabase;
    private BookshelfDao2 shelfDao;

    /**
     * Creates its own DatabaseHelper rather than the getInstance call used in BookStorageTask; the
     * single writable handle backs both bookDatabase and shelfDao.
     */
    GradeRequest(String bookId, RatingDao dao, Context context) {
        this.context = context;
        this.bookId = bookId;
        this.ratingDao = dao;
        SQLiteDatabase dbHandle = new DatabaseHelper(context).getWritableDatabase();
        this.bookDatabase = new BookDatabase(context, dbHandle);
        this.shelfDao = new BookshelfDao2(dbHandle);
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    protected ApiResultCode processJson(JSONObject obj, Object... params) throws JSONException {
        ApiResultCode result = ApiResultCode.SUCCESS;
        // A missing uuid or gradePoint throws JSONException before any rating or shelf is written.
        String uuid = obj.getString("uuid");
        int gradePoint = obj.getInt("gradePoint");

        // A uuid that already has a rating is updated rather than inserted, so a repeated response
        // does not add a second row.
        if (ratingDao.hasRating(uuid)) {
            ratingDao.updateRating(uuid, gradePoint);
        } else {
            ratingDao.insertRating(uuid, gradePoint);
        }

        // Re-store the book list of every shelf sorted by rating.
        BookshelfDao2.ShelfSummary[] allShelves = shelfDao.loadAllShelves();
        for (int idx = 0; idx < allShelves.length; idx++) {
            long shelfId = allShelves[idx].id;
            BookshelfDao2.ShelfOrder orderPair = shelfDao.getOrderPair(shelfId);

            // Only shelves whose current order is RATING are rebuilt; shelves with any other order
            // keep their stored lists.
            if (BookSortMode.RATING == orderPair.getOrder()) {
                StringBuilder idsBuilder = new StringBuilder();
                List<BookInfoSource> books = bookDatabase.listBooksOnShelf(
                    shelfId, orderPair.getOrder(), orderPair.getOrderPrev()
                );

                for (BookInfoSource book : books) {
                    // Each book's getVersion value is appended with a separator after it; three
                    // books give v1, sep, v2, sep, v3, sep before trimming.
                    idsBuilder.append(book.getVersion()).append(AppStrings.listSeparator);
                }

                // The trailing separator is removed by cutting its length. An empty shelf skips
                // this step and stores an empty string.
                if (books.size() > 0) {
                    String serialized = idsBuilder.toString();
                    if (serialized.endsWith(AppStrings.listSeparator)) {
                        idsBuilder.setLength(idsBuilder.length() - AppStrings.listSeparator.length());
                    } else {
                        idsBuilder.substring(0, idsBuilder.length());
                    }
                }

                // The rebuilt list replaces the shelf's stored ids, with the shelf id passed as
                // text.
                shelfDao.updateBookIds(String.valueOf(shelfId), idsBuilder.toString());
            }
        }

        return result;
    }

    @Override
    protected ApiResultCode processResponse(Response response, Object... extra) throws EpubException {
        int statusCode = response.code();
        if (statusCode == 200) {
            return super.processResponse(response, extra);
        } else if (statusCode == 404) {
            return ApiResultCode.PRODUCT_NOT_FOUND;
        } else {
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
    }

    public ApiResultCode submitGrade() throws EpubException {
        BookInfoSource foundBook = bookDatabase.getBook(bookId);
        // A book missing from the local database fails here, before any network call.
        if (foundBook == null) {
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }

        String endpoint;
        // Completed books use the subscription grade path on the host from a string resource plus
        // "/api", unless a run's store address already made the path absolute. Other books use
        // ApiPaths.gradePath. The book id fills %s in both.
        if (foundBook.isCompleted()) {
            endpoint = String.format(ApiClient.withBaseUrl("/subscription/books/%s/grade"), bookId);
            if (!endpoint.startsWith("http")) {
                endpoint = context.getString(2131756213) + "/api" + endpoint;
            }
        } else {
            endpoint = String.format(ApiClient.withBaseUrl(ApiPaths.gradePath), bookId);
        }

        return get(endpoint, null, context);
    }
}
