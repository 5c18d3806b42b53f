/*
 * Writes book cover bitmaps as full-quality PNG files in a cover folder under the app's files
 * directory, and records the saved cover in the database through CoverDao. It also has rectangle
 * helpers for cover geometry. saveCoverImages names the file after the bookshelf id, or after the
 * book id when the thumbnail URL equals VERSION_1, replaces any existing file, then calls
 * updateBookshelfRecord. I/O errors are caught and logged only when logging is enabled.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.ThumbnailUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import app.book.storage.BookInfo;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;

public abstract class CoverImageUtils {

	public static void saveCoverImages(Context context, long bookshelfId, int coverType, Bitmap trimmedCover, Bitmap resizedCover, RectF coverEdge, BookInfo bookInfo) {
		String imagePath = context.getFilesDir().getAbsolutePath() + "/cover/";
		ReflectFile imageDir = new ReflectFile(imagePath);
		while (true) {
			if (!imageDir.exists()) {
				imageDir.mkdirs();
			}
			break;
		}
		FileOutputStream fos = null;
		try {
			ReflectFile imageFile;
			if (!BookInfo.Versions.VERSION_1.equals(bookInfo.getThumbnailUrl())) {
				// Downscale so that the longer side fits 1024 and the shorter side fits 512
				Bitmap thumbSrcBitmap = null;
				// Landscape covers fit 1024 wide by 512 high; e.g. 2000x800 gives wScale 0.512 and
				// hScale 0.64, so scale is 0.512 and the thumbnail is 1024x409. Square and
				// portrait covers take the other branch, with the limits swapped.
				if (trimmedCover.getWidth() > trimmedCover.getHeight()) {
					float wScale = ratio(1024, trimmedCover.getWidth());
					float hScale = ratio(512, trimmedCover.getHeight());
					float scale = Math.min(wScale, hScale);
					// A cover that already fits gives a scale of at least 1, so thumbSrcBitmap
					// stays null and the trimmed cover is written at its own size; it is never
					// enlarged.
					if (scale < 1.0f) {
						thumbSrcBitmap = ThumbnailUtils.extractThumbnail(trimmedCover, (int)(trimmedCover.getWidth() * scale), (int)(trimmedCover.getHeight() * scale));
					}
				} else {
					float wScale = ratio(512, trimmedCover.getWidth());
					float hScale = ratio(1024, trimmedCover.getHeight());
					float scale = Math.min(wScale, hScale);
					if (scale < 1.0f) {
						thumbSrcBitmap = ThumbnailUtils.extractThumbnail(trimmedCover, (int)(trimmedCover.getWidth() * scale), (int)(trimmedCover.getHeight() * scale));
					}
				}
				imageFile = new ReflectFile(imagePath + BookshelfSkin.skinPrefix + bookshelfId + "-bookshelf.png");
				ReflectFile smallImageFile = new ReflectFile(imagePath + BookshelfSkin.skinPrefix + bookshelfId + "-bookshelf-small.png");
				// Both the large and small files are deleted first so that each one is written
				// from an empty file.
				if (imageFile.exists()) {
					imageFile.delete();
				}
				if (smallImageFile.exists()) {
					smallImageFile.delete();
				}
				imageFile.createNewFile();
				fos = new FileOutputStream(imageFile.toFile());
				if (thumbSrcBitmap == null) {
					trimmedCover.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} else if (null != thumbSrcBitmap) {
					thumbSrcBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}
				smallImageFile.createNewFile();
				FileOutputStream saveSmallImgOut = new FileOutputStream(smallImageFile.toFile());
				resizedCover.compress(Bitmap.CompressFormat.PNG, 100, saveSmallImgOut);
				try {
					saveSmallImgOut.close();
				} catch (IOException e) {
					if (KReaderLog.enabled) {
						KReaderLog.error("create file exception", e);
					}
				}
			} else {
				// For VERSION_1 the file is keyed by book id rather than bookshelf id, and only
				// the trimmed cover is written, at full size with no small copy.
				imageFile = new ReflectFile(imagePath + BookshelfSkin.skinPrefix + bookInfo.getBookId() + "-bookshelf.png");
				while (true) {
					if (!imageFile.exists()) {
						break;
					}
					imageFile.delete();
					break;
				}
				imageFile.createNewFile();
				fos = new FileOutputStream(imageFile.toFile());
				trimmedCover.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			// Reached only after every write above succeeded; an IOException jumps to the catch
			// and no database record is written.
			updateBookshelfRecord(context, bookshelfId, coverType, imageFile, coverEdge, bookInfo);

		} catch (IOException e) {
			if (KReaderLog.enabled) {
				KReaderLog.error("create file exception", e);
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					if (KReaderLog.enabled) {
						KReaderLog.error("create file exception", e);
					}
				}
			}
		}
	}

	/**
	 * For LOCAL covers it stores the image file's absolute path keyed by the bookshelf id. For V1
	 * covers whose thumbnail URL is VERSION_1 it stores the book id instead of a path. Any other
	 * combination writes nothing, and the scale saved is 1.0 in both cases.
	 */
	private static void updateBookshelfRecord(Context context, long bookshelfId, int coverType, ReflectFile imageFile, RectF coverEdge, BookInfo bookInfo) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		CoverDao dao = new CoverDao(db);
		if (coverType == CoverDao.CoverType.LOCAL.getValue()) {
			dao.saveCover(Long.toString(bookshelfId), coverType, imageFile.getAbsolutePath(), coverEdge, 1.0f);
		} else if (coverType == CoverDao.CoverType.V1.getValue()) {
			if (BookInfo.Versions.VERSION_1.equals(bookInfo.getThumbnailUrl())) {
				dao.saveCover(Long.toString(bookshelfId), coverType, bookInfo.getBookId(), coverEdge, 1.0f);
			} else if (BookInfo.Versions.VERSION_2.equals(bookInfo.getThumbnailUrl())) {
				/* do nothing */
			}
		}
	}

	/**
	 * Returns base divided by value, rounded half-up to three decimals; e.g. ratio(1024, 3000) is
	 * 0.3413... and rounds to 0.341. A zero value yields infinity, which the BigDecimal
	 * constructor rejects with NumberFormatException.
	 */
	private static float ratio(int base, int value) {
		return new BigDecimal((double)base / value).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/**
	 * Clamps a negative left or top to zero and caps the width and height at the bitmap's size. A
	 * non-negative origin is kept, so the result can still reach past the right or bottom edge.
	 * Example: (-10, 5, 290, 105) on a 200x100 bitmap gives (0, 5, 200, 105).
	 */
	public static RectF clipRectToBitmap(RectF sourceRect, Bitmap sourceBitmap) {
		RectF destinationRect = new RectF();
		if (sourceRect.left < 0) {
			destinationRect.left = 0;
			destinationRect.right = Math.min(sourceRect.width(), sourceBitmap.getWidth()) + 0;
		} else {
			destinationRect.left = sourceRect.left;
			destinationRect.right = destinationRect.left + Math.min(sourceRect.width(), sourceBitmap.getWidth());
		}
		if (sourceRect.top < 0) {
			destinationRect.top = 0;
			destinationRect.bottom = Math.min(sourceRect.height(), sourceBitmap.getHeight()) + 0;
		} else {
			destinationRect.top = sourceRect.top;
			destinationRect.bottom = destinationRect.top + Math.min(sourceRect.height(), sourceBitmap.getHeight());
		}
		return destinationRect;
	}

	/**
	 * Replaces any existing file with image saved under the skin prefix, fileName and
	 * "-bookshelf.png". If createNewFile fails it logs and returns without writing, and the
	 * finally block then has no stream to close.
	 */
	public static void saveImage(Context context, String fileName, Bitmap image) {
		String imagePath = context.getFilesDir().getAbsolutePath() + "/cover/";
		ReflectFile imageDir = new ReflectFile(imagePath);
		while (true) {
			if (!imageDir.exists()) {
				imageDir.mkdirs();
			}
			break;
		}
		ReflectFile imageFile = new ReflectFile(imagePath + BookshelfSkin.skinPrefix + fileName + "-bookshelf.png");
		while (true) {
			if (!imageFile.exists()) {
				break;
			}
			imageFile.delete();
			break;
		}
		FileOutputStream saveImgOut = null;
		try {
			while (true) {
				if (!imageFile.createNewFile()) {
					KReaderLog.error("can not createNewFile");
					return;
				}
				break;
			}
			saveImgOut = new FileOutputStream(imageFile.toFile());
			image.compress(Bitmap.CompressFormat.PNG, 100, saveImgOut);
		} catch (IOException e) {
			if (KReaderLog.enabled) {
				KReaderLog.error("create file exception", e);
			}
		} finally {
			if (saveImgOut != null) {
				try {
					saveImgOut.close();
				} catch (IOException e) {
					if (KReaderLog.enabled) {
						KReaderLog.error("can not close saveImgOut", e);
					}
				}
			}
		}
	}

	/**
	 * Shifts src so that reference's top-left corner becomes the origin, then scales the origin
	 * and the size by scale. Example: src (110, 220, 160, 320), reference origin (100, 200) and
	 * scale 2 give (20, 40, 120, 240).
	 */
	public static RectF scaleRelativeRect(RectF src, RectF reference, float scale) {
		RectF destRect = new RectF();
		destRect.left = src.left - reference.left;
		destRect.top = src.top - reference.top;
		destRect.right = destRect.left + src.width();
		destRect.bottom = destRect.top + src.height();
		float _w = destRect.width();
		float _h = destRect.height();
		destRect.left *= scale;
		destRect.top *= scale;
		destRect.right = destRect.left + _w * scale;
		destRect.bottom = destRect.top + _h * scale;
		return destRect;
	}
}
