package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import app.bookshelf.ui.BookInfoSource;
import reader.Orientation;
import app.sync.MemoUpdateTask;
import app.sync.ReadingNotesSyncTask;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import com.talbeza.bookreader.BookPageView;

import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.Map;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public class PageViewActivity extends KreaderBaseActivity implements BookInfoUpdateTask.UpdateCallback,
        ReadingNotesSyncTask.SyncCallbacks,
        MemoUpdateTask.Callback {

	private PropertyChangeListener propertyListener = null;
	
	SelectionView selectionView = null;

	BookInfoSource book;
	
	private LinearLayout toolbarLayout;
	
	private View contentView2;
	private int pendingWidth;
	
	private EpubViewerMenu menu;

	private float density;
	
	private int lastScrollY = 0;

	BookPageView pageView;
	int currentPage;

	private com.talbeza.bookreader.o_2 bookSession;
	
	private Map highlightMap;
	private LinkedList history;
	private int pageIndex = 0;
	
	private boolean isLoading = false;
	private boolean isVisible = true;
	private boolean isDirty = false;
	
	private enum SearchState{
		INIT,
		SELECT_RANGE,
		SEARCH_MODE,
		BOOK_RESULT,
		INTERUPPTING
	}
	
	/**
	 * Registers one listener for all viewer settings and dispatches on the property name. A
	 * Handler is created for every event on the thread that delivers it, so that thread needs a
	 * Looper.
	 */
	private void registerSettingsListener() {
		propertyListener = event -> {
			Handler handler = new Handler();
			KReaderLog.debug("PageViewActivity >> " + event.getPropertyName() + "[" + event.getOldValue() + " --> " + event.getNewValue() + "]");
			if("tapRange".equals(event.getPropertyName()))
			{
				// The tap range arrives as a String. A null or non-numeric value makes parseInt
				// throw.
				int tapRange = Integer.parseInt(((String)event.getNewValue()));
				applyTapRange(tapRange);
			}
			if("fontSize".equals(event.getPropertyName())) {
				bookSession.N((Integer)event.getNewValue());
					if(getViewerSettings().isEnableTextScale()){
						bookSession.d0(((Integer)event.getNewValue()).intValue());
					}
				pageView.h1();
				// While a selection handle is showing, a font size change drops the selection back
				// to SELECT_RANGE and hides its search panel.
				if (selectionView != null && selectionView.isHandleOneVisible()) {
					pageView.p0();
					selectionView.state = SearchState.SELECT_RANGE;
					selectionView.hideSearchPanel();
				}
				menu.initFontSizeSeekBar();
			}
			if("enableTextScale".equals(event.getPropertyName())) {
				boolean enabled = (boolean)event.getNewValue();
				if (enabled) {
					bookSession.d0(getViewerSettings().getFontSize());
				} else {
					// When text scaling is turned off, -1.0F is passed in place of a font size.
					bookSession.d0(-1.0F);
				}
				pageView.h1();
			}
			if("colorId".equals(event.getPropertyName())) {
				int colorId = (int)event.getNewValue();
				applyColorTheme(colorId);
				pageView.h1();
			}
			if("screenBrightness".equals(event.getPropertyName())) {
				// While device brightness is active this value is not applied. It is picked up
				// again from settings when that mode is switched off.
				if (!getViewerSettings().isDeviceBrightnessActivation()) {
					int newBrightnessSec = (int)event.getNewValue();
					// 画面明るさ変更時
					applyScreenBrightness(newBrightnessSec);
				}
			}
			if("deviceBrightnessActivation".equals(event.getPropertyName())) {
				boolean newBrightnessSec = (boolean)event.getNewValue();
				if (newBrightnessSec) {
					// 端末設定時：端末の画面明るさをリセット
					resetBrightness();
				} else {
					// KReader画面設定時：画面設定の画面明るさを反映する
					int bright = getViewerSettings().getScreenBrightness();
					applyScreenBrightness(bright);
				}
			}
			// Only one of the three animation keys applies, chosen by paging support and then by
			// book.isHidden(). Changes to the other two are ignored.
			String pageAnimationTypeKey = isPagingSupported() ?
					"comicViewerPageAnimationType" :
					(book.isHidden()) ?
							"comicPageAnimationType" :
							"pageAnimationType";
		
			if(pageAnimationTypeKey.equals(event.getPropertyName())) {
				// Animation and scroll direction changes are ignored while page flip is disabled.
				if (!isPageFlipDisabled()) {
					pageView.setPageAnimationType(getViewerSettings().toViewerAnimation((EpubViewerSettings.PageAnimationType) event.getNewValue()));
					updateSlideAnimation();
					pageView.h1();
				}
			}
		
			if("scrollDirectionType".equals(event.getPropertyName())) {
				if (!isPageFlipDisabled()) {
					bookSession.X((Orientation) event.getNewValue());
					updateSlideAnimation();
					// t() is read back after X(), so the new orientation picks the mode: VERTICAL
					// gives SINGLE_SCROLLABLE and anything else gives DOUBLE.
					bookSession.T(bookSession.t() == Orientation.VERTICAL ?
							com.talbeza.bookreader.o_2.c_2.SINGLE_SCROLLABLE :
							com.talbeza.bookreader.o_2.c_2.DOUBLE);
					pageView.h1();
				}
			}
			if("centerLineType".equals(event.getPropertyName())) {
				bookSession.P((boolean)event.getNewValue() ?
						com.talbeza.bookreader.o_2.b_2.VISIBLE :
						com.talbeza.bookreader.o_2.b_2.INVISIBLE);
				pageView.h1();
			}
			if("rotationModeOfScreen".equals(event.getPropertyName())) {

				final boolean isLandscape = (boolean)event.getNewValue();
				// The orientation request is posted, so it runs after this listener returns.
				// menu.initOrientationLock() below runs first.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isLandscape) {
							/* "isLandscape" is true or false for "unlocked" or "locked" respectively. */
							try {
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							} catch (IllegalStateException ignored) {
							}

						} else {
							lockOrientation();
						}
					}
				});


				menu.initOrientationLock();
			}
			if("statusbar".equals(event.getPropertyName())) {
				final boolean isStatusbar = (boolean)event.getNewValue();
				pageView.requestLayout();
				if (selectionView != null && selectionView.isHandleOneVisible()) {
					pageView.p0();
					selectionView.state = SearchState.SELECT_RANGE;
					selectionView.hideSearchPanel();
					if (isStatusbar) {
						// The posted call runs after this listener returns, later than the
						// requestLayout above.
						handler.post(new Runnable() {
							@Override
							public void run() {
								selectionView.repositionMenu();
							}
						});
					}
				}
			}
			if("navigationbar".equals(event.getPropertyName())) {
				DisplayCutoutHelper.applySystemUiFlags(
						getViewerSettings().isStatusbar(),
						getViewerSettings().isNavigationbar(),
						getWindow().getDecorView(),
						false,
						isInMultiWindow(),
						isToolbarShown());
			}
			if("headline".equals(event.getPropertyName())) {
				setMarginTop(getViewerSettings().getMarginTop());
				setMarginBottom(getViewerSettings().getMarginBottom());
				// The same boolean is passed to both a0 and b0, after the margins are re-read from
				// settings.
				bookSession.a0((Boolean) event.getNewValue());
				bookSession.b0((Boolean) event.getNewValue());
				pageView.h1();
			}
			if("lineHeightEnabled".equals(event.getPropertyName())) {
				// -1 stands in for the line height whenever line height is disabled.
				setLineHeight((boolean)event.getNewValue() ?
						getViewerSettings().getLineHeight() :
						-1);
				pageView.h1();
			}
			if("lineHeight".equals(event.getPropertyName())) {
				// A new line height takes effect only while line height is enabled.
				setLineHeight(getViewerSettings().isLineHeightEnabled() ?
						(int)event.getNewValue() :
						-1);
				pageView.h1();
			}
			if("marginTop".equals(event.getPropertyName())) {
				setMarginTop((int)event.getNewValue());
				pageView.h1();
			}
			if("marginBottom".equals(event.getPropertyName())) {
				setMarginBottom((int)event.getNewValue());
				pageView.h1();
			}
			if("marginLeftRight".equals(event.getPropertyName())) {
				setMarginLeftRight((int)event.getNewValue());
				pageView.h1();
			}
			if("textAlign".equals(event.getPropertyName())) {
				setJustifyText((boolean)event.getNewValue());
			}
			if("reverseTapRange".equals(event.getPropertyName())) {
				updateLayout();
			}
			if("onLongtapStartSearch".equals(event.getPropertyName())) {
				KReaderLog.info("KEY_ON_LONGTAP_START_SEARCH changed " + event.getPropertyName());
			}
			if("expandFooterMenu".equals(event.getPropertyName())) {
				menu.updateOverlayVisibility((boolean)event.getNewValue(), book.isHidden());
			}
			// Non-String values, including null, are ignored here.
			if("fontSelect".equals(event.getPropertyName()) && event.getNewValue() instanceof String) {
				KReaderLog.verbose("### KEY_FONT_SELECT");
				applyFontFamily((String)event.getNewValue());
			}
			// Each custom font key re-reads the other family from settings, so the serif and
			// sans-serif values are always applied as a pair.
			if("customFontFamilySerif".equals(event.getPropertyName())
					&& event.getNewValue() instanceof String) {
				String serif = (String)event.getNewValue();
				String sans = getViewerSettings().getCustomFontFamilySansSerif();
				applyCustomFont(serif, sans);
			}
			if("customFontFamilySansSerif".equals(event.getPropertyName())
					&& event.getNewValue() instanceof String) {
				String serif = getViewerSettings().getCustomFontFamilySerif();
				String sans = (String)event.getNewValue();
				applyCustomFont(serif, sans);
			}
			// Animation duration reacts only in debug or staging builds, and custom CSS only in
			// staging builds.
			if((BuildVariant.isDebugBuild() || BuildVariant.isStgConfig()) &&
					"animationDuration".equals(event.getPropertyName())) {
				pageView.setSlideAnimationDuration(getViewerSettings().getAnimationDuration());
			}
			if (BuildVariant.isStgConfig() &&
					"customCss".equals(event.getPropertyName())) {
				KReaderLog.verbose("KEY_CUSTOM_CSS changed : " + event.getNewValue());
				bookSession.e0((String)event.getNewValue());
				pageView.h1();
			}
		};
		getViewerSettings().registerListener(propertyListener);
	}
	
	
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@Override
		public void onGlobalLayout() {
			onLayoutChanged();
		}
	};


}
