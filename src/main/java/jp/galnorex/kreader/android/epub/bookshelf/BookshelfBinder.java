/*
 * Binds each row of a SimpleAdapter bookshelf list: every bound view is treated as a TextView and
 * given its text, and extra work runs only for three view ids. Binding the book id view sets the
 * row's check mark, the two opened-mode views, the memo line and the row's own visibility. It
 * decides these from the Checker's flags, the held bookId and the TitleHolder. Binding the product
 * type view stores the bundled flag, which the later skin id binding in the same row uses to load
 * the cover image, and decoded skin bitmaps go into one static LRU cache keyed by skin id.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import image.memorycache.BitmapLruCache;
import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.ImageLoader;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;

public class BookshelfBinder implements SimpleAdapter.ViewBinder {
	/**
	 * Holds one row's book id text; during binding, any row whose book_id text equals it is made
	 * invisible, and callers set or reset it through capture and clear.
	 */
	public final TitleHolder titleHolder = new TitleHolder();
	/**
	 * イメージキャッシュ<br/>
	 *  書籍画像用キャッシュ
	 */
	private static BitmapLruCache imageCache;
	private final Context context;
	/**
	 * Supplies the opened and downloaded flags that are read on every binding.
	 */
	private final Checker checker;
	/**
	 * Long.MIN_VALUE marks that no book is given, in which case only the first bound row shows the
	 * check mark.
	 */
	private Long bookId;
	/**
	 * Set when the product type view binds and read by openSkinStream, so that view must bind
	 * before the skin id view of the same row.
	 */
	private boolean bundle;
	private String skinId;
	/**
	 * Cleared after the first check mark is shown while no book id is given, so later rows stay
	 * unchecked for the rest of this binder's life.
	 */
	private boolean firstBind = true;

	/**
	 * コンストラクタ
	 *
	 * @param bookId
	 *            an book id
	 * @param checker
	 *            an checker
	 * @param context
	 *            an context
	 */
	public BookshelfBinder(Long bookId, Checker checker, Context context) {
		this.bookId = bookId;
		this.checker = checker;
		this.context = context;
	}

	/**
	 * イメージキャッシュ取得
	 *
	 * @return image cache
	 */
	protected static BitmapLruCache getImageCache() {
		// Locking on the class means concurrent first calls create a single cache, which every
		// binder then shares.
		synchronized (BookshelfBinder.class) {
			if (null == imageCache) {
				imageCache =
					new BitmapLruCache(2) {
						@Override
						protected int sizeOf(String key, Bitmap value) {
							// Routes through sizeOfBitmap, which returns the superclass measure
							// unchanged.
							return this.sizeOfBitmap(key, value);
						}

						protected int sizeOfBitmap(String key, Bitmap value) {
							return super.sizeOf(key, value);
						}
					};
			}
			return imageCache;
		}
	}

	/**
	 * @param view
	 *            the view
	 * @param viewId
	 *            view id
	 * @param skinId
	 *            skin id
	 * @param callback
	 *            a callback
	 */
	private void loadSkinImage(
		View view, int viewId, String skinId, ImageLoader.ImageCallback callback) {
		ImageView imageView = ((ImageView) view.findViewById(viewId));
		// Drops any earlier bitmap before the cache lookup.
		imageView.setImageBitmap(null);
	
		Rect size = null;
		// One of two fixed rectangles, chosen by ScreenUtils.isTablet, is passed on as the size
		// for the lookup.
		boolean tablet = ScreenUtils.isTablet(context);
		if (tablet) {
			size = new Rect(0, 0, 150, 214);
		} else {
			size = new Rect(0, 0, 326, 414);
		}
	
		BookImageCache.loadFromCacheOnly(
			skinId, imageView, context, callback, size, false, false);
	}

	/**
	 * set title to textview
	 *
	 * @param view
	 *            the view
	 * @param title
	 *            a title
	 */
	private void setTitle(View view, String title) {
		TextView textView = ((TextView) view);
		textView.setText(title);
		// Re-applies the view's current bounds right after its text changes.
		textView.layout(
			textView.getLeft(),
			textView.getTop(),
			textView.getRight(),
			textView.getBottom());
	}

	/**
	 * @return the checker
	 */
	protected Checker getChecker() {
		return this.checker;
	}

	/**
	 * @param bundle
	 *            is Bundle
	 * @param skinId
	 *            the id
	 * @return InputStream
	 * @throws IOException
	 *             Exception
	 */
	protected InputStream openSkinStream(boolean bundle, String skinId)
			throws IOException {
		InputStream stream = null;
		// Bundled skins come from the assets "skins/" folder, others from the app's private files
		// under the same name; the caller must close the stream.
		final String imageFileName = BookshelfSkin.getBookshelfImageName(skinId);
		if (bundle) {
			stream = context.getAssets().open("skins/" + imageFileName);
		} else {
			stream = context.openFileInput(imageFileName);
		}
		return stream;
	}

	public void setBookId(Long bookId) {
		this.bookId = bookId;
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		// Runs for every bound view, so each view in the adapter's mapping must be a TextView.
		setTitle(view, textRepresentation);

		if (view.getId() == R.id.book_id) {
			// In opened mode the check mark is removed from layout; otherwise it is shown or made
			// invisible while keeping its space.
			if (checker.isOpened()) {
				((View) view.getParent()).findViewById(R.id.check_box_image).setVisibility(View.GONE);
			} else if (bookId != Long.MIN_VALUE) {
				// findViewById returns the view itself when its id matches, so this is the bound
				// TextView, compared with bookId in decimal, e.g. 42 becomes "42".
				TextView textView2 = (TextView) view.findViewById(R.id.book_id);
				if (textView2.getText().equals(bookId.toString())) {
					((View) view.getParent()).findViewById(R.id.check_box_image).setVisibility(View.VISIBLE);
				} else {
					((View) view.getParent()).findViewById(R.id.check_box_image).setVisibility(View.INVISIBLE);
				}
			} else if (firstBind) {
				// 書籍IDが未指定の場合は最初の行だけ表示
				((View) view.getParent()).findViewById(R.id.check_box_image).setVisibility(View.VISIBLE);
				firstBind = false;
			} else {
				((View) view.getParent()).findViewById(R.id.check_box_image).setVisibility(View.INVISIBLE);
			}

			// These two views are shown only in opened mode and removed from layout otherwise.
			if (checker.isOpened()) {
				((View) view.getParent()).findViewById(2131297555).setVisibility(View.VISIBLE);
				((View) view.getParent()).findViewById(2131296331).setVisibility(View.VISIBLE);
			} else {
				((View) view.getParent()).findViewById(2131297555).setVisibility(View.GONE);
				((View) view.getParent()).findViewById(2131296331).setVisibility(View.GONE);
			}

			TextView textView = ((TextView) ((View) view.getParent()).findViewById(R.id.book_memo));
			// Keeps the memo to a single line ending in an ellipsis.
			textView.setMaxLines(1);
			textView.setHorizontallyScrolling(true);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setVisibility(View.VISIBLE);

			View convertView = (View) view.getParent();
			if (convertView != null) {
				// 保持している書籍IDと一致する行は非表示
				if (titleHolder.matchesTitle(view)) {
					convertView.setVisibility(View.INVISIBLE);
				} else {
					convertView.setVisibility(View.VISIBLE);
				}
			}
		}

		if (view.getId() == R.id.s_book_product_type_id) {
			KReaderLog.debug("IsBundle " + textRepresentation);
			// Text "true" in any letter case gives true; anything else, including null, gives
			// false.
			bundle = Boolean.valueOf(textRepresentation);
		}

		ImageView imageView = (ImageView) ((View) view.getParent()).findViewById(R.id.s_book_image);
		// Every view except the skin id stops here, so image work runs once per row, when the skin
		// id binds.
		if (view.getId() != R.id.s_book_skin_id) {
			return true;
		}

		KReaderLog.debug("SkinId" + textRepresentation);
		skinId = textRepresentation;
		TextView textView2 =
			((TextView) ((View) view.getParent())
				.findViewById(R.id.s_book_product_type_id));
		// This local flag, read from the row's product type text, picks the branch; openSkinStream
		// instead reads the field set when that view bound.
		boolean bundle =
			Boolean.valueOf(String.valueOf(textView2.getText()));
		TextView textView3 =
			((TextView) ((View) view.getParent())
				.findViewById(R.id.book_title));

		String title = String.valueOf(textView3.getText());

		if (checker.isDownloaded() && bundle) {
			InputStream stream = null;
			try {
				Bitmap bitmap =
					getImageCache().get(textRepresentation);
				if (null == bitmap) {
					if (KReaderLog.enabled) {
						KReaderLog.error(
							"resources image cache : "
								+ textRepresentation);
					}

					int width = imageView.getLayoutParams().width;
					int height = imageView.getLayoutParams().height;
					BitmapFactory.Options options =
						new BitmapFactory.Options();
					// The stream is opened twice because the bounds-only decode consumes it, and
					// the real decode needs a fresh one.
					stream = this.openSkinStream(this.bundle, this.skinId);
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(stream, null, options);
					stream.close();
					stream = this.openSkinStream(this.bundle, this.skinId);

					// Each ratio uses integer division, and the larger one becomes inSampleSize:
					// an image 300 wide and 800 high in a slot 150 by 200 gives 4 and 2, so 4; a
					// height of 500 over 200 gives 2.
					if (options.outHeight > height
							|| options.outWidth > width) {
						double heightScale =
							Math
								.floor((options.outHeight / height));
						double widthScale =
							Math
								.floor((options.outWidth / width));
						double scale =
							(heightScale > widthScale) ? heightScale
								: widthScale;
						options = new BitmapFactory.Options();
						options.inPurgeable = true;
						options.inSampleSize = (int) scale;
						options.inJustDecodeBounds = false;
						bitmap =
							BitmapFactory.decodeStream(stream, null, options);
					} else {
						bitmap = BitmapFactory.decodeStream(stream);
					}

					getImageCache().put(textRepresentation, bitmap);
				}

				// Reached on a cache hit or after a fresh decode; after an IOException the view
				// keeps its earlier image.
				imageView.setImageBitmap(bitmap);
			} catch (IOException e) {
				if (KReaderLog.enabled) {
					KReaderLog.error("failed to open skin image");
				}
			} finally {
				// Closes whichever stream is open at this point, and a failed close is only
				// logged.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						if (KReaderLog.enabled) {
							KReaderLog.info("failed to close sream", e);
						}
					}
				}
			}
			((View) view.getParent()).findViewById(R.id.s_book_image_no_image).setVisibility(View.VISIBLE);
			return true;
		}

		// Not downloaded: no image is loaded and the no-image view is removed from layout.
		if (!checker.isDownloaded()) {
			((View) view.getParent()).findViewById(R.id.s_book_image_no_image).setVisibility(View.GONE);
			return true;
		}

		// Downloaded and not bundled: the image comes from BookImageCache keyed by the row title,
		// or is the placeholder cover when the title is empty.
		if (!bundle) {
			BitmapDrawable image =
				((BitmapDrawable) imageView.getDrawable());
			imageView.setImageBitmap(null);
			if (EpubTextUtils.isNullOrEmpty(title)) {
				imageView.setImageResource(R.drawable.covernone);
			} else {
				loadSkinImage(
					((View) view.getParent()),
					R.id.s_book_image,
					title,
					null);
			}
			((View) view.getParent()).findViewById(R.id.s_book_image_no_image).setVisibility(View.VISIBLE);
			return true;
		}

		((View) view.getParent()).findViewById(R.id.s_book_image_no_image).setVisibility(View.GONE);
		return true;
	}

	/**
	 * Remembers one book id text, captured from a row, so binding can find that row again.
	 */
	class TitleHolder {

		private CharSequence title = null;

		public TitleHolder() {
			this.clear();
		}

		/**
		 * matches求得.
		 *
		 * @param view
		 *            view取得
		 * @return 一致する場合true
		 */
		public boolean matchesTitle(View view) {
			if (view == null) {
				return false;
			}
			// Nothing captured means no row matches.
			if (title == null) {
				return false;
			}
			TextView textView = (TextView) view.findViewById(R.id.book_id);
			if (textView == null) {
				return false;
			}
			// True only when the captured text equals the view's current book_id text under
			// CharSequence equals.
			return title.equals(textView.getText());
		}

		/**
		 * タイトルクリア.
		 */
		public void clear() {
			title = null;
		}

		/**
		 * タイトル取得.
		 *
		 * @param view
		 *            view取得
		 */
		public void capture(View view) {
			// A null view, or one without a book_id view, clears the capture instead of keeping
			// the old value.
			if (view == null) {
				title = null;
			} else {
				TextView textView = (TextView) view.findViewById(R.id.book_id);
				if (textView == null) {
					title = null;
				} else {
					title = textView.getText();
				}
			}
		}
	}

	/**
	 * Checker
	 */
	public interface Checker {
		/**
		 * @return true if opened, otherwise false
		 */
		public boolean isOpened();

		/**
		 * Downloaded books get a skin image or cover during binding; otherwise the image step is
		 * skipped.
		 */
		public boolean isDownloaded();
	}
}
