package jp.galnorex.kreader.android.epub.bookshelf;
import app.bookshelf.ui.ServerAction;
import app.bookshelf.ui.ShelfBackgroundAdapter;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.SkinDao2;
import app.db.SkinSettingDao;
import app.valvizo.ReflectFile;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.CustomDialog;
import jp.galnorex.kreader.android.epub.widget.ItemActionDialog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class BookshelfViewPagerActivity extends KreaderBaseActivity implements BookshelfAdapter4.ItemBinder, GroupDetailShelfView.ShelfActionListener, BookPagerAdapter.PageViewProvider, androidx.viewpager.widget.b_2.j_2 {
	private static boolean pagerInitialized;
	private static String savedShelfName;
	public static boolean editModeActive;

	long shelfId;
	SQLiteDatabase database;
	BookshelfDao2 shelfRepository;
	private SkinDao2 shelfStore;
	private SkinSettingDao boardCatalog;

	ShelfPlacement navigator;
	private boolean suspended;
	private boolean orientationChanged;
	boolean bookshelfHeaderInit;

	// View Layout
	private RelativeLayout contentLayout;
	private Toolbar toolbar;
	ImageView coverView;

	private CoverDao progressStore;

	private int displayMode = CoverDao.DisplayFlag.HIDE.value;

	private boolean focusHandled = false;

	/**
	 * 起動後の初回呼び出し判定
	 */
	private boolean firstVisible = true;

	private boolean multiWindowMode = false;

	public void reloadShelf() {
		this.updateEditMode(true);
	}

	/**
	 * 本棚タイトルのテキストエリア
	 */
	private TextView titleView;
	private TextView subtitleView;

	TextView countView;

	private ImageView bookmarkView;
	private Drawable backgroundDrawable;

	private View.OnClickListener itemClickListener = new SelectionActionClickListener(this);

	@Override
	protected void onStartupComplete() {}

	@Override
	public void j0(final int area) {
		// 1 でレイアウトを隠し、0 で再表示する
		if (1 == area) {
			this.contentLayout.setVisibility(View.INVISIBLE);
		} else if (0 == area) {
			this.contentLayout.setVisibility(View.VISIBLE);
		}
	}

	public void refreshShelfTitle() {
		refreshShelf(this.shelfRepository.getNewSkinId(this.shelfId));
	}

	@Override
	public void onShelfChanged(final String shelfId) {
		// The recycler views are refreshed 500 ms after the change is reported, not immediately.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				BookshelfViewPagerActivity.this.updateRecyclerViews();
			}
		}, 500);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (KReaderLog.enabled) {
			KReaderLog.info("BookshelfViewPagerActivity#onActivityResult");
		}
		// 本棚の存在チェック
		if (!this.shelfRepository.exists(((ApplicationStatus)getApplication()).getTimestamp())) {
			exitActivity();
			return;
		}
		switch (requestCode) {
            case 12:
                // Cover Select Activity Finished
                refreshShelf(this.shelfRepository.getNewSkinId(this.shelfId));
                // 同期する
                BookshelfSyncController.ShelfChangeLog shelfChangeLog = new BookshelfSyncController.ShelfChangeLog();
                shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(this.shelfId));
                // Only the after state carries the shelf id; no before state is passed to the
                // sync.
                BookshelfSyncController controller = new BookshelfSyncController(this,
                        BookshelfSyncController.BookshelfScreen.COVER_EDIT,
                        BookshelfSyncController.BookshelfAction.BOOKSHELF_COVER_CHANGE,
                        null,
                        shelfChangeLog);
                controller.syncShelfAndReload();
                break;
            case 30000:
                // -1 is RESULT_OK; only then are the views, saved book ids and the one-second
                // dialog updated, while refreshShelf below runs for any result code.
                if (-1 == resultCode) {
                    updateRecyclerViews();
                    saveBookIds(this.shelfId);
                    final CustomDialog recoveredDialog = new CustomDialog.Builder(this).setMessage(2131756601).build();
                    recoveredDialog.show();
                    // 1秒後にダイアログを閉じる
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (final InterruptedException e) {

                            }
                            recoveredDialog.dismiss();
                        }
                    }.start();
                }
                refreshShelf(this.shelfRepository.getNewSkinId(this.shelfId));
                break;
            case 20000:
            case 10000:
                // 選択された本棚IDを保持する
                if (data != null && data.hasExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.SelectedBookshelfId")) {
                    ApplicationStatus status = (ApplicationStatus)getApplication();
                    status.setTimestamp(Long.valueOf(data.getStringExtra("jp.galnorex.kreader.android.bookshelf.BookshelfViewPagerActivity.SelectedBookshelfId")));
                }
                break;
            case 10001:
            {
                if (data != null) {
                    // A deleted shelf passes the same data back to the caller and closes this
                    // screen.
                    if (data.getBooleanExtra("isDelete", false)) {
                        this.setResult(RESULT_OK, data);
                        finish();
                        break;
                    }
                }
                // A result code of 9999 leaves the current shelf untouched.
                if (9999 == resultCode) {
                    break;
                }

                this.titleView.setText(shelfRepository.getName(this.shelfId));
                final BookshelfViewGroup group = getCurrentShelfView();
                if (group == null) {
                    break;
                }

                final RecyclerView bookView = (RecyclerView) group.findViewById(2131296820);
                final RecyclerView backgroundRecyclerView = (RecyclerView)group.findViewById(2131296821);
                final BookshelfAdapter4 bookAdapter = (BookshelfAdapter4)bookView.getAdapter();
                final ShelfBackgroundAdapter backgroundAdapter = (ShelfBackgroundAdapter)backgroundRecyclerView.getAdapter();
                // A missing adapter returns instead of breaking, so super.onActivityResult is not
                // called on this path.
                if (bookAdapter == null) {
                    return;
                }
                if (backgroundAdapter == null) {
                    return;
                }

                final ShelfDividerDecoration bookshelfItemDecoration = group.getBookshelfItemDecoration();
                final int pageIndex = getPositionById(this.shelfId);
                final String shelfName = this.shelfRepository.getNewSkinId(this.shelfId);
                // 種類情報を設定
                bookAdapter.applySkinSetting(this.boardCatalog.findSetting(shelfName));
                this.setupDragView(group, bookView, bookAdapter);
                setBoardAndRefresh(bookView, bookAdapter, bookshelfItemDecoration, pageIndex, shelfName);
                applyBoardBackground(this.shelfId, group);
                // 本棚種類が未確定の場合
                if (BookshelfDao2.GroupKind.UNSETTLED == this.shelfRepository.getGroupKind(this.shelfId)) {
                    group.setShowingSeriesId(-1);
                }
                refreshGroupItems(backgroundAdapter, this.shelfId, bookAdapter, shelfName, group);

                final CoverDao.CoverRecord record = progressStore.findByBookShelfId(String.valueOf(this.shelfId));
                // The list scrolls to the top only when the stored display flag differs from
                // displayMode, which starts at HIDE.
                if (record != null && displayMode != record.displayFlag) {
                    if (this.displayMode != record.displayFlag) {
                        scrollToTop(group);
                    }
                }
                this.updateShelfHeader(this.shelfId, bookAdapter, titleView, subtitleView, countView, toolbar,
                        backgroundDrawable, bookmarkView, coverView, bookView, bookAdapter.getBooks(), group);
                break;
            }
            default:
                if (KReaderLog.enabled) {
                    KReaderLog.warn("BookshelfViewPagerActivity#onActivityResult() called with unknown requestCode=" + requestCode);
                }
                break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the first call after startup decides focusHandled: it is set when neither
		// multi-window mode nor suspended is set, and otherwise multiWindowMode is cleared.
		if (this.firstVisible) {
			if (!this.multiWindowMode && !this.suspended) {
				focusHandled = true;
			} else {
				focusHandled = false;
				this.multiWindowMode = false;
			}
			this.firstVisible = false;
		}

		// Every later call sees suspended as true, so the first-call branch above can only set
		// focusHandled once.
		this.suspended = true;
		// With no pending focus, an orientation change clears its flag and refreshes; otherwise
		// the screen size is updated and the refresh happens only once the shelf header is
		// initialised.
		if (!focusHandled) {
			updateOrientationFlag();
			if (orientationChanged) {
				orientationChanged = false;
			} else {
				updateScreenSize();
				if (!bookshelfHeaderInit) {
					return;
				}
			}
		} else {
			// A pending focus is used up here, and the shelf is refreshed only when the
			// orientation also changed.
			focusHandled = false;
			if (!orientationChanged) {
				return;
			}
			orientationChanged = false;
		}
		// 少し遅らせて本棚の表示を更新する
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The refresh runs 10 ms later, so it gives up when the activity is finishing or
				// the database is missing or closed by then.
				if (isFinishing()) {
					return;
				}
				if (database == null) {
					return;
				}
				if (!database.isOpen()) {
					return;
				}
				// navigator is created lazily the first time it is needed here.
				if (navigator == null) {
					navigator = new ShelfPlacement();
				}
				navigator.refreshPlacingInfo(getApplicationContext(), shelfRepository, shelfStore);
				final BookshelfViewGroup group = getCurrentShelfView();
				if (group == null) {
					return;
				}
				final RecyclerView bookView = (RecyclerView)group.findViewById(2131296820);

				final BookshelfAdapter4 bookAdapter = (BookshelfAdapter4)bookView.getAdapter();
				if (bookAdapter == null) {
					return;
				}
				final ShelfDividerDecoration bookshelfItemDecoration = group.getBookshelfItemDecoration();
				final int pageIndex = getPositionById(shelfId);
				final String skinId = shelfRepository.getNewSkinId(shelfId);

				updateShelfHeader(shelfId, bookAdapter, titleView, subtitleView, countView, toolbar,
						backgroundDrawable, bookmarkView, coverView, bookView, bookAdapter.getBooks(), group);
				setBoardAndRefresh(bookView, bookAdapter, bookshelfItemDecoration, pageIndex, skinId);
			}
		}, 10);
	}

	@Override
	public void onSubscriptionStatusUpdated() {
		super.onSubscriptionStatusUpdated();

		this.updateRecyclerViews();
	}

	public void showCoverMenu(final ViewGroup viewGroup, final long shelfId) {
		String ss = BookshelfSkin.getSmallCoverPath(
				String.valueOf(shelfId), this);
		ReflectFile coverImageFile = new ReflectFile(ss);
		int bookType = CoverDao.CoverType.BOOK.value;
		int v1Type = CoverDao.CoverType.V1.value;
		int v2Type = CoverDao.CoverType.V2.value;
		int localType = CoverDao.CoverType.LOCAL.value;
		CoverDao.CoverRecord cdd = this.progressStore.findByBookShelfId(String.valueOf(shelfId));
		boolean hasSmallCoverImage = false;
		boolean hasNormalCoverImage = false;
		// The action dialog is offered only for a LOCAL cover whose small image file exists or a
		// V1 cover whose normal image file exists; any other case, including no cover record, goes
		// straight to cover selection.
		if (cdd != null) {
			String filePath = BookshelfSkin.getCoverPath(cdd.originalId, this);
			ReflectFile covImageFile = new ReflectFile(filePath);

			if (cdd.coverType == localType) {
				boolean smallCoverExists = coverImageFile.exists();
				if (smallCoverExists) {
					hasSmallCoverImage = true;
				}
			}
			if (cdd.coverType == v1Type) {
				boolean normalCoverExists = covImageFile.exists();
				if (normalCoverExists) {
					hasNormalCoverImage = true;
				}
			}
		}
		if (hasSmallCoverImage || hasNormalCoverImage) {
			ItemActionDialog iar = new ItemActionDialog(this, currentShelfName());	//アクションAlertダイアログ呼び出し
			iar.setListener(new ItemActionDialog.ActionListener() {
				@Override
				public void onAction(ServerAction action) {
					if (action == ServerAction.CHANGE) {
						Intent editIntent = new Intent();
						editIntent.setClass(getApplicationContext(),
								CoverSelectImageActivity.class);
						editIntent.putExtra("BookshelfId", shelfId);
						// Request code 12 is handled in onActivityResult, which refreshes the
						// shelf and syncs the cover change.
						startActivityForResult(editIntent, 12);
						overridePendingTransition(2130772005, 2130772020);
					} else if (action == ServerAction.DELETE) {
						// Deleting resets the stored cover type, scrolls the shelf to the top and
						// syncs the change for this shelf id.
						progressStore.resetCoverType(shelfId);
						scrollToTop(viewGroup);
						// 同期する
						BookshelfSyncController.ShelfChangeLog shelfChangeLog = new BookshelfSyncController.ShelfChangeLog();
						shelfChangeLog.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfId));
						BookshelfSyncController controller = new BookshelfSyncController(BookshelfViewPagerActivity.this,
								BookshelfSyncController.BookshelfScreen.COVER_EDIT,
								BookshelfSyncController.BookshelfAction.BOOKSHELF_COVER_CHANGE,
								null,
								shelfChangeLog);
						controller.syncShelfAndReload();
					}
				}
			});
			iar.show();
		} else {
			// 本棚カバー編集activity遷移
			Intent editIntent = new Intent();
			editIntent.setClass(getApplicationContext(),
					CoverSelectImageActivity.class);
			editIntent.putExtra("BookshelfId", shelfId);
			startActivityForResult(editIntent, 12);
			overridePendingTransition(2130772005, 2130772020);
		}
	}
}
