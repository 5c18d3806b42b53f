/*
 * Static helpers for view layout. They read screen size and density, split the screen width into
 * columns and build a shelf image from three skin pieces scaled to a height derived from screen
 * width. They also render drawables to bitmaps and test whether views or touch points lie on
 * screen. getColumnWidth and createShelfDrawable both start from getScreenWidth. getUsableWidth
 * uses window metrics with insets on API 30 and later, and display metrics before that. No state
 * is kept between calls.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.io.IOException;
import java.io.InputStream;

public abstract class LayoutUtils {

	/**
	 * Splits the screen width into equal columns after removing two outer margins and a gutter
	 * between neighbouring columns, with ratios set for 1 to 5 columns. Other counts keep both
	 * ratios at 0 and return screenWidth / columns, and 0 columns throws ArithmeticException.
	 * Example: at 1080 px with 2 columns, the gutter is 54 and the margins are (int)(1080*0.06*2)
	 * = 129, so the result is (1080-129-54)/2 = 448.
	 */
	public static int getColumnWidth(int columns, Context context) {
		int screenWidth = getScreenWidth(context);
		double gutterRatio = 0.0;
		double marginRatio = 0.0;

		switch (columns) {
		case 1:
			gutterRatio = 0.03;
			marginRatio = 0.03;
			break;
		case 2:
			gutterRatio = 0.05;
			marginRatio = 0.06;
			break;
		case 3:
			gutterRatio = 0.04;
			marginRatio = 0.04;
			break;
		case 4:
			gutterRatio = 0.02;
			marginRatio = 0.05;
			break;
		case 5:
			gutterRatio = 0.02;
			marginRatio = 0.035;
			break;
		}

		int gutterPx = (int) (screenWidth * gutterRatio);
		// marginRatio is per side, so it is doubled to cover both the left and right edges.
		int marginPx = (int) (screenWidth * marginRatio * 2);

		// Only columns - 1 gutters exist because gutters sit between columns.
		int totalGutterSpaceForOnePage = gutterPx * (columns - 1);
		int totalMarginSpaceForOnePage = marginPx;
		int pageWidth = (screenWidth - totalMarginSpaceForOnePage - totalGutterSpaceForOnePage)
				/ columns;
		return pageWidth;
	}

	public static float getAdjustedDimen(float dimen, Context context) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// Adds 16 dp converted to pixels; with density 2.0, a dimen of 10 becomes 42.
		return dimen + (16 * displayMetrics.density);
	}

	public static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values; 3 dp
		// at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Loads the skin's left, center and right shelf pieces from assets and joins them side by
	 * side. Only the height is then stretched, to a fraction of the screen width chosen by
	 * columnWidth and isLogin; the width stays the sum of the three pieces. Without login,
	 * columnWidth 1 to 5 is matched, and with login the even values 2 to 14.
	 */
	public static Drawable createShelfDrawable(Context context, String usedSkin,
											   int columnWidth, boolean isLogin) throws IOException {
		BitmapDrawable leftDrawable = new BitmapDrawable(context.getResources(),
				decodeAsset(context, "skins/v2/" + usedSkin + "/shelf_left.png"));
		BitmapDrawable centerDrawable = new BitmapDrawable(context.getResources(),
				decodeAsset(context, "skins/v2/" + usedSkin + "/shelf_center.png"));
		BitmapDrawable rightDrawable = new BitmapDrawable(context.getResources(),
				decodeAsset(context, "skins/v2/" + usedSkin + "/shelf_right.png"));

		Bitmap leftBm = leftDrawable.getBitmap();
		Bitmap centerBm = centerDrawable.getBitmap();
		Bitmap rightBm = rightDrawable.getBitmap();
		Bitmap bm = concatBitmaps(leftBm, centerBm, rightBm);

		int bookshelfHeight = 0;
		int windowWidth = getScreenWidth(context);
		double factor = 0.0d;

		if (!isLogin) {
			if (columnWidth == 1) {
				factor = (double) 0.12000000000000001;
			} else if (columnWidth == 2) {
				factor = (double)0.1;
			} else if (columnWidth == 3) {
				factor = (double)0.09;
			} else if (columnWidth == 4) {
				factor = (double)0.075;
			} else if (columnWidth == 5) {
				factor = (double)0.06;
			}
		} else {
			if (columnWidth == 2) {
				factor = (double)0.069;
			} else if (columnWidth == 4) {
				factor = (double)0.07100000000000001;
			} else if (columnWidth == 6) {
				factor = (double)0.057;
			} else if (columnWidth == 8) {
				factor = (double)0.038;
			} else if (columnWidth == 10) {
				factor = (double)0.03;
			} else if (columnWidth == 12) {
				factor = (double)0.02;
			} else if (columnWidth == 14) {
				factor = (double)0.015;
			}
		}

		// Any unlisted columnWidth leaves the height at 0, which Bitmap.createScaledBitmap does
		// not accept, so callers must pass a listed value. Example: 1080 px wide, no login,
		// columnWidth 3 gives (int)(1080*0.09) = 97.
		if (factor != 0.0) {
			bookshelfHeight = (int) ((double) windowWidth * factor);
		}

		// A filter of false scales without smoothing.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, bm.getWidth(),
				bookshelfHeight, false);
		Drawable drawable = new BitmapDrawable(context.getResources(),
				scaledBitmap);
		return drawable;
	}

	private static Bitmap decodeAsset(Context context, String path) throws IOException {
		InputStream in = context.getAssets().open(path);
		// The finally block closes the asset stream whether or not decoding throws.
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Draws the three bitmaps left to right along the top edge of a new ARGB_8888 bitmap. Its
	 * width is the sum of their widths and its height is the tallest one, so shorter pieces leave
	 * transparent space below them. Example: 20x30, 100x28 and 20x30 give 140x30.
	 */
	public static Bitmap concatBitmaps(Bitmap firstBitmap, Bitmap secondBitmap,
			Bitmap thirdBitmap) {
		int width = firstBitmap.getWidth() + secondBitmap.getWidth()
				+ thirdBitmap.getWidth();
		int height = Math.max(Math.max(firstBitmap.getHeight(),
				secondBitmap.getHeight()), thirdBitmap.getHeight());

		Bitmap newBitmap = Bitmap
				.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(firstBitmap, 0f, 0f, null);
		canvas.drawBitmap(secondBitmap, firstBitmap.getWidth(), 0f, null);
		canvas.drawBitmap(thirdBitmap,
				firstBitmap.getWidth() + secondBitmap.getWidth(), 0f, null);

		return newBitmap;
	}

	/**
	 * Renders the drawable at its intrinsic size, so the drawable must report a positive width and
	 * height. Opaque drawables get RGB_565, and others get ARGB_8888 so their transparency is
	 * kept.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		int opacitySign = drawable.getOpacity();
		Bitmap.Config config = opacitySign != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		// This changes the drawable's own bounds, and they stay set after the method returns.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Requires an Activity context because of the cast. The result comes from getLocalVisibleRect,
	 * which is true when some part of the view is not clipped; that call fills the Rect with the
	 * visible area in the view's own coordinates.
	 */
	public static boolean isViewVisible(Context context, View view) {

		Point size = new Point();

		((Activity) context).getWindowManager().getDefaultDisplay()
				.getSize(size);

		int screenWidth = size.x;
		int screenHeight = size.y;

		Rect actualPosition = new Rect();
		actualPosition.left = 0;
		actualPosition.top = 0;
		actualPosition.right = screenWidth;
		actualPosition.bottom = screenHeight;

		int[] location = new int[2];
		view.getLocationInWindow(location);

		return view.getLocalVisibleRect(actualPosition);
	}

	public static int[] getLocationOnScreen(View view) {

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location;
	}

	public static int getScreenHeight(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.heightPixels;
	}

	/**
	 * Reads the default display's metrics, the same way getScreenHeight does; the layout math in
	 * getColumnWidth and createShelfDrawable depends on this value.
	 */
	public static int getScreenWidth(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		return metrics.widthPixels;
	}

	public static int getUsableWidth(WindowManager windowManager) {
		// On API 30 and later, subtracts the left and right navigation-bar and display-cutout
		// insets from the window bounds, even when those bars are hidden. Example: bounds 2400
		// wide with a 126 px right inset give 2274. Older versions return the default display's
		// width without any inset handling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();

			WindowInsets windowInsets = WindowInsetsUtils.getWindowInsets(
					windowManager.getCurrentWindowMetrics());

			Insets insets = InsetsUtils.getInsetsIgnoringVisibility(
					windowInsets, WindowInsets.Type.navigationBars()
							| WindowInsets.Type.displayCutout()
			);

			return windowMetrics.getBounds().width()
					- (insets.left
					+ insets.right);

		} else {
			Display defaultDisplay = windowManager.getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			defaultDisplay.getMetrics(displayMetrics);
			return displayMetrics.widthPixels;
		}
	}

	// 電池残量アイコンやバッテリーアイコンがある帯の高さを計算します。
	public static int getStatusBarHeight(Context context) {
		Resources resources = context.getResources();
		// Looks up the platform dimension by name at run time; the value is in pixels.
		int resourceId = resources.getIdentifier("status_bar_height",
				"dimen", "android");
		return resources.getDimensionPixelSize(resourceId);
	}

	// viewIdに対応するviewが上の電池残量アイコンやバッテリの帯より下に表示されているか判断します。
	public static boolean isViewBelowStatusBar(Activity activity, int viewId) {

		//ステータスバーの高さを取得する
		int statusBarHeight = 0;
		int resourceId = activity.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		// If the platform lacks this dimension, getIdentifier returns 0, the height stays 0, and
		// only the visibility test decides.
		if (resourceId > 0) {
			statusBarHeight = activity.getResources().getDimensionPixelSize(
					resourceId);
		}

		Rect visibleRect = new Rect();
		// 判断させたいViewを取得
		View view = activity.findViewById(viewId);

		// Viewの座標（画面の左上が(0,0)）を取得
		int[] location = new int[2];
		// viewId must exist in the current layout, because findViewById's result is used directly.
		view.getLocationOnScreen(location);

		// A view whose top is above the status bar height lies under the bar and does not count
		// as below it.
		if (location[1] >= statusBarHeight) {
			// Viewの座標とサイズからViewの領域を作る
			Rect actualPosition = new Rect(0, 0, view.getMeasuredWidth(),
					view.getMeasuredHeight());
			// 画面に表示されている領域を取得
			// getLocalVisibleRectで取得する領域の座標は、
			// Viewの左上が(0,0)になる点に注意
			view.getLocalVisibleRect(visibleRect);

			// 2つの領域を比較
			// getLocationOnScreenとgetLocalVisibleRectの
			// 座標の違いを考慮していないので注意
			if (visibleRect.contains(actualPosition)) {
				// Reached only when the visible area covers the whole measured size; a 200x100
				// view showing (0,0,200,60) returns false.
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean isPortrait(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		// Square or undefined orientations return false.
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Edges are inclusive: for a view at screen position (100, 200) measured 50x40, x from 100 to
	 * 150 and y from 200 to 240 return true. The negated comparisons also return false for NaN
	 * coordinates. Measured size is used, so the view must already be measured.
	 */
	public static boolean isPointInView(View view, float screenX, float screenY) {

		if (view == null)
			return false;

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];
		int right = left + view.getMeasuredWidth();
		int bottom = top + view.getMeasuredHeight();

		if (!(screenY >= top)) {
			return false;
		}
		if (!(screenY <= bottom)) {
			return false;
		}
		if (!(screenX >= left)) {
			return false;
		}
		if (!(screenX <= right)) {
			return false;
		}

		return true;
	}
}
