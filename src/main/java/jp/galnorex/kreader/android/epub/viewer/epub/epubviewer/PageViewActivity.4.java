package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.reader.view.AnalysisListener;
import app.reader.view.BookPageKey;
import app.reader.view.DrawListener;
import app.reader.view.EndOfBookListener;
import app.reader.view.ErrorListener;
import app.reader.view.ExternalMediaPlayerListener;
import app.reader.view.Orientation;
import app.reader.view.PageScrollListener;
import app.reader.view.ResultConsumer;
import app.reader.view.SwipeDirection;

import app.bookshelf.ui.BookInfoSource;
import app.db.MarkStore;
import app.db.ShelfDataStore;
import app.books.api.Annotation;
import app.books.api.Bookmark;
import app.model.ReadingRecord;
import app.reading.ReaderConfig;
import app.reading.ReaderState;
import app.dialog.DialogUtils;

import app.sync.ReadingNotesSyncTask;
import app.sync.MemoUpdateTask;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.talbeza.bookreader.B_2;
import com.talbeza.bookreader.BookPageView;
import com.talbeza.bookreader.L_2;
import com.talbeza.bookreader.U_2;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ContentsCache;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public class PageViewActivity extends KreaderBaseActivity
		implements BookInfoUpdateTask.UpdateCallback, ReadingNotesSyncTask.SyncCallbacks, MemoUpdateTask.Callback {

	/**
	 * Static, so it is shared by every instance and survives recreating the activity.
	 */
	public static boolean firstPageChangeHandled;
	private LinearLayout contentLayout;
	private ShelfDataStore shelfDataStore;
	MarkStore markStore;
	private EpubViewerHeaderMenu headerMenu;
	private EpubViewerMenu menu;
	private OrientationEventListener orientationListener;
	PopupWindow popupWindow;
	float touchX;
	float touchY;
	private Dialog dialog;
	private int lastPage;
	int lastOrientation;
	private String progressKey;
	private String pendingPositionKey;
	private String currentPageUri;
	private boolean pendingReload;
	private String bookName;
	private boolean startFromFirstPage;
	BookPageView pageView;
	private Map highlightMap;
	private B_2[] pageAreaArray;
	private String bookTitle;
	private BookPageKey currentItem;
	private GestureDetector gestureDetector;
	private String bookPath;
	private AudioPlaybackController mediaPlayer;
	private View leftTapArea;
	BookInfoSource book;
	private View topTapArea;
	String bookId;
	private View rightTapArea;
	private View bottomTapArea;
	private String authorName;
	private String publisherName;
	private ReaderConfig readerConfig;
	private ReaderState readerState;
	private LinearLayout toolbarLayout;
	private ReadingRecord readingRecord;
	private LinearLayout footerLayout;
	boolean isStarted = false;
	public L_2 tapListener = null;
	private PropertyChangeListener propertyChangeListener = null;
	SelectionHandler selectionHandler = null;
	private boolean bookmarkPositionPending = false;
	private boolean analysisFinished = false;
	private boolean pageDrawn = false;
	/**
	 * Integer.MIN_VALUE means no layout width has been recorded yet; onPageDrawFinished checks for
	 * it.
	 */
	private int lastLayoutWidth = Integer.MIN_VALUE;
	boolean initialJumpPending = false;
	private int viewerWidth = 0;
	private int viewerHeight = 0;
	private boolean isLoading = false;
	private boolean checkHiddenFirst = false;
	private boolean isInMultiWindowMode = false;
	protected double lastProgress = -1.0;
	private boolean skipNextAmountRead = false;
	boolean isNavHidden = false;
	boolean isFirstLayout = true;
	/**
	 * True until the first mark-sync result arrives.
	 */
	private boolean markSyncPending = true;
	private boolean menuAnimating = false;
	private boolean backFromFinishReading = false;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			PageViewActivity.this.onViewerLayoutChanged();
		}
	};

	/**
	 * Holds one static callback shared by every instance; setCallback replaces the previous one,
	 * and a dispatch with no callback set does nothing.
	 */
	public abstract static class CallbackHolder {
		private static Callback listener;

		public static void dispatchFirst() {
			// Copied to a local so a setCallback(null) between the null check and the call cannot
			// cause a NullPointerException.
			Callback callback = listener;
			if (callback == null) {
				return;
			}
			callback.onFirst();
		}

		public static void setCallback(Callback callback) {
			listener = callback;
		}

		public static void dispatchSecond() {
			Callback callback = listener;
			if (callback == null) {
				return;
			}
			callback.onSecond();
		}

		public interface Callback {
			void onFirst();

			void onSecond();
		}
	}

	/**
	 * Registers every listener on pageView, so pageView must be assigned before this runs; it also
	 * creates gestureDetector.
	 */
	private void initListeners() {

		AnalysisListener analysisListener = new AnalysisListener() {

			// Created with the listener, so it is bound to the Looper of the thread running
			// initListeners; both callbacks post to it, so the activity fields below change only
			// on that thread.
			Handler handler = new Handler();

			@Override
			public void onAnalysisFinished(boolean finished) {
				KReaderLog.warn("[AnalysisListener] onAnalysisFinished");
				// An unfinished analysis posts nothing, so no flags or menus change.
				if (!finished) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// When D0 returns true the whole post-analysis routine is skipped,
						// including setting analysisFinished.
						if (pageView.D0()) {
							return;
						}
						// Mark sync starts at most once per activity: every result callback except
						// needsMarkMemo clears markSyncPending, so a later analysis pass does not
						// start it again.
						if (PageViewActivity.this.needsMarkMemo() && !book.isCompleted() && markSyncPending) {
							MemoUpdateTask.start(PageViewActivity.this, markStore, book.getVersion(), true, new MemoUpdateTask.Callback() {
								@Override
								public void onFailure() {
									markSyncPending = false;
									hideOverlay();
								}

								@Override
								public void onLoginFailed() {
									Toast.makeText(PageViewActivity.this, 2131756055, Toast.LENGTH_SHORT).show();
									markSyncPending = false;
								}

								@Override
								public void onConflict() {
									// A version no longer enabled in markStore counts as merged;
									// otherwise the user is told and the mark list is reloaded.
									if (!markStore.isEnabled(book.getVersion())) {
										if (KReaderLog.enabled) {
											Toast.makeText(PageViewActivity.this, "☆マークが正常にマージされた。", Toast.LENGTH_SHORT).show();
										}
										hideOverlay();
										markSyncPending = false;
										return;
									}
									Toast.makeText(PageViewActivity.this, 2131756057, Toast.LENGTH_SHORT).show();
									menu.refreshMarkList();
									hideOverlay();
									markSyncPending = false;
								}

								@Override
								public void onMaintenance() {
									// BookInfoUpdateTask.ready is static, so the maintenance toast
									// appears once per process and later maintenance results stay
									// silent.
									if (BookInfoUpdateTask.ready) {
										markSyncPending = false;
										hideOverlay();
									} else {
										Toast.makeText(PageViewActivity.this, 2131756344, Toast.LENGTH_SHORT).show();
										BookInfoUpdateTask.ready = true;
										markSyncPending = false;
										hideOverlay();
									}
								}

								@Override
								public boolean needsMarkMemo() {
									// True only for a book that is not new, locked, hidden or
									// completed, and only when the account allows it.
									if (!book.isNew()) {
										if (!book.isLocked()) {
											if (!book.isHidden()) {
												if (!book.isCompleted()) {
													if (((ApplicationStatus) getApplication()).getAccount().isAllowed()) {
														return true;
													} else {
														return false;
													}
												} else {
													return false;
												}
											} else {
												return false;
											}
										} else {
											return false;
										}
									} else {
										return false;
									}
								}

								@Override
								public void onSuccess() {
									if (KReaderLog.enabled) {
										Toast.makeText(PageViewActivity.this, "☆マーク情報受信に成功しました", Toast.LENGTH_SHORT).show();
									}
									hideOverlay();
									markSyncPending = false;
								}

								@Override
								public void onParseError() {
									Toast.makeText(PageViewActivity.this, 2131756058, Toast.LENGTH_SHORT).show();
									markSyncPending = false;
									hideOverlay();
								}
							});
						}
						// Set before the check so this path and the one in onPageDrawFinished
						// agree; whichever of analysis finishing and the first draw comes second
						// does the reading-point setup.
						analysisFinished = true;
						if ((isTwoPage() || book.isCompleted()) && analysisFinished && pageDrawn) {
							// A negative lastProgress (initially -1.0) means the reading point is
							// not set yet; a negative lastPage is filled with
							// getExtremePageNumber(false).
							if (0.0 > lastProgress) {
								initReadingPoint();
							}
							if (lastPage < 0) {
								lastPage = getExtremePageNumber(false);
							}
						}

						// Without paging support the cache data is written under bookId before
						// refreshAfterAnalysis runs.
						if (!isPagingSupported()) {
							ContentsCache.writeCacheFile(
									getApplicationContext(),
									bookId,
									pageView.getCacheData());

							headerMenu.updatePageLabel();
						}
						refreshAfterAnalysis();

						// Non-hidden books make the initial jump here; hidden books make it in
						// onPageDrawFinished. Clearing initialJumpPending keeps it to once.
						if (initialJumpPending && !book.isHidden() && !isPagingSupported()) {
							if (!startFromFirstPage) {
								if (!EpubTextUtils.isNullOrEmpty(book.getFilePath())) {
									pageView.x0(Uri.parse(book.getFilePath()), null);
								} else {
									pageView.w0(1, null);
								}
							}
							// The page change caused by the jump must not be counted as read.
							skipNextAmountRead = true;
							restoreReadingState();
							initialJumpPending = false;
						}

						headerMenu.setBookPageNoVisible(true);
						menu.refreshPageCount();
						menu.setProgressBarVisible(true);
						// Staging builds only. A stored start time of 0 means none was recorded,
						// and the key is just removed.
						if (BuildVariant.isStgConfig()) {

							if (book.isHidden()) {
								return;
							}
							SharedPreferences sharedPreferences = PageViewActivity.this.getSharedPreferences(PageViewActivity.this.getPackageName(), Context.MODE_PRIVATE);
							boolean debugMeasureAnalyzeTime = sharedPreferences.getBoolean("debugMeasureAnalyzeTime", false);

							if (!debugMeasureAnalyzeTime) {
								return;
							}

							long debugMeasureAnalyzeTimeStart = sharedPreferences.getLong("debugMeasureAnalyzeTimeStart", 0);

							if (0 == debugMeasureAnalyzeTimeStart) {
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.remove("debugMeasureAnalyzeTimeStart");
								editor.apply();
								return;
							}

							long timeNow = System.currentTimeMillis();

							long difference = timeNow - debugMeasureAnalyzeTimeStart;

							// Integer division truncates: a start of 1000 and now of 62500 gives
							// 61500 ms, shown as 61 seconds. The key is removed afterwards, so
							// each measurement is shown once.
							long seconds = (difference) / 1000;

							String message = "解析完了　：　" + seconds+"秒";

							DialogUtils.showMessage(PageViewActivity.this, message, null);

							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.remove("debugMeasureAnalyzeTimeStart");
							editor.apply();
						}
					}
				});
			}

			@Override
			public void onAnalysisStarted(boolean started) {
				KReaderLog.warn("[AnalysisListener] onAnalysisStarted");
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The page number and progress bar stay hidden until the matching
						// onAnalysisFinished.
						analysisFinished = false;
						headerMenu.setBookPageNoVisible(false);
						menu.setProgressBarVisible(false);
					}
				});
			}
		};

		pageView.setAnalysisListener(analysisListener);

		L_2 tapListener = new L_2() {
			@Override
			public void o(L_2.a_2 event) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("TapEventListener onLongPress");
				}
				// Long press starts a selection only when the viewer settings allow it.
				if (!getViewerSettings().isLongPressEnabled()) {
					return;
				}
				selectionHandler.startSelection(event.d(), event.e());
			}

			@Override
			public void s(L_2.a_2 event) {

				if (KReaderLog.enabled) {
					KReaderLog.debug("TapEventListener onSingleTap : " + event.b());
				}

				// A VIDEO tap with a URI goes to pageView.d1 and no other tap handling runs;
				// without a URI it falls through.
				if (null != event.b() && "VIDEO".equalsIgnoreCase(event.b().toString())) {
					Uri uri = event.c();
					if (null != uri) {
						KReaderLog.debug("TapEventListener onSingleTap ★★★★★　内部プレーヤーによる動画の全画面再生　★★★★★");

						pageView.d1(uri);

						return;
					}
				}

				// No navigation or menu changes while a selection is active or the popup is
				// showing.
				if (selectionHandler.isSelecting()) return;
				if (null != popupWindow && popupWindow.isShowing()) return;

				int toolbarOffset;
				// The fullscreen offset is removed only from the y used for the top and bottom
				// areas; touchX and touchY keep raw values. y 300 with offset 24 gives 276.
				if (getViewerSettings().isFullscreenMode()) {
					toolbarOffset = DisplayCutoutHelper.getDisplayValue(PageViewActivity.this);
				} else {
					toolbarOffset = 0;
				}

				float yWithoutToolbar = event.e() - toolbarOffset;

				touchX = event.d();
				touchY = event.e();

				final Uri uri = event.c();
				if (event.b() == L_2.b_2.HIGHLIGHT) {
					String id = event.a();
					KReaderLog.debug("onHighlightTapped : " + id);
					try {
						JSONObject params = findHighlightById(id);
						// Highlights with no type or of type "extra" are not forwarded.
						if (params.isNull("type"))return;
						if (params.get("type").equals("extra"))return;
						sendSelectionJson(params.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (null != uri && (event.b() == L_2.b_2.EXTERNAL_LINK
						|| event.b() == L_2.b_2.INTERNAL_LINK)) {
					/* ハイパーリンク */
					if (uri.isAbsolute()) {
						// Absolute URIs go to another app; ActivityNotFoundException is swallowed
						// so a link no app handles leaves the reader as it is.
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// no app can open the link
						}
					} else {
						// For relative links the value from k1 is stored as the pending URL before
						// x0 is called with the tapped URI; a null value means x0 is not called at
						// all.
						pageView.k1(new ResultConsumer() {
							public void handle(Uri value) {
								if (value != null) {
									String beforeMoveUrl = withCfiPrefix(value.toString());
									KReaderLog.warn("TapEventListener link before bookmark : " + beforeMoveUrl);
									if (!EpubTextUtils.isNullOrEmpty(beforeMoveUrl)) {
										setPendingUrl(beforeMoveUrl);
									}

									pageView.x0(uri, null);
								}
							}

							@Override
							public void accept(Object value) {
								handle((Uri) value);
							}
						});
					}
				} else if (event.b() == L_2.b_2.HIGHLIGHT) {
					return;
				} else {
					// taps go to the top/bottom areas for vertical paging, to the left/right areas otherwise
					boolean tapReverse = (isPagingSupported()
							&& Orientation.VERTICAL == getViewerSettings().getOrientation())
							|| isPageFlipDisabled();
					// getRight() != 0 keeps a left area that is not laid out yet (all bounds 0)
					// from catching taps at x 0.
					if (!tapReverse && getViewerSettings().isPageTurnEnabled(isPagingSupported())
							&& event.d() >= leftTapArea.getLeft()
							&& event.d() <= leftTapArea.getRight()
							&& leftTapArea.getRight() != 0) {
						// Right-to-left reading swaps directions, so the left area sends RIGHT.
						if (getViewerSettings().isRightToLeft()) {
							pageView.u0(SwipeDirection.RIGHT, null);
						} else {
							pageView.u0(SwipeDirection.LEFT, null);
						}
					} else if (!tapReverse && getViewerSettings().isPageTurnEnabled(isPagingSupported())
							&& event.d() >= rightTapArea.getLeft()
							&& event.d() <= rightTapArea.getRight()) {
						if (getViewerSettings().isRightToLeft()) {
							pageView.u0(SwipeDirection.LEFT, null);
						} else {
							pageView.u0(SwipeDirection.RIGHT, null);
						}
					} else if (getViewerSettings().isPageTurnEnabled(isPagingSupported())
							&& (tapReverse)
							&& yWithoutToolbar >= topTapArea.getTop() && yWithoutToolbar <= topTapArea.getBottom()) {
						if (tapReverse) {
							if (getViewerSettings().isRightToLeft()) {
								pageView.v0(null);
							} else {
								pageView.z0(null);
							}
						} else {
							if (getViewerSettings().isRightToLeft()) {
								pageView.u0(SwipeDirection.DOWN, null);
							} else {
								pageView.u0(SwipeDirection.UP, null);
							}
						}
					} else if (getViewerSettings().isPageTurnEnabled(isPagingSupported())
							&& (tapReverse)
							&& yWithoutToolbar >= bottomTapArea.getTop() && yWithoutToolbar <= bottomTapArea.getBottom()) {
						if (tapReverse) {
							if (getViewerSettings().isRightToLeft()) {
								pageView.z0(null);
							} else {
								pageView.v0(null);
							}
						} else {
							if (getViewerSettings().isRightToLeft()) {
								pageView.u0(SwipeDirection.UP, null);
							} else {
								pageView.u0(SwipeDirection.DOWN, null);
							}
						}
					} else {
						// A tap that lands while the menu is animating only clears menuAnimating
						// and is consumed.
						if (!menu.isMenuHidden()) {
							if (menuAnimating) {
								menuAnimating = false;

								return;
							}

							hideMenus();
							setNavigationEnabled(false);
							applyFullscreen();

							// The cast requires contentLayout's parent to be a FrameLayout; any
							// other parent throws ClassCastException.
							ViewGroup.MarginLayoutParams contentLayoutParams = (FrameLayout.LayoutParams)contentLayout.getLayoutParams();

							contentLayoutParams.setMargins(0, 0, 0, 0);

							contentLayout.setLayoutParams(contentLayoutParams);
						} else {
							// The menus open on a tap only when page turning is enabled.
							if (getViewerSettings().isPageTurnEnabled(isPagingSupported())) {
								menu.startAnimation(AnimationUtils.loadAnimation(
										getApplicationContext(), 2130772018));
								headerMenu.startAnimation(AnimationUtils.loadAnimation(
										getApplicationContext(), 2130772017));

								menu.showMovePageButtons();
								headerMenu.setVisibility(View.VISIBLE);

								setNavigationEnabled(true);

								if (!book.isHidden()) {
									refreshBookmarkMenu();
								}

								// Posted so the selection menu and the status bar check run after
								// the views made visible above have been handled.
								Handler handler = new Handler();
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (selectionHandler.hasSelection()) {
											selectionHandler.showSelectionMenu(selectionHandler.selectionPoint.offsetX,
													selectionHandler.selectionPoint.offsetY);
										}
									}
								});
								setupFullscreen();
								handler.post(new Runnable() {
									@Override
									public void run() {
										int statusbarHeight = AppPreferences.getStatusbarHeight(getApplicationContext());
										int correctHeight = DisplayCutoutHelper.getStatusBarHeight(getWindow());
										// The stored status bar height and the system bar layout
										// change only when the measured height differs.
										if (statusbarHeight == correctHeight) return;
										AppPreferences.setStatusbarHeight(getApplicationContext(), correctHeight);
										applySystemBarLayout(true, getViewerSettings().isFullscreenMode());
										KReaderLog.debug("StatusBarHeight will be adjust to " + correctHeight);
									}
								});
							}
						}

					}

				}
			}

			@Override
			public void u(L_2.a_2 event) {
				KReaderLog.debug("TapEventListener onDoubleTap");
				final Uri uri = event.c();
				if (null != uri) {
					KReaderLog.debug("TapEventListener onDoubleTap uri:" + uri.toString());
					Pattern pattern = Pattern.compile(".*/.*(.mp4|.webm)");
					Matcher matcher = pattern.matcher(uri.toString().toLowerCase());
					if (matcher.find()) {
						pattern = Pattern.compile("(http://|https://).*");
						matcher = pattern.matcher(uri.toString().toLowerCase());
						if (!matcher.find()) {
							KReaderLog.debug("TapEventListener onDoubleTap ★★★★★　内部プレーヤーによる動画の全画面再生　★★★★★");

							pageView.d1(uri);

							return;
						}
					}

				}
				float currentScale = pageView.getScale();
				// Any scale other than exactly 1.0 resets to 1.0; at 1.0 the view zooms to 2.0
				// around the tap point.
				if (currentScale != 1.0F) {
					pageView.setScale(1.0F);
				} else {
					pageView.r1(2.0F,
							new PointF(event.d(), event.e()));
				}
			}
		};

		pageView.setTapEventListener(tapListener);

		this.tapListener = tapListener;

		com.talbeza.bookreader.C_2 pageChangeListener = new com.talbeza.bookreader.C_2() {
			@Override
			public void r(com.talbeza.bookreader.C_2.a_2 event) {
				if (KReaderLog.enabled) {
					KReaderLog.info("## PageChangeListener onPageChanged");
					KReaderLog.info("##### getOldPageNumber()  : " + event.d());
					KReaderLog.info("##### getNewPageNumber()  : " + event.c());
					KReaderLog.info("##### containsFirstPage() : " + event.a());
					KReaderLog.info("##### containsLastPage()  : " + event.b());
					pageView.g1(new ResultConsumer() {
						public void handle(Uri[] values) {
							for (int i = 0, size = values.length; i < size; i++) {
								KReaderLog.info("##### bookmark            : " + values[i].toString());
							}
						}

						@Override
						public void accept(Object value) {
							handle((Uri[]) value);
						}
					});
				}
				// System bar flags and margins are reapplied only while the header is visible.
				if (headerMenu.getVisibility() == View.VISIBLE) {
					DisplayCutoutHelper.applySystemUiFlags(
							true,
							getViewerSettings().isNavBarHidden(),
							getWindow().getDecorView(),
							true,
							isInMultiWindow(),
							isToolbarShown());
					applySystemBarLayout(
							true,
							getViewerSettings().isFullscreenMode());
					applyLayoutMargins(true, getViewerSettings().isNavBarHidden());
				}

				// currentPageUri is set inside the f1 callback and becomes null when f1 reports no
				// value.
				pageView.f1(new ResultConsumer() {
					public void handle(Uri value) {
						KReaderLog.debug("##### bookmark            : " + value);
						if (value == null) {
							currentPageUri = null;
							return;
						}
						currentPageUri = value.toString();
					}

					@Override
					public void accept(Object value) {
						handle((Uri) value);
					}
				});

				// Not counted: the first page change while the static firstPageChangeHandled is
				// false, a change from a jump, and one during a pending reload. A reload is
				// counted in onPageDrawFinished instead.
				if (firstPageChangeHandled && !skipNextAmountRead && !pendingReload) {
					addAmountCurrentPage();
				} else {
					KReaderLog.warn("[reading notes] skip amountReadPages added ");
					firstPageChangeHandled = true;
					skipNextAmountRead = false;
				}

				// The seek bar runs from the reading start: left-to-right page 5 gives 4;
				// right-to-left with 200 pages, page 5 gives 195.
				int newPage = event.c();
				int page;
				if (isLeftToRight()) {
					page = newPage - 1;
				} else {
					page = pageView.getTotalPageCount() - newPage;
				}

				menu.setSeekBarProgress(page);
				headerMenu.setBookPageNo(newPage);

				// Hidden books refresh the bookmark menu on every page change.
				if (book.isHidden()) {
					refreshBookmarkMenu();
				}

				// With no currentItem only the read pages are recorded.
				if (currentItem == null) {
					recordReadPages();
					return;
				}
				String[] attributeList = new String[]{"id"};
				pageView.e1(attributeList, null);
				BookPageKey[] itemArray = new BookPageKey[]{currentItem};
				pageView.c0(itemArray, null);
				recordReadPages();
			}
		};

		pageView.setPageChangeListener(pageChangeListener);

		DrawListener drawListener = new DrawListener() {

			@Override
			public void onPageDrawFinished() {
				KReaderLog.warn("--- DrawListener onPageDrawFinished : " + getPageIndex());
				pageDrawn = true;

				if (null != dialog) {
					dialog.dismiss();
				}

				// Reading state is restored on a draw only for non-hidden books while
				// lastLayoutWidth is still the Integer.MIN_VALUE sentinel and lastProgress is
				// still negative.
				boolean notRestoredReadingState = !book.isHidden()
						&& Integer.MIN_VALUE == lastLayoutWidth
						&& 0.0 > lastProgress;
				if (notRestoredReadingState) {
					restoreReadingState();
				}

				if (initialJumpPending && book.isHidden() && !isPagingSupported()) {
					if (!startFromFirstPage) {
						if (!EpubTextUtils.isNullOrEmpty(book.getFilePath())) {
							pageView.x0(Uri.parse(book.getFilePath()), null);
						} else {
							// w0(1, null) is skipped when getExtremePageNumber(false) already
							// returns 1.
							int visiblePages = getExtremePageNumber(false);
							if (1 != visiblePages) {
								pageView.w0(1, null);
							}
						}
					}
					skipNextAmountRead = true;
					restoreReadingState();
					initialJumpPending = false;
				}

				// Second half of the check in onAnalysisFinished; here it also needs lastProgress
				// or lastPage to be negative.
				boolean allCallSetupCompleted = (isTwoPage() || book.isCompleted())
						&& analysisFinished
						&& pageDrawn
						&& (0.0 > lastProgress || lastPage < 0);
				if (allCallSetupCompleted) {
					initReadingPoint();
				}

				// Positions are computed after a draw so the page index and total match the
				// current layout; each pending key is cleared even when D0 blocks the write.
				if (!bookmarkPositionPending) {
					if (null != pendingPositionKey) {
						if (!pageView.D0()) {
							double pos = Annotation.computePercent(
									getPageIndex(), pageView.getTotalPageCount());
							markStore.setScore(pendingPositionKey, pos);
						}
						pendingPositionKey = null;
					}
				} else {
					if (!pageView.D0()) {
						double pos = Bookmark.computePercent(
								getPageIndex(), pageView.getTotalPageCount());
						shelfDataStore.setWeight(bookId, progressKey, pos);
					}
					bookmarkPositionPending = false;
					progressKey = null;
				}

				// The page change during an orientation reload was skipped, so the page is counted
				// here once.
				if (pendingReload) {
					KReaderLog.warn("addAmountCurrentPage after orientation.");
					addAmountCurrentPage();

					pendingReload = false;
				}

				if (headerMenu.getVisibility() != View.VISIBLE) {
					return;
				}
				DisplayCutoutHelper.applySystemUiFlags(
						true,
						getViewerSettings().isNavBarHidden(),
						getWindow().getDecorView(),
						true,
						isInMultiWindow(),
						isToolbarShown());
				applySystemBarLayout(
						true,
						getViewerSettings().isFullscreenMode());
				applyLayoutMargins(true, getViewerSettings().isNavBarHidden());
			}

			@Override
			public void onPageDrawMiss() {
				KReaderLog.warn("--- DrawListener onPageDrawMiss : " + getPageIndex());
				// The dialog appears only when paging is not supported or single-page mode is on,
				// and only if one exists; onPageDrawFinished dismisses it.
				boolean showDialog = !isPagingSupported() || getViewerSettings().isSinglePage();
				if (isFinishing()) {
					return;
				}
				if (dialog == null) {
					return;
				}
				if (showDialog) {
					// FLAG_NOT_FOCUSABLE keeps input focus off the dialog.
					dialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					// In fullscreen mode or multi-window the dialog is forced out of fullscreen;
					// otherwise it is made fullscreen.
					if (getViewerSettings().isFullscreenMode() || isInMultiWindow()) {
						dialog.getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						dialog.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
					} else {
						dialog.getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						dialog.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					}
					dialog.show();
				}
			}
		};

		pageView.setDrawListener(drawListener);

		new ErrorListener() {
			@Override
			public void onError(U_2 error) {
				KReaderLog.error("error : " + error);
			}
		};

		EndOfBookListener endOfBookListener = new EndOfBookListener() {
			@Override
			public void onStartOfBook(boolean reached) {
				if (KReaderLog.enabled) {
					KReaderLog.info("EndOfBookListener onStartOfBook");
				}
			}

			@Override
			public void onEndOfBook(boolean reached) {
				if (KReaderLog.enabled) {
					KReaderLog.info("EndOfBookListener onEndOfBook");
				}
				// Reaching the end of the book always calls finishOrContinuation.
				finishOrContinuation();
			}

		};

		pageView.setEndOfBookListener(endOfBookListener);

		PageScrollListener scrollListener = new PageScrollListener() {
			@Override
			public void onPageScrolled(B_2[] value) {
				KReaderLog.info("onPageScrolled");
				// Scroll and scale both replace pageAreaArray, but only scrolling updates
				// progress.
				pageAreaArray = value;
				if (KReaderLog.enabled) {
					for (int i = 0, size = value.length; i < size; i++) {
						B_2 region = value[i];
						int index = region.a();
						RectF bounds = region.b();
						KReaderLog.info(index + " : (" + bounds.left + AppStrings.SEPARATOR + bounds.top + ") - (" + bounds.right + AppStrings.SEPARATOR + bounds.bottom + AppStrings.SUFFIX);
					}
				}
				updateProgress();
			}
		};

		pageView.setScrollListener(scrollListener);

		com.talbeza.bookreader.E_2 scaleListener = new com.talbeza.bookreader.E_2() {

			@Override
			public void g(B_2[] value) {
				KReaderLog.info("onScaleChanged");
				pageAreaArray = value;
				if (KReaderLog.enabled) {
					for (int i = 0, size = value.length; i < size; i++) {
						B_2 region = value[i];
						int index = region.a();
						RectF bounds = region.b();
						KReaderLog.info(index + " : (" + bounds.left + AppStrings.SEPARATOR + bounds.top + ") - (" + bounds.right + AppStrings.SEPARATOR + bounds.bottom + AppStrings.SUFFIX);
					}
				}
			}

			@Override
			public void j(com.talbeza.bookreader.E_2.a_2 pinchEvent) {

			}

			@Override
			public void l(com.talbeza.bookreader.E_2.a_2 pinchEvent) {

			}

			@Override
			public void p(com.talbeza.bookreader.E_2.a_2 pinchEvent) {

			}

		};

		pageView.setScaleListener(scaleListener);

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

				if (KReaderLog.enabled) {
					KReaderLog.debug("GestureListener onScroll");
				}

				// e1 can be null, in which case the default handling runs.
				if (e1 != null) {
					if (e2 != null) {
						int navHeight = findViewById(2131297947).getHeight();
						int navTop = pageView.getHeight() - navHeight;
						if (!(e1.getY() > navTop)) return super.onScroll(e1, e2, distanceX, distanceY);
						// A swipe opens the menus only if it starts in the bottom band of height
						// navHeight and moves up more than navHeight. With a view height of 1000
						// and navHeight 80, a start at y 950 ending at 860 moves 90 and opens
						// them.
						if (e1.getY() - e2.getY() > navHeight) {
							menu.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(), 2130772018));
							headerMenu.startAnimation(AnimationUtils.loadAnimation(
									getApplicationContext(), 2130772017));

							menu.showMovePageButtons();
							headerMenu.setVisibility(View.VISIBLE);

							setNavigationEnabled(true);

							if (!book.isHidden()) {
								refreshBookmarkMenu();
							}

							new Handler().post(new Runnable() {
								@Override
								public void run() {
									if (selectionHandler.hasSelection()) {
										selectionHandler.showSelectionMenu(selectionHandler.selectionPoint.offsetX,
												selectionHandler.selectionPoint.offsetY);
									}
								}
							});
							setupFullscreen();
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									updateStatusBarHeight();
									applySystemBarLayout(true, getViewerSettings().isFullscreenMode());
								}
							});
							return true;
						}
					}
				}
				return super.onScroll(e1, e2, distanceX, distanceY);

			}

		});

		pageView.setExternalMediaPlayerListener(new ExternalMediaPlayerListener() {
			@Override
			public void onMediaPause(String s, Uri uri) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("onMediaPause (i=" + s + ",uri=" + uri.toString() + AppStrings.SUFFIX);
				}
				// A pause with no player does nothing.
				if (mediaPlayer == null) return;
				mediaPlayer.pause();
			}

			@Override
			public void onMediaSetCurrentTime(String i, float progress) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("onMediaSetCurrentTime (i=" + i + ",i1=" + progress + AppStrings.SUFFIX);
				}
			}

			@Override
			public void onMediaPlay(String s, Uri uri) {
				Uri mediaUri = pageView.t0(uri);
				if (KReaderLog.enabled) {
					KReaderLog.debug("onMediaPlay (i=" + s + ",uri=" + mediaUri.toString() + AppStrings.SUFFIX);
				}
				try {
					// The old player is released before a new one is made, so only one plays; on
					// IOException mediaPlayer stays null and setupPageButtons still runs.
					PageViewActivity.this.resetMediaControls();
					if (PageViewActivity.this.mediaPlayer != null)
						PageViewActivity.this.mediaPlayer.release();
					PageViewActivity.this.mediaPlayer = new AudioPlaybackController(PageViewActivity.this, mediaUri, new AudioPlaybackController.PlaybackListener() {
						@Override
						public void onProgress(String mediaUri, int currentTimeSec) {
							PageViewActivity.this.onMediaProgress(mediaUri, currentTimeSec);
						}

						@Override
						public void onPaused(String s, String s2, int i, int i2) {
							PageViewActivity.this.showMediaOverlay(s, s2, i, i2);
						}

						@Override
						public void onCompleted() {
							PageViewActivity.this.resetMediaControls();
						}

						@Override
						public void onResumed(String s, String s2, int i, int i2) {
							PageViewActivity.this.hideMediaOverlay(s, s2, i, i2);
							// The menu stays disabled while playback is resumed.
							PageViewActivity.this.setMenuEnabled(false);
						}
					});
				} catch (IOException ioe) {
					PageViewActivity.this.mediaPlayer = null;
					KReaderLog.exception(ioe.getMessage(), ioe);
				}
				setupPageButtons();
			}
		});
	}


}
