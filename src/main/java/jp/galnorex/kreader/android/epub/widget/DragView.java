/*
 * A draggable card overlay for a bookshelf. It inflates a card with a title and a tinted cover,
 * then follows the finger inside its parent's bounds. On a down it notifies the DragListener and
 * caches the parent's size. Moves past the early window enlarge it to the Large layout and clamp
 * its position. An up or cancel reports a click or release, snaps the card back and shrinks it to
 * Small. Card and text sizes come from the column code and the static tablet flag, and
 * setRecyclerViewPadding reads the current card height to leave room under the list.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.bookshelf.ui.BookshelfDisplaySize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.epub.bookshelf.BookshelfItemView;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class DragView extends FrameLayout {
    /**
     * Outer margin of 12dp around the inflated card. It is also added into dragViewHeight, so the
     * reported height covers the card plus one margin.
     */
    private final int margin;
    private Context context;
    private DragListener clickListener;
    /**
     * Parent size, cached on each ACTION_DOWN and used to clamp moves. It keeps its last value
     * when the view has no parent.
     */
    private int parentHeight;
    private int parentWidth;
    /**
     * Raw screen coordinates of the last applied move, used as the base for the next delta.
     */
    private int lastX;
    private int lastY;
    /**
     * First raw point of the current gesture. A value of 0 means it is not yet captured, and it is
     * reset to 0 on release.
     */
    private int startX;
    private int startY;
    long downTime;
    long moveTime;
    /**
     * Set when a move is applied after the 500 ms window. A release with this set fires onRelease
     * but not onClick.
     */
    boolean dragged ;
    private CardView cardView;
    private TextView titleView;
    private ImageView coverView;
    /**
     * Card size from the latest layoutLarge or layoutSmall, read by setRecyclerViewPadding and the
     * getters.
     */
    private int dragViewWidth;
    private int dragViewHeight;
    private int column;
    private RecyclerView recyclerView;
    private int footHeight;
    /**
     * Book count from setShelfBookCount; at 1000 or more, touches are consumed without effect.
     */
    private int shelfBookCount;
    /**
     * Guards status 2 in setDragState so the Large layout is applied only once per drag, until
     * status 1 clears it.
     */
    boolean inProgress = false;

    public enum ViewSize {
        Large,
        Small
    }
    /**
     * Callbacks come in gesture order: start on down, onMove with raw coordinates after each
     * applied move, then onClick (only for an up with no drag) followed by onRelease.
     */
    public interface DragListener {

        void start();
        void onMove(int x, int y);
        void onRelease();
        void onClick();
        
    }
    public DragView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.startX = 0;
        this.recyclerView = null;
        this.context = context;
        margin = LayoutUtils.dpToPx(getContext(), 12);
        // Inflated without a parent, so the FrameLayout params below, with their margins, apply
        // when it is added.
        View view = LayoutInflater.from(context).inflate(2131493006, null);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);

        addView(view, layoutParams);
        // Must follow addView, since findViewById searches this view's children.
        bindViews();
    }
    /**
     * Large keeps the top quarter of the height free and sizes the cover from the remaining three
     * quarters: a height of 400 gives coverSize 300, so the cover is 100 wide by 150 high. Small
     * uses one dimension for both sides. This reads dragViewHeight, so callers set it first.
     */
    private void sizeCover(ViewSize size){
        LinearLayout.LayoutParams coverLayoutParams = (LinearLayout.LayoutParams) coverView.getLayoutParams();
        switch (size){
            case Large:
                float coverSize = dragViewHeight - dragViewHeight / 4.0f;
                coverLayoutParams.width = (int)(coverSize/3.0f);
                coverLayoutParams.height = (int)(coverSize/2.0f);
                break;

            case Small:
                coverLayoutParams.width = (int)getResources().getDimension(2131165377);
                coverLayoutParams.height = (int)getResources().getDimension(2131165377);
                break;
        }
        coverView.setLayoutParams(coverLayoutParams);
    }
    // Text size dimension resource for the given size and column code
    private int getSizeDimenRes(ViewSize size)
    {
        int resInt = 0;
        // The tablet codes pair with the phone codes: phone 1, 2, 3–4 and 5 pick the same
        // dimensions as tablet 2, 4, 6–8 and 10–14. Any other column code leaves the result at 0.
        if(!KreaderBaseActivity.sIsTablet) {
            switch (size) {
                case Large:
                    switch (column) {
                        case 1:
                            resInt = 2131165372;
                            break;
                        case 2:
                            resInt = 2131165374;
                            break;
                        case 3:
                        case 4:
                            resInt = 2131165373;
                            break;
                        case 5:
                            resInt = 2131165371;
                            break;
                    }
                    break;
                case Small:
                    resInt = 2131165378;
                    break;


            }
        }else{
            switch (size) {
                case Large:
                    switch (column) {
                        case 2:
                            resInt = 2131165372;
                            break;
                        case 4:
                            resInt = 2131165374;
                            break;
                        case 6:
                        case 8:
                            resInt = 2131165373;
                            break;
                        case 10:
                        case 12:
                        case 14:
                            resInt = 2131165371;
                            break;
                    }
                    break;
                case Small:
                    resInt = 2131165378;
                    break;
            }

        }
        return resInt;
    }

    /**
     * Measures the title with no constraints, then sets its top margin so the title's vertical
     * center sits a quarter of the way down the card: a height of 400 and a 40px title give
     * ceil(100 − 20) = 80.
     */
    private void adjustTitleMargin(){
        LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        titleView.measure(w, h);
        titleLayoutParams.topMargin = (int)Math.ceil(dragViewHeight / 4.0f - titleView.getMeasuredHeight() / 2.0f);
        titleView.setLayoutParams(titleLayoutParams);
    }
    /**
     * Tints the cover using SRC_IN, so only the drawable's opaque shape takes the color; alpha is
     * forced to full first. Without a drawable nothing changes.
     */
    private void tintCover(){

        int setColor = ContextCompat.getColor(context, 2131099727);
        Drawable d = coverView.getDrawable();
        if(d == null){
            return;
        }
        d.setAlpha(255);
        d.setColorFilter(new PorterDuffColorFilter(setColor, PorterDuff.Mode.SRC_IN));
        coverView.setImageDrawable(d);
    }

    private void bindViews(){
        cardView =  findViewById(2131297272);
        titleView = findViewById(2131297979);
        coverView = findViewById(2131297350);
        tintCover();


    }

    /**
     * Width comes from the column, and height is a 141/100 ratio plus the margin. Height is set
     * before adjustTitleMargin and sizeCover because both read it.
     */
    private void layoutLarge(){
        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
        dragViewWidth = LayoutUtils.getColumnWidth(column, getContext());
        if(KreaderBaseActivity.sIsTablet && column == 2) {
            // Tablet two-column case: 47% of the screen width is scaled by 141/100, the margin is
            // added, and the sum is halved. With a 1080px screen and a 36px margin, 507.6 × 1.41 +
            // 36 truncates to 751, and halving gives 375.
            dragViewHeight = (int) (LayoutUtils.getScreenWidth(getContext()) * 0.47 * 141 / 100 + margin)/2;
            cardView.setCardBackgroundColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(getSizeDimenRes(ViewSize.Large)));
            titleView.setText(getResources().getString(2131755196));
        }else if(BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST) == column){
            // Here the cast truncates 47% of the screen width before the ratio is applied: 1080px
            // gives 507, and 507 × 141 / 100 = 714, plus the margin.
            dragViewHeight = (int) (LayoutUtils.getScreenWidth(getContext()) * 0.47) * 141 / 100 + margin;
            cardView.setCardBackgroundColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(getSizeDimenRes(ViewSize.Large)));
            titleView.setText(getResources().getString(2131755196));
        }else{
            // Integer math: a 300px column gives 423 plus the margin.
            dragViewHeight = dragViewWidth * 141 / 100 + margin;
            cardView.setCardBackgroundColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(getSizeDimenRes(ViewSize.Large)));
            titleView.setText(getResources().getString(2131755195));
        }
        layoutParams.width = dragViewWidth;
        layoutParams.height = dragViewHeight;
        adjustTitleMargin();
        sizeCover(ViewSize.Large);
        cardView.setLayoutParams(layoutParams);
    }
    /**
     * Picks the wider or narrower fixed dimensions using the same condition as the first two
     * branches of layoutLarge. dragViewHeight adds the margin, while the card itself gets only the
     * dimension.
     */
    private void layoutSmall(){
        ViewGroup.LayoutParams smallParams = cardView.getLayoutParams();
        if((KreaderBaseActivity.sIsTablet && column == 2) || BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST) == column){
            smallParams.width = (int) getResources().getDimension(2131165380);
            smallParams.height = (int) getResources().getDimension(2131165376);
        }else{
            smallParams.width = (int) getResources().getDimension(2131165379);
            smallParams.height = (int) getResources().getDimension(2131165375);
        }
        dragViewWidth = (int)smallParams.width;
        dragViewHeight = (int)smallParams.height + margin;
        cardView.setCardBackgroundColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(getSizeDimenRes(ViewSize.Small)));
        titleView.setText(getResources().getString(2131755195));
        adjustTitleMargin();
        sizeCover(ViewSize.Small);
        cardView.setLayoutParams(smallParams);
    }
    /**
     * True when both axes moved 10px or less between the two points.
     */
    private boolean isTapMovement(float mCurX, float mCurY, float mPreX, float mPreY) {
        float xDiff = Math.abs((mCurX) - mPreX); // 計算分別在於X和Y軸所移動之距離
        float yDiff = Math.abs((mCurY)- mPreY);
        if (xDiff <= 10 && yDiff <= 10) return true;
        return false;
    }
    /**
     * Status 2 lays out once, and later status 2 calls return early while inProgress holds. Status
     * 1 always lays out and clears the flag. Other status values do nothing.
     */
    public void setDragState(ViewSize size, int dragStatus){
        if ( 2 == dragStatus) {
            if(inProgress == true)
                return;
            else
                inProgress = true;
            switch(size){
                case Large:
                    layoutLarge();
                    break;
                case Small:
                    layoutSmall();
                    break;
            }
        } else if (1 == dragStatus) {
            inProgress = false;
            switch (size) {
                case Large:
                    layoutLarge();
                    break;
                case Small:
                    layoutSmall();
                    break;
            }
        }
    }
    public int getDragViewHeight(){
        return this.dragViewHeight;
    }
    public int getDragViewWidth(){
        return this.dragViewWidth;
    }
    /**
     * Zeroing the translation also undoes setX/setY, since those set translation relative to the
     * laid-out position.
     */
    public void resetPosition() {
        setTranslationX(0);
        setTranslationY(0);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All event handling is synchronized on the view. Select mode, or a count of 1000 or more,
        // consumes the event without acting on it.
        synchronized (this) {
            if (true == BookshelfViewPagerActivity.isSelectMode) {
                return true;
            }
            if (shelfBookCount >= 1000) {
                return true;
            }
            final int x = (int) event.getRawX();
            final int y = (int) event.getRawY();

            // Captures the gesture's first raw point. startX is cleared on release, so the next
            // gesture captures it again.
            if (0 == this.startX) {
                this.startX = x;
                this.startY = y;
            }
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                dragged = false;
                if (this.clickListener != null)
                    this.clickListener.start();

                lastX = x;
                lastY = y;
                // Without a parent it returns before caching a size, keeping the previous values
                // for clamping.
                ViewParent viewParent = getParent();
                if (viewParent == null) {
                    return true;
                }
                ViewGroup viewGroup = (ViewGroup) getParent();
                parentHeight = viewGroup.getHeight();
                parentWidth = viewGroup.getWidth();
                break;

            case MotionEvent.ACTION_MOVE:
                moveTime = System.currentTimeMillis();
                // Within 500 ms of the down, this compares the start point with lastX/lastY, which
                // change only after a move is applied. While none has been applied, the move is
                // skipped, and a move applied here does not set dragged.
                if((moveTime - downTime)<=500){
                    boolean singleTap = isTapMovement(this.startX, this.startY, lastX, lastY);
                    if(singleTap){
                        break;
                    }
                    // Switches to Large on the first applied move; the inProgress guard turns
                    // repeat calls into no-ops.
                    setDragState(DragView.ViewSize.Large, 2);
                    int dx = x - lastX;
                    int dy = y - lastY;

                    // Clamps the new position inside the parent: with parentWidth 1080 and a width
                    // of 300, a desX of 900 becomes 780, and negative values become 0.
                    float desX = getX() + dx;
                    float desY = getY() + dy;
                    // 邊界檢查
                    if (desX < 0) {
                        desX = 0;
                    } else if (desX > (parentWidth - getWidth())) {
                        desX = (parentWidth - getWidth());
                    }


                    if (desY < 0) {
                        desY = 0;
                    } else if ((desY + getHeight()) > parentHeight) {
                        desY = parentHeight - getHeight();
                    }

                    setX(desX);
                    setY(desY);

                    lastX = x;
                    lastY = y;
                    if (this.clickListener != null) this.clickListener.onMove(lastX, lastY);
                    break;
                }

                // After 500 ms any move counts as a drag, so the release will skip onClick.
                dragged=true;
                setDragState(DragView.ViewSize.Large, 2);
                int dx = x - lastX;
                int dy = y - lastY;

                float desX = getX() + dx;
                float desY = getY() + dy;
                // 邊界檢查
                if (desX < 0) {
                    desX = 0;
                } else if (desX > (parentWidth - getWidth())) {
                    desX = (parentWidth - getWidth());
                }


                if (desY < 0) {
                    desY = 0;
                } else if ((desY + getHeight()) > parentHeight) {
                    desY = parentHeight - getHeight();
                }

                setX(desX);
                setY(desY);

                lastX = x;
                lastY = y;
                if (this.clickListener != null) this.clickListener.onMove(lastX, lastY);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // onClick fires only for a real ACTION_UP without a drag, never for CANCEL;
                // onRelease fires for both.
                if (!dragged && this.clickListener != null && event.getAction() == MotionEvent.ACTION_UP) this.clickListener.onClick();
                if (this.clickListener != null) this.clickListener.onRelease();
                // Snaps back, clears startX and returns to Small with status 1, which also clears
                // inProgress.
                resetPosition();
                this.startX = 0;
                this.setDragState(ViewSize.Small, 1);

                break;

        }

        // Always consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }
    }

    public void setClickListener(DragListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The column must be set before any layout, since sizes are derived from it. This also applies
     * the Small layout at once.
     */
    public void setColumn(int column) {
        this.column = column;
        this.setDragState(DragView.ViewSize.Small, 1);
    }
    /**
     * Bottom padding used by setRecyclerViewPadding.
     */
    public void setFootHeight(int height){
        this.footHeight = height;
    }
    public void setRecyclerView(RecyclerView recyclerView){
        this.recyclerView = recyclerView;
    }
    /**
     * Needs setRecyclerView with an adapter attached. One item or fewer pads by footHeight; modes
     * other than NORMAL pad by the current dragViewHeight. NORMAL pads by 20% of the screen height
     * plus footHeight, so a 2000px screen and a footHeight of 100 give 500.
     */
    public void setRecyclerViewPadding(BookshelfItemView.DisplayMode mode) {
        int recyclerItemCount = this.recyclerView.getAdapter().getItemCount();
        if(recyclerItemCount <= 1){

            this.recyclerView.setPadding(0, 0, 0, footHeight);
        }else {

            if (BookshelfItemView.DisplayMode.NORMAL != mode)
                this.recyclerView.setPadding(0, 0, 0, dragViewHeight);
            else
                this.recyclerView.setPadding(0, 0, 0, (int) (LayoutUtils.getScreenHeight(this.context) * 0.2) + footHeight);
        }
    }

    public void setShelfBookCount(int count) {
        this.shelfBookCount = count;
    }
}
