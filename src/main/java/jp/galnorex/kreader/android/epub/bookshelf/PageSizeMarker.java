/*
 * Draws the overlay for one bookshelf slot on the bottom layout it inherits: a divider, a label, a
 * cover frame and a corner toggle image, each sized from bookSize. Tablets use raw size codes from
 * 2 to 14, and phones use BookshelfDisplaySize codes. refreshViews sets visibility and the frame
 * from displayMode, the book's checked flag and the static edit flags of
 * BookshelfViewPagerActivity. A tap on the toggle passes the book to an optional
 * OnMarkerClickListener.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;

import app.bookshelf.ui.BookshelfDisplaySize;
import app.bookshelf.ui.ShelfBook;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

class PageSizeMarker extends BookshelfItemView {

    private TextView labelView;
    private ImageView coverImage;
    private ImageView dividerImage;
    private ImageView toggleButton;
    protected OnMarkerClickListener listener;

    public PageSizeMarker(Context context, WindowManager windowManager, int _type, BookInfoSource book) {
        super(context, windowManager, _type, book);
        // buildLayout uses context, metrics, bookSize and bottomLayout, which the superclass
        // constructor sets, so it can only run after super.
        buildLayout(bottomLayout);
    }

    /**
     * Three steps run in order, and later steps override the toggle visibility set by earlier
     * ones. For example, a NORMAL, unchecked book outside edit mode and not locked ends with this
     * view INVISIBLE and the toggle VISIBLE, so the toggle is still not drawn.
     */
    private void refreshViews() {
        if (displayMode != BookshelfItemView.DisplayMode.NORMAL) {
            setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
        }

        // getBook() must return a ShelfBook, or this cast throws. A checked book is always shown
        // with only its cover and the alternate frame. The divider and label stay hidden.
        if (((ShelfBook) getBook()).isChecked()) {
            this.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
            dividerImage.setVisibility(View.INVISIBLE);
            labelView.setVisibility(View.INVISIBLE);

            coverImage.setBackgroundResource(2131230968);

        } else {
            // Tablets at size code 2 and the largest size use the other frame
            if ((KreaderBaseActivity.sIsTablet && bookSize == 2)
                    || bookSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST))
                coverImage.setBackgroundResource(2131230897);
            else
                coverImage.setBackgroundResource(2131230896);
        }

        // Outside edit mode, the toggle reappears unless editModeLocked is set, even for a checked
        // book that the step above hid it for.
        if (BookshelfViewPagerActivity.editModeActive ) {
            toggleButton.setVisibility(View.INVISIBLE);
            // Both branches use FIT_XY, so scale type does not depend on editModeActive.
            coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            if (!BookshelfViewPagerActivity.editModeLocked) {
                toggleButton.setVisibility(View.VISIBLE);
            } else {
                toggleButton.setVisibility(View.INVISIBLE);
            }
            coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    @Override
    protected void refreshDisplay() {
        refreshViews();
    }

    /**
     * Selection changes just recompute visibility.
     */
    @Override
    protected void onToggleSelected(BookInfoSource book, Boolean isSelected) {
        refreshViews();
    }

    protected void buildLayout(RelativeLayout layout) {

        // Children sit at the bottom of the slot. They are drawn in the order added, so the cover
        // draws over the divider and label, and the toggle is on top.
        layout.setGravity(Gravity.BOTTOM);

        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER);
        labelView.setText(2131755194);
        labelView.setTextColor(context.getResources().getColor(2131099878));

        // If bookSize matches no branch, bookDivider stays 0. The toggle then has zero size, there
        // are no side margins, and the label keeps its default text size.
        int bookDivider = 0;
        if (KreaderBaseActivity.sIsTablet) {
            if (bookSize == 2) {
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165396));
                bookDivider = context.getResources().getDimensionPixelSize(2131165384);
            } else if (bookSize == 4) {
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165398));
                bookDivider = context.getResources().getDimensionPixelSize(2131165386);
            } else if (bookSize == 6) {
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165399));
                bookDivider = context.getResources().getDimensionPixelSize(2131165387);
            } else if (bookSize == 8) {
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165400));
                bookDivider = context.getResources().getDimensionPixelSize(2131165388);
            } else if (bookSize == 10 || bookSize == 12 || bookSize == 14) {
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165401));
                bookDivider = context.getResources().getDimensionPixelSize(2131165389);
            }
        } else {
            // The phone branch uses the same dimension pairs in the same order as the tablet
            // codes: LARGEST pairs with code 2, down to SMALLEST with 10 to 14.
            if(bookSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST)) {
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165396));
                bookDivider = context.getResources().getDimensionPixelSize(2131165384);
            } else if (bookSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGE)) {
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165398));
                bookDivider = context.getResources().getDimensionPixelSize(2131165386);
            } else if (bookSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.MEDIUM)) {
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165399));
                bookDivider = context.getResources().getDimensionPixelSize(2131165387);
            } else if (bookSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.SMALL)) {
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165400));
                bookDivider = context.getResources().getDimensionPixelSize(2131165388);
            } else if (bookSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.SMALLEST)) {
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(2131165401));
                bookDivider = context.getResources().getDimensionPixelSize(2131165389);
            }
        }

        // Half the divider is used as side margins and a height cut. For example, with bookDivider
        // 20 a large slot has 10 px margins and a height of coverHeight minus 10, and the toggle
        // is raised by 10.
        int bookDividerForPaddingBottom = bookDivider / 2;
        RelativeLayout.LayoutParams layoutParams;

        // Large slots (tablet code 2 or LARGEST) span the width between the margins, while the
        // others take exactly itemWidth by coverHeight. The same sizing is repeated for the
        // divider, the label and the cover so the three overlap exactly.
        if ((KreaderBaseActivity.sIsTablet && bookSize == 2)
                || bookSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST)) {
            layoutParams = createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, metrics.coverHeight - bookDividerForPaddingBottom);

            layoutParams.leftMargin = bookDividerForPaddingBottom;
            layoutParams.rightMargin = bookDividerForPaddingBottom;
        } else {
            layoutParams = createLayoutParams(metrics.itemWidth, metrics.coverHeight);
        }
        dividerImage = new ImageView(context);
        dividerImage.setBackgroundResource(2131099936);
        layout.addView(dividerImage, layoutParams);


        if ((KreaderBaseActivity.sIsTablet && bookSize == 2)
                || bookSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST)) {
            layoutParams = createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, metrics.coverHeight - bookDividerForPaddingBottom);

            layoutParams.leftMargin = bookDividerForPaddingBottom;
            layoutParams.rightMargin = bookDividerForPaddingBottom;
        } else {
            layoutParams = createLayoutParams(metrics.itemWidth, metrics.coverHeight);
        }
        layout.addView(labelView, layoutParams);

        coverImage = new ImageView(context);

        if ((KreaderBaseActivity.sIsTablet && bookSize == 2)
                || bookSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST))
            coverImage.setBackgroundResource(2131230897);
        else
            coverImage.setBackgroundResource(2131230896);

        if ((KreaderBaseActivity.sIsTablet && bookSize == 2)
                || bookSize == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST)) {
            layoutParams = createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, metrics.coverHeight - bookDividerForPaddingBottom);

            layoutParams.leftMargin = bookDividerForPaddingBottom;
            layoutParams.rightMargin = bookDividerForPaddingBottom;
        } else {
            layoutParams = createLayoutParams(metrics.itemWidth, metrics.coverHeight);
        }

        layout.addView(coverImage, layoutParams);

        // The toggle is a square of bookDivider pixels in the top-right corner. The negative top
        // margin lifts it half its size.
        layoutParams = createLayoutParams(bookDivider, bookDivider);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0, -bookDividerForPaddingBottom, 0, 0);
        this.toggleButton = new ImageView(context);
        toggleButton.setImageResource(2131231046);
        layout.addView(toggleButton, layoutParams);
        // The listener is read at click time, so it can be set after construction. With no
        // listener, a tap does nothing.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                listener.onMarkerClick(book);
            }
        });

        // Sets the first visibility state. This must come last, since refreshViews touches all
        // four views.
        refreshViews();
    }

    /**
     * Replaces any earlier listener, and passing null turns the toggle click off.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.listener = listener;
    }

    public interface OnMarkerClickListener {
        public void onMarkerClick(BookInfoSource book);
    }


}
