/*
 * Shows the named external skins a user can pick as covers for one bookshelf and opens
 * CoverAdjustPositionActivity for the chosen one, downloading it first when needed. loadCovers
 * builds the item list on a pool thread and hands it to the adapter on the UI thread, toggling the
 * grid and the empty view; books, hasHeader and loaded are written on the worker and read on the
 * UI side. A tap opens a present, current cover at once; otherwise it needs a stored token, no
 * unfinished downloads and a passing version check before downloadCover runs.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import app.dialog.DialogUtils;
import app.sync.BookDownloader;
import app.book.storage.BookInfo;
import app.auth.token.TokenStore;
import app.bookshelf.ui.ItemSpacingDecoration;
import app.bookshelf.ui.Refreshable;
import xml.ResponseDocument;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.DispatcherPool;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import jp.welvimex.chromium.base.ThreadUtils;

/**
 *  選択本棚表紙選択画面のFragment
 */
public class CoverSelectFragment
		extends Fragment implements Refreshable {

	/**
	 *  FragmentのInteraction
	 */
	public interface FragmentInteraction {

		/**
		 * Called through the fragment's handler after each list build, with whether a header row
		 * was added and the loaded flag.
		 */
		void onListUpdated(boolean addIsFree, boolean onLoaded);
	}

	/**
	 *  選択中の本棚のID
	 */
	private long bookshelfId;

	/**
	 *  カバーデータのデータベースアクセス
	 */
	private BookDatabase bookDatabase;
	private BookshelfDao2 shelfDao;
	private SkinDao2 skinDao;

	/**
	 *  XMLで宣言されているレイアウト
	 */
	private LinearLayout emptyView;

	// 本棚リスト
	private List books;
	/**
	 * Bound to the looper of the thread that creates the fragment; buildItems posts through it so
	 * the host callback does not run on the pool thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Grid columns: 3 by default, 6 in landscape; also the width given to a full-row item.
	 */
	private int spanCount = 3;
	private GridLayoutManager layoutManager;
	private BookshelfThumbnailAdapter adapter;
	private RecyclerView recyclerView;
	private FragmentInteraction interaction;
	private boolean hasHeader = false;
	private boolean loaded = false;
	/**
	 * Entries read from the bundled mapping XML; stays an empty list if reading fails.
	 */
	private List skinMappings = new ArrayList();

	/**
	 * Returns a header row followed by one item per named external skin, or an empty list when
	 * none has a name; skins named A, null and B give [header, A, B]. hasHeader is only ever set
	 * to true here.
	 */
	private List buildItems(List shelfBooks) {
		List items = new ArrayList();
		SkinDao2.SkinDetail[] skins = skinDao.getExternalSkins();
		List skinItems = new ArrayList();

		// 名前付きのスキンだけをリストに載せる
		for (int index = 0; index < skins.length; index++) {
			SkinDao2.SkinDetail skin = skins[index];
			if (skin.getName() != null) {
				BookInfo skinItem = new BookInfo();
				skinItem.setThumbnailUrl(BookInfo.Versions.VERSION_1);
				skinItem.setBookId(skin.getSkinId());
				skinItem.setTitle(skin.getName());
				skinItems.add(skinItem);
			}
		}

		if (skinItems.size() > 0) {
			BookInfo header = new BookInfo();
			// A title row shows its label from the version field (BookshelfThumbnailAdapter).
			header.setVersion(this.getActivity().getResources().getString(2131756755));
			items.add(header);
			items.addAll(skinItems);
			this.hasHeader = true;
		}

		if (this.loaded && !this.hasHeader) {
			((BookInfo) items.get(0)).setTitle("");
		}

		// Posted rather than called, since this runs on the pool thread; interaction is read when
		// the post runs, so a detach in between drops the call.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				if (interaction != null) {
					interaction.onListUpdated(hasHeader, loaded);
				}
			}
		});
		return items;
	}

	/**
	 * fileVersion "4" gives version 4; null or empty gives 1, and non-numeric text throws
	 * NumberFormatException. Trial mode and the pending URL (the activity's simple class name) are
	 * set before the downloader exists; CoverDownloadCallback clears trial mode when the download
	 * ends.
	 */
	protected void downloadCover(SkinDao2.SkinDetail detail, final BookshelfBaseActivity.ItemCallback callback) {
		int version;
		if (EpubTextUtils.isNullOrEmpty(detail.fileVersion)) {
			version = 1;
		} else {
			version = Integer.parseInt(detail.fileVersion);
		}

		Activity activity = requireActivity();
		ApplicationStatus application = (ApplicationStatus) activity.getApplication();
		application.setTrialMode(true);
		application.setPendingUrl(activity.getClass().getSimpleName());
		BookDownloader downloader = BookDownloader.ofBook(activity, detail.skinId, version);
		downloader.setEventListener(new CoverDownloadCallback(this, callback, application, detail, downloader));
	}

	@Override
	public void refresh() {
		loadCovers();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadCovers();
	}

	@Override
	public void onAttach(Context context) {
		// The host must be a CoverSelectImageActivity (cast below) and a FragmentInteraction
		// (checked after); it also receives this fragment as its listener.
		super.onAttach(context);
		((CoverSelectImageActivity) context).setListener(this);
		if (context instanceof CoverSelectFragment.FragmentInteraction) {
			this.interaction = (CoverSelectFragment.FragmentInteraction) context;
		} else {
			throw new IllegalArgumentException("context must implements FragmentInteraction");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		int orientation = configuration.orientation;
		if (orientation == 2) {
			this.layoutManager.setSpanCount(6);
			this.spanCount = 6;
		} else if (orientation == 1) {
			this.layoutManager.setSpanCount(3);
			this.spanCount = 3;
		}
		this.adapter.setColumnCount(this.spanCount);
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cover_select, container, false);
		this.emptyView = (LinearLayout) view.findViewById(R.id.bw06_cover_no_book);

		books = new ArrayList();

		SQLiteDatabase database = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
		bookDatabase = new BookDatabase(getActivity(), database);
		shelfDao = new BookshelfDao2(database);
		skinDao = new SkinDao2(database);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		// The flag's 6 columns survive only when the orientation below is neither portrait nor
		// landscape.
		if (getActivity() != null && "yes".equals(getActivity().getResources().getString(R.string.feature_cover_multi_column))) {
			spanCount = 6;
		}

		int orientation = getResources().getConfiguration().orientation;
		if (orientation == 2) {
			spanCount = 6;
		} else if (orientation == 1) {
			spanCount = 3;
		}

		bookshelfId = ((CoverSelectImageActivity) getActivity()).getBookshelfId();
		loadSkinMappings();
		adapter = new BookshelfThumbnailAdapter(getActivity(), spanCount, books);
		recyclerView.setAdapter(adapter);
		layoutManager = new GridLayoutManager(getActivity(), spanCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			// Reads spanCount on each call, so full-row items follow the column change made on
			// rotation.
			@Override
			public int getSpanSize(int position) {
				// 1006 の項目は1行全体を使う
				if (adapter.getItemViewType(position) == 1006) {
					return spanCount;
				}
				return 1;
			}
		});
		recyclerView.setLayoutManager(this.layoutManager);
		ItemSpacingDecoration decoration = new ItemSpacingDecoration(getActivity(), 2, false);
		recyclerView.addItemDecoration(decoration);
		adapter.setOnItemClickListener(new BookshelfThumbnailAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(final BookInfo item) {
				String coverId = item.getId();
				final SkinDao2.SkinDetail detail = new SkinDao2.SkinDetail();
				detail.skinId = coverId;
				skinDao.loadDetails(detail);

				// A cover already on the device and not needing an update opens at once, with no
				// login or download.
				if (detail.isAvailable(getActivity()) && !detail.needsUpdate(getActivity())) {
					Intent intent = new Intent(getActivity(), CoverAdjustPositionActivity.class);
					intent.putExtra("kind", CoverDao.CoverType.V1);
					intent.putExtra("coverInfo", item);
					intent.putExtra("BookshelfId", bookshelfId);
					startActivity(intent);
					return;
				}

				boolean hasToken = (new TokenStore(getActivity())).hasToken();
				if (hasToken) {
					// While unfinished book downloads exist no cover download starts;
					// DialogUtils.showSimple is shown instead.
					if (!BookDownloadManager.hasUnfinishedBooks()) {
						// The version check runs on the thread pool; failure shows the update
						// dialog, success shows a notice and starts the download.
						new MinimumVersionCheckTask(getActivity(), new MinimumVersionCheckTask.ResultCallback() {
							@Override
							public void onFailure() {
								MinimumVersionCheckTask.showUpdateDialog(getActivity());
							}

							@Override
							public void onSuccess() {
								Notifier.show(getActivity(), getText(R.string.message_start_book_download), this.getClass().getName(), getText(R.string.message_book_shelf_download));
								// A null bookId (cancel, error or failure in
								// CoverDownloadCallback) opens nothing; the skin ID opens the
								// adjust screen for the tapped item.
								downloadCover(detail, new BookshelfBaseActivity.ItemCallback() {
									@Override
									public void onResult(String bookId) {
										if (bookId != null) {
											Intent intent = new Intent(getActivity(), CoverAdjustPositionActivity.class);
											intent.putExtra("kind", CoverDao.CoverType.V1);
											intent.putExtra("coverInfo", item);
											intent.putExtra("BookshelfId", bookshelfId);
											startActivity(intent);
										}
									}
								});
							}
						}).executeOnThreadPool(new Void[0]);
						return;
					}
					DialogUtils.showSimple(getActivity());
					return;
				}

				(new AlertDialog.Builder(getActivity())).setTitle(R.string.msg_need_login).setMessage(R.string.message_need_login_2cover).setPositiveButton(R.string.msg_sign_up, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppInitializer.startLoginActivity(getActivity());
					}
				}).setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).show();
			}
		});

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.interaction = null;
	}

	private void loadCovers() {
		// Query and list build run off the UI thread; adapter and view changes are posted back to
		// it.
		DispatcherPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				List shelfBooks = (new ShelfPlacement()).listBooks(bookshelfId, bookDatabase, shelfDao);

				// If building fails the exception is logged and books keeps its previous list, so
				// the UI step below still runs with that list.
				try {
					books = buildItems(shelfBooks);
				} catch (Exception e) {
					e.printStackTrace();
				}

				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setItems(books);
						if (books.size() > 0) {
							showList();
						} else {
							showEmpty();
						}
					}
				});
			}
		});
	}

	private void loadSkinMappings() {
		// try-with-resources closes the asset stream whether or not parsing succeeds; any failure
		// only logs and leaves skinMappings as it was.
		try (InputStream stream = getResources().getAssets().open("skins/v2/skin_mapping.xml")) {
			this.skinMappings = (new ResponseDocument(stream)).getRoot().getChildren("skin");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showList() {
		emptyView.setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);
	}

	private void showEmpty() {
		emptyView.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
	}

}
