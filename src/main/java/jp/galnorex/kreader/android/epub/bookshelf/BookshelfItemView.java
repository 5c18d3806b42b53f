/*
 * Builds one cell of a bookshelf grid as a RelativeLayout. The size code and book passed in drive
 * calculateLayout, which fills a LayoutMetrics object from the usable screen width, the tablet
 * flag and dimension resources. buildLayout then adds a horizontal top row and a bottom area whose
 * sizes come from those metrics, so the metrics must be computed before the views are built.
 * Clicks either open the book or, in edit mode, flip a selection that subclasses show through
 * refreshDisplay and onToggleSelected; static flags held by other classes can swallow a click
 * first. The two containers are left empty here.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookshelfDisplaySize;
import app.bookshelf.ui.ShelfBook;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

public abstract class BookshelfItemView extends RelativeLayout implements View.OnClickListener {
	private final WindowManager windowManager;
	protected final Context context;

	/**
	 * NORMAL opens the book on click; EDIT toggles selection instead.
	 */
	public enum DisplayMode { NORMAL, EDIT }

	protected BookInfoSource book;
	protected BookClickListener bookClickListener;

	protected DisplayMode displayMode = DisplayMode.NORMAL;
	/**
	 * Selection state only changes in edit mode. Switching back to NORMAL resets it to false.
	 */
	protected boolean selected = false;

	/**
	 * Size code the cell was last laid out for. It is compared against BookshelfDisplaySize codes
	 * to choose per-size behaviour.
	 */
	protected int bookSize;
	protected LayoutMetrics metrics;
	
	protected LinearLayout topLayout;
	protected RelativeLayout bottomLayout;
	
	public BookshelfItemView(Context context, WindowManager windowManager, int size, BookInfoSource book) {
		super(context);
		this.context = context;
		this.windowManager = windowManager;
		this.bookSize = BookshelfDisplaySize.toCode(BookshelfDisplaySize.MEDIUM);
		// Created before initialize runs because calculateLayout writes into this object rather
		// than replacing it.
		this.metrics = new LayoutMetrics();
		// Overwrites the bookSize default set just above with the caller's size.
		initialize(size, book);
	}
	
	public BookInfoSource getBook() {
		return book;
	}

	protected ImageView createImageView(Context context, ImageView.ScaleType scaleType) {
		ImageView view = new ImageView(context);
		view.setScaleType(scaleType);
		return view;
	}
	
	protected LayoutParams createLayoutParams(int w, int h) {
		return new LayoutParams(w, h);
	}
	/**
	 * Adds one parent-relative rule with no anchor view, such as CENTER_HORIZONTAL or
	 * ALIGN_PARENT_BOTTOM.
	 */
	protected LayoutParams createRuledLayoutParams(int w, int h, int rule) {
		LayoutParams params = new LayoutParams(w, h);
		params.addRule(rule);
		return params;
	}
	
	/**
	 * 初期化
	 */
	public void initialize(int size, BookInfoSource book) {
		// Anchors children to the bottom centre of the cell.
		setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		this.bookSize = size;
		this.book = book;

		// 1冊あたりの大きさとか
        calculateLayout(size);
        
		// The cell spans the parent's width, and its height is metrics.totalHeight. That value is
		// only valid after calculateLayout above has run.
		super.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				metrics.totalHeight));

        // レイアウトを組み立て
		buildLayout();
		
		// The cell handles its own clicks, so a tap anywhere on it reaches onClick.
		setOnClickListener(this);
	}

	/**
	 * 棚に立てるCellを配置
	 */
	public void buildLayout() {
		// The top row is exactly one item wide and centred, so its width follows getItemWidth for
		// the current size.
		LayoutParams topParams = createRuledLayoutParams(metrics.itemWidth, LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL);

		topLayout = new LinearLayout(context);
		topLayout.setId(2131296281);
		topLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Bottom padding comes from getMarginFor and leaves a gap under the row's content.
		topLayout.setPadding(0, 0, 0, metrics.bottomPadding);
		this.addView(topLayout, topParams);
		
		LayoutParams bottomParams;
		
		// The top row is hidden for ShelfBook entries and for the LARGEST size code, whatever the
		// book type.
		boolean coverInvisible = (book instanceof ShelfBook) 
				|| (bookSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST)
		);
 
		if (coverInvisible) {
			// With the top row gone, the bottom area takes the whole cell height.
			bottomParams = createRuledLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 
					RelativeLayout.ALIGN_PARENT_BOTTOM);

			topLayout.setVisibility(View.GONE);
		} else {
			// Otherwise the bottom area is exactly coverHeight tall and pinned to the cell bottom.
			// The remaining totalHeight above it belongs to the top row.
			bottomParams = createRuledLayoutParams(LayoutParams.FILL_PARENT, metrics.coverHeight, 
					RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		
		bottomLayout = new RelativeLayout(context);
        bottomLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addView(bottomLayout, bottomParams);
	}
	
	/**
	 * セルの各寸法
	 */
	protected static class LayoutMetrics {
		/**
		 * All fields start at zero and are filled by calculateLayout, loadDimensions and their
		 * helpers. Any field a size branch skips keeps its earlier value.
		 */
		int innerPadding;
		int itemWidth;        // 1cellの幅
		int labelMargin;
		int labelGap;
		int totalHeight;	  // この1セル分の高さ
		int labelSize;
		int coverHeight;      // 1セルの本体部分の高さ
		int iconSize;
		int iconMargin;
		int cornerRadius;
		int badgeSize;
		int topMargin;
		int sideMargin;
		/**
		 * Set from getMarginFor and used as the top row's bottom padding.
		 */
		int bottomPadding;
		/**
		 * Despite the name, this holds getBottomSpace: innerPadding plus bottomPadding, or 0 for
		 * size 1.
		 */
		int topPadding;
	}
	
	/**
	 * サイズ毎の上下左右の余白
	 */
	private int spacingFor(int size) {
		float defaultSpacing;
		// Sizes 2 and 3 get 8dp and sizes 4 and 5 get 4dp. Any other size returns 0 directly, with
		// no dp conversion.
		if (size == 2) {
			defaultSpacing = 8.0f;
		} else if (size == 3) {
			defaultSpacing = 8.0f;
		} else if (size == 4) {
			defaultSpacing = 4.0f;
		} else if (size == 5) {
			defaultSpacing = 4.0f;
		} else {
			return 0;
		}
		
		return LayoutUtils.dpToPx(context, defaultSpacing);
	}
	
	/**
	 * サイズ1以外では余白の合計、サイズ1では0
	 */
	private int getBottomSpace(int size) {
		int ret = 0;
		// Size 1 gets no extra space. This method reads innerPadding and bottomPadding, so both
		// must already be set when it is called.
		if (size != 1) {
			ret = metrics.innerPadding + metrics.bottomPadding;
		}
		
		return ret;
	}
	
	/**
	 * サイズ毎の下側の余白
	 */
	private int getMarginFor(int size) {
		float defaultSpacing = 0;
		boolean isTablet = KreaderBaseActivity.sIsTablet;
		// Tablet sizes are even codes from 2 to 14, and phone sizes are 1 to 5. A size not listed
		// for the current device returns 0.
		if (isTablet) {
			if (size == 2) {
				defaultSpacing = 0;
			} else if (size == 4) {
				defaultSpacing = 8.0f;
			} else if (size == 6) {
				defaultSpacing = 8.0f;
			} else if (size == 8 || size == 10 || size == 12) {
				defaultSpacing = 4.0f;
			} else if (size == 14) {
				defaultSpacing = 2.0f;
			} else {
				return 0;
			}
		} else {
			if (size == 1) {
				defaultSpacing = 0;
			} else if (size == 2) {
				defaultSpacing = 8.0f;
			} else if (size == 3) {
				defaultSpacing = 8.0f;
			} else if (size == 4) {
				defaultSpacing = 4.0f;
			} else if (size == 5) {
				defaultSpacing = 4.0f;
			} else {
				return 0;
			}
		}
		
		return LayoutUtils.dpToPx(context, defaultSpacing);
	}
	/**
	 * 画面幅から1セルの幅を算出
	 */
	private int getItemWidth(int size) {
		// Worked phone example, size 3, width 1080: paddingV = (int)(0.04*1080*2) = 86 and muV =
		// (int)(1080*0.04) = 43. The result is (1080 - 86 - 43*2)/3 = 302.
		int width = LayoutUtils.getUsableWidth(windowManager);
		double defaultMultiple = 0;
        double defaultPadding = 0;
		boolean isTablet = KreaderBaseActivity.sIsTablet;
		// Sizes missing from these tables keep both factors at 0, so the width is simply divided
		// by size. size is the divisor and must be nonzero.
		if (isTablet) {
			if (size == 2) {
				defaultPadding = 0.024;
				defaultMultiple = 0.024;
			} else if (size == 4) {
				defaultPadding = 0.038;
				defaultMultiple = 0.029;
			} else if (size == 6) {
				defaultPadding = 0.038;
				defaultMultiple = 0.02;
			} else if (size == 8) {
				defaultPadding = 0.029;
				defaultMultiple = 0.019;
			} else if (size == 10) {
				defaultPadding = 0.029;
				defaultMultiple = 0.017;
			} else if (size == 12) {
				defaultPadding = 0.024;
				defaultMultiple = 0.014;
			} else if (size == 14) {
				defaultPadding = 0.022;
				defaultMultiple = 0.014;
			}
		} else {
			if (size == 1) {
				defaultPadding = 0.03;
				defaultMultiple = 0.03;
			} else if (size == 2) {
				defaultPadding = 0.06;
				defaultMultiple = 0.05;
			} else if (size == 3) {
				defaultPadding = 0.04;
				defaultMultiple = 0.04;
			} else if (size == 4) {
				defaultPadding = 0.05;
				defaultMultiple = 0.02;
			} else if (size == 5) {
				defaultPadding = 0.035;
				defaultMultiple = 0.02;
			}
		}
		
		// defaultPadding is applied on both sides of the row, which is why it is doubled.
		int paddingV = (int) (defaultPadding * width * 2.0);
        // muV is the gap between neighbouring cells. A row of size cells has size - 1 such gaps.
        int muV = (int) (width * defaultMultiple);
        
		// Integer division drops any leftover pixels.
		return (width - paddingV - muV * (size - 1)) / size;
	}
	/**
	 * サイズ毎の寸法をリソースから読み込む
	 */
	private void loadDimensions(int size) {
		boolean isTablet = KreaderBaseActivity.sIsTablet;
		// Tablet and phone branches read the same resource sequence, matched up by position:
		// tablet sizes 2, 4, 6, 8 and 10 use the same resources as the phone's LARGEST, LARGE,
		// MEDIUM, SMALL and SMALLEST codes. Sizes 12 and 14 exist only on tablets.
		if (isTablet) {
			if (size == 2) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165735);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165577);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165411);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165674);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165788);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165559);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165534);
			} else if (size == 4) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165736);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165578);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165412);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165674);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165789);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165559);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165535);
			} else if (size == 6) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165737);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165579);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165413);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165675);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165790);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165560);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165536);
			} else if (size == 8) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165738);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165580);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165414);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165676);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165791);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165561);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165537);
			} else if (size == 10) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165739);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165581);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165415);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165677);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165792);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165562);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165538);
			} else if (size == 12) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165740);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165582);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165416);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165678);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165793);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165563);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165539);
			} else if (size == 14) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165741);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165583);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165417);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165679);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165794);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165564);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165540);
			}
		} else {
			// The phone branch compares against display-size codes, while the other methods
			// compare phone sizes against the literals 1 to 5.
			if (size == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST)) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165735);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165577);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165411);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165674);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165788);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165559);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165534);
			} else if (size == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGE)) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165736);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165578);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165412);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165674);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165789);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165559);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165535);
			} else if (size == BookshelfDisplaySize.toCode(BookshelfDisplaySize.MEDIUM)) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165737);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165579);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165413);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165675);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165790);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165560);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165536);
			} else if (size == BookshelfDisplaySize.toCode(BookshelfDisplaySize.SMALL)) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165738);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165580);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165414);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165676);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165791);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165561);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165537);
			} else if (size == BookshelfDisplaySize.toCode(BookshelfDisplaySize.SMALLEST)) {
				metrics.innerPadding = context.getResources().getDimensionPixelSize(2131165739);
				metrics.labelMargin = context.getResources().getDimensionPixelSize(2131165581);
				metrics.labelGap = context.getResources().getDimensionPixelSize(2131165415);
				metrics.labelSize = context.getResources().getDimensionPixelSize(2131165677);
				metrics.iconSize = context.getResources().getDimensionPixelSize(2131165792);
				metrics.iconMargin = context.getResources().getDimensionPixelSize(2131165562);
				metrics.badgeSize = context.getResources().getDimensionPixelSize(2131165538);
			}
		}
	}
	
	/**
	* 各種寸法の計算
	*/
    public void calculateLayout(int size) {
        // 画面サイズを取得
        int width = LayoutUtils.getUsableWidth(windowManager);

        // Computed first because the non-tablet coverHeight below is derived from it.
        metrics.itemWidth = getItemWidth(size);
        
        loadDimensions(size);
        
        // レイアウト作業変数
        metrics.bottomPadding = getMarginFor(size);
        // Order matters here: bottomPadding must be assigned on the line above before this reads
        // it.
        metrics.topPadding = getBottomSpace(size);
        // タブレットサイズの2つ幅だけ特殊処理
        boolean isTablet = KreaderBaseActivity.sIsTablet;
        if (isTablet && size == 2) {
            int paddingV = (int) (width * 0.47);
            metrics.totalHeight = metrics.coverHeight = (paddingV * (100 + 41) / 100) / 2;
        	metrics.totalHeight = metrics.coverHeight + (int) (width * 0.02) / 2;
            metrics.cornerRadius = LayoutUtils.dpToPx(context, 4);
        	
        	metrics.topMargin = spacingFor(size);
        	metrics.sideMargin = spacingFor(size);
        } else {
        	if (size != 1) {
	            // The cover keeps a 100:141 width-to-height ratio. An itemWidth of 302 gives
	            // 302*141/100 = 425.
	            metrics.coverHeight = (metrics.itemWidth * (100 + 41) / 100);
	        	// The cell's height is the cover plus the padding stack from getBottomSpace.
	        	metrics.totalHeight = metrics.coverHeight + metrics.topPadding;
	        	metrics.cornerRadius = LayoutUtils.dpToPx(context, 4);
	        	
	        	metrics.topMargin = spacingFor(size);
	        	metrics.sideMargin = spacingFor(size);
        	} else {
	            // Size 1 ignores itemWidth and sizes from 47% of the screen width. For width 1080:
	            // paddingV = 507, coverHeight = 714, and totalHeight = 714 + (int)21.6 = 735.
	            int paddingV = (int) (width * 0.47);
            	metrics.coverHeight = paddingV * (100 + 41) / 100;
	        	metrics.totalHeight = metrics.coverHeight + (int) (width * 0.02);
	        	metrics.cornerRadius = LayoutUtils.dpToPx(context, 4);
	        	
	        	metrics.topMargin = spacingFor(size);
	        	metrics.sideMargin = spacingFor(size);
        	}
        }
    }
	
	/**
	 * Called from setDisplayMode after displayMode and selected are updated, so implementations
	 * can read both.
	 */
	protected abstract void refreshDisplay();
	/**
	 * Receives the selection state after it has been flipped, before the listener hears about it.
	 */
	protected abstract void onToggleSelected(BookInfoSource book, Boolean selected);
	
	@Override
	public void onClick(View v) {
		// This flag suppresses exactly one click: it is cleared here and the click is dropped. The
		// two edit-mode flags below block clicks without being cleared.
		if (BookshelfAdapter4.sEnabled) {
			// フラグが立っていれば今回のクリックは無視してフラグを戻す
			BookshelfAdapter4.sEnabled = false;
			return;
		} else if (BookshelfViewPagerActivity.editModeActive) {
			return;
		} else if (BookshelfViewPagerActivity.editModeLocked) {
			return;
		}
		
		if (displayMode != DisplayMode.EDIT) {
			// 編集でない場合
			if (bookClickListener != null) {
				// Opening needs both a listener and a book; otherwise the click has no effect.
				if (book != null) bookClickListener.onBookOpened(book);
			}
		} else {
			// 編集の場合
			selected = !selected;
			// The toggle and the subclass callback happen even when no listener is set.
			onToggleSelected(book, selected);
			if (bookClickListener != null) {
				bookClickListener.onBookToggled();
			}
		}
	}
	
	public void setDisplayMode(DisplayMode mode) {
		this.displayMode = mode;
		
		// Leaving edit mode clears selection before the refresh so the cell redraws unselected.
		// Entering EDIT keeps whatever selection was already there.
		if (DisplayMode.NORMAL == mode) {
			selected = false;
			refreshDisplay();
		} else {
			refreshDisplay();
		}
	}
	
	public void setOnBookClickListener(BookClickListener l) {
		bookClickListener = l;
	}
	
	/**
	 * onBookOpened fires in NORMAL mode and onBookToggled fires after each edit-mode toggle.
	 */
	public interface BookClickListener {
		public void onBookToggled();
		public void onBookOpened(BookInfoSource book);
	}
	
}
