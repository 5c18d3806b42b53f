/*
 * Shows a list of BookItem entries as rows, each with the item's title, its id as text and a
 * checkbox set from its checked flag. The adapter keeps its own list reference instead of
 * ArrayAdapter's storage.
 */
package jp.galnorex.kreader.android.epub.books;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class BookCheckListAdapter extends ArrayAdapter {

	private LayoutInflater inflater;
	private int itemLayout;
	private List items;

	/**
	 * The list is not passed to super, so ArrayAdapter's own storage stays empty. getCount and
	 * getItem are overridden so that rows are read from items instead.
	 */
	BookCheckListAdapter(Context context, int layout, List books) {
		super(context, layout);
		items = books;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemLayout = layout;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as it is. A new row is inflated without a parent, so layout
		// parameters from the parent are not applied.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
		}

		// The cast requires every element of items to be a BookItem. Any other type throws
		// ClassCastException when its row is bound.
		BookItem item = (BookItem) getItem(position);

		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) convertView.findViewById(R.id.average)).setText(String.valueOf(item.getId()));
		((CheckBox) convertView.findViewById(R.id.selected)).setChecked(item.isChecked());

		return convertView;
	}

	/**
	 * Pairs an id and a title with a selection flag. The flag starts false and is changed only
	 * through setChecked.
	 */
	public static class BookItem {

		private Long id;
		private String title;
		private boolean checked;

		BookItem(Long id, String title) {
			this.id = id;
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public Long getId() {
			return id;
		}

		boolean isChecked() {
			return checked;
		}

		void setChecked(boolean checked) {
			this.checked = checked;
		}
	}
}
