/*
 * Runnable that holds a detail screen's activity, book, layouts, title view, container and store
 * product. When run, it passes them unchanged to BookDetailViewActivity.updateDetailViews, so the
 * update can be queued and performed later.
 */
package app.book.storage;

import app.bookshelf.ui.BookInfoSource;
import store.item.StoreProduct;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.books.BookDetailViewActivity;

public final class DetailUpdateRunnable implements Runnable {
	public final BookDetailViewActivity activity;
	public final BookInfoSource book;
	public final LinearLayout firstLayout;
	public final LinearLayout secondLayout;
	public final TextView titleView;
	public final ViewGroup container;
	public final StoreProduct product;

	public DetailUpdateRunnable(BookDetailViewActivity activity,
	                            BookInfoSource book, LinearLayout firstLayout,
	                            LinearLayout secondLayout, TextView titleView,
	                            ViewGroup container, StoreProduct product) {
		this.activity = activity;
		this.book = book;
		this.firstLayout = firstLayout;
		this.secondLayout = secondLayout;
		this.titleView = titleView;
		this.container = container;
		this.product = product;
	}

	@Override
	public final void run() {
		BookDetailViewActivity.updateDetailViews(activity, book, firstLayout, secondLayout, titleView, container, product);
	}
}
