/*
 * Routes a menu view-mode action to the matching task or dialog for the book list screen. Each
 * handled case first posts a notice through Notifier, then either starts an async flow
 * (SelectionFlow, TitleFlow) or shows a widget or dialog on the activity's fragment manager. Each
 * flow, widget or dialog gets a callback that wraps this listener, so results can reach the
 * activity and the selected books it holds.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import java.util.ArrayList;
import java.util.List;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.widget.DataWidget;
import jp.galnorex.kreader.android.epub.widget.ListWidget;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import jp.galnorex.kreader.android.epub.widget.MultiSelectDialog;
import menu.ViewConstants;
import task.SelectionFlow;
import task.TitleFlow;

class MenuActionListener implements ViewConstants.ActionListener {
	final MyBookListActivity activity;
	/**
	 * Books that the TITLE, LIST, DATA and MULTI_SELECT actions act on; the list is kept by
	 * reference, not copied.
	 */
	final List<MyBookEntry> selectedBooks;
	
	MenuActionListener(MyBookListActivity activity, List<MyBookEntry> books) {
		this.activity = activity;
		this.selectedBooks = books;
	}
	
	@Override
	public void onAction(ViewConstants.ViewMode mode) {
		switch (mode) { 
		case SELECTION:
			Notifier.show(
				this.activity,
				this.activity.getText(2131755818),
				this.getClass().getName(),
				this.activity.getText(2131755870)
			);
			// Unlike the other modes, selection works on every entry of the activity, copied into
			// a new list so later changes to the map's values do not alter the list the flow
			// received.
			new SelectionFlow(
				activity,
				new ArrayList<>(activity.entries.values()),
				new SelectionDialogOpener(this)
			).execute(new Void[0]);
			break;
		case TITLE:
			Notifier.show(
				this.activity,
				this.activity.getText(2131755818),
				this.getClass().getName(),
				this.activity.getText(2131755868)
			);
			new TitleFlow(
				activity,
				selectedBooks,
				new TitleDialogOpener(this)
			).execute(new Void[0]);
			break;
		case LIST:
			Notifier.show(
				this.activity,
				this.activity.getText(2131755818),
				this.getClass().getName(),
				this.activity.getText(2131755869)
			);
			ListWidget listWidget = new ListWidget(
				activity,
				activity.getSupportFragmentManager(),
				selectedBooks
			);
			listWidget.setActionListener(new ListActionCallback(this));
			listWidget.show();
			break;
		case DATA:
			Notifier.show(
				this.activity,
				this.activity.getText(2131755818),
				this.getClass().getName(),
				this.activity.getText(2131755867)
			);
			// The widget is stored on the activity rather than in a local, so the activity keeps a
			// handle to it after this method returns; it also gets the activity's current sort
			// key, sort direction and pending queue.
			this.activity.loadingOverlay = new DataWidget(
				this.activity,
				this.activity.getSupportFragmentManager(),
				this.activity.itemDao,
				this.activity.sortKey,
				this.activity.sortDirection,
				selectedBooks, 
				this.activity.pendingQueue
			);
			this.activity.loadingOverlay.setListener(new ListDataCallback(this));
			this.activity.loadingOverlay.show();
			break;
		case MULTI_SELECT:
			Notifier.show(
				this.activity,
				this.activity.getText(2131755818),
				this.getClass().getName(),
				this.activity.getText(2131755871)
			);
			MultiSelectDialog dialog = new MultiSelectDialog(
				this.activity,
				this.activity.getSupportFragmentManager(),
				selectedBooks
			);
			// Read once when the dialog opens; the application context must be an
			// ApplicationStatus or this cast throws ClassCastException.
			boolean viewerEnabled = ((ApplicationStatus)this.activity.getApplicationContext()).getViewer().isEnabled();
			dialog.setListener(new TaskResultCallback(this, viewerEnabled));
			dialog.show();
			break;
		// Any other mode is ignored and no notice is shown.
		default:
			break;
		}
	}
}
