/*
 * Shows a bookshelf action menu as a popup window with seven text rows: select all, deselect all,
 * change read status, copy, download, clear data and delete. The constructor inflates the layout,
 * finds and tints the rows, wires the click listeners and sets the initial enabled state from
 * allItems, selectedItems and totalCount. Select-all and deselect-all forward their action to the
 * ActionHandler, then read both lists back from it, rebuild the ShelfBook subset and redraw the
 * rows, so the popup stays open. The other rows dismiss the popup and then forward their action.
 * Enabled state depends on whether items are ShelfBook entries and on availability and sample
 * checks.
 */
package app.dialog;

import app.bookshelf.ui.BookInfoSource;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;

public class BookshelfActionPopup extends PopupWindow {

	/**
	 * SELECT_ALL and DESELECT_ALL are sent while the popup stays open; every other value is sent
	 * only after dismiss().
	 */
	public enum PopupAction {
		SELECT_ALL,
		DESELECT_ALL,
		CHANGE_READ_STATUS,
		COPY,
		DOWNLOAD,
		CLEAR_DATA,
		DELETE
	}


	/**
	 * performAction is called from the row listeners; after SELECT_ALL or DESELECT_ALL the popup
	 * calls getAllItems and getSelectedItems to replace its own lists, so these must already
	 * reflect the action.
	 */
	public interface ActionHandler {
		List getSelectedItems();
		List getAllItems();
		void performAction(PopupAction action);
	}

	private ActionHandler actionHandler;
	private Context context;

	private TextView selectAllView;
	private TextView deselectAllView;
	private TextView changeStatusView;
	private TextView copyView;
	private TextView downloadView;
	private TextView clearDataView;
	private TextView deleteView;

	private List allItems;
	private List selectedItems;
	/**
	 * Rebuilt by collectShelfBooks from allItems; updateButtons compares its size with allItems to
	 * detect lists made only of ShelfBook entries.
	 */
	private List shelfBooks = new ArrayList();
	private int totalCount;

	/**
	 * allItems holds every item, selectedItems the selected ones, and totalCount the count that
	 * decides between select-all and deselect-all. List elements must be BookInfoSource, or the
	 * casts fail.
	 */
	public BookshelfActionPopup(Context context, List allItems, List selectedItems, int totalCount) {
		super(context);
		this.context = context;
		this.allItems = allItems;
		this.selectedItems = selectedItems;
		this.collectShelfBooks();
		this.totalCount = totalCount;
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE
		);
		View v = inflater.inflate(R.layout.popup_bookshelf_action, null);
		this.setContentView(v);
		this.setWidth(-2);
		this.setHeight(-2);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(null);
		this.setAnimationStyle(R.style.PopupMenuAnimation);
		this.update();
		this.selectAllView = (TextView) v.findViewById(R.id.select_all_action);
		this.deselectAllView = (TextView) v.findViewById(R.id.deselect_all_action);
		this.changeStatusView = (TextView) v.findViewById(R.id.change_status_action);
		this.copyView = (TextView) v.findViewById(R.id.copy_action);
		this.downloadView = (TextView) v.findViewById(R.id.download_action);
		this.clearDataView = (TextView) v.findViewById(R.id.clear_data_action);
		this.deleteView = (TextView) v.findViewById(R.id.delete_action);
		// Must follow the findViewById calls, because tintIcons and the state updates dereference
		// every row view.
		this.tintIcons();
		this.setupListeners();
		// Runs after collectShelfBooks so updateButtons sees the ShelfBook subset; it needs no
		// handler, unlike the listeners.
		this.updateSelectionState();
	}

	// Keeps only the ShelfBook entries of allItems.
	private void collectShelfBooks() {
		this.shelfBooks.clear();
		Iterator iter = this.allItems.iterator();
		while(iter.hasNext()) {
			BookInfoSource item = (BookInfoSource)iter.next();
			if(item instanceof ShelfBook) {
				this.shelfBooks.add(item);
			}
		}
	}

	private void tintIcons() {
		int tintColor = ContextCompat.getColor(this.context, R.color.icon_tint);

		// SRC_IN keeps each drawable's shape and alpha but paints it in tintColor; null slots are
		// compound drawable positions with no icon.
		Drawable[] selectAllDrawables = this.selectAllView.getCompoundDrawablesRelative();
		for(int idx = 0; idx < selectAllDrawables.length; ++idx) {
			Drawable drawable = selectAllDrawables[idx];
			if(drawable != null) {
				drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
			}
		}

		Drawable[] deselectAllDrawables = this.deselectAllView.getCompoundDrawablesRelative();
		for(int idx = 0; idx < deselectAllDrawables.length; ++idx) {
			Drawable drawable = deselectAllDrawables[idx];
			if(drawable != null) {
				drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
			}
		}

		Drawable[] changeStatusDrawables = this.changeStatusView.getCompoundDrawablesRelative();
		for(int idx = 0; idx < changeStatusDrawables.length; ++idx) {
			Drawable drawable = changeStatusDrawables[idx];
			if(drawable != null) {
				drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
			}
		}

		Drawable[] copyDrawables = this.copyView.getCompoundDrawablesRelative();
		for(int idx = 0; idx < copyDrawables.length; ++idx) {
			Drawable drawable = copyDrawables[idx];
			if(drawable != null) {
				drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
			}
		}

		Drawable[] downloadDrawables = this.downloadView.getCompoundDrawablesRelative();
		for(int idx = 0; idx < downloadDrawables.length; ++idx) {
			Drawable drawable = downloadDrawables[idx];
			if(drawable != null) {
				drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
			}
		}

		Drawable[] clearDataDrawables = this.clearDataView.getCompoundDrawablesRelative();
		for(int idx = 0; idx < clearDataDrawables.length; ++idx) {
			Drawable drawable = clearDataDrawables[idx];
			if(drawable != null) {
				drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
			}
		}

		Drawable[] deleteDrawables = this.deleteView.getCompoundDrawablesRelative();
		for(int idx = 0; idx < deleteDrawables.length; ++idx) {
			Drawable drawable = deleteDrawables[idx];
			if(drawable != null) {
				drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
			}
		}

	}

	private void updateSelectionState() {
		// With totalCount 5: five items shows deselect-all with buttons updated, three items shows
		// select-all with buttons updated, and zero items, or more than five, shows select-all
		// with the actions disabled.
		if(this.allItems.size() == this.totalCount) {
			this.showDeselectAll();
			this.updateButtons();
		} else if(this.allItems.size() > 0 && this.allItems.size() < this.totalCount) {
			this.showSelectAll();
			this.updateButtons();
		} else {
			this.showSelectAll();
			this.disableActions();
		}

	}

	/**
	 * Must be set before any row is clicked; the listeners call actionHandler without a null
	 * check.
	 */
	public void setActionHandler(ActionHandler handler) {
		this.actionHandler = handler;
	}

	public void showAtAnchor(View anchor, int screenWidth) {
		int edgePadding = this.context.getResources().getDimensionPixelSize(R.dimen.popup_action_edge_padding);
		int extraOffset = this.context.getResources().getDimensionPixelSize(R.dimen.popup_action_top_extra_offset);
		// For example, screenWidth 100 and an extra offset of 20 pixels give a y offset of 120.
		int yOffset = screenWidth + extraOffset;
		// Acts as a toggle: a second call while showing closes the popup instead of showing it
		// again.
		if(this.isShowing()) {
			this.dismiss();
		} else {
			this.showAtLocation(anchor, 53, edgePadding, yOffset);
		}

	}

	private void showSelectAll() {
		// Exactly one of select-all and deselect-all is shown.
		this.selectAllView.setVisibility(View.VISIBLE);
		this.deselectAllView.setVisibility(View.GONE);
	}

	private void showDeselectAll() {
		this.selectAllView.setVisibility(View.GONE);
		this.deselectAllView.setVisibility(View.VISIBLE);
	}

	private void setupListeners() {
		this.selectAllView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handler acts first so the lists read back afterwards already contain the new
				// selection.
				actionHandler.performAction(PopupAction.SELECT_ALL);
				allItems = actionHandler.getAllItems();
				selectedItems = actionHandler.getSelectedItems();
				collectShelfBooks();
				showDeselectAll();
				updateButtons();
			}
		});
		this.deselectAllView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After deselecting, the action rows are disabled outright instead of being
				// recomputed by updateButtons.
				actionHandler.performAction(PopupAction.DESELECT_ALL);
				allItems = actionHandler.getAllItems();
				selectedItems = actionHandler.getSelectedItems();
				collectShelfBooks();
				showSelectAll();
				disableActions();
			}
		});
		this.changeStatusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				actionHandler.performAction(PopupAction.CHANGE_READ_STATUS);
			}
		});
		this.copyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				actionHandler.performAction(PopupAction.COPY);
			}
		});
		this.downloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				actionHandler.performAction(PopupAction.DOWNLOAD);
			}
		});
		this.clearDataView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				actionHandler.performAction(PopupAction.CLEAR_DATA);
			}
		});
		this.deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				actionHandler.performAction(PopupAction.DELETE);
			}
		});
	}

	/**
	 * A disabled row is both unclickable and drawn at 30% opacity; select-all and deselect-all are
	 * never disabled here.
	 */
	private void disableActions() {
		this.changeStatusView.setClickable(false);
		this.changeStatusView.setAlpha(0.3F);
		this.copyView.setClickable(false);
		this.copyView.setAlpha(0.3F);
		this.downloadView.setClickable(false);
		this.downloadView.setAlpha(0.3F);
		this.clearDataView.setClickable(false);
		this.clearDataView.setAlpha(0.3F);
		this.deleteView.setClickable(false);
		this.deleteView.setAlpha(0.3F);
	}

	private void updateButtons() {
		// Copy and delete are enabled on every call, whatever the selection holds.
		this.copyView.setClickable(true);
		this.copyView.setAlpha(1.0F);
		this.deleteView.setClickable(true);
		this.deleteView.setAlpha(1.0F);

		// Read status can be changed when a selected item is not a ShelfBook.
		boolean hasSelection = false;
		// The loop is skipped when nothing is selected or when every item is a ShelfBook; for
		// example, three items with one ShelfBook and a selection holding only that ShelfBook
		// leaves the row disabled.
		if(this.selectedItems.size() != 0 && this.shelfBooks.size() != this.allItems.size()) {
			Iterator selectedIterator = this.selectedItems.iterator();

			while(selectedIterator.hasNext()) {
				BookInfoSource item = (BookInfoSource)selectedIterator.next();
				if(!(item instanceof ShelfBook)) {
					this.changeStatusView.setClickable(true);
					this.changeStatusView.setAlpha(1.0F);
					hasSelection = true;
					break;
				}
			}
		}

		if(!hasSelection) {
			this.changeStatusView.setClickable(false);
			this.changeStatusView.setAlpha(0.3F);
		}

		// Download is offered when a selected non-ShelfBook item is unavailable or a sample.
		boolean hasDownloadable = false;
		if(this.selectedItems.size() > 0 && this.shelfBooks.size() != this.allItems.size()) {
			Iterator selectedIterator = this.selectedItems.iterator();

			while(selectedIterator.hasNext()) {
				BookInfoSource book = (BookInfoSource)selectedIterator.next();
				if(book instanceof ShelfBook) {
					continue;
				}

				// A selected item that is a sample still counts as downloadable even when it is
				// available.
				if(!book.isAvailable(this.context) || book.isSample()) {
					hasDownloadable = true;
					break;
				}
			}
		}

		if(hasDownloadable) {
			this.downloadView.setClickable(true);
			this.downloadView.setAlpha(1.0F);
		} else {
			this.downloadView.setClickable(false);
			this.downloadView.setAlpha(0.3F);
		}

		// Data can be cleared when any item is available.
		Iterator itemIterator;
		// Unlike the checks above, this one scans allItems rather than the selection, and the
		// early return leaves the row enabled at the first available item.
		if(this.shelfBooks.size() != this.allItems.size()) {
			itemIterator = this.allItems.iterator();

			while(itemIterator.hasNext()) {
				BookInfoSource selected = (BookInfoSource)itemIterator.next();
				if(selected.isAvailable(this.context)) {
					this.clearDataView.setClickable(true);
					this.clearDataView.setAlpha(1.0F);
					return;
				}
			}
		}
		// Reached when every item is a ShelfBook or no item reports itself available.
		this.clearDataView.setClickable(false);
		this.clearDataView.setAlpha(0.3F);
	}
}
