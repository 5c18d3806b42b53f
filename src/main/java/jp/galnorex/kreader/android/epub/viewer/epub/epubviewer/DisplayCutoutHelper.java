/*
 * Collects display-cutout sizes, system bar heights and the navigation mode for a full-screen
 * viewer, and sets the decor view's system UI flags. applyCutoutInfo measures the cutout bounding
 * rects and stores them in the static NotchInfo fields, which resetNotchInfo clears;
 * getNavBarHeight also records its result there. The static activity must be set with setActivity
 * before isGestureNavBar runs, and before getNavBarHeight runs on API 30 or later, because both
 * read it instead of a parameter. applySystemUiFlags picks one flag value from the tablet,
 * full-screen, notch and navigation-bar booleans.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;


import java.util.List;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.InsetsUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ScreenUtils;
import jp.galnorex.kreader.android.epub.support.WindowInsetsUtils;

/**
 *  フルスクリーン時の、
 *  ノッチ・ディスプレイカットアウトとステータスバー、ナビゲーションバー(バーチャルボタン・スワイプ)に対する処理
 */

public abstract class DisplayCutoutHelper {
	/**
	 * Shared by every caller and null until setActivity runs; while it is null, isGestureNavBar
	 * throws and getNavBarHeight on API 30+ cannot reach the window manager.
	 */
	static Activity activity;

	/**
	 * ディスプレイカットアウトの情報を取得する
	 * @param activity
	 */
	static void applyCutoutInfo(Activity activity) {
		WindowManager.LayoutParams lp;

		lp = activity.getWindow().getAttributes();
		// The window is switched to SHORT_EDGES before the insets are read, and every path below
		// sets it back to DEFAULT, so the method always leaves the window in DEFAULT mode whatever
		// it finds.
		lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		activity.getWindow().setAttributes(lp);
		View rootView = activity.getWindow().getDecorView();
		WindowInsets rootInsets = rootView.getRootWindowInsets();
		// Root insets are null while the decor view is not attached; in that case nothing is
		// recorded and NotchInfo keeps its earlier values.
		if (rootInsets == null) {
			KReaderLog.debug("NotchInfo : DisplayCutout Insets is null");
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			activity.getWindow().setAttributes(lp);
		} else {
			DisplayCutout windowInsetsCompat = rootView.getRootWindowInsets().getDisplayCutout();
			if (windowInsetsCompat == null) {
				KReaderLog.debug("NotchInfo : DisplayCutout is null");
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
				activity.getWindow().setAttributes(lp);
			} else {
					List<Rect> boundingRects = windowInsetsCompat.getBoundingRects();
					// Only a non-empty list sets hasNotch. One or two rects are stored; with three
					// or more, hasNotch stays true but notchCount and the heights are not written.
					if (boundingRects.size() > 0) {
						KReaderLog.debug("NotchInfo : DisplayCutout has value");
						NotchInfo.hasNotch = true;
						boolean isHorizontal = ScreenUtils.isLandscape(activity.getApplicationContext());

						if (boundingRects.size() == 1) {
							NotchInfo.notchCount = boundingRects.size();
							// In landscape the rect's width is stored as the height. Example: a
							// portrait rect (0,0,200,80) gives topNotchHeight 80, and a landscape
							// rect (0,300,90,500) gives 90.
							if (isHorizontal) {
								NotchInfo.topNotchHeight = (boundingRects.get(0).right - boundingRects.get(0).left);
							} else {
								NotchInfo.topNotchHeight = (boundingRects.get(0).bottom - boundingRects.get(0).top);
							}
							KReaderLog.debug("NotchInfo : heightOfTopNotch:" + NotchInfo.topNotchHeight);
						} else if (boundingRects.size() == 2) {
							NotchInfo.notchCount = boundingRects.size();
							if (isHorizontal) {
								NotchInfo.topNotchHeight = (boundingRects.get(0).right - boundingRects.get(0).left);
								NotchInfo.bottomNotchHeight = (boundingRects.get(1).right - boundingRects.get(1).left);
							} else {
								NotchInfo.topNotchHeight = (boundingRects.get(0).bottom - boundingRects.get(0).top);
								NotchInfo.bottomNotchHeight = (boundingRects.get(1).bottom - boundingRects.get(1).top);
							}
							KReaderLog.debug("NotchInfo : heightOfTopNotch:" + NotchInfo.topNotchHeight + ", heightOfDownNotch:" + NotchInfo.bottomNotchHeight);
						} else {
							KReaderLog.error("NotchInfo : Too many cutout to can not support.");
							lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
							activity.getWindow().setAttributes(lp);
							return;
						}

						lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
						activity.getWindow().setAttributes(lp);
					} else {
						KReaderLog.debug("NotchInfo : DisplayCutout is empty");
						lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
						activity.getWindow().setAttributes(lp);
				}
			}
		}
	}
	/**
	 * 画面下部のナビゲーションバーの高さを取得する
	 * @param window Window
	 * @return
	 */
	static int getNavBarHeight(Window window) {
		int navigationBarHeight;
		// Starts from the platform navigation_bar_height dimen, or 0 when that resource is
		// missing; below API 30 this is the result.
		int identifier = window.getContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (identifier > 0) {
			navigationBarHeight = window.getContext().getResources().getDimensionPixelSize(identifier);
		} else {
			navigationBarHeight = 0;
		}
		// From API 30 the dimen value is replaced by the system-bar insets of the current window
		// metrics, which are counted even while the bars are hidden. The bottom inset is kept for
		// gesture navigation and in portrait. In landscape with buttons the side inset is used
		// instead: left at ROTATION_270, right otherwise. Example: landscape at ROTATION_90 with
		// right inset 126 gives 126.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			KReaderLog.warn("\u2605\u2605\u2605\u2605\u2605\u2605 getNavBarHeightNotchLand getDimensionPixelSize(OLD) : " + navigationBarHeight);
			final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
			Insets rect = InsetsUtils.getInsetsIgnoringVisibility(
					WindowInsetsUtils.getWindowInsets(metrics),
					WindowInsets.Type.systemBars());

			navigationBarHeight = rect.bottom;
			if (isGestureNavBar()) {
				// ホームスワイプの場合
			} else if (ScreenUtils.isLandscape(activity)) {
				if (isReverseLandscape(activity.getWindow())) {
					navigationBarHeight = rect.left;
				}else{
					navigationBarHeight= rect.right;
				}
			}
			KReaderLog.debug("\u2605\u2605\u2605\u2605\u2605\u2605 navigationBars size(NEW) : " + navigationBarHeight);
		}
		KReaderLog.warn("getNavBarHeightNotchLand getDimensionPixelSize : " + navigationBarHeight);
		// Every call overwrites the saved value, including a 0 from a missing resource below API
		// 30.
		NotchInfo.savedNavigationBarHeight = navigationBarHeight;
		return navigationBarHeight;
	}

	/**
	 *ナビゲーションバーのリソースからデバイス判定
	 * @param context
	 * @return
	 */
	static int getNavBarInteractionMode(Context context) {
		Resources res = context.getResources();
		int resourceId = res.getIdentifier(
				"config_navBarInteractionMode", "integer", "android");
		// Returns 0 when the platform config_navBarInteractionMode resource is not found.
		return resourceId > 0
				? res.getInteger(resourceId)
				: 0;
	}

	/**
	 *ステータスバーの高さを取得する
	 * @param window Window
	 * @return
	 */
	public static int getStatusBarHeight(Window window) {
		// Only strictly above API 30 is the top of the window's visible display frame returned;
		// API 30 itself takes the resource path below.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			Rect visibleRect = new Rect();
			View content = window.getDecorView();
			content.getWindowVisibleDisplayFrame(visibleRect);
			return visibleRect.top;
		}
		int statusBarHeight;
		// Reads the platform status_bar_height dimen, or 0 when it is missing.
		int identifierStatus = window.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (identifierStatus > 0) {
			statusBarHeight = window.getContext().getResources().getDimensionPixelSize(identifierStatus);
		} else {
			statusBarHeight = 0;
		}
		KReaderLog.warn("getStatusBarHeight getDimensionPixelSize : " + statusBarHeight);
		return statusBarHeight;
	}

	/**
	 * Same resource lookup as the pre-API-31 branch of getStatusBarHeight, but used at every API
	 * level.
	 */
	static int getStatusBarHeightLegacy(Window window) {
		int statusBarHeight;
		int identifierStatus = window.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (identifierStatus > 0) {
			statusBarHeight = window.getContext().getResources().getDimensionPixelSize(identifierStatus);
		} else {
			statusBarHeight = 0;
		}
		KReaderLog.warn("getStatusBarHeight getDimensionPixelSize : " + statusBarHeight);
		return statusBarHeight;
	}

	/**
	 * 設定から取得したステータスバーの高さを返却する
	 * @param activity Activity
	 */
	public static int getDisplayValue(Activity activity) {
		return AppPreferences.getStatusbarHeight(activity.getApplicationContext());
	}

	/**
	 * Windowの可視範囲を取得する
	 * @param window
	 * @param isTablet
	 * @return
	 */
	static Rect getVisibleRect(Window window, boolean isTablet) {
		// For non-tablets the rect is returned with all four sides at 0.
		Rect visibleRect = new Rect();
		if (isTablet) {
			View content = window.getDecorView();
			int[] overScanOffset = new int[2];
			int[] viewRootOffset = new int[2];
			int[] contentRootOffset = new int[2];
			content.getLocationInWindow(viewRootOffset);
			content.getLocationOnScreen(contentRootOffset);
			// The difference between the screen position and the window position of the decor view
			// shifts the rect from getGlobalVisibleRect. Example: window location (0,0) and screen
			// location (0,48) move the rect down by 48.
			overScanOffset[0] = contentRootOffset[0] - viewRootOffset[0];
			overScanOffset[1] = contentRootOffset[1] - viewRootOffset[1];
			content.getGlobalVisibleRect(visibleRect);
			visibleRect.offset(overScanOffset[0], overScanOffset[1]);
		}
		return visibleRect;
	}

	static void resetNotchInfo(Activity activity) {
		// Clears the cutout fields but keeps savedNavigationBarHeight, and leaves the window in
		// SHORT_EDGES mode, whereas applyCutoutInfo ends in DEFAULT.
		DisplayCutoutHelper.NotchInfo.hasNotch = false;
		DisplayCutoutHelper.NotchInfo.notchCount = 0;
		DisplayCutoutHelper.NotchInfo.topNotchHeight = 0;
		DisplayCutoutHelper.NotchInfo.bottomNotchHeight = 0;
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 *アプリケーションで使用されるナビゲーションモード(GESTURE・BUTTON)の取得
	 * @param context
	 * @return
	 */
	public static boolean isButtonNavigation (Context context) {
		// A missing navigation_mode setting reads as 0, so the method returns true for every value
		// except 2.
		return Settings.Secure.getInt(context.getContentResolver(),
				"navigation_mode", 0) != 2;
	}

	public static boolean isGestureNavBar() {
		// Below API 30 it returns false without touching activity. Otherwise it returns true for
		// resource values of 2 or more, and false when the resource is absent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return false;
		} else {
			if (activity == null) {
				throw new RuntimeException("forgot to set activity value at " + DisplayCutoutHelper.class.getSimpleName());
			} else {
				Resources resources = activity.getResources();
				int identifier = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
				if (identifier <= 0) {
					return false;
				}
				int mode = resources.getInteger(identifier);
				return mode >= 2;
			}
		}
	}

	static boolean isReverseLandscape(Window window) {
		// Only ROTATION_270 returns true; ROTATION_90, 0 and 180 all return false, so portrait
		// also yields false.
		switch (window.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				return false;
			case Surface.ROTATION_270:
				return true;
			default:
		}
		return false;
	}

	// Activityの設定
	static void setActivity(Activity activity) {
		DisplayCutoutHelper.activity = activity;
	}

	/**
	 *各種設定(バーの高さ利用,フルスクリーン,消去表示等)
	 * @param isTablet
	 * @param isFullScreen
	 * @param decorView
	 * @param isShowNavBar
	 */
	static void setImmersiveMode(boolean isTablet, boolean isFullScreen, View decorView, boolean isShowNavBar) {
		// hasNotch and isOneSideVolumeLockOnly are passed as false, so the tablet-with-notch
		// branch is never taken through this path and flags are always applied.
		applySystemUiFlags(isTablet, isFullScreen, decorView, false, isShowNavBar, false);
	}

	/**
	 * システムUIの表示フラグを設定する
	 * @param isTablet
	 * @param isFullScreen
	 * @param decorView
	 * @param hasNotch
	 * @param isShowNavBar
	 * @param isOneSideVolumeLockOnly trueの場合は何も設定しない
	 */
	static void applySystemUiFlags(boolean isTablet, boolean isFullScreen, View decorView, boolean hasNotch, boolean isShowNavBar, boolean isOneSideVolumeLockOnly) {
		// isShowNavBar takes priority and clears every flag to 0, even when
		// isOneSideVolumeLockOnly is true. Otherwise the branches are tested in order: a tablet in
		// full screen or with a notch shares one value, a plain tablet gets another, and phones
		// choose by isFullScreen alone, ignoring hasNotch.
		if (isShowNavBar) {
			decorView.setSystemUiVisibility(0);
		} else {
			if (isOneSideVolumeLockOnly) {
				return;
			}
			if (isTablet && isFullScreen) {
				decorView.setSystemUiVisibility(5632);
			} else if (isTablet && hasNotch) {
				decorView.setSystemUiVisibility(5632);
			} else if (isTablet) {
				decorView.setSystemUiVisibility(5634);
			} else if (isFullScreen) {
				decorView.setSystemUiVisibility(5636);
			} else {
				decorView.setSystemUiVisibility(5638);
			}
		}
	}


	/**
	 * A process-wide static holder. applyCutoutInfo and getNavBarHeight write it, and
	 * resetNotchInfo zeroes everything except savedNavigationBarHeight.
	 */
	public abstract static class NotchInfo {
		/**
		 * ディスプレイカットアウトの有無
		 */
		static boolean hasNotch;
		/**
		 * ディスプレイカットアウトの数
		 */
		public static int notchCount;
		/**
		 * ディスプレイカットアウトの上側の高さ
		 */
		static int topNotchHeight;
		/**
		 *  ディスプレイカットアウトの下側の高さ
		 */
		static int bottomNotchHeight;
		/**
		 * The last navigation bar height that getNavBarHeight read, used while the bar is hidden.
		 */
		static int savedNavigationBarHeight;
	}
}
