/*
 * Builds one cover cell of the bookshelf list: the constructor inflates the cover layout into the
 * given parent and opens a writable database for CoverDao, and bind must then be called to fill
 * it. bind reads string attributes from the book map and either shows a stored cover image or
 * falls back to a skin image, a shelf holding up to two thumbnails and a visible placeholder.
 * Stored covers of the V1 type may be cropped by a record looked up by book id. Every bitmap
 * reaches coverImage through handler.post, so decoding runs on the calling thread and only the
 * image update is queued.
 */
package app.dialog;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.BookInfoSource;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.valvizo.ReflectFile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.support.BookImageCache;
import jp.galnorex.kreader.android.epub.support.CoverImageUtils;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.RoundedCornerImageView;

import util001.framework.init.AppStrings;

/**
 * 本棚一覧の表書き画面
 */
public class BookCoverView {

	/**
	 * Created with no arguments, so it posts to the looper of the thread that constructs this
	 * view.
	 */
	Handler handler = new Handler();

	private Context context;

	private RelativeLayout coverContainer;
	private RoundedCornerImageView coverImage;
	private RelativeLayout shelfLayout;
	private ImageView placeholderImage;

	private CoverDao bookStore;

	/**
	 * bind casts the "id", "coverType", "displayFlg", "newSkinId" and "coverOriginalId" entries to
	 * String, so a value of another type there throws ClassCastException.
	 */
	private Map bookInfo;

	@SuppressLint("InflateParams")
	public BookCoverView(Context ctx, ViewGroup parent, Map book) {
		context = ctx;
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View rootView = inflater.inflate(
				R.layout.widget_bookshelf_item_cover, null);
		parent.addView(rootView);
		coverContainer = rootView
				.findViewById(R.id.bookshelf_item_cover_container);
		coverImage = rootView
				.findViewById(R.id.bookshelf_item_cover_image);
		shelfLayout = rootView
				.findViewById(R.id.bookshelf_item_book_layout);
		placeholderImage = rootView
				.findViewById(R.id.bookshelf_item_book_image);
		SQLiteDatabase db = DatabaseHelper.getInstance(ctx)
				.getWritableDatabase();
		bookStore = new CoverDao(db);
		bookInfo = book;
	}

	/**
	 * Each thumbnail is 75% of width tall and that height divided by 1.4 wide: width 400 gives 300
	 * tall and 214 wide.
	 */
	private void addCovers(int width, List covers) {
		int totalCount = covers.size();

		int shelfWidth = (int) (width * 0.75);
		int thumbWidth = 0, thumbHeight = 0;
		thumbHeight = shelfWidth;
		thumbWidth = (int) (shelfWidth / 1.4);

		// 1冊×1冊
		if (totalCount == 1) {
			View singleView = createCoverView(
					thumbWidth,
					thumbHeight,
					0, 0, RelativeLayout.ALIGN_PARENT_START, (BookInfoSource) covers.get(0));

			shelfLayout.addView(singleView);
			return;
		}

		// 0冊×0冊
		if (totalCount < 2) {
			return;
		}

		// 2冊×2冊
		if (totalCount >= 2) {
			int innerMargin = 0;
			View leftView = createCoverView(thumbWidth, thumbHeight,
					innerMargin, 0, RelativeLayout.ALIGN_PARENT_END,
					(BookInfoSource) covers.get(1));

			View rightView = createCoverView(thumbWidth, thumbHeight,
					innerMargin, 0, RelativeLayout.ALIGN_PARENT_START,
					(BookInfoSource) covers.get(0));

			shelfLayout.addView(leftView);
			shelfLayout.addView(rightView);
			return;
		}
	}

	/**
	 * Sizes the wrapper by width and height, applies start and end as left and right margins plus
	 * the align rule, and hands BookImageCache a clip rectangle covering the whole cell.
	 */
	private View createCoverView(int width, int height, int start, int end, int align, BookInfoSource item) {
		RelativeLayout container = new RelativeLayout(context);
		container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		RelativeLayout.LayoutParams params = createCoverParams(width, height, align);
		params.rightMargin = end;
		params.leftMargin = start;
		container.setLayoutParams(params);

		ImageView imageView = new ImageView(context);
		// FIT_END together with the wrapper's bottom gravity keeps the thumbnail against the
		// bottom edge of its cell.
		imageView.setScaleType(ImageView.ScaleType.FIT_END);

		Rect clipRect = new Rect(0, 0, width, height);

		BookImageCache.loadPermanentWithRect(
				item.getVersion(),
				item.getThumbnailUrl(), imageView, context, null, clipRect, true);
		container.addView(imageView);
		return container;
	}

	private RelativeLayout.LayoutParams createCoverParams(int width, int height,
			int align) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(align);
		return params;
	}

	/**
	 * 棚部分のレイアウトを設定して表紙を並べる
	 * @param height
	 * @param covers リスト
	 */
	private void layoutShelf(int height, List covers) {
		// The width -1 is MATCH_PARENT. For height 200 the shelf is 150 tall, and setMargins
		// receives left 26, top 22, right 22 and bottom 26.
		RelativeLayout.LayoutParams shelfParams = new RelativeLayout.LayoutParams(-1, (int) (height * 0.75));
		shelfLayout.setLayoutParams(shelfParams);
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) shelfLayout.getLayoutParams();
		int topMargin = (int) (height * 0.13);
		int sideMargin = (int) (height * 0.11);
		marginParams.setMargins(topMargin, sideMargin, sideMargin, topMargin);
		addCovers(height, covers);
	}

	/**
	 * 表書のサイズ
	 */
	private void setCoverSize(int width, int height) {
		ViewGroup.LayoutParams params = coverContainer.getLayoutParams();
		params.width = width;
		params.height = height;
		coverContainer.setLayoutParams(params);
	}

	/**
	 * プレースホルダー画像を表示する
	 */
	private void showPlaceholder() {
		placeholderImage.setVisibility(View.VISIBLE);
	}

	/**
	 * 表紙画像の角を丸める
	 */
	private void applyRoundedCorners() {
		int radiusPx = LayoutUtils.dpToPx(context, 8.0F);
		coverImage.setCornerRadii(radiusPx, radiusPx, radiusPx, radiusPx);
	}

	/**
	 * スキンの表書きを代案とする（非同期）
	 * @param skinId スキンID
	 */
	private void loadSkinImage(String skinId) {
		// Opening and decoding run on the calling thread; if the asset cannot be opened the error
		// is printed, and whatever the decode returns is still posted to coverImage.
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(
					"skins/v2/" + skinId + AppStrings.PATH_SEPARATOR + "bookshelf_list_small.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				coverImage.setImageBitmap(bitmap);
			}
		});
	}

	public void bind(int height, int width, List covers) {
		String bookId = (String) bookInfo.get("id");
		String coverType = (String) bookInfo.get("coverType");
		String displayFlg = (String) bookInfo.get("displayFlg");
		String imageResId = (String) bookInfo.get("newSkinId");
		String coverOriginalId = (String) bookInfo.get("coverOriginalId");
		String coverPath = BookshelfSkin.getCoverPath(coverOriginalId, context);
		ReflectFile coverFile = new ReflectFile(coverPath);

		// BOOK or LOCALは画像を表示、v1はファイルが存在すれば表示
		boolean isUseCoverFile = ((String.valueOf(CoverDao.CoverType.BOOK.value)
				.equals(coverType))
				|| (String.valueOf(CoverDao.CoverType.LOCAL.value).equals(coverType)) || ((String
				.valueOf(CoverDao.CoverType.V1.value).equals(coverType)) && coverFile.exists()));

		// A null displayFlg keeps the cover, because equals on the constant returns false for
		// null.
		if (isUseCoverFile && (AppStrings.DISPLAY_FLG_NO_COVER.equals(displayFlg) == false)) {
			isUseCoverFile = true;
		} else {
			isUseCoverFile = false;// 表表紙を使わない
		}

		setCoverSize(height, width);

		applyRoundedCorners();

		// isUseCoverFileフラグがfalseの場合
		if (!isUseCoverFile) {
			loadSkinImage(imageResId);
			layoutShelf(width, covers);
			showPlaceholder();
			return;
		}

		// With no coverOriginalId nothing is posted, so coverImage keeps its earlier content.
		if (coverOriginalId == null) {
			return;
		}

		if (coverOriginalId != null) {
			// 画像を表示
			String v1 = String.valueOf(CoverDao.CoverType.V1.value);
			// V1 covers are read from the app's files directory under the name produced by
			// getBookshelfImageName.
			if (v1.equals(coverType)) {
				String imageDirPath = context.getFilesDir().getAbsolutePath() + AppStrings.PATH_SEPARATOR;
				String imageFileName = BookshelfSkin
						.getBookshelfImageName(coverOriginalId);
				String filePath = imageDirPath + imageFileName;
				final Bitmap bp = BitmapFactory.decodeFile(filePath);

				CoverDao.CoverRecord crop = bookStore.findByBookShelfId(bookId);
				if (crop != null) {
					float ratio = crop.ratio;
					RectF imageRect = new RectF(crop.xPos, crop.yPos, (crop.xPos + crop.width), (crop.yPos + crop.height));
					// When a crop record exists but the file is missing or cannot be decoded, no
					// image is set. Without a crop record, bp is posted even if it is null.
					if (bp == null) {
						return;
					}
					RectF clipRect = CoverImageUtils.clipRectToBitmap(imageRect, bp);

					// The clip is scaled by ratio: left 10 at ratio 2.0 gives x 20. A zero or
					// oversized width or height falls back to the rest of the bitmap.
					int x = (int) (clipRect.left * ratio);
					int y = (int) (clipRect.top * ratio);
					int w = (int) (clipRect.width() * ratio);
					int h = (int) (clipRect.height() * ratio);
					// Worked case: bitmap width 100, x 20 and w 90 give 110 > 100, so w becomes
					// 80.
					if (w == 0 || x + w > bp.getWidth()) {
						w = bp.getWidth() - x;
					}
					if (h == 0 || y + h > bp.getHeight()) {
						h = bp.getHeight() - y;
					}

					final Bitmap croppedBitmap = Bitmap.createBitmap(bp,
							x, y, w, h);
					handler.post(new Runnable() {
						@Override
						public void run() {
							coverImage.setImageBitmap(croppedBitmap);
						}
					});
				} else {
					handler.post(new Runnable() {

						@Override
						public void run() {
							coverImage.setImageBitmap(bp);
						}
					});
				}
			} else {
				// Covers that are not V1 use the small cover stored for this book id. If that file
				// cannot be decoded, the skin image is used, but no shelf or placeholder is shown.
				String imagePath = BookshelfSkin.getSmallCoverPath(bookId,
						context);
				final Bitmap bp = BitmapFactory.decodeFile(imagePath);
				if (bp != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							coverImage.setImageBitmap(bp);
						}
					});
				} else {
					loadSkinImage(imageResId);
				}
			}
		}
	}

}
