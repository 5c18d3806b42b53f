/*
 * Creates the cells for a book grid whose span widths depend on view type and tree depth. The span
 * lookup reads the adapter's items at each position as BookTreeNode. onCreateViewHolder picks a
 * cell class by view type and, for type 3 and the default case, by the shelf's default layout
 * name. Each view is wrapped in a BookListAdapter.BookViewHolder.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyBookLagerGridAdapter extends BookListAdapter {
    public MyBookLagerGridAdapter(BookListBase activity, List items) {
        super(activity, items);
    }

	@Override
	public void configureLayoutManager(GridLayoutManager aGrid) {
		aGrid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				int itemType = MyBookLagerGridAdapter.this.getItemViewType(position);
				// Types 2 and 3 are book rows. A node at depth 3 gets its span from
				// getItemSpacing. Other nodes get gridMetrics[1]. Every other type, headers
				// included, takes gridMetrics[2].
				switch(itemType){
					case 2:
					case 3:
						// The cast needs every type 2 or 3 position to hold a BookTreeNode.
						BookTreeNode dataItem = (BookTreeNode)MyBookLagerGridAdapter.this.items.get(position);
						int depth = dataItem.getDepth();
						if(depth == 3){
							// A depth-3 node must have a parent, or this throws. For example, a
							// parent with 4 children gives lastIndx 3, which is passed with the
							// node's count.
							int lastIndx = dataItem.getParent().getChildren().size() - 1;
							return MyBookLagerGridAdapter.this.getItemSpacing(dataItem.getCount(), lastIndx);
						}
						int itemSpanSize = gridMetrics[1];
						return itemSpanSize;
					default:
						itemSpanSize = gridMetrics[2];
						return itemSpanSize;
				}
			}
		});
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup aParentView, int aViewType) {
		View bookContentView = null;
		// Types 0, 1 and 4 ignore the layout name. Types 3 and default choose between two views
		// each by comparing it with the LAGER size name.
		switch(aViewType){
			case 0:
				bookContentView = new HeaderBookListCell(shelf);
				break;
			case 3:{
				// defaultLayoutName must not be null, since equals is called on it. A group (a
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
				// The default covers type 2 and any unlisted type, using the same layout-name test
				// as type 3. Here that test picks MyBookItemView or BookListItemView.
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
				// The type 4 tile is sized to the parent's width and zero height before the holder
				// wraps it.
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
