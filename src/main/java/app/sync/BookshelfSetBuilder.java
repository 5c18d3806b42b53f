/*
 * Serializes the user's bookshelves, their cover settings and the books on them into a JSON
 * bookshelf set and uploads it in one or more size-limited requests. sendBookshelfSet builds and
 * posts a first request, then keeps calling buildRequestJson until the lazily loaded shelves list
 * is empty. Each build removes the shelves it packs from that list, so the list is the state that
 * carries progress from one request to the next. The request-level sort order and manual-order
 * time come from the bookshelvesSetting preferences, while shelf, book, cover and external-link
 * data come from the repositories handed to the constructor.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bookshelf.ui.BookshelfSortOrder;
import app.db.BookshelfDao;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.ExternalLinkStore;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import util001.framework.init.AppStrings;

class BookshelfSetBuilder
{
    private Context context;
    private SharedPreferences prefs;

    private BookshelfDao2 shelfRepository;
    private BookshelfStore2 bookRepository;
    private CoverDao coverSettingsRepository;
    private BookshelfDao shelfBookRepository;
    private ExternalLinkStore externalLinkStore;

    /**
     * setId and tranId are written unchanged into every request built for this set.
     */
    private String setId;

    private String tranId;

    /**
     * Null until the first build loads it; after that it only shrinks as shelves are packed, and
     * sendBookshelfSet stops once it is empty.
     */
    private List shelves = null;

    BookshelfSetBuilder(String setId, String tranId, BookshelfDao2 shelfRepository, BookshelfStore2 bookRepository, CoverDao coverSettingsRepository, BookshelfDao shelfBookRepository, Context context)
    {
        // The writable database is used only to open the ExternalLinkStore.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        this.setId = setId;
        this.tranId = tranId;
        this.shelfRepository = shelfRepository;
        this.bookRepository = bookRepository;
        this.coverSettingsRepository = coverSettingsRepository;
        this.shelfBookRepository = shelfBookRepository;
        this.externalLinkStore = new ExternalLinkStore(db);
        this.context = context;
        this.prefs = context.getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE);
    }

    /**
     * Packs as many remaining shelves as fit under the size limit into one request and removes
     * them from shelves, so repeated calls walk the whole list. With no shelves left, the result
     * carries only the request-level fields and no bookshelves key.
     */
    private String buildRequestJson()
        throws JSONException
    {
        JSONObject root = new JSONObject();
        root.put("setId", setId);
        root.put("tranId", tranId);

        // Falls back to CREATE_AT's value when no order is stored, and is sent as a string, unlike
        // the per-shelf autoOrder.
        int autoOrder = prefs.getInt("_order", BookshelfSortOrder.CREATE_AT.getValue());
        root.put("autoOrder", String.valueOf(autoOrder));

        long manualOrderChangeTime = prefs.getLong("_order_change_time", 0L);
        // A stored time of zero means no manual ordering was recorded, and the key is then
        // omitted.
        if(0L != manualOrderChangeTime)
        {
            String manualOrderTime = FormatUtils.formatEpoch(manualOrderChangeTime, BookshelfSetBuilder.DATETIME_FORMAT);
            root.put("manualOrderTime", manualOrderTime);
        }

        // bookshelves also holds the shelf being measured, while fittedShelves holds only the
        // shelves confirmed to fit under the limit.
        JSONArray fittedShelves = new JSONArray();

        JSONArray bookshelves = new JSONArray();
        if(this.shelves == null)
            this.shelves = this.shelfRepository.loadRecords();

        // The limit is compared with the character length of the JSON text, e.g. a preference of
        // 100 gives 102400 characters.
        long limit = AppPreferences.getMaxBookshelfRequestSize(context) * 1024L;

        Iterator shelfIterator = shelves.iterator();

        while(shelfIterator.hasNext())
        {
            BookshelfDao2.BookshelfRecord shelf = (BookshelfDao2.BookshelfRecord)shelfIterator.next();
            JSONObject jShelf = new JSONObject();
            // Shelves without a uuid are identified by their numeric id as a string.
            jShelf.put("shelfId", EpubTextUtils.isNullOrEmpty(shelf.uuid) ? String.valueOf(shelf.id) : shelf.uuid);
            jShelf.put("shelfName", shelf.name);
            jShelf.put("autoOrder", shelf.order);
            jShelf.put("autoOrderHistory", shelf.orderPrev);
            // formatDate gives null for unset times, and org.json's put with a null value removes
            // the key, so those dates are simply left out.
            jShelf.put("manualOrderTime", formatDate(shelf.orderChangeTime));
            jShelf.put("createDate", formatDate(shelf.createAt));
            jShelf.put("skinSettingId", shelf.newSkinId);
            // With no cover record for the shelf, none of the cover fields are sent. NOT_SET sends
            // an empty originalId, V1 sends the stored one, V2 and BOOK send none, and LOCAL
            // reuses the shelfId written above.
            CoverDao.CoverRecord mCoverRec = coverSettingsRepository.findByBookShelfId(String.valueOf(shelf.id));
            if(mCoverRec != null)
            {
                jShelf.put("coverType", mCoverRec.coverType);
                if(CoverDao.CoverType.NOT_SET.value == mCoverRec.coverType)
                    jShelf.put("originalId", "");
                else
                if(CoverDao.CoverType.V1.value == mCoverRec.coverType)
                    jShelf.put("originalId", mCoverRec.originalId);
                else
                if(CoverDao.CoverType.V2.value == mCoverRec.coverType || CoverDao.CoverType.BOOK.value == mCoverRec.coverType)
                {
                    // V2 and book covers are sent without an originalId
                } else
                if(CoverDao.CoverType.LOCAL.value == mCoverRec.coverType)
                    jShelf.put("originalId", jShelf.get("shelfId"));
                jShelf.put("displayFlag", mCoverRec.displayFlag);
                jShelf.put("xPos", mCoverRec.xPos);
                jShelf.put("yPos", mCoverRec.yPos);
                jShelf.put("width", mCoverRec.width);
                jShelf.put("height", mCoverRec.height);
            }
            // Grouping status and style size are looked up per shelf id, and the style size is
            // nested under additionalInfo.
            jShelf.put("groupStatus", shelfRepository.getGroupKind(shelf.id).value);
            int styleSize = shelfRepository.getStyleSize(shelf.id);
            JSONObject jAdditionalInfo = new JSONObject();
            jAdditionalInfo.put("styleSize", styleSize);
            jShelf.put("additionalInfo", jAdditionalInfo);
            JSONArray jBooks = new JSONArray();
            List shelfBookRecords = shelfBookRepository.getBooksInBookshelf(shelf.id);
            // A shelf-book record is sent only when its uuid is among these ids or has an external
            // link. Any other book is skipped with a debug log.
            String bookIds[] = bookRepository.getIdsByShelf(shelf.id);
            List bookList = new ArrayList();
            if(bookIds != null && bookIds.length > 0)
                bookList.addAll(Arrays.asList(bookIds));
            Iterator bookIterator = shelfBookRecords.iterator();
            while(bookIterator.hasNext())
            {
                BookshelfDao.BookRecord bookRecord = (BookshelfDao.BookRecord)bookIterator.next();
                String bookId = bookRecord.getUuid();
                if(bookList.contains(bookId) || externalLinkStore.hasExternalLink(bookId))
                {
                    JSONObject jBook = new JSONObject();
                    String skinId = "";
                    // The placeholder book id is sent with an empty bookId, while every other book
                    // is sent under the product id looked up for it.
                    if(!AppStrings.PLACEHOLDER_BOOK_ID.equals(bookId))
                        skinId = bookRepository.findProductId(bookId);
                    jBook.put("bookId", skinId);
                    // The record's id is formatted as the add date, so an id at or below zero
                    // leaves addBookDate out.
                    jBook.put("addBookDate", formatDate(bookRecord.getId()));
                    jBooks.put(jBook);
                } else
                {
                    // Logs the shelf name and the skipped book id.
                    KReaderLog.debug((new StringBuilder()).append("\u2605\u2605\u2605 \u8AAD\u307F\u653E\u984C\u66F8\u7C4D\u306F\u672C\u68DA\u30BB\u30C3\u30C8\u4FDD\u5B58\u306E\u5BFE\u8C61\u5916 \u672C\u68DA:").append(shelf.name).append(AppStrings.FIELD_SEPARATOR).append(bookId).toString());
                }
            }
            jShelf.put("books", jBooks);
            bookshelves.put(jShelf);
            // Re-putting the growing array each pass makes the measured length include the shelf
            // just added.
            root.put("bookshelves", bookshelves);
            long length = root.toString().length();
            // Once the request reaches the size limit, only the shelves that fit are sent; a single
            // oversized shelf is sent on its own. Shelves not yet sent stay in the list for the next request.
            if(length >= limit)
            {
                // fittedShelves is empty only when the current shelf is the first in this request.
                if(fittedShelves.length() <= 0)
                    shelfIterator.remove();
                else
                    root.put("bookshelves", fittedShelves);
                // Example with a limit of 102400 and shelves of about 40000 characters: A gives
                // about 40000 and B about 80000, so both fit, and C brings the total to about
                // 120000. This request then carries A and B, and C heads the list for the next
                // call, where it is packed as the first shelf.
                break;
            }
            // fittedShelves always holds exactly the shelves that fitted. Removing them from shelves is
            // what lets the send loop end.
            fittedShelves.put(jShelf);
            shelfIterator.remove();
        }
        return root.toString();
    }

    private String formatDate(long unixTime)
    {
        // Times at or below zero map to null.
        return unixTime > 0L ? FormatUtils.formatEpoch(unixTime, BookshelfSetBuilder.DATETIME_FORMAT) : null;
    }

    /**
     * If the first request cannot be built, INPUT_VALIDATION_ERRORS is returned without sending.
     * If a send fails, its code is returned and the remaining shelves are not sent. Errors thrown
     * while building or sending a later request surface as an EpubException.
     */
    ApiResultCode sendBookshelfSet()
        throws EpubException
    {
        ShelfSetRequest request = new ShelfSetRequest();
        String url = ApiClient.withBaseUrl("/epubapi/my/bookshelfset/v2/bookshelf");
        // The same map is reused, so each later request overwrites only bookshelfSetJson and keeps
        // _method set to PUT.
        Map params = new HashMap();
        params.put("_method", "PUT");
        try
        {
            params.put("bookshelfSetJson", buildRequestJson());
        }
        catch(JSONException e)
        {
            return ApiResultCode.INPUT_VALIDATION_ERRORS;
        }
        // If the shelf list was empty, this single request carries no shelves and the loop below
        // is skipped.
        ApiResultCode result = request.send(url, params);
        if(!ApiResultCode.SUCCESS.equals(result))
            return result;
        // Send the remaining shelves in further requests
        while(shelves.size() > 0)
        {
            try
            {
                params.put("bookshelfSetJson", buildRequestJson());
                result = request.send(url, params);
                if(!ApiResultCode.SUCCESS.equals(result))
                    return result;
            }
            catch(EpubException | JSONException e)
            {
                // Wraps the cause's text into the message, and requests already sent successfully
                // stay on the server.
                throw new EpubException("can not contimue" + e);
            }
        }
        return result;
    }

    /**
     * Posts through the authenticated request base class using the outer builder's context, with
     * its own timeout value.
     */
    private class ShelfSetRequest extends AuthenticatedApiRequest
    {
        @Override
        protected int getTimeout()
        {
            return 6000;
        }

        ApiResultCode send(String url, Map params)
            throws EpubException
        {
            return super.post2(url, params, BookshelfSetBuilder.this.context);
        }
    }

    /**
     * Every timestamp in the request, both top-level and per shelf or book, uses this pattern.
     */
    private static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";

}
