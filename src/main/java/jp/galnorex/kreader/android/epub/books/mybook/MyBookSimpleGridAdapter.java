/*
 * Creates the cells for a book grid in which every position takes gridMetrics[2] columns, whatever
 * its view type. onCreateViewHolder picks a cell class by view type and, for type 3 and the
 * default case, by the shelf's default layout name. Each view is wrapped in a
 * BookListAdapter.BookViewHolder.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyBookSimpleGridAdapter extends BookListAdapter {
    public MyBookSimpleGridAdapter(BookListBase activity, List items) {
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
		// Types 0 and 1 get the header and secondary header cells. Type 4 gets a zero-height tile.
		// Types 3 and default each choose between two views by comparing the shelf's default
		// layout name with the LAGER size name.
		switch(aViewType){
			case 0:
				bookContentView = new HeaderBookListCell(shelf);
				break;
			case 3:{
				// defaultLayoutName must not be null, since equals is called on it; a group (a
				// BookshelfItem) gets the group views, a single book the book views.
				boolean isLarge = shelf.defaultLayoutName.equals(BaseBookView.ViewSize.LAGER.toString());
				if(isLarge){
					bookContentView = new MyBookListItemView(shelf);
				} else {
					bookContentView = new MyBookTileView(shelf);
				}
				break;
			}
			default:{
				// The default covers type 2 and any unlisted type, with the same null-sensitive
				// layout-name test as type 3. When the names match it uses MyBookItemView;
				// otherwise BookListItemView.
				boolean isLarge = shelf.defaultLayoutName.equals(BaseBookView.ViewSize.LAGER.toString());
				if(isLarge){
					bookContentView = new MyBookItemView(shelf);
				} else {
					bookContentView = new BookListItemView(shelf);
				}
				break;
			}
			case 1:{
				bookContentView = new SecondaryHeaderBookListCell(shelf);
				break;
			}
			case 4:{
				// The type 4 tile is given parent width and zero height before the holder wraps
				// it, so it occupies no height unless other code resizes it.
				bookContentView = new MyBookTileView2(shelf);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						0);
				bookContentView.setLayoutParams(layoutParams);
				break;
			}
		}
        return new BookListAdapter.BookViewHolder(bookContentView);
	}
}
