/*
 * Loads two sets of store items off the UI thread and hands both to a listener on the UI thread.
 * doInBackground first fetches a result map from ContinueItemsLoader, and when that request throws
 * it falls back to the local database's next series books; it then fetches a product list from
 * ItemListRequest. resolveItems tags every product in either list with its local download state
 * from the bookshelf store. Both results are kept in fields written in doInBackground and read in
 * onPostExecute.
 */
package app.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.net.EpubException;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import store.item.StoreProduct;

public class ContentLoadTask extends AsyncTaskWrapper<Void, Void, Void> {
	private Context context;
	private String query;
	private HashMap resultMap;
	private List items;
	private BookshelfStore2 dataStore;

	public interface ContentLoadListener {
		void onLoadStart();

		void onLoadFinished(HashMap result, List items);
	}

	private ContentLoadListener listener;

	public ContentLoadTask(Context context, String query,
						   BookshelfStore2 dataStore, ContentLoadListener listener) {
		this.context = context;
		this.query = query;
		this.dataStore = dataStore;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (null == listener)
			return;
		listener.onLoadStart();
	}

	/**
	 * Each element must be a StoreProduct or the cast throws. setDownloadState runs before the
	 * null check, so products with no local book still receive the lookup result; only a found
	 * book supplies a local status.
	 */
	private void resolveItems(List items) {
		for (Object item : items) {
			StoreProduct product = (StoreProduct) item;
			BookInfoSource book = dataStore.findBook(product.getUuid());
			product.setDownloadState(book);
			if (book == null)
				continue;
			product.setLocalStatus(book.getLocalStatus(context));
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			resultMap = new ContinueItemsLoader().load(context, query,
					dataStore);
			if (resultMap != null && !resultMap.isEmpty()
					&& resultMap.containsKey("result")
					&& resultMap.get("result") != null)
				resolveItems((List) resultMap.get("result"));
		} catch (EpubException e) {
			e.printStackTrace();

			// API call failed. Fall back to the series books in the local database.
			if (dataStore instanceof BookDatabase) {
				List items = ((BookDatabase)dataStore).getNextSeriesBooks(query);
				if (items != null && !items.isEmpty() && items.size() > 0) {
					resolveItems(items);
					resultMap = new HashMap();
					resultMap.put("result", items);
				}
			}
		}	

		// This runs whatever happened above; if it throws, items stays null and the listener
		// receives null for it.
		try {
			items = new ItemListRequest().loadItems(context, query);
			resolveItems(items);
		} catch (EpubException e) {
			e.printStackTrace();
		}
		

		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		if (null == listener)
			return;
		listener.onLoadFinished(resultMap, items);
	}
}
