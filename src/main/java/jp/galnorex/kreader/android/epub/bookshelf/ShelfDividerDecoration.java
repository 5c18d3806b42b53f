package jp.galnorex.kreader.android.epub.bookshelf;

import app.bookshelf.ui.BookInfoSource;

import app.bookshelf.ui.BookshelfDisplaySize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.galnorex.kreader.android.epub.support.LayoutUtils;

public class ShelfDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider = null;
    private int spanCount;
    private int screenWidth;
    private Paint dividerPaint;

    private int bottomSpacing = 0;
    private int itemGap = 0;
    private int edgeMargin = 0;  // 좌우 여백
    private int itemWidth = 0;   // 아이템 너비

    private List items;

    /**
     * The divider stays null until setDivider is called, so group offsets and lines are skipped
     * until then.
     */
    ShelfDividerDecoration(Context context, int spanCount, List items) {
        this.spanCount = spanCount;
        this.items = items;
        calculateSizes(context, spanCount);

        dividerPaint = new Paint();
        // 그리드 선 색상 설정
        dividerPaint.setColor(Color.parseColor("#26000000"));  // 매우 연한 검은색 (약 15% 불투명도)
        // 안티앨리어싱 적용
        dividerPaint.setAntiAlias(true);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Negative positions get no offset, so outRect stays as passed in.
        if (position < 0) {
            return;
        }

        // View 타입에 따라 처리
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof BookshelfAdapter4.BookViewHolder) {
            // 책 아이템: 여백을 적용하지 않는다
            return;
        } else if (viewHolder instanceof BookshelfAdapter4.GroupViewHolder) {
            // 그룹 텍스트: 구분선 공간만 확보
            if(divider != null) {
                // A negative top offset pulls the group row up by the divider height. Without a
                // divider the group row gets no offset at all.
                outRect.set(0, -divider.getIntrinsicHeight(), 0, 0); // 구분선 공간 확보
            }
            return;
        }

        /* 가로 간격 */
        int left = 0;
        int right = 0;

        // 1. 빈 화면은 간격 절반만큼 오른쪽 여백을 줄인다
        int halfGap = 0;
        // Only the empty notice has its right offset cut by half a gap. Other rows keep halfGap at
        // 0.
        if (viewHolder instanceof BookshelfAdapter4.EmptyViewHolder) {   // 빈 화면 처리
            halfGap = itemGap/2;
        }

        // 2. 빈 책 정보 index 얻기
        int emptyIndex = -1;
        // Every element must be a Book, or the cast fails. The first EmptyBookInfo found sets the
        // index.
        for (Object element : items) {
            BookInfoSource item = (BookInfoSource) element;
            if (item instanceof EmptyBookInfo) {
                emptyIndex = items.indexOf(item);
                break;
            }
        }

        // 3. 빈 책 정보 이후의 위치는 빈 책 정보가 한 행을 차지한 것으로 조정
        if (emptyIndex != -1 && position > emptyIndex) {
            // The empty-book entry fills a whole row, so later positions shift by spanCount - 1.
            // With 3 columns and the empty entry at 2, position 4 is treated as 6 (column 2).
            position = position + spanCount - 1;
        }

        // 4. left, right 설정

        // 열 위치 계산
        int col = (position - 1) % spanCount;

        // Java matches the case labels whatever order they are written in, so each inner default
        // only takes a column that no case names. For 3 columns that is column 1; for 4 columns,
        // column 2; for 5 columns, column 3.
        switch (spanCount) {
            case 1:  // 1열
                left = edgeMargin;
                right = edgeMargin;
                break;

            case 3:  // 3열
                switch (col) {
                    case 0:  // 좌측
                        left = edgeMargin;
                        right = itemGap/3;
                        break;
                    default:  // 센터
                        left = itemGap * 2 / 3;
                        right = itemGap * 2 / 3;
                        break;
                    case 2:  // 우측
                        left = itemGap/3;
                        right = edgeMargin;
                        break;
                }
                break;

            case 4:  // 4열
                // 중앙 두 열에 배분할 남은 공간
                int centerSpace = screenWidth / 2 - edgeMargin - itemWidth - itemWidth;
                switch (col) {
                    case 0:  // 좌측 끝
                        left = edgeMargin - itemGap;
                        right = 0;
                        break;
                    case 1:  // 중앙 왼쪽
                        left = centerSpace - centerSpace / 3;
                        right = centerSpace / 3;
                        break;
                    default:  // 중앙 오른쪽
                        left = centerSpace / 3;
                        right = centerSpace - centerSpace / 3;
                        break;
                    case 3:  // 우측 끝
                        left = 0;
                        right = edgeMargin - itemGap;
                        break;
                }

                break;

            case 5:  // 5열
                switch (col) {
                    case 0:  // 좌측 첫번째
                        // 열 너비에서 아이템 너비와 간격 절반을 뺀 값
                        left = (screenWidth / spanCount) - itemWidth - (itemGap/2);
                        right = 0;
                        break;
                    case 1:  // 중앙 왼쪽
                        left = itemGap / 2 * 3 / 2;
                        right = itemGap / 2 / 2;
                        break;
                    case 2:  // 중앙
                        left = itemGap/2;
                        right = itemGap/2;
                        break;
                    default:  // 중앙 오른쪽
                        left = itemGap / 2 / 2;
                        right = itemGap / 2 * 3 / 2;
                        break;
                    case 4:  // 우측 끝
                        // 열 너비에서 아이템 너비와 간격 절반을 뺀 값
                        left = 0;
                        right = (screenWidth / spanCount) - itemWidth - (itemGap/2);
                        break;
                }
                break;

            default:
                if (col == 0) {  // 좌측 끝
                    left = edgeMargin;
                    right = itemGap / 2;
                } else if (col == spanCount - 1) {  // 우측 끝
                    left = itemGap / 2;
                    right = edgeMargin;
                }
                break;
        }

        // 5. 최대 열 수의 빈 화면은 가로 여백을 가지지 않는다.
        if (viewHolder instanceof BookshelfAdapter4.EmptyViewHolder) {    // 빈 화면 처리
            // At the largest span code the empty notice gets only bottom spacing, with no side
            // offsets.
            if (spanCount == BookshelfDisplaySize.toCode(BookshelfDisplaySize.LARGEST)) {   // 가로 여백 0
                outRect.set(0, 0, 0, bottomSpacing);
            } else {
                outRect.set(left, 0, right - halfGap, bottomSpacing);
            }

        } else {
            outRect.set(left, 0, right - halfGap, bottomSpacing);
        }

    }

    /**
     * The index of the first EmptyBookInfo in items, or -1 when there is none.
     */
    static int firstEmptyIndex(List items) {
        for (Object element : items) {
            if (element instanceof EmptyBookInfo) {
                return items.indexOf(element);
            }
        }
        return -1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // 구분선 위치 계산
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        // 빈 책 정보 index 얻기
        int emptyIndex = firstEmptyIndex(items);

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;

            // View 타입 확인
            RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(parent.getChildAt(i));

            // With no divider set, nothing is drawn for any child.
            if(divider == null) {
                return;
            }

            // 책 아이템과 그룹 텍스트에는 구분선을 그리지 않는다.
            boolean shouldDraw = true;
            if (viewHolder instanceof BookshelfAdapter4.BookViewHolder) {   // 책 아이템
                shouldDraw = false;
            } else if (viewHolder instanceof BookshelfAdapter4.GroupViewHolder) {    // 그룹
                shouldDraw = false;
            }

            if (shouldDraw) {
                int bottom = top + divider.getIntrinsicHeight();

                // 구분선을 그려야 할 모든 조건을 명확하게 나열
                boolean shouldDrawDivider = false;

                // 1열 모드: 모든 아이템에 구분선을 그린다.
                if (spanCount == 1) {
                    shouldDrawDivider = true;
                }
                // 그 외 모드(2열 이상): 행의 첫 아이템일 때만 그린다 (어댑터 위치 기준, 빈 책 정보 이후는 열 위치를 조정).
                else {
                    int position = parent.getChildAdapterPosition(child);
                    if (emptyIndex != -1 && position > emptyIndex) {
                        position = position + spanCount - 1;
                    }
                    if (position % spanCount == 1) {
                        shouldDrawDivider = true;
                    }
                }

                if (shouldDrawDivider) {
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }

    }

    /**
     * Span counts outside 1 to 5 keep the previous margins, which start at 0. This must run before
     * offsets are computed.
     */
    void calculateSizes(Context context, int spanCount) {
        // 화면 너비 계산
        screenWidth = LayoutUtils.getScreenWidth(context);;
        this.spanCount = spanCount;

        switch (spanCount) {
            case 2:
                edgeMargin = (int)(screenWidth * 0.06);
                itemGap = (int)(screenWidth * 0.05);
                bottomSpacing = (int)(screenWidth * 0.1);
                break;
            case 3:
                edgeMargin = (int)(screenWidth * 0.04);
                itemGap = (int)(screenWidth * 0.04);
                bottomSpacing = (int)(screenWidth * 0.09);
                break;
            case 4:
                edgeMargin = (int)(screenWidth * 0.05);
                itemGap = (int)(screenWidth * 0.02);
                bottomSpacing = (int)(screenWidth * 0.075);
                break;
            case 5:
                edgeMargin = (int)(screenWidth * 0.035);
                itemGap = (int)(screenWidth * 0.02);
                bottomSpacing = (int)(screenWidth * 0.06);
                break;
            case 1:
                edgeMargin = (int)(screenWidth * 0.02);
                itemGap = (int)(screenWidth * 0.02);
                bottomSpacing = (int)(screenWidth * 0.12000000000000001);
                break;
        }

        if (spanCount == 2) {
            // Two columns subtract only half a gap. Width 1000 gives edge 60 and gap 50, so item =
            // (1000 - 120 - 25) / 2 = 427.
            itemWidth = (screenWidth - (2 * edgeMargin) - (itemGap / 2 * (spanCount - 1))) / spanCount;
        } else {
            // Width 1000 with 3 columns gives edge 40 and gap 40, so item = (1000 - 80 - 80) / 3 =
            // 280.
            itemWidth = (screenWidth - (2 * edgeMargin) - (itemGap * (spanCount - 1))) / spanCount;
        }
    }

    void setDivider(Drawable divider) {
        this.divider = divider;
    }
}
