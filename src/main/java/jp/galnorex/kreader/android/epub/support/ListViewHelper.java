/*
 * Abstracts a list view for selection handling. It covers the visible range, child views and list
 * bounds, and maps offsets or touch events to positions. It can also set, clear or test a
 * position's selection.
 */
package jp.galnorex.kreader.android.epub.support;

import android.view.MotionEvent;
import android.view.View;

public interface ListViewHelper {

    int getFirstVisiblePositionUi();

    int getLastVisiblePositionUi();

    View getChildAtPosition(int index);

    int getListViewTop();

    int getListViewHeight();

    int positionForOffset(int top, int height);

    void setPointSelectionUi(int position);

    void clearSelection();

    int pointToPosition2(MotionEvent event);

    boolean isPositionSelectable(int position);
}
