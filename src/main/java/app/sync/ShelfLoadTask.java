/*
 * Runs a bookshelf load or refresh for the chosen ShelfAction in the background while a
 * non-cancelable wait dialog is shown, then dismisses the dialog and reports the final
 * ApiResultCode to a listener. runTask starts a chain of asynchronous steps: app version check,
 * book version load, list update, subscription check, reading-point sync, rating update, and a
 * shelf update posted to the UI thread. Each action runs its own subset of these steps. The
 * callbacks write the shared result field and count down a one-count latch. The background thread
 * blocks on that latch and then returns whatever result holds.
 */
package app.sync;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

import app.db.BookDatabase;
import app.db.SkinDao2;
import app.dialog.WaitDialog;
import app.net.EpubException;
import app.subscription.SubscriptionManager;
import jp.galnorex.kreader.android.epub.books.BookListVersionUpTask;
import jp.galnorex.kreader.android.epub.books.BookVersionLoader;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.AutoSyncBookshelfReceiverUtil;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;

/**
 * Book shelf load task class.
 * 
 */
public class ShelfLoadTask extends AsyncTaskWrapper {

	public enum ShelfAction {

		BOOKSHELF_LIST,
		BOOKSHELF_LIST_SORT,
		BOOKSHELF_NEW,
		BOOKSHELF_DETAIL,
		BOOKSHELF_DETAIL_STYLE,
		BOOKSHELF_DETAIL_SORT,
		BOOK_ADD,
		COVER_EDIT,
		BOOKSHELF_SET,
		BOOKSHELF_DESIGN
	}

	/**
	 * Chooses which chain of steps runTask starts; fixed at construction.
	 */
	private ShelfAction action;

	private BookDatabase bookshelfStore;

	private SkinDao2 skinDao;

	/**
	 * The activity is held weakly and fetched again with get() at every step rather than kept as a
	 * strong reference.
	 */
	private WeakReference activityRef;

	private ResultListener listener;

	/**
	 * Created and shown in onPreExecute, dismissed in handleResult.
	 */
	private Dialog loadingDialog;

	/**
	 * Written by callbacks on several threads and read by runTask once the latch opens. It starts
	 * at SUCCESS, so a chain that ends through onComplete reports the last code written before it,
	 * or SUCCESS if none was.
	 */
	private ApiResultCode result = ApiResultCode.SUCCESS;

	/**
	 * Has a count of one, so the first countDown from any branch releases runTask; a later
	 * countDown on an opened latch has no effect.
	 */
	private CountDownLatch doneLatch = new CountDownLatch(1);
	
	/**
	 * Built in the constructor around a horizontal, non-cancelable progress dialog, so the task
	 * must be created with a live Activity.
	 */
	private AutoSyncBookshelfReceiverUtil progressHelper;

	/**
	 * Receives the code runTask returned; handleResult chooses which of the two methods is called.
	 */
	public interface ResultListener {
		void onFailure(ApiResultCode result);

		void onSuccess(ApiResultCode result);
	}
	
	/**
	 * Both database helpers wrap the same SQLiteDatabase passed in by the caller.
	 */
	public ShelfLoadTask(Activity activity, ShelfAction action, SQLiteDatabase db, ResultListener listener) {
		this.action = action;
		this.bookshelfStore = new BookDatabase(db);
		this.skinDao = new SkinDao2(db);
		this.listener = listener;
		this.activityRef = new WeakReference(activity);
		this.progressHelper = new AutoSyncBookshelfReceiverUtil(activity, createProgressDialog(activity));
	}

	/**
	 * Runs the minimum-version check on the thread pool; in runTask its failure ends the chain
	 * with ERROR_APP_VERSION.
	 */
	private void checkAppVersion(MinimumVersionCheckTask.ResultCallback resultCallback) {
		new MinimumVersionCheckTask((Context) this.activityRef.get(), resultCallback).executeOnThreadPool(new Void[0]);
	}

	/**
	 * Loads book versions on the thread pool; the chain continues only from the listener's
	 * onLoaded.
	 */
	private void prepareBooks(BookVersionLoader.Listener listener) {
		new BookVersionLoader((Context) this.activityRef.get(), listener).executeOnThreadPool(new Void[0]);
	}

	private ProgressDialog createProgressDialog(Activity activity) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.loaded));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		return progressDialog;
	}

	/**
	 * Runs the list update serially with the shelf database; the next step is started from the
	 * listener's onToast.
	 */
	private void loadBooks(BookListVersionUpTask.ToastListener toastListener) {
		new BookListVersionUpTask(this.bookshelfStore, null, (Activity) this.activityRef.get(), toastListener).executeSerially(new Void[0]);
	}

	/**
	 * Subscription check; runTask stores its code as the result, and only SUCCESS lets the chain
	 * go on.
	 */
	private ApiResultCode loadStatus() {
		return new SubscriptionManager().checkSubscription((Context) this.activityRef.get());
	}

	/**
	 * Contacts BookshelfSyncService only when the design version check has expired; otherwise the
	 * method returns SUCCESS without syncing. An EpubException is logged and also yields SUCCESS.
	 */
	private ApiResultCode loadCoverStatus() {
		ApiResultCode result = ApiResultCode.SUCCESS;
		if (AppPreferences.isBookshelfDesignVersionCheckExpired((Context) this.activityRef.get())) {
			try {
				result = BookshelfSyncService.sync((Context) this.activityRef.get(), this.skinDao);
			} catch (EpubException e) {
				KReaderLog.debug(e.getMessage());
			}
		}
		return result;
	}

	private void syncShelf(LastReadingPointUpdateTask.Callback callback) {
		// When sync is disabled, callback.onError runs directly on the calling thread, which sends
		// the chains on to the rating update. When enabled, registration is posted to the UI
		// thread.
		if (AppPreferences.isReadingTimeSync((Context) this.activityRef.get())) {
			((Activity) this.activityRef.get()).runOnUiThread(new Runnable() {
				public void run() {
					LastReadingPointUpdateTask.register((Context) ShelfLoadTask.this.activityRef.get(), ShelfLoadTask.this.bookshelfStore, AppPreferences.getReadProgressRevisionDate((Context) ShelfLoadTask.this.activityRef.get()), callback);
				}
			});
		} else {
			if (callback != null) {
				callback.onError();
			}
			return;
		}
	}

	/**
	 * Posts the creation of a BookshelfUpdateTask to the UI thread and returns at once, so the
	 * latch is released only through the listener's onResult or onComplete.
	 */
	private void runOnUiSync(BookshelfUpdateTask.UpdateListener bookshelfUpdateListener) {
		((Activity) this.activityRef.get()).runOnUiThread(new Runnable() {
			public void run() {
				new BookshelfUpdateTask(true, (Activity) ShelfLoadTask.this.activityRef.get(), bookshelfUpdateListener).executeSerially(new Void[0]);
			}
		});
	}

	/**
	 * Starts the rating update; its callback either continues to the shelf update or ends the
	 * chain with a failure code.
	 */
	private void updateRatings(RatingUpdateTask.RatingUpdateCallback callback) {
		RatingUpdateTask.startUpdate((Context) this.activityRef.get(), true, callback);
	}

	/**
	 * Bridges the untyped AsyncTask entry point to runTask.
	 */
	protected Object doInBackground(Object[] objects) {
		return runTask((Void[]) objects);
	}

	/**
	 * Bridges the untyped result to handleResult.
	 */
	protected void onPostExecute(Object obj) {
		handleResult((ApiResultCode) obj);
	}

	/**
	 * Shows the wait dialog before doInBackground starts; setCancelable(false) keeps the user from
	 * dismissing it while the latch is pending.
	 */
	protected void onPreExecute() {
		super.onPreExecute();
		this.loadingDialog = new WaitDialog((Context) this.activityRef.get());
		this.loadingDialog.setCancelable(false);
		this.loadingDialog.show();
	}

	protected ApiResultCode runTask(Void... params) {
		switch (action) {
			// Full list load: version check, then book versions, then list update, then
			// subscription status, then the shelf update.
			case BOOKSHELF_LIST:
				checkAppVersion(new MinimumVersionCheckTask.ResultCallback() {
					public void onFailure() {
						result = ApiResultCode.ERROR_APP_VERSION;
						doneLatch.countDown();
					}

					public void onSuccess() {
						prepareBooks(new BookVersionLoader.Listener() {
							public void onLoaded() {
								loadBooks(new BookListVersionUpTask.ToastListener() {
									public void onToast(final Toast toast) {
										// The subscription check is handed to DispatcherPool
										// instead of running on the thread that delivered onToast.
										DispatcherPool.getInstance().execute(new Runnable() {
											public void run() {
												ApiResultCode resultCode = loadStatus();
												ShelfLoadTask.this.result = resultCode;
												if (ApiResultCode.SUCCESS == resultCode) {
													runOnUiSync(new BookshelfUpdateTask.UpdateListener() {
														// onResult replaces the SUCCESS stored from
														// loadStatus, while onComplete keeps it.
														public void onResult(ApiResultCode resultCode) {
															ShelfLoadTask.this.result = resultCode;
															doneLatch.countDown();
														}

														public void onComplete() {
															doneLatch.countDown();
														}
													});
												} else {
													// A failed subscription check ends the chain with
													// that code, and the shelf update is skipped.
													doneLatch.countDown();
												}
											}
										});
									}
								});
							}
						});
					}
				});
				break;
			// Same chain as BOOKSHELF_LIST without the app version check.
			case BOOKSHELF_LIST_SORT:
				prepareBooks(new BookVersionLoader.Listener() {
					public void onLoaded() {
						loadBooks(new BookListVersionUpTask.ToastListener() {
							public void onToast(final Toast toast) {
								DispatcherPool.getInstance().execute(new Runnable() {
									public void run() {
										ApiResultCode resultCode = loadStatus();
										ShelfLoadTask.this.result = resultCode;
										if (ApiResultCode.SUCCESS == resultCode) {
											runOnUiSync(new BookshelfUpdateTask.UpdateListener() {
												public void onResult(ApiResultCode resultCode) {
													ShelfLoadTask.this.result = resultCode;
													doneLatch.countDown();
												}

												public void onComplete() {
													doneLatch.countDown();
												}
											});
										} else {
											doneLatch.countDown();
										}
									}
								});
							}
						});
					}
				});
				break;
			// Detail load adds a reading-point sync and a rating update between the subscription
			// check and the shelf update.
			case BOOKSHELF_DETAIL:
				checkAppVersion(new MinimumVersionCheckTask.ResultCallback() {
					public void onFailure() {
						result = ApiResultCode.ERROR_APP_VERSION;
						doneLatch.countDown();
					}

					public void onSuccess() {
						prepareBooks(new BookVersionLoader.Listener() {
							public void onLoaded() {
								loadBooks(new BookListVersionUpTask.ToastListener() {
									public void onToast(final Toast toast) {
										DispatcherPool.getInstance().execute(new Runnable() {
											public void run() {
												ApiResultCode resultCode = loadStatus();
												ShelfLoadTask.this.result = resultCode;
												if (ApiResultCode.SUCCESS == resultCode) {
													// A successful sync ends the chain with its result.
													// onError, which also covers disabled sync, falls
													// through to the rating update and then the shelf
													// update.
													ShelfLoadTask.this.syncShelf(new LastReadingPointUpdateTask.Callback() {
														public void onSuccess(ApiResultCode resultCode) {
															ShelfLoadTask.this.result = resultCode;
															doneLatch.countDown();
														}

														public void onError() {
															updateRatings(new RatingUpdateTask.RatingUpdateCallback() {
																public void onSuccess() {
																	runOnUiSync(new BookshelfUpdateTask.UpdateListener() {
																		public void onResult(ApiResultCode resultCode) {
																			ShelfLoadTask.this.result = resultCode;
																			doneLatch.countDown();
																		}

																		public void onComplete() {
																			doneLatch.countDown();
																		}
																	});
																}

																// A rating failure ends the chain with its code, and
																// the shelf update is skipped.
																public void onFailure(ApiResultCode resultCode) {
																	result = resultCode;
																	doneLatch.countDown();
																}
															});
														}
													});
												} else {
													doneLatch.countDown();
												}
											}
										});
									}
								});
							}
						});
					}
				});
				break;
			// Both actions follow the BOOKSHELF_DETAIL chain without the app version check.
			case BOOKSHELF_DETAIL_SORT:
			case BOOK_ADD:
				prepareBooks(new BookVersionLoader.Listener() {
					public void onLoaded() {
						loadBooks(new BookListVersionUpTask.ToastListener() {
							public void onToast(final Toast toast) {
								DispatcherPool.getInstance().execute(new Runnable() {
									public void run() {
										ApiResultCode resultCode = loadStatus();
										ShelfLoadTask.this.result = resultCode;
										if (ApiResultCode.SUCCESS == resultCode) {
											ShelfLoadTask.this.syncShelf(new LastReadingPointUpdateTask.Callback() {
												public void onSuccess(ApiResultCode resultCode) {
													ShelfLoadTask.this.result = resultCode;
													doneLatch.countDown();
												}

												public void onError() {
													updateRatings(new RatingUpdateTask.RatingUpdateCallback() {
														public void onSuccess() {
															runOnUiSync(new BookshelfUpdateTask.UpdateListener() {
																public void onResult(ApiResultCode resultCode) {
																	ShelfLoadTask.this.result = resultCode;
																	doneLatch.countDown();
																}

																public void onComplete() {
																	doneLatch.countDown();
																}
															});
														}

														public void onFailure(ApiResultCode resultCode) {
															result = resultCode;
															doneLatch.countDown();
														}
													});
												}
											});
										} else {
											doneLatch.countDown();
										}
									}
								});
							}
						});
					}
				});
				break;
			// The cover status runs directly on the background thread. Only a SUCCESS result goes
			// on to the shelf update; any other code releases the latch at once.
			case COVER_EDIT:
				ApiResultCode resultCode = loadCoverStatus();
				this.result = resultCode;
				if (ApiResultCode.SUCCESS == resultCode) {
					runOnUiSync(new BookshelfUpdateTask.UpdateListener() {
						public void onResult(ApiResultCode resultCode) {
							ShelfLoadTask.this.result = resultCode;
							doneLatch.countDown();
						}

						public void onComplete() {
							doneLatch.countDown();
						}
					});
				} else {
					this.doneLatch.countDown();
				}
				break;
			// These actions only refresh the shelf, so the result stays SUCCESS unless onResult
			// supplies another code.
			case BOOKSHELF_NEW:
			case BOOKSHELF_DETAIL_STYLE:
			case BOOKSHELF_SET:
			case BOOKSHELF_DESIGN:
				runOnUiSync(new BookshelfUpdateTask.UpdateListener() {
					public void onResult(ApiResultCode resultCode) {
						ShelfLoadTask.this.result = resultCode;
						doneLatch.countDown();
					}

					public void onComplete() {
						doneLatch.countDown();
					}
				});
				break;
			default:
				break;
		}
		// Blocks this background thread until a chain counts the latch down, while the UI thread
		// stays free to run the steps posted to it. If the wait is interrupted, whatever result
		// holds at that moment is returned.
		try {
			this.doneLatch.await();
		} catch (InterruptedException e) {
		}
		return this.result;
	}

	/**
	 * Runs on the UI thread after runTask returns, so the dialog is dismissed before the listener
	 * is told the outcome.
	 */
	protected void handleResult(ApiResultCode resultCode) {
		super.onPostExecute(resultCode);
		if (this.loadingDialog != null) {
			this.loadingDialog.dismiss();
		}
		// SUCCESS and BOOKSHELF_SET_TITLE_EXCHANGE are reported as success, all others as failure
		switch (resultCode) {
			case SUCCESS:
			case BOOKSHELF_SET_TITLE_EXCHANGE:
				this.listener.onSuccess(resultCode);
				return;
			default:
				this.listener.onFailure(resultCode);
				return;
		}
	}
}
