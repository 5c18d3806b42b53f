/*
 * Shows the list of non-DRM EPUB books, drives its footer menu, sort dialog and storage-settings
 * screen, and imports EPUB files into a private storage directory. On creation it either registers
 * a launched EPUB file in the database at once or first asks the user through a non-cancelable
 * dialog; while that dialog is open, onResume skips the book reload. Imports go through
 * importEpubUri, which picks a path copy or a stream copy by URI scheme and platform level, and
 * both paths write into the directory that getStorageDirectory derives from shared preferences.
 * Public static wrappers let listener objects built outside this class call its private methods
 * with the activity as the first argument.
 */
package jp.galnorex.kreader.android.epub.books;

import app.book.storage.BookItem;
import app.book.storage.BookListButtonListener;
import app.book.storage.BookListClickListener;
import app.book.storage.BookListSelectionListener;
import app.book.storage.BookListViewListener;
import app.book.storage.NonDrmBookListKeyListener;

import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.NonDrmBookDao;

import app.valvizo.ReflectFile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.WebBrowserCustomStorageActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.BookType;
import jp.galnorex.kreader.android.epub.widget.InputDialog;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.OrderSortDialog;

import util001.framework.init.AppStrings;

public class NonDrmBookListActivity extends KreaderBaseActivity {
	/**
	 * menu
	 */
	RelativeLayout menuLayout;
	/**
	 * Footer view whose screen bounds decide whether a tap that closes the menu is also consumed
	 * in dispatchTouchEvent.
	 */
	View anchorView;

	/**
	 * Non-null only while the startup choice dialog is showing; onResume checks it, and both
	 * dialog buttons and the back key reset it.
	 */
	Dialog errorDialog = null;

	/**
	 * closeActivity
	 * @param v
	 */
	private void closeActivity(View v) {
		finish();
	}

	@Override
	protected void onStartupComplete() {
	}

	@Override
	protected void onDataReady() {
	}

	/**
	 * createMenuModel
	 * @return
	 */
	@Override
	protected BookshelfStore2 createMenuModel() {
		return createHelper();
	}

	/**
	 * dispatchTouchEvent
	 * @param ev
	 * @return
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Only an ACTION_UP while the menu is visible is examined; every other event goes straight
		// to the default dispatch.
		if (menuLayout.getVisibility() == View.VISIBLE && ev.getAction() == MotionEvent.ACTION_UP) {
			Rect r = new Rect();
			menuLayout.getHitRect(r);

			if (!r.contains((int) ev.getX(), (int) ev.getY())) {
				menuLayout.setVisibility(View.GONE);

				int[] location = new int[2];
				anchorView.getLocationOnScreen(location);
				int x2 = anchorView.getWidth() + location[0];
				int y2 = anchorView.getHeight() + location[1];

				int x = (int) ev.getRawX();
				int y = (int) ev.getRawY();

				// The tap closed the menu and also fell inside the anchor's screen bounds, so it
				// is consumed here rather than being delivered to the anchor view as well.
				if (x > location[0] && x < x2 && y > location[1] && y < y2) {
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * onConfigurationChanged
	 * @param newConfig
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * onCreate
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_non_drm_book_list);

		menuLayout = (RelativeLayout) findViewById(R.id.footer_content_layout);
		anchorView = findViewById(R.id.footer_menu_imageView);

		Intent intent = getIntent();
		applyIntentOptions(intent);

		// Both launch extras are read and then removed, so any later read of getIntent() in this
		// instance no longer sees a pending file to register.
		boolean isLaunchedEpub = intent.getBooleanExtra(
				"intent_key_is_launched_epub_file", false);
		String launchedEpubFileName = intent
				.getStringExtra("intent_key_launched_epub_file_name");
		intent.removeExtra("intent_key_is_launched_epub_file");
		intent.removeExtra("intent_key_launched_epub_file_name");

		// If the preference is set, the file is registered at once; otherwise the user must first
		// pick finish or open in the dialog below.
		boolean firstTransitionNonDrm = AppPreferences
				.isFirstTransitionNonDrm(this);
		if (firstTransitionNonDrm) {
			openBookFile(getApplicationContext(), isLaunchedEpub,
					launchedEpubFileName);

		} else {
			this.errorDialog = new InputDialog.Builder(this)
					.setTitleVisible(false)
					.setMessage(R.string.select_non_drm_book)
					.setPositiveVisible(true)
					.setPositiveButton(R.string.finish_app,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									finish();
									errorDialog = null;
								}
							}).setNegativeButton(R.string.open_non_drm_book,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The preference is stored first, then the file is registered,
									// then the list is reloaded, because onResume skipped the load
									// while the dialog was up.
									AppPreferences.setNonDrmBookListSeen(NonDrmBookListActivity.this);
									openBookFile(getApplicationContext(),
											isLaunchedEpub,
											launchedEpubFileName);

									BookSortManager.getInstance().loadBooks(
											NonDrmBookListActivity.this, null);
									errorDialog = null;
								}
							}).create();
			// Not cancelable, so the dialog closes only through its buttons or the back key path
			// in handleDialogKey.
			errorDialog.setCancelable(false);
			errorDialog
					.setOnKeyListener(new NonDrmBookListKeyListener(NonDrmBookListActivity.this));
			errorDialog.show();
		}
	}

	protected BookDatabase createHelper() {
		return null;
	}

	/**
	 * openBookFile
	 * @param context
	 * @param isLaunchedEpub
	 * @param launchedFileName
	 */
	private void openBookFile(final Context context, boolean isLaunchedEpub,
			String launchedFileName) {
		// Returns silently unless the activity was launched with a non-empty file name that exists
		// in the storage directory.
		if (!isLaunchedEpub) {
			return;
		}
		if (EpubTextUtils.isNullOrEmpty(launchedFileName)) {
			return;
		}
		ReflectFile f = new ReflectFile(getStorageDirectory(context), launchedFileName);
		if (f.exists()) {

			DatabaseHelper dbHelper = new DatabaseHelper(context);
			try {
			SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
			NonDrmBookDao dao = new NonDrmBookDao(sqliteDatabase);
			// A missing row is inserted by file name and read back; a failed insert or a failed
			// reread ends the method without syncing. The finally block still closes the helper on
			// those early returns.
			BookItem book = dao.findByFileName(launchedFileName);
			if (book == null) {
				boolean result = dao.insertByFileName(launchedFileName);
				if (result) {
					book = dao.findByFileName(launchedFileName);
					if (book == null) {
						return;
					}
				} else {
					return;
				}
			}

			book.syncWithServer(null, this);
			} finally {
				dbHelper.close();
			}
		}
	}

	// ////////////////////////////////////////////////////////
	/**
	 * Copies the epub referred to by the uri into the non-DRM storage directory.
	 * @param context
	 * @param uri
	 * @return
	 */
	public static boolean importEpubUri(final Context context, Uri uri) {
		// file URIs are copied by path; content URIs are resolved to a path when possible; any
		// other scheme returns false.
		final String schema = uri.getScheme();
		boolean isFile = "file".equals(schema) ? true : false;
		if (isFile) {
			return copyToStorageIfNeeded(context,
					new ReflectFile(uri.getPath()));
		}

		boolean isContent = "content".equals(schema) ? true : false;
		if (!isContent) {
			return false;
		}
		String filePath = FileUtil.getFilePath(context, uri);
		// Below API level R a resolvable path is copied directly. At R or above, or when no path
		// resolves, control falls through to the stream copy below.
		if (!EpubTextUtils.isNullOrEmpty(filePath) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return copyToStorageIfNeeded(context,
					new ReflectFile(filePath));
		}
		// At R or above an unresolvable path fails, and a file with the same name already in the
		// storage directory counts as imported, without a copy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (EpubTextUtils.isNullOrEmpty(filePath)) {
				if (KReaderLog.enabled) {
					KReaderLog.error("Cannot access epub file from uri!!!" + uri.toString());
				}
				return false;
			}
			ReflectFile dir = new ReflectFile(getStorageDirectory(context));
			ReflectFile inFile = new ReflectFile(filePath);
			ReflectFile outfile = new ReflectFile(dir, inFile.getName());
			if (outfile.exists()) {
				if (KReaderLog.enabled) {
					KReaderLog.debug("No need to copy because the file already exists!!!" + outfile.getAbsolutePath());
				}
				return true;
			}
		}

		InputStream in = null;
		FileOutputStream out = null;
		ReflectFile file = null;
		try {
			ReflectFile dir = new ReflectFile(getStorageDirectory(context));
			if (!dir.exists()) {
				boolean result = dir.mkdirs();
				if (!result) {
					return false;
				}
			}
			// The destination name comes from the URI, so it is checked against the canonical
			// storage directory before anything is opened or written.
			file = new ReflectFile(dir, FileUtil.getFileName(context, uri));
			if (!isInsideDirectory(dir, file)) {
				return false;
			}

			in = context.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file.getAbsolutePath());

			int size = 0;
			byte[] data = new byte[1024];

			// Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
			while ((size = in.read(data)) > 0) {
				out.write(data, 0, size);
			}
		} catch (IOException e) {
			// A partial file is deleted only when the output stream was opened; an IOException
			// from the canonical-path check happens before that, so nothing is deleted.
			if (out != null) {
				new File(file.getAbsolutePath()).delete();
			}
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					//Ignore
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					//Ignore
				}
			}
		}
		return true;
	}

	/**
	 * Compares canonical paths, so names with ".." segments resolve before the check. The base
	 * always gets a trailing separator: with base /data/books, the target /data/books2/a.epub
	 * fails because it does not start with /data/books/, while /data/books/a.epub passes.
	 */
	private static boolean isInsideDirectory(final ReflectFile dir,
			final ReflectFile file) throws IOException {
		String base = new File(dir.getAbsolutePath()).getCanonicalPath();
		String target = new File(file.getAbsolutePath()).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * copyToStorageIfNeeded
	 * @param context
	 * @param in
	 * @return
	 */
	private static boolean copyToStorageIfNeeded(final Context context,
			final ReflectFile in) {
		// A missing source returns false before the storage directory is created.
		if (!in.exists()) {

			return false;
		}

		final ReflectFile dir = new ReflectFile(getStorageDirectory(context));
		final ReflectFile outfile = new ReflectFile(dir, in.getName());

		if (!dir.exists()) {
			boolean result = dir.mkdirs();
			if (!result) {
				return false;
			}
		}

		// When the source already sits at the destination path, no copy is made and existence
		// decides the result.
		if (in.getAbsolutePath().equals(outfile.getAbsolutePath())) {
			return outfile.exists();
		}

		FileUtil.copyFile(in, outfile);

		// The result is whether the destination exists after the copy, not a value returned by the
		// copy call.
		return outfile.exists();
	}

	// ////////////////////////////////////////////////////////
	/**
	 * applyIntentOptions
	 * @param intent
	 */
	private void applyIntentOptions(Intent intent) {
		// Only a launch from settings shows the return button and marks the footer's local button
		// as selected; otherwise the layout's defaults stay.
		boolean isFromSetting = intent.getBooleanExtra("isFromSetting", false);
		
		if (isFromSetting) {
			ImageView buttonReturn = (ImageView) findViewById(R.id.encrypt_warning_return_imageview);
			buttonReturn.setVisibility(View.VISIBLE);
			buttonReturn.setOnClickListener(new BookListViewListener(NonDrmBookListActivity.this));
			
			FooterView footerView = (FooterView) findViewById(R.id.act_non_drm_list_footerview);
			Button footerViewLocalButton = (Button)footerView.findViewById(R.id.local_button);
			footerViewLocalButton.setSelected(true);
		}
	}

	/**
	 * getStorageDirectory
	 * @param context
	 * @return
	 */
	private static String getStorageDirectory(Context context) {
		// The directory comes from the nonDrmBookFilePath preference. A stored path ending in
		// "files" gets the storage suffix, any other non-empty path gets the package-specific
		// prefix and suffix, and an empty or missing value falls back to the external files path
		// plus the storage suffix.
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		String storedPath = preferences.getString(
				"nonDrmBookFilePath", "");
		if (!EpubTextUtils.isNullOrEmpty(storedPath)) {
			if (storedPath.endsWith("files")) {
				return storedPath + AppStrings.STORAGE_DIR_SUFFIX;
			} else {
				return storedPath + AppStrings.PACKAGE_DIR_PREFIX + context.getPackageName() + AppStrings.PACKAGE_DIR_SUFFIX;
			}
		} else {
			return FileUtil.getExternalFilesPath(context) + AppStrings.STORAGE_DIR_SUFFIX;
		}
	}

	/**
	 * onNewIntent
	 * @param intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the view options are reapplied for a new intent; launch extras are not processed
		// again here.
		applyIntentOptions(intent);
	}

	/**
	 * onOpenMenu
	 * @param v
	 */
	public void onOpenMenu(View v) {
		// Toggles the menu; bringToFront keeps it drawn above sibling views when shown.
		if (View.GONE != menuLayout.getVisibility()) {
			menuLayout.setVisibility(View.GONE);
		} else {
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.bringToFront(); 
		}
	}

	/**
	 * onReloadButtonClicked
	 * @param v
	 */
	public void onReloadButtonClicked(View v) {

		BookSortManager.getInstance().loadBooks(this, null);

		menuLayout.setVisibility(View.GONE);
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// While the startup dialog is open, no load happens here; the dialog's open button
		// triggers it instead.
		if (errorDialog != null) {
			return;
		}
		BookSortManager.getInstance().loadBooks(this, null);
	}

	/**
	 * onSaveStorageButtonClicked
	 * @param v
	 */
	public void onSaveStorageButtonClicked(View v) {
		new InputDialog.Builder(NonDrmBookListActivity.this)
				.setTitleVisible(true)
				.setTitle(R.string.information)
				.setMessage(R.string.dropbox_setting_or_wifi_setting_jump)
				.setPositiveVisible(true)
				.setPositiveButton(R.string.ok, new BookListClickListener())
				.setNegativeButton(R.string.dropbox_wifi_transfer_setting,
						new BookListButtonListener(NonDrmBookListActivity.this))
				.create().show();

		menuLayout.setVisibility(View.GONE);
	}

	/**
	 * onSortButtonClicked
	 * @param v
	 */
	public void onSortButtonClicked(View v) {

		BookSortManager.SortOrder currentSort = BookSortManager.getInstance().getSortOrder();

		OrderSortDialog dialog = new OrderSortDialog(this, getSupportFragmentManager(), currentSort);
		dialog.setListener(new BookListSelectionListener(NonDrmBookListActivity.this));
		dialog.showSheet();

		menuLayout.setVisibility(View.GONE);
	}

	/**
	 * Resource ids of the file-name order and the opened-at order, in that sequence.
	 */
	static final int[] sortOrderValues = new int[] {
		BookSortManager.SortOrder.ORDER_BY_FILE_NAME.getResId(), BookSortManager.SortOrder.ORDER_BY_OPENED_AT.getResId()
	};

	public static boolean handleDialogKeyStatic(
			NonDrmBookListActivity ctx, DialogInterface dialog,
			int keyCode, KeyEvent event) {
		return ctx.handleDialogKey(dialog, keyCode, event);
	}

	private boolean handleDialogKey(
			DialogInterface dialog,
			int keyCode, KeyEvent event) {

		// Back finishes the activity, clears the dialog field and returns false; every other key
		// returns true and is reported as handled.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			errorDialog = null;
			return false;
		}
		return true;
	}

	private static void doNothing(View v) {
	}

	public static void openStorageSettingsStatic(NonDrmBookListActivity ctx,
			View v) {
		ctx.openStorageSettings(v);
	}

	private void openStorageSettings(View v) {
		Context applicationContext = getApplicationContext();
        Intent intent = new Intent(applicationContext, WebBrowserCustomStorageActivity.class);
        // Passes the book type so the settings screen opens for non-DRM storage.
        intent.putExtra("customStorageSettingsProductType", BookType.NonDRMBook);
        startActivity(intent);

	}

	public static void closeActivityStatic(NonDrmBookListActivity ctx, View v) {
		ctx.closeActivity(v);
	}

	public static void doNothingStatic(View v) {
		doNothing(v);
	}

	public static void applySortOrderStatic(NonDrmBookListActivity nonDrmBookListActivity,
            BookSortManager.SortOrder sortOrder) {
        nonDrmBookListActivity.applySortOrder(sortOrder);

    }

    private void applySortOrder(BookSortManager.SortOrder sortOrder) {

		// The order is rebuilt from its string form through fromLabel before it is passed to the
		// reload.
		BookSortManager.SortOrder sortOrder2 = BookSortManager.SortOrder.fromLabel(sortOrder.toString());
        BookSortManager.getInstance().loadBooks(NonDrmBookListActivity.this, sortOrder2);
    }
}
