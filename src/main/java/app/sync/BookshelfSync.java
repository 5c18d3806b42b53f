/*
 * Rebuilds the local bookshelves from the server's bookshelf document inside one database
 * transaction. fetchBookshelf issues the GET, and parseStream parses a response body and runs
 * parseBookshelf, turning any exception into RESPONSE_PARSE_ERROR. parseBookshelf detaches every
 * book and deletes all shelves. It then recreates the shelves whose skin is known and places their
 * books through syncShelf and insertBooks. Overflow, unknown-skin, orphan and logically deleted
 * books are appended to the MINUS_ONE shelf.
 */
package app.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.AutoSyncBookDao;
import app.db.AutoSyncBookshelfDao;
import app.db.AutoSyncSetDao;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfInitializer;
import app.db.BookshelfStore2;
import app.db.SkinDao2;
import okhttp3.Response;
import app.net.EpubException;
import xml.ResponseDocument;
import xml.ResponseDocument.ResponseElement;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class BookshelfSync extends AuthenticatedApiRequest
{
	private final Context context;
	private final SQLiteDatabase database;
	private final BookDatabase bookDao;
	private final BookshelfDao2 shelfDao;
	private final SkinDao2 skinDao;

	BookshelfSync(final Context context, final SQLiteDatabase database)
	{
		super();
		this.context = context;
		this.database = database;
		bookDao = new BookDatabase(context, database);
		shelfDao = new BookshelfDao2(database);
		skinDao = new SkinDao2(database);
	}

	/**
	 * True only for versions above 1, so parseBookshelf URL-decodes shelf names for version 2 and
	 * up and keeps them raw for 1 or less.
	 */
	private boolean isSupportedVersion(int version)
	{

		return 1 < version;

	}

	/**
	 * Puts the listed books on shelfId at positions seq, seq+1 and onward in list order, skipping
	 * uuids with no local book. sort only advances on a placed book, so positions stay contiguous:
	 * with seq 5 and known A, unknown B, known C, A lands at 5 and C at 6. Called from
	 * parseBookshelf, this transaction nests inside its open one, and an exception here ends it
	 * without marking success.
	 */
	private void insertBooks(long shelfId, List<ResponseElement> elementList, int seq)
	{
		database.beginTransaction();
		try
		{

		int sort = 0;
		for (ResponseElement element : elementList)
		{
			String uuid = element.getAttribute("uuid");
			boolean existBook = bookDao.hasItem(uuid);
			if (!existBook)
			{
				continue;
			}

			bookDao.addBookToShelf(uuid, shelfId, seq + sort);
			sort++;
		}
		database.setTransactionSuccessful();
		} finally
		{
			database.endTransaction();
		}
	}

	/**
	 * Keeps at most as many books as the skin holds and moves the rest, in order, to the MINUS_ONE
	 * shelf, removing them from the caller's list. Example: a skin holding 10 and 13 elements
	 * moves elements 10, 11 and 12 into boxBooks. It appends them after the books already counted
	 * on MINUS_ONE, then places the first 10 on shelfId from position 0.
	 */
	private void syncShelf(long shelfId, List<ResponseElement> elementList, String skinUuid)
	{

		BookshelfSkin skin = new BookshelfSkin(context, skinUuid, skinDao.isInternal(skinUuid));
		int skinBookCount = skin.getBookCount();
		int remCount = elementList.size() - skinBookCount;
		if (remCount <= 0)
		{
			insertBooks(shelfId, elementList, 0);
			return;
		}

		List<ResponseElement> boxBooks = new ArrayList<>();
		// Books beyond the skin's capacity are moved to the box shelf
		while (skin.getBookCount() < elementList.size())
		{
			boxBooks.add(elementList.remove(skin.getBookCount()));
		}

		Long boxShelfId = BookshelfStore2.MINUS_ONE;

		int boxIndexOffset = bookDao.countShelfBooksNotLocal(boxShelfId);
		insertBooks(boxShelfId, boxBooks, boxIndexOffset);

		insertBooks(shelfId, elementList, 0);
	}

	@Override
	protected int getTimeout()
	{
		return 70 * 1000;
	}

	@Override
	protected ApiResultCode processResponse(Response response, Object... args)
			throws EpubException
	{
		// Stays LOGIN_FAILED for any response code other than 200 or 404.
		ApiResultCode result = ApiResultCode.LOGIN_FAILED;
		int responseCode = response.code();
		if (responseCode == 200)
		{ // success
			result = super.processResponse(response, args);
		} else if (responseCode == 404)
		{ // not found
			result = ApiResultCode.BOOKSHELF_NOT_FOUND;
		}
		return result;
	}

	public ApiResultCode parseStream(InputStream data, Object... args)
	{
		ApiResultCode result = ApiResultCode.SUCCESS;
		try
		{
			ResponseDocument doc = new ResponseDocument(data);
			parseBookshelf(doc);
		} catch (Exception e)
		{
			if (KReaderLog.enabled)
			{
				KReaderLog.info("faild bookshelf transfer : " + e.getMessage());
			}
			result = ApiResultCode.RESPONSE_PARSE_ERROR;
		}
		return result;
	}

	/**
	 * 本棚を取得する
	 *
	 * @return 結果コード
	 * @throws EpubException
	 *             通信エラーなど
	 */
	public ApiResultCode fetchBookshelf() throws EpubException
	{
		String url = ApiClient.withBaseUrl("/epubapi/bookshelf");
		return super.get(url, null, context);
	}

	/**
	 * Books lose their shelf and all shelves are deleted before any shelf is rebuilt. The whole
	 * run is one transaction, so any exception rolls it all back, including a
	 * NumberFormatException from a non-numeric version or sort attribute.
	 */
	void parseBookshelf(ResponseDocument in) throws UnsupportedEncodingException
	{
		try
		{
			database.beginTransaction();

			// 1. 本を本棚から一旦消す
			bookDao.resetBookshelfId();

			// 2. サーバのブックシェルフIDから再度紐付ける
			shelfDao.deleteAll();
			// Used as the cap on counted shelves: once shelfCnt reaches it, each further shelf's
			// books go to MINUS_ONE. A non-numeric resource value throws here.
			int defaultSkinBookNum = Integer.valueOf(context.getResources().getString(
					R.string.bookshelf_default_num));
			int shelfCnt = 0;
			ResponseElement bookshelves = in.getRoot().getChild("bookshelves");
			if (bookshelves != null)
			{
				for (ResponseElement shelf : bookshelves.getChildren("bookshelf"))
				{

					if (defaultSkinBookNum > shelfCnt)
					{
						String version = in.getRoot().getAttribute("version");
						String shelfName;
						if (version != null && isSupportedVersion(Integer.parseInt(version)))
						{
							shelfName = URLDecoder.decode(shelf.getAttribute("name"), "UTF-8");
						} else
						{
							shelfName = shelf.getAttribute("name");
						}

						String skinUuid = shelf.getAttribute("skinuuid");
						if (skinDao.exists(skinUuid))
						{
							long shelfId = shelfDao.createShelf(
									shelfName, Integer.parseInt(shelf.getAttribute("sort")),
									skinUuid);
							syncShelf(
									shelfId,
									shelf.getChildren("book"), skinUuid);
							shelfCnt++;
							continue;
						}

						// Unknown skin: the shelf is not counted
						Long newShelfId = BookshelfStore2.MINUS_ONE;
						int startSeq = bookDao.countShelfBooksNotLocal(newShelfId);
						insertBooks(newShelfId, shelf.getChildren("book"), startSeq);
						continue;
					}

					// Past the cap, no shelf is created, but the books are appended to MINUS_ONE
					// and the shelf still counts.
					Long newShelfId = BookshelfStore2.MINUS_ONE;
					int startSeq = bookDao.countShelfBooksNotLocal(newShelfId);
					insertBooks(newShelfId, shelf.getChildren("book"), startSeq);
					shelfCnt++;
				}

				// Checked only when a bookshelves element exists; for example, if every shelf
				// names an unknown skin, shelfCnt stays 0 and the default shelf is added.
				if (shelfCnt <= 0)
				{
					// If no shelf was counted, add the default shelf.
					BookshelfInitializer.create(database, context).addDefaultShelf();
				}
			}

			// 3. 本棚未所属・論理削除された本を追加する
			List<ResponseElement> orphanOrDeleteBooks = new ArrayList<ResponseElement>();
			ResponseElement orphan = in.getRoot().getChild("orphan");
			if (orphan != null)
			{
				orphanOrDeleteBooks.addAll(orphan.getChildren("book"));
			}
			ResponseElement delete = in.getRoot().getChild("logical_delete");
			if (delete != null)
			{
				orphanOrDeleteBooks.addAll(delete.getChildren("book"));
			}
			if (!orphanOrDeleteBooks.isEmpty())
			{
				// Orphans come before logically deleted books, and both follow whatever MINUS_ONE
				// already holds.
				Long newShelfId = BookshelfStore2.MINUS_ONE;
				int startSeq = bookDao.countShelfBooksNotLocal(newShelfId);
				insertBooks(newShelfId, orphanOrDeleteBooks, startSeq);
			}

			bookDao.moveBooksOut(BookshelfStore2.MINUS_TWO);

			// 固定表示書籍データ移行中であればデータを削除し固定表示予約クリアフラグをオフに
			if (AppPreferences.isAutoSyncBookshelfSetState(context))
			{
				AutoSyncSetDao autoSyncSetDao = new AutoSyncSetDao(database);
				AutoSyncBookshelfDao autoSyncBookshelfDao = new AutoSyncBookshelfDao(database);
				AutoSyncBookDao autoSyncBookDao = new AutoSyncBookDao(database);
				autoSyncSetDao.recreateTable();
				autoSyncBookshelfDao.createTable();
				autoSyncBookDao.recreateTable();
				AppPreferences.setAutoSyncBookshelfSetState(context, false);
			}

			database.setTransactionSuccessful();
		} finally
		{
			database.endTransaction();
		}
	}

}
