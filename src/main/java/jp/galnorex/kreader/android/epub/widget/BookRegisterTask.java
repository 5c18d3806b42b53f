/*
 * Runs off the UI thread: fetches rights for each book ID in turn, saves fetch times for the whole
 * list, then posts RegistrationDoneToast through the listener's handler.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.subscription.SubscriptionManager;

class BookRegisterTask implements Runnable {
	final BookRegisterClickListener clickListener;

	BookRegisterTask(BookRegisterClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void run() {
		SubscriptionManager subscriptionManager = new SubscriptionManager();

		for (Object book : clickListener.books) {
			// Each element must be a String; any other type throws ClassCastException, ending run
			// before saveFetchTimes and the toast.
			String productId = (String) book;
			subscriptionManager.fetchBookRights(clickListener.activity, productId);
		}

		subscriptionManager.saveFetchTimes(clickListener.activity, clickListener.books);
		clickListener.handler.post(new RegistrationDoneToast(this));
	}
}
