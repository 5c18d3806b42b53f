/*
 * Creates the cells for a book grid in which every position takes the same number of columns.
 * configureLayoutManager gives each position gridMetrics[2] spans, whatever its view type.
 * onCreateViewHolder picks a cell class by view type and wraps it in a
 * BookListAdapter.BookViewHolder.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyBookHeaderGridAdapter extends BookListAdapter {
    public MyBookHeaderGridAdapter(BookListBase activity, List items) {
        super(activity, items);
    }

	@Override
	public void configureLayoutManager(GridLayoutManager aGrid) {
		aGrid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// same span for every view type
				return gridMetrics[2];
			}
		});
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup aParentView, int aViewType) {
		View bookContentView = null;
		// View type 0 gets the header cell, 1 the secondary header cell and 3 a BookListItemView2.
		// Type 2 and any unlisted type fall to the default.
		switch(aViewType){
			case 0:
				bookContentView = new HeaderBookListCell(shelf);
				break;
			case 3:{
				bookContentView = new BookListItemView2(shelf);
				break;
			}
			case 1:{
				bookContentView = new SecondaryHeaderBookListCell(shelf);
				break;
			}
			case 4:{
				bookContentView = new MyBookTileView2(shelf);
				// Type 4 tiles get RelativeLayout params that match the parent's width with a
				// height of zero, set before the holder wraps the view.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						0);
				bookContentView.setLayoutParams(layoutParams);
				break;
			}
			default:{
				// Type 2 and every type not listed above get BookListItemView3.
				bookContentView = new BookListItemView3(shelf);
				break;
			}
		}
        return new BookListAdapter.BookViewHolder(bookContentView);
	}
}
